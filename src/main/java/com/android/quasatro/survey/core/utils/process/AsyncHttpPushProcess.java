/*
 * Sends a push order as an HTTP request and reports the outcome to the Pusher callback. proceed
 * builds the request through the subclass, executes it and returns at once. The AsyncHttp callback
 * records a PushResult or a PushError in response, which getResponse then returns, and calls the
 * callback's onSuccess or onError followed by onFinish.
 */
package com.android.quasatro.survey.core.utils.process;

import com.quasatro.survey.core.engines.PushError;
import com.quasatro.survey.core.engines.PushResponse;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

import istat.android.network.http.AsyncHttp;

/**
 * Push process that sends an order through the request that onCreateAsyncHttp builds; a 2xx answer
 * is a success, another answer an error. Without a request nothing starts.
 */
public abstract class AsyncHttpPushProcess extends AsycHttpProcess<PushResult, PushError> implements PushProcess {
    AsyncHttp http;
    PushResponse response;

    protected abstract AsyncHttp onCreateAsyncHttp(PushOrder order);

    @Override
    public boolean proceed(final PushOrder order, final Pusher.Callback callback) {
        http = onCreateAsyncHttp(order);
        // Returning false tells the caller that nothing was sent and no callback will come.
        if (http == null)
            return false;
        http.execute(new AsyncHttp.Callback() {
            @Override
            public void onSuccess(int code, String body) {
                // Integer division keeps the hundreds digit: 204 gives 2 and counts as success,
                // while 404 gives 4 and is handled as a failure with no exception.
                if (code / 100 != 2) {
                    onFail(code, body, null);
                    return;
                }
                // Stored before the callback runs, so getResponse already returns it inside
                // onSuccess.
                response = new PushResult(order);
                if (callback != null) {
                    callback.onSuccess((PushResult) response);
                    callback.onFinish(STATE_SUCCESS);
                }
            }

            @Override
            public void onFail(int code, String body, Throwable error) {
                // The exception is kept only as its text, and is null for an HTTP error status.
                PushError pushError = new PushError(code, body, error != null ? error.toString() : null, order);
                response = pushError;
                if (callback != null) {
                    callback.onError(pushError);
                    callback.onFinish(STATE_ERROR);
                }
            }
        });
        // True means only that the request was started; the outcome comes later through the
        // callback.
        return true;
    }

    @Override
    public PushResponse getResponse() {
        return response;
    }
}
