/*
 * Concrete process whose onExecute ignores the variables it gets and does no work.
 */
package com.android.quasatro.core.process;

public class AbsFutureProcess<Result,Error extends Throwable> extends AbsProcess<Result,Error> {

    @Override
    protected void onExecute(ExecutionVariables executionVariables) throws Exception {

    }
}
