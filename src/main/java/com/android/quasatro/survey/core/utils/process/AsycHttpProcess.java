package com.android.quasatro.survey.core.utils.process;

import com.istat.freedev.processor.Process;

/**
 * Process whose execute, cancel, pause, resume and stop hooks are all empty, so any behaviour must
 * come from a subclass overriding them.
 */
public class AsycHttpProcess<R, E extends Throwable> extends Process<R, E> {


    /**
     * This method is called when process must be executed
     *
     * @param variables contain all execution's variables
     */
    @Override
    protected void onExecute(ExecutionVariables variables) throws Exception {

    }

    /**
     * Check if process is paused or not
     */
    @Override
    public boolean isPaused() {
        // No pause state is kept, so this is false even after onPaused.
        return false;
    }

    /**
     * This method is called when the process is cancelled
     */
    @Override
    protected void onCancel() {

    }

    /**
     * This method is called when the process have been paused
     */
    @Override
    protected void onPaused() {

    }

    /**
     * This method is called when process resumed
     */
    @Override
    protected void onResume() {

    }

    /**
     * This method is called when process is stopped
     */
    @Override
    protected void onStopped() {

    }
}
