/*
 * Copies a QPackage on a background thread with the QcmMaker reader, to the destination given as
 * string variable 1. The copy or the exception is reported through the process callbacks.
 */
package com.android.quasatro.core.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.io.QPackage;

public class CopyQProjectProcess extends AbsThreadProcess<QPackage,Exception> {


    @Override
    protected Thread onCreateThread(final ExecutionVariables executionVariables) {

        return new Thread(){

            @Override
            public void run() {
                QPackage file = executionVariables.getVariable(0);

                try {
                    QPackage copy = QcmMaker.reader().copy(file, executionVariables.getStringVariable(1));
                    notifySucceed(copy);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed(e);
                }
            }
        };
    }

    /**
     * Callback type with results fixed to QPackage and errors to Exception, for listeners of this
     * process.
     */
    public static interface Callback extends ProcessCallback<QPackage,Exception>  {

    }
}
