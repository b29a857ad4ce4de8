/*
 * Abstract base for dialogs that act on a QcmFile and report the outcome through a ResultListener;
 * subclasses set both fields.
 */
package app.dialogs;

import app.dialog.MessageDialog;

import com.quasatro.core.io.QcmFile;

public abstract class FileDialogBase extends MessageDialog {

  protected ResultListener listener;
  protected QcmFile file;



  public interface ResultListener {
    public abstract void onSuccess(QcmFile newFile, String newName, boolean checked);

    public abstract void onFailure(Throwable e);
  }

  public interface ResultListener2 extends ResultListener {
  }
}
