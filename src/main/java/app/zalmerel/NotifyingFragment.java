/*
 * Keeps one primary listener plus a list of further listeners. notifyListeners passes the same
 * result object to the primary listener first and then to each listed one.
 */
package app.zalmerel;

import java.util.ArrayList;
import java.util.List;

public abstract class NotifyingFragment<T> extends PackageLoadFragment {

    Listener primaryListener;
    final List<Listener> listeners = new ArrayList<>();

    /**
     * Refuses a listener that is already in the listeners list, so that it cannot be notified
     * twice. setPrimaryListener skips this check.
     */
    public boolean trySetPrimaryListener(Listener listener) {
        if (listeners.contains(listener))
            return false;
        primaryListener = listener;
        return true;
    }

    protected void notifyListeners(Object result) {

        if (primaryListener != null)
            primaryListener.onNotify(result);

        for (Listener l : listeners) {
            l.onNotify(result);
        }
    }


    public interface Listener<V> {
        void onNotify(V data);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public void setPrimaryListener(Listener primaryListener) {
        this.primaryListener = primaryListener;
    }
}
