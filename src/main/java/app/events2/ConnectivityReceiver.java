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
    static ConnectivityReceiver instance;
    final ConcurrentHashMap listenersByContext = new ConcurrentHashMap();
    final ConcurrentHashMap listenerStates = new ConcurrentHashMap();
    boolean connected = false;
    boolean registered = false;

    public interface NetworkListener {
        void onConnectivityChanged(boolean connected);

        default void onNetworkInfo(NetworkInfo ni) {
        }
    }

    private ConnectivityReceiver() {
    }

    /**
     * Registers the broadcast receiver only once per context, when its first listener arrives.
     * Returns false if the listener is already present for that context.
     */
    private static boolean registerListener(Context c, NetworkListener nl, boolean removeSticky) {
        ConnectivityReceiver u = getInstance();
        List<NetworkListener> lt = (List) u.listenersByContext.get(c);
        if (lt != null) {
            if (lt.contains(nl)) {
                return false;
            }
        } else {
            lt = new ArrayList();
            u.listenersByContext.put(c, lt);
            u.registerReceiver(c, removeSticky);
        }
        lt.add(nl);
        return true;
    }

    private static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }
        return instance;
    }

    /**
     * A listener with no recorded state is compared against the last global state. Its first
     * broadcast therefore notifies only if the state differs from that.
     */
    private boolean getListenerState(NetworkListener nl) {
        Boolean b = (Boolean) this.listenerStates.get(nl);
        if (b != null) {
            return b.booleanValue();
        }
        return this.connected;
    }

    private void registerReceiver(Context c, boolean removeSticky) {
        // When removeSticky is false, the cached state is seeded from NetworkState before
        // registering.
        if (!removeSticky) {
            this.connected = NetworkState.isConnected(c);
        }
        c.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean watchActivity(final Activity a, NetworkListener nl, boolean autoRemove, boolean removeSticky) {
        boolean x = registerListener(a, nl, removeSticky);
        if (x && autoRemove) {
            // The callback is added only when the listener was newly registered. It fires for the
            // destroy of this exact activity, removes its listeners, and then unregisters itself.
            a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivityDestroyed(Activity activity) {
                    if (activity != a) {
                        return;
                    }
                    ConnectivityReceiver.removeContext(activity);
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
        return x;
    }

    public static boolean addListener(Context c, NetworkListener nl) {
        return addListenerChecked(c, nl, false);
    }

    public static boolean addListenerChecked(Context c, NetworkListener nl, boolean removeSticky) {
        // Activities always get automatic removal on destroy. Other contexts must call
        // removeContext themselves.
        if (c instanceof Activity) {
            return watchActivity((Activity) c, nl, true, removeSticky);
        }
        return registerListener(c, nl, removeSticky);
    }

    private boolean unregisterFromContext(Context context) {
        // unregisterReceiver throws when this receiver is not registered on the context; that case
        // is reported as false.
        try {
            context.unregisterReceiver(this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the number of contexts the listener was removed from. The receiver stays registered
     * even if a list becomes empty.
     */
    public static int removeListener(NetworkListener nl) {
        ConnectivityReceiver u = getInstance();
        int n = 0;
        for (List<NetworkListener> lt : (Collection<List<NetworkListener>>) u.listenersByContext.values()) {
            if (lt.remove(nl)) {
                n++;
            }
        }
        u.listenerStates.remove(nl);
        return n;
    }

    private void forgetStateIfUnused(NetworkListener nl) {
        for (List<NetworkListener> other : (Collection<List<NetworkListener>>) this.listenersByContext.values()) {
            if (other.contains(nl)) {
                return;
            }
        }
        this.listenerStates.remove(nl);
    }

    public static boolean removeContext(Context c) {
        ConnectivityReceiver u = getInstance();
        List<NetworkListener> lt = (List) u.listenersByContext.remove(c);
        // Unregistration is attempted even when the context had no list. The result is true only
        // if listeners were actually removed.
        u.unregisterFromContext(c);
        if (lt == null || lt.isEmpty()) {
            return false;
        }
        for (NetworkListener nl : lt) {
            u.forgetStateIfUnused(nl);
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean newState;
        Bundle extras = intent.getExtras();
        // Broadcasts without extras are ignored entirely.
        if (extras != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Only the listeners registered under the receiving context are notified.
            List<NetworkListener> lt = (List) this.listenersByContext.get(context);
            if (networkInfo == null || !networkInfo.isConnected()) {
                newState = false;
            } else {
                newState = true;
            }
            if (!(lt == null || lt.isEmpty())) {
                for (NetworkListener nl : new ArrayList<NetworkListener>(lt)) {
                    // onNetworkInfo fires on every broadcast, while onConnectivityChanged fires
                    // only when this listener's last seen state changes.
                    boolean changed = getListenerState(nl) != newState;
                    this.listenerStates.put(nl, Boolean.valueOf(newState));
                    nl.onNetworkInfo(networkInfo);
                    if (changed) {
                        nl.onConnectivityChanged(newState);
                    }
                }
            }
            // The global state is updated even when no listener is registered.
            this.connected = newState;
        }
    }
}
