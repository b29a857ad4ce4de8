/*
 * Hosts a MessageDialog inside its own activity, so code holding only a Context, an Activity or a
 * Fragment can show a dialog and, if it wants, wait for a result. A static launch method stores
 * the caller's Provider in a static field and starts the activity. onCreate reads that field, asks
 * the provider for a dialog with the new activity as argument, and shows it. It then makes cancel
 * report RESULT_CANCELED and dismiss finish the activity. Because the provider travels through
 * static state, launch must store it before the activity starts, and a second launch before
 * onCreate replaces it.
 */
package com.solrozo.qcm.activities;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quasatro.core.interfaces.Provider;

public class DialogActivity extends AppCompatActivity {

    static Provider provider;
    static DialogActivity instance;
    private Provider createdWith;

    /**
     * Returns false when either argument is null, or when no Context can be found: from is neither
     * a Context nor a Fragment, or the fragment's getContext is null. Returns true once the start
     * call has been made.
     */
    public static boolean launch(Object from, Provider provider, Integer requestCode) {

        if (from == null || provider == null)
            return false;


        // Stored before the start call so the new instance's onCreate can read it. It is stored
        // even on the paths that then return false.
        DialogActivity.provider = provider;

        Context context = null;

        if (from instanceof Context)
            context = (Context) from;
        else if (from instanceof Fragment)
            context = ((Fragment) from).getContext();

        if (context != null) {
            final Intent intent = new Intent(context, DialogActivity.class);

            // A for-result start happens only when from is an Activity or Fragment and requestCode
            // is non-null. For example, an Activity with code 5 calls
            // startActivityForResult(intent, 5). The same Activity with null, or an application
            // Context, takes the plain start, which needs FLAG_ACTIVITY_NEW_TASK when the context
            // is not an activity.
            if (!((from instanceof Fragment) || (from instanceof Activity)) || requestCode == null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            } else {
                if (from instanceof Activity)
                    ((Activity) from).startActivityForResult(intent, requestCode);

                else ((Fragment) from).startActivityForResult(intent, requestCode);
            }

            return true;
        }

        return false;

    }

    /**
     * setResult runs only when a caller started this activity for a result; otherwise nothing is
     * reported.
     */
    private void setCancelledResult(DialogInterface dialog) {
        // Report the cancellation to a caller awaiting a result
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Finishing here keeps the otherwise empty host activity from staying on screen after its
     * dialog is gone.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        finish();

    }

    /**
     * Hands back the given dialog as is; the activity argument has no effect on the result.
     */
    private static MessageDialog wrapDialog(final MessageDialog dialog, DialogActivity activity) {

        return dialog;
    }

    private static MessageDialog wrapDialogFragment(final MessageDialog dialog, DialogActivity activity) {

        return dialog;
    }


    public static boolean showFromContext(Context context, MessageDialog dialog) {
        return showFromContextForResult(context, dialog, null);
    }

    public static boolean showFromContextForResult(Context context, final MessageDialog dialog, Integer requestCode) {
        // The provider returns the same dialog instance on every get call.
        return showFromContextWithProvider(context, new Provider<DialogActivity, MessageDialog>() {
            @Override
            public MessageDialog get(DialogActivity param) {
                return wrapDialog(dialog, param);
            }
        }, requestCode);

    }

    public static boolean showFromContextWithProvider(Context context, Provider provider, Integer requestCode) {
        return launch(context, provider, requestCode);

    }

    public static boolean startFor(Context context, Provider provider, Integer requestCode) {
        return showFromContextWithProvider(context, provider, requestCode);
    }

    public static boolean showFromFragment(Fragment fragment, MessageDialog dialog) {
        return showFromFragmentForResult(fragment, dialog, null);
    }


    public static boolean showFromFragmentForResult(Fragment fragment, final MessageDialog dialog, Integer requestCode) {
        return showFromFragmentWithProvider(fragment, new Provider<DialogActivity, MessageDialog>() {
            @Override
            public MessageDialog get(DialogActivity param) {
                return wrapDialogFragment(dialog, param);
            }
        }, requestCode);

    }

    public static boolean showFromFragmentWithProvider(Fragment fragment, Provider provider, Integer requestCode) {
        return launch(fragment, provider, requestCode);

    }

    public static boolean startForFragment(Fragment fragment, Provider provider, Integer requestCode) {
        return showFromFragmentWithProvider(fragment, provider, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // createdWith records which provider this instance used, so onDestroy clears the shared
        // field only if no newer launch has replaced it.
        DialogActivity.instance = this;
        createdWith = provider;

        super.onCreate(savedInstanceState);

        if (provider != null) {
            MessageDialog innerDialog;

            try {
                // A provider that returns null or a non-MessageDialog throws here; the catch below
                // finishes the activity.
                innerDialog = (MessageDialog) provider.get(this);
                // The show is skipped if the provider handed back a dialog that is already
                // showing.
                if (!innerDialog.isShown())
                    innerDialog.show(getSupportFragmentManager(), "DialogActivity");

                innerDialog.addCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        setCancelledResult(di);
                    }
                });
                innerDialog.addDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        finishOnDismiss(di);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

        } else
            finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on destroy, including recreation, unless a newer provider has been stored. A
        // recreated instance finds no provider and finishes at once.
        if (instance == this)
            instance = null;
        if (provider == createdWith)
            provider = null;
    }
}
