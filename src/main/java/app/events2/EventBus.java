/*
 * Publishes named events to listeners kept in per-event lists plus a catch-all list stored under
 * "event_dispatcher_all". collectListeners snapshots the catch-all listeners first, then the
 * event's own, and both the publish and dispatch paths walk that snapshot in order. The two paths
 * read a listener's boolean oppositely: dispatch continues while listeners return true, while
 * publishUntilHandled stops at the first true.
 */
package app.events2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {
    static EventBus instance;
    /**
     * Maps an event name to an ArrayList of listeners in call order; lists are created on first
     * lookup and never removed.
     */
    final ConcurrentHashMap listenersByEvent = new ConcurrentHashMap();

    public interface Dispatcher {
        public static final Dispatcher IMMEDIATE = new Dispatcher() {
            public void dispatch(Runnable task, int priority) {
                task.run();
            }
        };

        void dispatch(Runnable runnable, int i);
    }

    public interface EventListener {
        boolean onEvent(String str, Arguments arguments);
    }

    public interface EventMarker {
    }

    private EventBus() {
    }

    /**
     * Creates an empty list for any name it is asked about, so even publishing an event nobody
     * subscribed to adds an entry.
     */
    private List listenersFor(String event) {
        if (!this.listenersByEvent.containsKey(event)) {
            this.listenersByEvent.put(event, new ArrayList());
        }
        return (List) this.listenersByEvent.get(event);
    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Listeners are gathered when dispatch is called, not when the dispatcher runs the task. A
     * listener returning false stops the rest, and a null dispatcher runs everything inline.
     */
    public void dispatch(Dispatcher dispatcher, int priority, final String event, final Arguments args, EventMarker marker) {
        Dispatcher d = dispatcher == null ? Dispatcher.IMMEDIATE : dispatcher;
        final List listeners = collectListeners(event);
        d.dispatch(new Runnable() {
            public void run() {
                for (EventListener l : (List<EventListener>) listeners) {
                    if (!l.onEvent(event, args)) {
                        return;
                    }
                }
            }
        }, priority);
    }

    public void post(Dispatcher dispatcher, String event, Arguments args) {
        dispatch(dispatcher, 0, event, args, null);
    }

    /**
     * Returns false as soon as a listener returns true, and true when none did, including when
     * there are no listeners.
     */
    public boolean publishUntilHandled(String event, Arguments args) {
        for (EventListener l : (List<EventListener>) collectListeners(event)) {
            if (l.onEvent(event, args)) {
                return false;
            }
        }
        return true;
    }

    public boolean publish(String event, Object... args) {
        return publishUntilHandled(event, new Arguments(args));
    }

    public List collectListeners(String event) {
        List all = new ArrayList();
        List defaultEventListeners = listenersFor("event_dispatcher_all");
        List events = listenersFor(event);
        if (defaultEventListeners != null && !defaultEventListeners.isEmpty()) {
            all.addAll(defaultEventListeners);
        }
        if (events != null && !events.isEmpty()) {
            all.addAll(events);
        }
        return all;
    }

    /**
     * With no events, the listener joins the catch-all list with no duplicate check and priority
     * ignored. Otherwise priority is an insert index: in a list of two, 1 puts it between them,
     * while 5 or -1 appends. A listener already in the list stays where it is. Always returns
     * true.
     */
    public boolean subscribeAt(int priority, EventListener listener, String... events) {
        if (events == null || events.length == 0) {
            listenersFor("event_dispatcher_all").add(listener);
            return true;
        }
        for (String event : events) {
            List listeners = listenersFor(event);
            if (!listeners.contains(listener)) {
                if (priority < 0 || priority >= listeners.size()) {
                    listeners.add(listener);
                } else {
                    listeners.add(priority, listener);
                }
            }
        }
        return true;
    }

    public boolean subscribe(EventListener l, String... events) {
        return subscribeAt(-1, l, events);
    }

    public boolean register(EventListener l, String... events) {
        return subscribe(l, events);
    }

    public int unregister(EventListener l) {
        return removeListener(l);
    }

    public boolean dispatch(String event, Object... args) {
        return publish(event, args);
    }

    /**
     * Removes one occurrence from each list and counts the lists it left, so a listener added
     * twice to the catch-all list needs two calls.
     */
    public int removeListener(EventListener l) {
        int removed = 0;
        if (this.listenersByEvent.isEmpty()) {
            return 0;
        }
        Iterator it = this.listenersByEvent.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            List listeners = (List) entry.getValue();
            if (!(listeners == null || listeners.isEmpty()) && listeners.remove(l)) {
                removed++;
            }
        }
        return removed;
    }
}
