/*
 * Reports a typed result, an error, and completion with a finished flag.
 */
package com.android.quasatro.core.interfaces;

public interface Callback<T>
{
    void onSuccess(T result);

    void onError(Throwable e);

    void onComplete(boolean isFinished);
}
