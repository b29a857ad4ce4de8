/*
 * Shows a package properties message in one of two modes, with the build tools version in the
 * title when a package is given. Mode 1 uses the Android version message, shows the checkbox and
 * offers a rate button; other modes show the general message and only a thanks button. newInstance
 * builds and shows the dialog, and onButtonClicked opens the rating flow for the positive button
 * and reports a button-and-checkbox code to completeListener. Link clicks open a separate
 * compatibility message.
 */
package app.dialogs;

import app.R;

import app.callback.Callback2;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.events2.LinkHandler;

import app.engine.FeedbackManager;

import app.util2.DeviceUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;

import com.quasatro.core.io.QPackage;

public class VersionInfoDialog extends MessageDialog implements LinkHandler.LinkClickListener {

    int defaultTextColor = -1;
    int mode;

    QPackage qPackage;
    Callback2 completeListener;


    public static VersionInfoDialog newInstance(FragmentActivity context, QPackage qPackage, int mode, Callback2 completeListener) {

        VersionInfoDialog dialog = new VersionInfoDialog();
        dialog.completeListener = completeListener;
        dialog.qPackage = qPackage;
        dialog.mode = mode;
        // The suffix is empty when qPackage is null; otherwise the build tools version comes from
        // the package summary's config.
        String verSuffix = qPackage != null ? "(8.1/" + qPackage.getSummary().getConfig().getBuildToolsVersion() + ")" : "";

        dialog.setIconResource(R.drawable.ic_version_info);
        dialog.setTitle3(context.getString(R.string.text_package_properties) + verSuffix);
        dialog.setInputVisible(false);
        dialog.setShowKeyboard(false);
        dialog.setMessage(context.getString(mode == 1 ? R.string.text_android_version_info : R.string.text_version_info));
        dialog.setCanceledOnTouchOutside2(false);
        // Only mode 1 shows the checkbox, though its state is still read for every click.
        dialog.setCheckboxVisible(mode == 1);
        dialog.setCheckboxClickToggle(true);
        dialog.setNoteText(context.getString(R.string.text_version_note));
        String[] buttonTitles = null;

        if (mode == 1) {
            buttonTitles = new String[]{
                    context.getString(R.string.text_rate_us_now) + " " + context.getString(R.string.text_app_name) + " " + context.getString(R.string.text_rate1),
                    context.getString(R.string.text_thanks)
            };
        } else {
            // Outside mode 1 the positive text is passed as null and only the thanks button gets a
            // label.
            buttonTitles = new String[]{
                    null,
                    context.getString(R.string.text_thanks)
            };
        }

        if (buttonTitles.length > 0)
            dialog.setPositiveText(buttonTitles[0]);

        if (buttonTitles.length > 1)
            dialog.setNegativeText(buttonTitles[1]);

        if (buttonTitles.length > 2)
            dialog.setNeutralText(buttonTitles[2]);

        dialog.showSafely(context, "QDialog");
        return dialog;
    }



    @Override
    protected void onButtonClicked(DialogInterface dialog, final int which) {
        super.onButtonClicked(dialog, which);
        final Activity activity = getActivity();

        // Skips everything once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {

            // The positive "rate us" button shows a toast and then opens the rating flow.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ToastHelper.makeToastFromResource(activity, R.string.text_thanks, Toast.LENGTH_SHORT).show();
                FeedbackManager.rateOnPlayStoreFromNav(activity, false);
            }

            // With the standard button ids, positive (-1) gives 1|6 = 7 when checked and 1|8 = 9
            // when not; negative (-2) gives 2|6 = 6 and 2|8 = 10.
            if (completeListener != null) {
                // Button id combined with the checkbox state flags
                int action = Math.abs(which) | (getCheckBox().isChecked() ? 6 : 8);
                completeListener.onComplete(action);
            }

        }

    }

    @Override
    protected void onDialogReady(View dialog) {
        super.onDialogReady(dialog);
        // The colour is captured once; later calls keep the first value.
        if (defaultTextColor < 0) defaultTextColor = getMessageView().getCurrentTextColor();
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        // Runs only while the fragment is added.
        if (isAdded()) {
            // Hides any keyboard opened from the input view before the compatibility message
            // appears.
            DeviceUtils.hideKeyboardFromView(getInputView());
            DialogHelper.buildMessage(getActivity(), R.drawable.ic_version_compatible, getString(R.string.text_version_compatible), getString(R.string.ww_text_more_ok));
        }

    }

    @Override
    public void onLongClick(String messageUrl) {

    }
}
