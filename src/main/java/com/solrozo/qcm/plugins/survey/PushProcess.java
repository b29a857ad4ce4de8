/*
 * Connects the processor library's Process lifecycle to the survey Pusher callback API. proceed
 * registers an adapter that forwards process events to the Pusher.Callback, then boots the
 * processor named by the subclass and executes this process with the order as its single variable.
 * onExecute casts that variable back and hands it to the subclass's onProceed. Subclasses report
 * the outcome through the inherited notify methods, and getResponse exposes whichever of result or
 * error is set.
 */
package com.solrozo.qcm.plugins.survey;

import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.Processor;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.survey.core.engines.PushError;
import com.quasatro.survey.core.engines.PushResponse;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.Pusher;

abstract class PushProcess extends Process<PushResult, PushError> implements com.quasatro.survey.core.interfaces.PushProcess {

    String processorName;

    public PushProcess(String processorName) {
        this.processorName = processorName;
    }

    @Override
    public final boolean proceed(PushOrder order, Pusher.Callback callback) {
        try {
            if (callback != null) {
                addCallback(createProcessCallback(callback));
            }

            Processor processor = Processor.boot(processorName);
            processor.getProcessManager().execute(this, order);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * onStart is ignored, and an abort is reported to the callback as onFailed with an
     * AbortionException.
     */
    private ProcessCallback<PushResult, PushError> createProcessCallback(final Pusher.Callback callback) {
        return new ProcessCallback<PushResult, PushError>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished(int exitCode) {
                if (callback != null) {
                    callback.onFinish(exitCode);
                }
            }

            @Override
            public void onSuccess(PushResult pushResult) {
                if (callback != null) {
                    callback.onSuccess(pushResult);
                }
            }

            @Override
            public void onError(PushError pushError) {
                if (callback != null) {
                    callback.onError(pushError);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                if (callback != null) {
                    callback.onFailed(throwable);
                }
            }

            @Override
            public void onAborted() {
                if (callback != null) {
                    callback.onFailed(new com.quasatro.survey.core.interfaces.PushProcess.AbortionException());
                }
            }
        };
    }

    @Override
    public PushResponse getResponse() {
        // The result takes precedence over the error, and with neither set this returns null.
        return getResult() != null ? getResult() : getError();
    }

    @Override
    protected final void onExecute(ExecutionVariables variables) throws Exception {
        // Variable 0 is the PushOrder that proceed passed to execute; any other type would throw
        // ClassCastException here.
        onProceed((PushOrder) variables.getVariable(0));
    }

    protected abstract void onProceed(PushOrder order);

    /**
     * The pause, cancel, stop and resume hooks do nothing, and isPaused always returns false.
     */
    @Override
    protected void onPaused() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected void onStopped() {

    }

    @Override
    protected void onResume() {

    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
