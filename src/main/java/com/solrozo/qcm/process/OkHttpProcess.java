/*
 * Each execution builds a fresh OkHttp client and request through the two prepare hooks, in that
 * order, then enqueues the call so the response is handled on OkHttp's callback thread. The call
 * is kept for onCancel, and the outcome reaches the Process through notifySucceed, notifyError or
 * notifyFailed.
 */
package com.solrozo.qcm.process;

import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.interfaces.ProcessCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one OkHttp call. Subclasses prepare the client and the request and turn a successful
 * response into the result. A response with an HTTP error status ends in an Error carrying that
 * status; a transport failure or an exception while reading the response ends in failure.
 */
public abstract class OkHttpProcess<Result> extends Process<Result, OkHttpProcess.Error> {

    /**
     * Set in onExecute; while it is still null, onCancel does nothing.
     */
    Call call;

    public interface Callback<Result> extends ProcessCallback<Result, Error> {
    }

    public static class Error extends Exception {
        final int code;

        public Error(int code, String message) {
            // Status and reason are joined: code 404 with message Not Found gives "404 Not Found".
            super(code + " " + message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    protected void onExecute(ExecutionVariables executionVariables) throws Exception {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        onPrepareClient(clientBuilder, executionVariables);
        Request.Builder requestBuilder = new Request.Builder();
        onPrepareRequest(requestBuilder, executionVariables);
        call = clientBuilder.build().newCall(requestBuilder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling makes OkHttp report an IOException here; this check keeps a cancelled
                // call from being reported as a failure.
                if (!call.isCanceled())
                    notifyFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every branch, including when
                // onCreateResultResponse throws.
                try (Response r = response) {
                    if (!r.isSuccessful())
                        notifyError(new Error(r.code(), r.message()));
                    else
                        notifySucceed(onCreateResultResponse(r));
                } catch (Exception e) {
                    // An exception from onCreateResultResponse ends as a failure, not as an Error.
                    notifyFailed(e);
                }
            }
        });
    }

    /**
     * Hook for client settings such as timeouts or interceptors; by default the builder is left as
     * it is.
     */
    protected void onPrepareClient(OkHttpClient.Builder clientBuilder, ExecutionVariables executionVariables) {
    }

    protected abstract void onPrepareRequest(Request.Builder requestBuilder, ExecutionVariables executionVariables);

    protected abstract Result onCreateResultResponse(Response response) throws IOException;

    @Override
    protected void onCancel() {
        if (call != null)
            call.cancel();
    }
}
