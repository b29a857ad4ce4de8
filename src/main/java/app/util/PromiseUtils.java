/*
 * Static helpers for promises: an activity check, factories for promises that are already settled,
 * and a timeout wrapper. The wrapper returns a DefaultPromise sourced from the given promise and
 * cancels it after a delay posted to the main looper.
 */
package app.util;

import promise.Promise;

import android.os.Handler;
import android.os.Looper;

public abstract class PromiseUtils {

    public static boolean isActive(Promise promise) {
        // A null promise counts as inactive.
        return promise != null && !promise.isCompleted() && !promise.isCanceled();
    }

    private static void cancelAndDetach(DefaultPromise wrapper, Promise source, Promise.PromiseCallback callback) {
        wrapper.cancel();
        // The callback is left alone if the source already completed, because by then it has run
        // or will not run again.
        if (!source.isCompleted())
            source.removeCallback(callback);
    }

    public static Promise withTimeout(Promise p, Promise.PromiseCallback gotCallback, long timeout) {
        DefaultPromise pTimed = new DefaultPromise();
        // gotCallback is registered on p itself, not on the returned wrapper, which is why the
        // timeout has to detach it from p.
        p.onSuccess(gotCallback);
        pTimed.setSource(p);
        // A timeout of zero or less sets no timer, so the wrapper is never cancelled this way.
        if (timeout > 0L) {
            // Runs on the main thread. After timeout milliseconds the wrapper is cancelled, and
            // gotCallback is removed from p unless p has completed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> cancelAndDetach(pTimed, p, gotCallback), timeout);
        }
        return pTimed;
    }

    /**
     * A promise already rejected with the error.
     */
    public static Promise reject(Throwable error) {
        DefaultPromise promise = new DefaultPromise();
        promise.reject(error);
        return promise;
    }

    /**
     * A promise already resolved with the value.
     */
    public static Promise resolve(Object value) {
        DefaultPromise promise = new DefaultPromise();
        promise.resolve(value);
        return promise;
    }
}
