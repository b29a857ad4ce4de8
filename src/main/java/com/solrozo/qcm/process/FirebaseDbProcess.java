/*
 * Generic process whose onExecute body is empty, so running it does no work.
 */
package com.solrozo.qcm.process;

import com.istat.freedev.processor.Process;

public class FirebaseDbProcess<Result> extends Process<Result,Exception>{
    @Override
    protected void onExecute(ExecutionVariables v) throws Exception {

    }
}
