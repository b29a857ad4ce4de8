package common;

import app.callbacks.AsyncResult;
import async.Deferred;

/**
 * Content that can redraw or reload itself, either at once (refresh(), true when done) or with
 * arguments and a result that settles when done. A class implements either form; the other one
 * answers through it, and with neither there is nothing to refresh.
 */
public interface Refreshable extends com.android.quasatro.core.interfaces.Refreshable {

    @Override
    default boolean refresh() {
        Object result = Overrides.call(this, Refreshable.class, new String[]{"refresh"},
                new Class[]{Object[].class}, new Object[]{new Object[0]}, null);
        return result instanceof AsyncResult && !((AsyncResult) result).isFailed();
    }

    default AsyncResult refresh(Object... args) {
        Deferred<Boolean> result = new Deferred<>();
        Object done = Overrides.call(this, com.android.quasatro.core.interfaces.Refreshable.class,
                new String[]{"refresh"}, new Class[0], new Object[0], null);
        if (Boolean.TRUE.equals(done))
            result.complete(true);
        else
            result.fail(new IllegalStateException("Nothing was refreshed"));
        return result;
    }
}
