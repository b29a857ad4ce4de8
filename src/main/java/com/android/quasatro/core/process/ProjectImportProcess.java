/*
 * Imports a QPackage into a QProject at a destination on a background thread. Variables are read
 * by index: the package at 0, the destination at 1, an optional password at 2 and optional purpose
 * flags at 3. When the package is a QcmFile, the flags can first lift its permission protection,
 * its encryption, or both, before the QcmMaker editor runs the import.
 */
package com.android.quasatro.core.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

public class ProjectImportProcess extends AbsThreadProcess<QProject , Exception> {

    /**
     * These are bit flags that can be combined with OR. For example, a value of 3 asks for both
     * permission removal and decryption, and 0 leaves the file as it is.
     */
    public static final int VAR_PASSWORD_PURPOSE_NONE = 0x000;
    public static final int VAR_PASSWORD_PURPOSE_DISABLE_PERMISSION = 0x0001;
    public static final int VAR_PASSWORD_PURPOSE_DECRYPT = 0x0002;

    @Override
    protected Thread onCreateThread(final ExecutionVariables executionVariables) {
        return new Thread(){
            @Override
            public void run() {
                QPackage fi = executionVariables.getVariable(0);
                try {
                    String destination=executionVariables.getStringVariable(1);
                    String password = executionVariables.length()>=2?executionVariables.getStringVariable(2) :null;
                    int password_purpose = executionVariables.length()>=3?executionVariables.getIntVariable(3):VAR_PASSWORD_PURPOSE_NONE;

                    if(fi instanceof  QcmFile){
                        QcmFile m = (QcmFile) fi;
                        if((password_purpose & VAR_PASSWORD_PURPOSE_DISABLE_PERMISSION) == VAR_PASSWORD_PURPOSE_DISABLE_PERMISSION){
                            // With permission 63, protection is removed directly; otherwise the
                            // password is passed to Quasatro to remove it.
                            if(m.isUserHasPermission(63))
                                m.disablePermissionProtection();
                            else Quasatro.disablePermissionProtection(m,password);
                        }
                        // When both flags are set, decryption runs after permission removal.
                        if((password_purpose & VAR_PASSWORD_PURPOSE_DECRYPT) == VAR_PASSWORD_PURPOSE_DECRYPT){
                            m.disableProtection();
                        }
                    }

                    // Packages that are not a QcmFile skip the flag handling and are imported as
                    // they are.
                    QProject project = QcmMaker.editor().imports(fi,destination);
                    notifySucceed(project);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed(e);
                }
            }
        };
    }

    public static interface Callback extends ProcessCallback<QProject,Exception>  {

    }
}
