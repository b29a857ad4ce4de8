/*
 * Keeps one shared broadcast receiver for connectivity-change broadcasts and fans each broadcast
 * out to listeners grouped by the context they were added with. Adding goes through addListener or
 * addListenerChecked. An Activity is routed to watchActivity, which also removes that context when
 * the activity is destroyed. The first listener for a context registers the receiver with that
 * context. onReceive computes the current connected state, records it per listener, and calls
 * onConnectivityChanged only when a listener's last known state differs. removeContext unregisters
 * the context and drops each listener's stored state once no other context's list still holds that
 * listener.
 */
package app.events2;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.solrozo.qcm.engines.NetworkState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Created lazily by getInstance with no synchronization, and shared by every static method.
     */
    static ConnectivityReceiver instance;
    /**
     * Maps a context to its listener list; a key is present exactly while the receiver has been
     * registered through that context.
     */
    final ConcurrentHashMap listenersByContext = new ConcurrentHashMap();
    /**
     * Last state delivered to each listener; a listener with no entry is compared against
     * connected instead.
     */
    final ConcurrentHashMap listenerStates = new ConcurrentHashMap();
    boolean connected = false;
    boolean registered = false;

    public interface NetworkListener {
        void onConnectivityChanged(boolean connected);

        /**
         * Called on every broadcast with extras, even when the state has not changed; the argument
         * is null when there is no active network.
         */
        default void onNetworkInfo(NetworkInfo ni) {
        }
    }

    private ConnectivityReceiver() {
    }

    /**
     * Returns false when the listener is already in that context's list; the same listener may
     * still sit in lists of several contexts.
     */
    private static boolean registerListener(Context context, NetworkListener nl, boolean removeSticky) {
        ConnectivityReceiver receiver = getInstance();
        List<NetworkListener> listeners = (List) receiver.listenersByContext.get(context);
        if (listeners != null) {
            if (listeners.contains(nl)) {
                return false;
            }
        } else {
            listeners = new ArrayList();
            receiver.listenersByContext.put(context, listeners);
            receiver.registerReceiver(context, removeSticky);
        }
        listeners.add(nl);
        return true;
    }

    private static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }
        return instance;
    }

    /**
     * Example: a new listener has no entry and connected is true; a broadcast with newState false
     * then counts as a change for it.
     */
    private boolean getListenerState(NetworkListener nl) {
        Boolean state = (Boolean) this.listenerStates.get(nl);
        if (state != null) {
            return state.booleanValue();
        }
        return this.connected;
    }

    private void registerReceiver(Context context, boolean removeSticky) {
        // When removeSticky is false, connected is refreshed from NetworkState before registering,
        // so new listeners are compared against the current state.
        if (!removeSticky) {
            this.connected = NetworkState.isConnected(context);
        }
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean watchActivity(final Activity a, NetworkListener nl, boolean autoRemove, boolean removeSticky) {
        boolean added = registerListener(a, nl, removeSticky);
        // Only a newly added listener installs a callback, and each such call installs its own, so
        // one activity can hold several callbacks.
        if (added && autoRemove) {
            a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivityDestroyed(Activity activity) {
                    // Lifecycle callbacks fire for every activity in the application, so only the
                    // watched instance is acted on.
                    if (activity != a) {
                        return;
                    }
                    ConnectivityReceiver.removeContext(activity);
                    // Removes the callback once its activity is gone so it does not keep a
                    // reference to it.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
        return added;
    }

    public static boolean addListener(Context context, NetworkListener nl) {
        return addListenerChecked(context, nl, false);
    }

    public static boolean addListenerChecked(Context context, NetworkListener nl, boolean removeSticky) {
        if (context instanceof Activity) {
            return watchActivity((Activity) context, nl, true, removeSticky);
        }
        // Non-activity contexts are never removed automatically; callers must call removeContext
        // themselves.
        return registerListener(context, nl, removeSticky);
    }

    /**
     * Reports false instead of throwing when the context had no registration, such as a second
     * removal of the same context.
     */
    private boolean unregisterFromContext(Context context) {
        try {
            context.unregisterReceiver(this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns how many context lists held the listener; lists left empty keep their receiver
     * registered.
     */
    public static int removeListener(NetworkListener nl) {
        ConnectivityReceiver receiver = getInstance();
        int count = 0;
        for (List<NetworkListener> listeners : (Collection<List<NetworkListener>>) receiver.listenersByContext.values()) {
            if (listeners.remove(nl)) {
                count++;
            }
        }
        receiver.listenerStates.remove(nl);
        return count;
    }

    /**
     * Keeps the stored state while another context still uses the listener, so it gets no spurious
     * change there.
     */
    private void forgetStateIfUnused(NetworkListener nl) {
        for (List<NetworkListener> other : (Collection<List<NetworkListener>>) this.listenersByContext.values()) {
            if (other.contains(nl)) {
                return;
            }
        }
        this.listenerStates.remove(nl);
    }

    public static boolean removeContext(Context context) {
        ConnectivityReceiver receiver = getInstance();
        List<NetworkListener> listeners = (List) receiver.listenersByContext.remove(context);
        // Unregistration is attempted even when the context had no list, and its failure is
        // ignored.
        receiver.unregisterFromContext(context);
        if (listeners == null || listeners.isEmpty()) {
            return false;
        }
        for (NetworkListener nl : listeners) {
            receiver.forgetStateIfUnused(nl);
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean newState;
        Bundle extras = intent.getExtras();
        // Broadcasts without extras are ignored completely, leaving connected and all stored
        // states unchanged.
        if (extras != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            List<NetworkListener> listeners = (List) this.listenersByContext.get(context);
            if (networkInfo == null || !networkInfo.isConnected()) {
                newState = false;
            } else {
                newState = true;
            }
            if (!(listeners == null || listeners.isEmpty())) {
                // Iterates over a copy so a callback can add or remove listeners without
                // disturbing the loop.
                for (NetworkListener nl : new ArrayList<NetworkListener>(listeners)) {
                    boolean changed = getListenerState(nl) != newState;
                    // The new state is stored before the callbacks run, so a second broadcast with
                    // the same state reports no change.
                    this.listenerStates.put(nl, Boolean.valueOf(newState));
                    nl.onNetworkInfo(networkInfo);
                    if (changed) {
                        nl.onConnectivityChanged(newState);
                    }
                }
            }
            // Updated only after every listener was handled; it becomes the baseline for listeners
            // added later without a refresh.
            this.connected = newState;
        }
    }
}
