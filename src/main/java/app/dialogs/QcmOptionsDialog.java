/*
 * Dialog that shows and toggles a compatibility flag on a QcmFile, then regenerates the file.
 * build stores the fields and shows the compatibility layout. onDialogReady binds the switch,
 * status and link views and seeds the switch from the "compat_bt_3_and_lower" flag. The positive
 * button calls generateQcm, which runs the engine registry in a mode chosen by the switch and
 * hands the promise to GenerateCallback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import callback.CompletionCallback;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.licence.SaveTask;
import resid.DrawableIds;
import resid.LayoutIds;
import app.resid.StringIds;
import resid.ViewIds;
import app.events2.LinkHandler;
import app.util2.DeviceUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.CompatFlags;
import com.quasatro.core.io.QcmFile;

public class QcmOptionsDialog extends MessageDialog implements LinkHandler.LinkClickListener {

  /**
   * Bound in onDialogReady and null before it, so generateQcm needs that method to have run.
   */
  Switch compatSwitch;
  QcmFile file;
  TextView statusText, linkText;
  CompletionCallback completion;

  /**
   * Switch on selects MODE_PLAIN and off selects MODE_LEGACY; GenerateCallback receives the
   * progress dialog and cancels it when the run completes.
   */
  private void generateQcm(final FragmentActivity activity) {
    ProgressDialogFragment pdf = ProgressDialogFragment.show(activity, activity.getString(StringIds.progress_message));
    QcmMaker.getEngineRegistry().run((compatSwitch.isChecked() ? SaveTask.MODE_PLAIN : SaveTask.MODE_LEGACY), file).done(new GenerateCallback(this, activity, pdf));
  }

  /**
   * Touches outside do not dismiss it, and it is shown before being returned.
   */
  public static QcmOptionsDialog build(FragmentActivity activity, QcmFile file, CompletionCallback completion) {
    QcmOptionsDialog dialog = new QcmOptionsDialog();
    dialog.completion = completion;
    dialog.file = file;
    dialog.setIconResource(DrawableIds.compat_icon);
    dialog.setTitle(activity.getString(StringIds.compat_dialog_title));
    dialog.setLayoutResId(LayoutIds.compat_dialog);
    dialog.setInputVisible(false);
    dialog.setShowKeyboard(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setPositiveText(activity.getString(StringIds.compat_dialog_positive));
    dialog.setNegativeText(activity.getString(StringIds.compat_dialog_negative));
    dialog.showDialog(activity, "QDialog");
    return dialog;
  }

  @Override
  protected void onButtonClicked(DialogInterface dialog, int which) {
    super.onButtonClicked(dialog, which);
    final FragmentActivity activity = getActivity();
    // With no live activity, the method returns before any toast or completion callback.
    if (activity == null || activity.isFinishing())
      return;


    if (which == DialogInterface.BUTTON_POSITIVE) {

      ToastHelper.makeToastFromResource(activity, StringIds.compat_generation_started, Toast.LENGTH_SHORT).show();
      generateQcm(activity);
    } else {
      ToastHelper.makeToastFromResource(activity, StringIds.compat_generation_cancelled, Toast.LENGTH_SHORT).show();
    }
    // The callback fires once the generation has started, not when it finishes.
    if (completion != null) {
      completion.onComplete(which);
    }
  }

  @Override
  protected void onDialogReady(View dialog) {
    super.onDialogReady(dialog);
    final boolean compatEnabled = CompatFlags.isCompatFlagSet(file, "compat_bt_3_and_lower");
    compatSwitch = dialog.findViewById(ViewIds.compat_switch);
    statusText = dialog.findViewById(ViewIds.compat_switch_status);
    linkText = dialog.findViewById(ViewIds.compat_link_text);

    // Registered before the initial setChecked so that call also updates the status. The negative
    // label switches to its "changed" wording while the switch differs from the stored flag.
    compatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        statusText.setText(isChecked ? StringIds.compat_switch_on : StringIds.compat_switch_off);
        setNegativeText(getString(compatEnabled == isChecked ? StringIds.compat_dialog_negative : StringIds.compat_dialog_negative_changed));
      }
    });

    compatSwitch.setChecked(compatEnabled);
    // Set explicitly as well, since setChecked fires the listener only when the state actually
    // changes.
    statusText.setText(compatEnabled ? StringIds.compat_switch_on : StringIds.compat_switch_off);
    linkText.setText(Html.fromHtml(getString(StringIds.compat_dialog_link_text)));
    linkText.setMovementMethod(new LinkMovementMethod());
  }

  @Override
  public void onLinkClicked(String source, LinkHandler.LinkInfo linkInfo, String url) {
    // Hides the keyboard, then hands the URL to the URI router.
    if (!isDetached()) {
      DeviceUtils.hideKeyboardFromView(getInputView());
      QcmMaker.buildUriRouter().open(getContext(), url);
    }
  }

  @Override
  public void onLongClick(String s) {

  }
}
