package com.solrozo.qcm.monetizations.core;

import androidx.fragment.app.FragmentActivity;

import app.events2.Arguments;
import app.storage.Cache;

import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.interfaces.Decoder;

import promise.Promise;

/**
 * An {@link MonetizationManager.EventHandler} that limits the action to be called within a specific interval
 */

public abstract class ThrottledAction implements MonetizationManager.EventHandler {
    /**
     * This is static, so the last-activity check is shared by every ThrottledAction instance.
     */
    static Class lastActivityClass;
    private static String identity(String key) {
        return key;
    }

    boolean checkActivity = false;
    Cache store;
    long intervalMillis;
    /**
     * By default the storage key is the zone id itself. A custom decoder can change the key, for
     * example to scope it per user.
     */
    Decoder keyDecoder = new Decoder<String, String>() {
        @Override
        public String decode(String decodable) {
            return identity(decodable);
        }
    };

    /**
     * Instantiate a new {@link MonetizationManager.EventHandler}
     *
     * @param intervalInMillis the interval in milliseconds
     * @param cacheContext     instance of cache to use for interval storage
     */
    public ThrottledAction(long intervalInMillis, Cache cacheContext) {
        intervalMillis = intervalInMillis;
        store = cacheContext;
    }

    /**
     * Set the key decoder used to generate user based key
     *
     * @param decoder key transformer
     */
    public ThrottledAction setKeyDecoder(Decoder decoder) {
        this.keyDecoder = decoder;
        return this;
    }

    /**
     * If true, the action is skipped when the activity is of the same class as the one
     * from which it was last handled.
     */
    public ThrottledAction setCheckActivity(boolean checkActivity) {
        this.checkActivity = checkActivity;
        return this;
    }

    @Override
    public boolean handle(FragmentActivity activity, final String zoneId, MonetizationManager.AdRequest adRequest, Arguments arguments) {
        // Nothing runs when the activity is not an app object, or when the interval is zero or
        // negative.
        if (UriHelper.isAppObject(activity) && intervalMillis > 0) {
            if (checkActivity) {
                // The class is recorded even when this call is skipped. As a result, only
                // consecutive handles from the same activity class are suppressed.
                boolean checked = activity != null && activity.getClass() == lastActivityClass;
                if (activity != null) {
                    lastActivityClass = activity.getClass();
                }
                if (checked) {
                    return false;
                }
            }
            if (store != null) {
                // The timestamp is stored when the ad request settles, on success or error, so a
                // failed request still starts the interval.
                if (adRequest != null) adRequest.getPromise().then(new Promise.PromiseCallback() {

                    @Override
                    public void onPromise(Object result) {
                        markShown(zoneId);
                    }
                }).catchError(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        markShown(zoneId);
                    }
                });

                try {
                    final String storeId = (String) keyDecoder.decode(zoneId);
                    final Long lastTime = (Long) store.get(storeId);
                    final long last = lastTime != null ? lastTime : 0;
                    // Example: with an interval of 60000 and a last show at t=1000, calls are
                    // skipped until t=61000. A missing entry counts as 0, so the first call
                    // passes.
                    if (last + intervalMillis > System.currentTimeMillis()) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Without a cache, only the activity check limits execution.
            return execute(activity, zoneId, adRequest, arguments);
        }
        return false;
    }

    /**
     * Execute the main action here, only if the interval is passed
     *
     * @param activity    instance of the activity to which belongs the event trigger
     * @param eventId     id of the event trigger
     * @param adRequest   an ad request if the given event handler is used for requesting ad
     * @param eventValues a set of values associate with the event trigger
     */
    public abstract boolean execute(FragmentActivity activity, String eventId, MonetizationManager.AdRequest adRequest, Arguments eventValues);

    /**
     * Set the interval for this action
     */
    public ThrottledAction setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    /**
     * Register the current time with the given zoneId
     *
     * @param zoneId the id of interaction
     */
    public boolean markShown(String zoneId) {
        // Returns false if the key decoder or the cache throws, which includes a null store.
        try {
            final String storeId = (String) keyDecoder.decode(zoneId);
            store.put(storeId, System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
