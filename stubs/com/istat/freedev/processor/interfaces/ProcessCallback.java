package com.istat.freedev.processor.interfaces;

/**
 * Stands in for the freedev processor library's ProcessCallback: lifecycle events of a Process.
 */
public interface ProcessCallback<Result, Error extends Throwable> {
    void onStart();

    void onSuccess(Result result);

    void onError(Error error);

    void onFail(Throwable e);

    void onAborted();

    void onFinished(int state);
}
