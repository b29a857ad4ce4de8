/*
 * Base for push processes that run their work on a new thread: proceed stores the callback and
 * starts run, and run's outcome reaches the callback through one of the three notify methods. Each
 * of these ends with onFinish and one of the STATE constants, and all callbacks run on that worker
 * thread.
 */
package com.quasatro.survey.core.utils;

import com.quasatro.survey.core.engines.PushResponse;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

/**
 * A push run on its own thread; run reports with notifySuccess or notifyError, an exception it
 * throws is reported as a failure.
 */
public abstract class ThreadPushProcess implements PushProcess {
    public static final int STATE_SUCCESS = 1, STATE_ERROR = 2, STATE_FAILED = 3;

    Pusher.Callback callback;
    PushResponse response;
    Thread thread;

    @Override
    public boolean proceed(PushOrder order, Pusher.Callback callback) {
        // Each instance runs once: a second call returns false even after the first thread has
        // ended.
        if (thread != null)
            return false;
        this.callback = callback;
        thread = new Thread(() -> {
            try {
                run(order);
            } catch (Throwable error) {
                notifyFailed(error);
            }
        });
        thread.start();
        return true;
    }

    protected abstract void run(PushOrder order) throws Exception;

    protected void notifySuccess(PushResult result) {
        // The response is stored before the callback, so onSuccess can read it through
        // getResponse; it is stored even with no callback.
        this.response = result;
        if (callback != null) {
            callback.onSuccess(result);
            callback.onFinish(STATE_SUCCESS);
        }
    }

    protected void notifyError(PushProcess.Error error) {
        this.response = error;
        if (callback != null) {
            callback.onError(error);
            callback.onFinish(STATE_ERROR);
        }
    }

    /**
     * A failure stores no response, so getResponse keeps its earlier value, which is null if
     * nothing was reported.
     */
    protected void notifyFailed(Throwable error) {
        if (callback != null) {
            callback.onFailed(error);
            callback.onFinish(STATE_FAILED);
        }
    }

    @Override
    public PushResponse getResponse() {
        return response;
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }
}
