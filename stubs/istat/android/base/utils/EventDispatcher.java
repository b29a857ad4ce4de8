package istat.android.base.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for istat.android.base's EventDispatcher: a process-wide bus that hands named events with
 * their variables to the listeners registered for those names.
 */
public class EventDispatcher {
    private static EventDispatcher instance;
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public interface EventListener {
        boolean onEvent(String eventName, PayLoad payLoad);
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) instance = new EventDispatcher();
        return instance;
    }

    public synchronized void registerEventListener(EventListener listener, String... eventNames) {
        for (String name : eventNames) {
            List<EventListener> list = listeners.get(name);
            if (list == null) listeners.put(name, list = new ArrayList<>());
            if (!list.contains(listener)) list.add(listener);
        }
    }

    public synchronized boolean unregisterEventListener(EventListener listener) {
        boolean removed = false;
        for (List<EventListener> list : listeners.values()) removed |= list.remove(listener);
        return removed;
    }

    public synchronized boolean unregisterEventListener(EventListener listener, String... eventNames) {
        boolean removed = false;
        for (String name : eventNames) {
            List<EventListener> list = listeners.get(name);
            if (list != null) removed |= list.remove(listener);
        }
        return removed;
    }

    /**
     * Hands the event to its listeners in turn until one consumes it (returns true); returns false
     * then, so the caller leaves what it was about to do, and true when none did.
     */
    public boolean dispatchEvent(String eventName, Object... variables) {
        return dispatchEvent(eventName, new PayLoad(variables));
    }

    public boolean dispatchEvent(String eventName, PayLoad payLoad) {
        List<EventListener> list;
        synchronized (this) {
            List<EventListener> registered = listeners.get(eventName);
            if (registered == null) return true;
            list = new ArrayList<>(registered);
        }
        for (EventListener l : list) {
            if (l.onEvent(eventName, payLoad)) return false;
        }
        return true;
    }
}
