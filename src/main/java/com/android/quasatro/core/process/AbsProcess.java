/*
 * Base for the processes in this package: isPaused always answers false and the stop, cancel,
 * pause and resume hooks do nothing, so subclasses supply only onExecute.
 */
package com.android.quasatro.core.process;

import com.istat.freedev.processor.Process;

abstract class AbsProcess<Result,Error extends Throwable> extends Process<Result,Error> {

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    protected void onStopped() {}

    @Override
    protected void onCancel() {}

    @Override
    protected void onPaused() {}

    @Override
    protected void onResume() {}
}
