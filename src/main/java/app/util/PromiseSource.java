/*
 * Turns a varargs payload into a Promise, and adapts a Callable or a Provider into that shape. The
 * Callable adapter ignores the payload, while the Provider adapter wraps it in a PayLoad.
 */
package app.util;

import promise.Promise;

import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.PayLoad;

import java.util.concurrent.Callable;

public interface PromiseSource {
    Promise request(Object... payload);

    /**
     * Requests with no payload.
     */
    default Promise proceed() {
        return request();
    }

    static PromiseSource fromCallable(Callable callable) {
        // The payload is ignored, and checked exceptions from call() are rethrown wrapped in
        // RuntimeException.
        return arg -> invokeCallable(callable, arg);
    }

    private static Promise invokeProvider(Provider<PayLoad, ?> provider, Object[] arg) {
        // The provider's result is cast to Promise, so any other type throws ClassCastException.
        return (Promise) provider.get(new PayLoad(arg));
    }

    private static Promise invokeCallable(Callable callable, Object[] arg) {
        try {
            return (Promise) callable.call();
        } catch (Exception error) {
            throw new RuntimeException(error);
        }
    }

    static PromiseSource fromProvider(Provider<PayLoad, ?> source) {
        return arg -> invokeProvider(source, arg);
    }


}
