/*
 * Asks for a title and saves a copy of a QCM file under it. newInstance proposes a title no
 * existing project uses and shows the dialog; each edit re-checks the name in afterTextChanged and
 * hides the save button for empty or taken names. The positive button calls saveFile, which first
 * makes sure owner and user passwords are available, possibly through a password dialog that calls
 * saveFile again, then copies the file on a background task behind a progress dialog. The listener
 * and a toast report the outcome.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import promise.Promise;
import com.quasatro.core.interfaces.Callback;
import app.core.QuasatroApp;
import tuple.Pair2;
import app.dialog.ProgressDialogFragment;
import app.resid.ColorIds;
import resid.DrawableIds;
import app.resid.StringIds;
import background.BackgroundTask;
import app.events2.LinkHandler;
import app.util2.DeviceUtils;
import app.util2.StringUtils2;
import app.util2.StringUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

@Deprecated
public class NewQcmDialog extends FileDialogBase implements TextWatcher, LinkHandler.LinkClickListener {

  /**
   * Text color of the message view, captured once in onDialogReady and restored when the error
   * message is cleared.
   */
  int defaultTextColor = -1;


  /**
   * The title is trimmed and capitalized here, and this newtitle is what a password dialog passes
   * back when it re-enters the method, so the user's input is kept. Any exception thrown before
   * the background task starts is reported to the listener and as a toast.
   */
  private void saveFile(final FragmentActivity activity, final String title, final String ownerPassword, final String userPassword) {

    final String newtitle = StringUtils2.capitalize(title.trim());
    final QcmFile f = file;
    try {

      boolean permited = Quasatro.isPermissionProtected(f);
      boolean locked = Quasatro.isEncryptionProtected(f);
      QcmMaker quasatro = QcmMaker.getInstance();

      // A permission-protected file with no owner password given falls back to the stored owner
      // password; only when none is stored does it open the package dialog and return, continuing
      // in the callback if the entered password is valid.
      if (permited && StringUtils.isEmpty(ownerPassword)) {
        if (TextUtils.isEmpty(quasatro.getOwnerPasswordProvider().getPassword(f))) {
          QcmDialogs.openPackageDialog(activity, f, new Callback<Pair2>() {
            public void handle(Pair2 result) {
              boolean valid = (Boolean) result.second;
              if (valid) {
                saveFile(activity, newtitle, (String) result.first, userPassword);
              }
            }

            @Override
            public void onComplete(Pair2 result) {
              handle(result);
            }
          });
          return;
        } else
          f.requestPermission(63, quasatro.getOwnerPasswordProvider().getPassword(f));
      }
      // Same pattern for an encrypted file: a stored user password opens the protection directly,
      // otherwise the unlock dialog supplies one and saveFile restarts.
      if (locked && StringUtils.isEmpty(userPassword)) {
        if (TextUtils.isEmpty(quasatro.getUserPasswordProvider().getPassword(f))) {
          QcmDialogs.createUnlockDialog(activity, f, new Callback<Pair2>() {
            public void handle(Pair2 result) {
              boolean valid = (Boolean) result.second;
              if (valid) {
                saveFile(activity, newtitle, ownerPassword, (String) result.first);
              }
            }

            @Override
            public void onComplete(Pair2 result) {
              handle(result);
            }
          });
          return;
        } else
          f.openEncryptionProtection(quasatro.getUserPasswordProvider().getPassword(f));
      }
      // The screen stays on, the orientation is locked and the dialog cannot be dismissed, so the
      // copy runs to its end.
      final ProgressDialogFragment pdf = ProgressDialogFragment.show(activity, activity.getString(StringIds.progress_message));
      pdf.setKeepScreenOn(true);
      pdf.setLockOrientation(true);
      pdf.setCancelable(false);
      {

        QuasatroApp.getContentResolverEngine().execute(new BackgroundTask() {
            @Override
            protected String doInBackground(Promise.TaskContext context) throws IOException {
              QcmFile f = (QcmFile) context.getArgument(0);
              String nt = (String) context.getArgument(1);
              // Arguments 0 and 1 are the file and title passed to execute. When the check box is
              // ticked, an ID generated from the app's author is given to saveCopy; otherwise
              // null.
              return QuasatroApp.getAppDirEngine().saveCopy(f, nt, getCheckBox().isChecked() ? ToolKits.generateID(QuasatroApp.getAuthor()) : null);
            }
          }, f, newtitle)
          .then(new Promise.PromiseCallback<String>() {
            // fileName is the result of saveCopy; the listener also learns whether the check box
            // was ticked.
            public void handleSuccess(String fileName) {
              if (listener != null) {
                listener.onSuccess(f, fileName, getCheckBox().isChecked());
              }
              ToastHelper.makeToast(activity, activity.getString(StringIds.new_qcm_saved) + "...", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPromise(String result) {
              handleSuccess(result);
            }
          }).error(new Promise.PromiseCallback<Throwable>() {
            public void handleError(Throwable th) {
              if (listener != null) {
                listener.onFailure(th);
              }
              ToastHelper.makeToast(activity, String.format(activity.getString(StringIds.new_qcm_save_failed_format), f.getName(), newtitle), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPromise(Throwable result) {
              handleError(result);
            }
          }).done(new Promise.PromiseCallback() {
            // Runs after success or error; the progress dialog is cancelled only if it is still
            // showing.
            public void handleCompletion(Promise result) {
              if (pdf.isShowingDialog()) {
                pdf.cancel();
              }


            }

            @Override
            public void onPromise(Object result) {
              handleCompletion((Promise) result);
            }

          });
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onFailure(e);
      }
      ToastHelper.makeToast(activity, String.format(activity.getString(StringIds.new_qcm_save_failed_format), file.getName(), newtitle), Toast.LENGTH_LONG).show();

    }
  }


  /**
   * Starts with no passwords, so saveFile looks them up or asks for them.
   */
  private void saveWithName(String newTittle) {
    saveFile(getActivity(), newTittle, null, null);
  }

  public static NewQcmDialog newInstance(FragmentActivity activity, QcmFile file, ResultListener listener) {
    NewQcmDialog newQcmDialog = new NewQcmDialog();
    newQcmDialog.listener = listener;
    newQcmDialog.file = file;
    newQcmDialog.setIconResource(DrawableIds.new_qcm_icon);
    String title = file.getTitle();
    // Each candidate is built from the original title: if "Quiz" exists, "Quiz(1)" is tried, then
    // "Quiz(2)", and so on until projectExists returns false.
    int counter = 1;
    while (QuasatroApp.getAppDirEngine().projectExists(title))
      title = file.getTitle() + "(" + counter++ + ")";
    newQcmDialog.setInputText(title);
    newQcmDialog.setInputVisible(true);
    newQcmDialog.setShowKeyboard(true);
    newQcmDialog.setMessage(activity.getString(StringIds.new_qcm_message));
    newQcmDialog.setCheckboxVisible(true);
    newQcmDialog.attachLayoutHelper(true);
    newQcmDialog.showDialog(activity, "QDialog");
    return newQcmDialog;
  }

  @Override
  protected void onButtonClicked(DialogInterface dialog, int which) {
    // Only the positive button saves, using the current input text.
    super.onButtonClicked(dialog, which);
    if (which == DialogInterface.BUTTON_POSITIVE) {
      saveWithName(getInputText());
    }
  }

  @Override
  protected void onDialogReady(View dialog) {
    super.onDialogReady(dialog);
    getCheckboxContainer().setVisibility(View.VISIBLE);

    // The note is rendered from HTML, and its links are routed through LinkHandler to
    // onLinkClicked.
    getNoteView().setText(Html.fromHtml(getString(StringIds.new_qcm_note)));
    getNoteView().setLinksClickable(true);
    getNoteView().setMovementMethod(new LinkHandler(this, getActivity()));
    getInputView().addTextChangedListener(this);


    // -1 marks a color that has not been captured yet
    if (defaultTextColor == -1)
      defaultTextColor = getMessageView().getCurrentTextColor();
  }

  @Override
  protected void onDialogShown(View dialog) {
    super.onDialogShown(dialog);
    // Selecting the whole proposed title lets typing replace it.
    if (getInputView().length() > 0)
      getInputView().setSelection(0, getInputView().length());


    // The check box is ticked by default each time the dialog is shown.
    getCheckBox().setChecked(true);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    try {
      // Errors while setting labels are printed and otherwise ignored.
      setTitle(getString(StringIds.new_qcm_title));
      setInputHint(getString(StringIds.new_qcm_input_hint) + "...");
      setPositiveText(getString(StringIds.new_qcm_positive));
      setNegativeText(getString(StringIds.new_qcm_negative));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onLinkClicked(String source, LinkHandler.LinkInfo linkInfo, String url) {
    // Ignored once the fragment is detached; otherwise the keyboard is hidden before the info
    // dialog appears.
    if (!isDetached()) {
      DeviceUtils.hideKeyboardFromView(getInputView());
      InfoDialog.show(getActivity(), DrawableIds.info_icon, getString(StringIds.new_qcm_info_title), getString(StringIds.new_qcm_info_message));
    }
  }

  @Override
  public void onLongClick(String link) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {

    // Save stays hidden for null or blank input and for any name that already exists. The error
    // text appears only when the existing name differs, ignoring case, from the file's own summary
    // title; typing the file's own title just restores the normal message.
    if (s != null) {
      String name = String.valueOf(s).trim();
      if (name.length() > 0) {
        if (QuasatroApp.getAppDirEngine().projectExists(name)) {
          getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
          if (!name.equalsIgnoreCase(file.getSummary().getTitle())) {
            getMessageView().setText(getString(StringIds.new_qcm_name_exists));
            getMessageView().setVisibility(View.VISIBLE);
            getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.error_text));
          } else {
            getMessageView().setText(getString(StringIds.new_qcm_message));
            if (defaultTextColor != -1)
              getMessageView().setTextColor(defaultTextColor);
          }
        } else {
          getMessageView().setTextColor(defaultTextColor);
          getMessageView().setText(getString(StringIds.new_qcm_message));
          getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
      } else {
        getMessageView().setTextColor(defaultTextColor);
        getMessageView().setText(getString(StringIds.new_qcm_message));
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
      }
    } else {
      getMessageView().setTextColor(defaultTextColor);
      getMessageView().setText(getString(StringIds.new_qcm_message));
      getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }
  }
}
