/*
 * Wires a view so that every Nth click shows an alert with a fixed title and one dismiss button,
 * then runs an optional callback. attachClickDialog keeps a click counter inside the listener,
 * showDialog builds the alert through AlertDialogs.buildAlert, and buildAlert returns the dialog
 * it tried to show.
 */
package app.util2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public abstract class ClickDialogs {
    public static void attachClickDialog(final View view, final int clicksNeeded, final String message, final ClickCallback callback) {
        view.setOnClickListener(new View.OnClickListener() {
            // The counter belongs to this listener, so each attached view counts on its own. It
            // resets after each dialog, and a clicksNeeded of 1 or less shows the dialog on every
            // click.
            int clickCount = 0;

            @Override
            public void onClick(View v) {
                if (++clickCount >= clicksNeeded) {
                    showDialog(message, view, callback);
                    clickCount = 0;
                }
            }
        });
    } // end of attachClickDialog


    public interface ClickCallback {
        public void onClicked(View view);
    } // end of interface ClickCallback


    static void showDialog(String message, View view, ClickCallback callback) {
        // The callback runs right after the dialog is shown, not when OK is pressed.
        AlertDialogs.buildAlert(view.getContext(), "Hello Goodies", message, "OK");
        if (callback != null)
            callback.onClicked(view);
    }


        public abstract static class AlertDialogs {
        /**
         * Expects at least three strings in the order title, message, positive label; fewer throw
         * ArrayIndexOutOfBoundsException. A failure to show is swallowed, and the dialog is still
         * returned.
         */
        public static Dialog buildAlert(Context context, String... txts_title_message_pos) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(txts_title_message_pos[0])
                    .setMessage(txts_title_message_pos[1])
                    .setCancelable(false)
                    .setPositiveButton(txts_title_message_pos[2],
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) {
            }
            return alert;
        } // end of buildAlert
    } // end of class AlertDialogs
}
