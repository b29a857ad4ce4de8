package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The Class DialogUtils.
 */
public abstract class DialogUtils {

    /**
     * Show a dialog whose button closes the dialog and finishes the activity.
     * 
     * @param context
     *            the context, expected to be an activity
     * @param params
     *            the title, message and button text resources
     * @return the dialog
     */
    public final static Dialog showFinishingDialog(final Context context, final int... params) {
        // params must hold at least three resource ids (title, message, button). With fewer,
        // indexing throws before any dialog is built. setCancelable(false) leaves the button as
        // the only way to close the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(params[0]) //
                .setMessage(params[1]) //
                .setCancelable(false) //
                .setPositiveButton(params[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int you) {
                        // Any exception from closing or finishing is swallowed. This includes the
                        // ClassCastException when context is not an Activity, in which case only
                        // the dialog closes.
                        try {
                            dialog.cancel();
                            ((Activity) context).finish();
                        } catch (final Exception nothing) {
                        }
                    }
                });
        final AlertDialog alert11 = builder.create();
        // A failure to show is swallowed, and the created dialog is returned even if it never
        // appeared.
        try {
            alert11.show();
        } catch (final Exception nothing) {
        }
        return alert11;
    }

    /**
     * Show dialog
     * 
     * @param context
     *            the context
     * @param params
     *            the title, message and button text resources
     * @return the dialog
     */
    public final static Dialog showDialog(final Context context, final int... params) {
        // params needs title, message and button ids. The button only closes the dialog and leaves
        // the activity running.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(params[0]) //
                .setMessage(params[1]) //
                .setCancelable(false) //
                .setPositiveButton(params[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int you) {
                        try {
                            dialog.cancel();
                        } catch (final Exception nothing) {
                        }
                    }
                });
        final AlertDialog alert11 = builder.create();
        try {
            alert11.show();
        } catch (final Exception nothing) {
        }
        return alert11;
    }

    /**
     * Same as showDialog, but takes literal strings. params needs at least three entries.
     */
    public final static Dialog showTextDialog(final Context context, final String... params) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(params[0]) //
                .setMessage(params[1]) //
                .setCancelable(false) //
                .setPositiveButton(params[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int you) {
                        try {
                            dialog.cancel();
                        } catch (final Exception nothing) {
                        }
                    }
                });
        final AlertDialog alert11 = builder.create();
        try {
            alert11.show();
        } catch (final Exception nothing) {
        }
        return alert11;
    }

    /**
     * Show a dialog whose positive button finishes the activity and whose negative button only closes the dialog.
     * 
     * @param activity
     *            the activity
     * @param params
     *            the title, message, positive and negative button text resources
     * @return the dialog
     */
    public final static Dialog showConfirmDialog(final Activity activity, final int... params) {
        // params needs four resource ids: title, message, positive and negative button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(params[0]) //
                .setMessage(params[1]) //
                .setCancelable(false) //
                .setPositiveButton(params[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int you) {
                        dialog.cancel();
                        activity.finish();
                    }

                }).setNegativeButton(params[3], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int you) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert11 = builder.create();
        // A finishing activity gets no dialog shown, but the unshown dialog is still returned.
        if (!activity.isFinishing()) {
            alert11.show();
        }
        return alert11;
    }
}
