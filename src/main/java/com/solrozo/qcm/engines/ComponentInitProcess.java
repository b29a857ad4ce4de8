package com.solrozo.qcm.engines;

import tasks.Task;

/**
 * Starts the application engine and succeeds, once it is started, with the network state seen
 * then. Its first argument is the time in milliseconds the caller is ready to wait for it.
 */
public class ComponentInitProcess extends Task<NetworkState> {
    long timeout = -1;

    public long getTimeout() {
        return timeout;
    }

    @Override
    protected void process(TaskContext context) {
        Object timeout = context.get(0);
        if (timeout instanceof Number)
            this.timeout = ((Number) timeout).longValue();
        QcmMaker maker = QcmMaker.getInstance2();
        maker.ensureEngineReady()
                .then(result -> notifySuccess(NetworkState.of(maker)))
                .catchError(error -> notifyFailure((Throwable) error));
    }
}
