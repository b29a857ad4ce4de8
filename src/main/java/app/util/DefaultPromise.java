/*
 * Holds one outcome (a result, an error or a cancellation) and notifies four lists of callbacks
 * when it arrives. resolve, reject and cancel each return early once isSettled is true, so only
 * the first outcome counts and later ones are ignored. Resolve, reject and cancel listeners added
 * after settlement are called at once when they match the stored outcome. decodeFrom and bindTo
 * chain this promise to another one, forwarding that promise's outcome into resolve, reject or
 * cancel here.
 */
package app.util;

import promise.Promise;

import com.quasatro.core.interfaces.Decoder;

import java.util.ArrayList;
import java.util.List;

public class DefaultPromise implements Promise {

    List resolveListeners = new ArrayList();
    List rejectListeners = new ArrayList();
    List cancelListeners = new ArrayList();
    List settleListeners = new ArrayList();
    private boolean resolved;
    private Object result;
    private Throwable error;
    private boolean cancelled = false;

    {
        resolved = false;

    }

    /**
     * Lets a Void-taking method reference cancel this promise from a source's cancel callback, as
     * bindTo does with no statuses.
     */
    private void onCancelSignal(Void signal) {
        cancel();
    }

    /**
     * Used by bindTo for the cancel status, and it likewise just cancels this promise.
     */
    private void onFinishSignal(Void signal) {
        cancel();
    }

    /**
     * Returns false once settled, including after an earlier cancel. Only cancel listeners are
     * told, each with null; settle listeners get nothing for a cancellation.
     */
    @Override
    public boolean cancel() {
        if (isSettled())
            return false;
        cancelled = true;
        for (PromiseCallback listener : (List<PromiseCallback>) cancelListeners)
            listener.onPromise(null);

        return true;
    }

    /**
     * Sets resolved as well as error, so isSettled holds even for a null error. Settle listeners
     * get a PromiseResult with the reject status before reject listeners get the raw error. With a
     * null error, later onRejected callbacks are not called, while later onResolved callbacks are,
     * with a null result.
     */
    public void reject(Throwable error) {
        if (isSettled())
            return;

        this.resolved = true;
        this.error = error;
        for (PromiseCallback listener : (List<PromiseCallback>) settleListeners)
            listener.onPromise(new PromiseResult(null, error, 0x6f));
        for (PromiseCallback listener : (List<PromiseCallback>) rejectListeners)
            listener.onPromise(error);
    }

    /**
     * Resolves this promise with the decoder's output for the source's result. A decode exception
     * rejects this promise instead, and the source's rejection or cancellation is passed straight
     * through. A null source leaves this promise untouched.
     */
    public Promise decodeFrom(Promise promise, Decoder decoder) {
        if (promise != null) {
            promise.onResolved(new PromiseCallback() {
                @Override
                public void onPromise(Object promiseResolved) {
                    try {
                        resolve(decoder.decode(promiseResolved));
                    } catch (Exception e) {
                        reject(e);
                    }
                }
            }).onRejected(new PromiseCallback() {
                public void onError(Throwable promiseError) {
                    reject(promiseError);
                }

                @Override
                public void onPromise(Object err) {
                    onError((Throwable) err);
                }
            }).onCancelled(new PromiseCallback() {
                public void onCancel(Void error) {
                    cancel();
                }

                @Override
                public void onPromise(Object cancel) {
                    onCancel((Void) cancel);
                }
            });
        }
        return this;
    }

    // Without statuses, follows resolve, reject and cancel of the source;
    // otherwise only the listed ones (0xff resolve, 0x6f reject, 0x5f cancel).
    public Promise bindTo(Promise source, int... statuses) {
        // Each listed status adds its own listener on the source and unknown values are skipped.
        // For example, bindTo(src, 0xff, 0x5f) follows resolve and cancel, but a rejected source
        // leaves this promise pending.
        if (source != null) {
            if (statuses.length == 0) {
                source.onResolved(this::resolve)
                        .onRejected(e -> reject((Throwable) e))
                        .onCancelled(c -> onCancelSignal((Void) c));
            } else {
                for (int status : statuses) {
                    if (status == 0xff) {
                        source.onResolved(res -> resolve(res));
                    } else if (status == 0x6f) {
                        source.onRejected(error -> reject((Throwable) error));
                    } else if (status == 0x5f) {
                        source.onCancelled(c -> onFinishSignal((Void) c));
                    }
                }
            }
        }
        return this;
    }


    /**
     * Settles as the source does: resolved, rejected or cancelled.
     */
    public Promise follow(Promise source) {
        return bindTo(source);
    }

    /**
     * Like follow and setSource, this binds to all three outcomes of the source.
     */
    public Promise bind(Promise source) {
        return bindTo(source);
    }

    public Promise resolveWith(Promise source) {
        return bindTo(source);
    }

    public Promise setSource(Promise source) {
        return bindTo(source);
    }

    /**
     * When already settled, returns null and notifies no one. Otherwise settle listeners are
     * notified first, then resolve listeners, and the given result is returned. A null result
     * still settles because resolved is set.
     */
    public Object resolve(Object result) {
        if (isSettled())
            return null;
        this.resolved = true;
        this.result = result;
        for (PromiseCallback listener : (List<PromiseCallback>) settleListeners)
            listener.onPromise(new PromiseResult(result, null, 0xff));
        for (PromiseCallback listener : (List<PromiseCallback>) resolveListeners)
            listener.onPromise(result);
        return result;
    }

    public void resolveNull() {
        resolve(null);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public Promise onCancelled(PromiseCallback listener) {
        cancelListeners.add(listener);
        // Late cancel listeners fire at once only when this promise was cancelled.
        if (isSettled() && isCancelled())
            listener.onPromise(null);
        return this;
    }

    @Override
    public Promise onRejected(PromiseCallback listener) {
        rejectListeners.add(listener);
        if (isSettled() && error != null)
            listener.onPromise(error);
        return this;
    }

    @Override
    public Promise onSettled(PromiseCallback listener) {
        settleListeners.add(listener);

        // Late settle listeners are called only after a resolve or reject; the status is the
        // reject code when an error is stored, else the resolve code.
        if (isSettled() && !isCancelled())
            listener.onPromise(new PromiseResult(result, error, error != null ? 0x6f : isCancelled() ? 0x5f : 0xff));
        return this;
    }

    @Override
    public boolean removeListener(PromiseCallback listener) {

        // The non-short-circuit | removes the listener from every list that holds it, not just the
        // first; the result is true if any list did.
        boolean removed =
                resolveListeners.remove(listener)
                        | rejectListeners.remove(listener)
                        | settleListeners.remove(listener)
        ;

        return cancelListeners.remove(listener) | removed;
    }

    @Override
    public boolean isSettled() {
        return resolved || result != null || error != null || isCancelled();
    }

    @Override
    public Promise onResolved(PromiseCallback listener) {
        resolveListeners.add(listener);

        // Not called after a reject or a cancel; after resolve(null) it is called with null.
        if (isSettled() && !isCancelled() && error == null)
            listener.onPromise(result);

        return this;
    }
}
