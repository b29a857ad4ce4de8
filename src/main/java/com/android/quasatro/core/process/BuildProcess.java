/*
 * Builds a QPackage on a background thread: the package is taken from execution variable 0 and
 * passed to the QcmMaker builder. The built package is reported as success, and any exception is
 * reported as failure.
 */
package com.android.quasatro.core.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public class BuildProcess extends AbsThreadProcess<QPackage,Exception> {
    @Override
    protected Thread onCreateThread(final ExecutionVariables executionVariables) {
        return new Thread(){
            @Override
            public void run() {
                QPackage file = executionVariables.getVariable(0);
                try {
                    QPackage build = QcmMaker.builder().build(file);
                    BuildProcess.this.notifySucceed(build);
                } catch (Exception e) {
                    e.printStackTrace();
                    BuildProcess.this.notifyFailed(e);
                }
            }
        };
    }
}
