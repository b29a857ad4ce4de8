/*
 * Opens a package as a project on a worker thread and resolves with the QProject duplicated from
 * it. For a QcmFile, an optional bitmask can first strip the permission or encryption protection,
 * but only when a password is supplied too. The package then goes to the app-dir engine's
 * duplicateProject with argument 1, which TaskFactory fills with the project directory. Any
 * exception on the way is printed and rejects the task.
 */
package app.task;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import app.core.QuasatroApp;

import async.ResultCallback;

public class ProjectOpenTask extends ThreadTask {

    public interface OpenCallback extends ResultCallback{

    }

    /**
     * The callback hears of the project opened, of the error that stopped it, and of the end.
     */
    public void setCallback(final OpenCallback callback) {
        addSuccessCallback(result -> callback.onSuccess(result));
        addErrorCallback(error -> callback.onError((Throwable) error));
        addDoneCallback(task -> callback.onFinish());
    }


    @Override
    protected Thread createThread(final TaskContext TaskContext) {
        return new Thread() {
            @Override
            public void run() {

                QPackage qp = (QPackage) TaskContext.get(0);

                try {


                    // Index 1 holds the project directory when TaskFactory submits the task,
                    // despite this variable's name.
                    String password_key=TaskContext.getString(1);
                    String password=null;

                    // Stays 0 unless an int is present at index 3, and 0 disables both removal
                    // steps.
                    int no_dropPermissionProtection_method=0;

                    if(TaskContext.argCount()>=2)
                        password=TaskContext.getString(2);

                    if(TaskContext.argCount()>=3 && TaskContext.hasInt(3))
                        no_dropPermissionProtection_method=TaskContext.getInt(3);

                    if(qp instanceof QcmFile){
                        QcmFile qcm=((QcmFile)qp);

                        // Both a password and a nonzero mask are required. For example, a mask of
                        // 3 drops both protections, 1 drops only permissions and 2 drops only
                        // encryption.
                        if(password != null && no_dropPermissionProtection_method != 0){

                            // bit 1: drop the permission protection, bit 2: drop the encryption protection
                            if((no_dropPermissionProtection_method & 1) == 1){
                                // A user holding permission 63 drops the protection directly.
                                // Anyone else needs Quasatro and the password.
                                if(qcm.isUserHasPermission(63))
                                    qcm.disablePermissionProtection();
                                else
                                    Quasatro.disablePermissionProtection(qcm, password);
                            }

                            // This bit needs no permission check beyond the password and mask test
                            // above.
                            if((no_dropPermissionProtection_method & 2) == 2)
                                qcm.disableEncryptionProtection();

                        }



                    }

                    // Runs for every package type, after any protection was removed, so the
                    // duplicate reflects those changes.
                    QProject project = QuasatroApp.getAppDirEngine().duplicateProject(qp, password_key, null);

                    resolve(project);

                } catch (Exception e) {
                    e.printStackTrace();
                    reject(e);
                }


            }
        };
    }

}
