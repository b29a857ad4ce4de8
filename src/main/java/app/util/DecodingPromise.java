package app.util;

import promise.Promise;

import android.util.Pair;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;

/**
 * Decodes the source value before success and completion listeners see it; state queries and error
 * and finally listeners go straight to the source, and error listeners also get a decode failure.
 */
public class DecodingPromise implements Promise {

    final Promise source;

    final Decoder decoder;

    final Provider provider;

    // Error listeners also hear of a value that the decoder rejects for a success listener;
    // rejected once, it replays that rejection to error listeners added later.
    final DefaultPromise decodeFailure = new DefaultPromise();

    public DecodingPromise(Promise source, Decoder decoder) {
        this(source, decoder, null);
    }

    public DecodingPromise(Promise source, Decoder decoder, Provider provider) {
        if (source == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");

        if (decoder == null)
            throw new IllegalArgumentException("Given decoder can't not be NULL");
        this.source = source;
        this.decoder = decoder;
        // The default provider decodes synchronously. A custom provider receives Pair(raw value,
        // decoder) and must return a Promise.
        this.provider = provider == null ? (pair -> decodeValue((Pair) pair)) : provider;

    }

    // The pair holds the raw value first and the decoder to apply second.
    private static Promise decodeValue(Pair data) {
        try {
            final Decoder decoder = (Decoder) data.second;
            return ResultPromise.newSuccessPromise(decoder.decode(data.first));
        } catch (Exception e) {
            e.printStackTrace();
            // A decode exception becomes a failed promise instead of propagating.
            return ResultPromise.newFailedPromise(e);
        }
    }

    @Override
    public boolean cancel() {
        return source != null && source.cancel();
    }

    @Override
    public boolean isCanceled() {
        return source != null && source.isCanceled();
    }

    @Override
    public boolean removeCallback(PromiseCallback command) {
        return source != null && source.removeCallback(command);
    }

    @Override
    public boolean isCompleted() {
        return source != null && source.isCompleted();
    }

    @Override
    public Promise onFinally(PromiseCallback finallyListener) {
        source.onFinally(finallyListener);
        return this;
    }

    @Override
    public Promise onError(PromiseCallback failureListener) {
        source.onError(failureListener);
        if (failureListener != null)
            decodeFailure.onRejected(failureListener);
        return this;
    }

    @Override
    public Promise onComplete(final PromiseCallback mappedListener) {
        source.onComplete(new PromiseCallback<PromiseResult>() {
            @Override
            public void onPromise(PromiseResult result) {
                // If decoding fails, mappedListener receives no value and the source error, or the
                // decode error when the source had none; a source success then reads as failed.
                if (mappedListener != null) {
                    ((Promise) provider.get(Pair.create(result.getValue(), decoder)))
                            .onSuccess(value -> forwardResult(mappedListener, result, value))
                            .onError(ex -> forwardError(mappedListener, result, ex));

                }
            }

            private static void forwardResult(PromiseCallback mappedListener, PromiseResult result, Object newValue) {
                // Only the value is replaced; error and state come from the source result.
                mappedListener.onPromise(new PromiseResult(newValue, result.getError(), result.getState()));
            }

            private static void forwardError(PromiseCallback mappedListener, PromiseResult result, Object ex) {
                Throwable error = result.getError() != null || !(ex instanceof Throwable) ? result.getError() : (Throwable) ex;
                mappedListener.onPromise(new PromiseResult(null, error, result.isSuccess() ? STATE_FAILED : result.getState()));
            }
        });
        return this;
    }

    @Override
    public Promise onSuccess(PromiseCallback successListener) {
        // The constructor rejects a null source, so this check always passes.
        if (source != null) {
            source.onSuccess(new PromiseCallback() {
                @Override
                public void onPromise(Object value) {
                    if (successListener != null) {
                        ((Promise) provider.get(Pair.create(value, decoder)))
                                .onSuccess(newValue -> forwardValue(successListener, newValue))
                                .onError(ex -> decodeFailure.reject((Throwable) ex));

                    }
                }

                private static void forwardValue(PromiseCallback successListener, Object newValue) {
                    successListener.onPromise(newValue);
                }
            });
        }
        return this;
    }
}
