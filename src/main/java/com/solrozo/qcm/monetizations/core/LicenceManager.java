/*
 * Tracks the app's activation licence and a trial fallback, and tells registered listeners when
 * the licence changes or is revoked. The activation licence is built either from owned billing
 * purchases or from an entitlement stored locally. initialize creates the single instance and sets
 * the state to loading. It then subscribes to purchase updates and seeds the last known licence
 * from storage or from the purchase history. Finally it starts a background LicenceFetcher, whose
 * result fills the held licence fields and moves the state to active or inactive. Lookups such as
 * getCurrentLicence read the in-memory fields first and rebuild them from BillingManager, storage
 * or TrialManager when they are empty or expired past grace. Revocation clears the held fields,
 * saves a revoked copy as the last known licence and notifies both listener queues.
 */
package com.solrozo.qcm.monetizations.core;

import errors.ErrorWithTarget;

import app.callback.Callback2;
import promise.Promise;

import tasks.Executor;
import tasks.Task;
import tasks.TaskManager;

import app.util.DefaultPromise;
import app.util.TaskPromise;
import app.util.Triplet;

import background.BackgroundTask;
import work.CallbackTask;

import app.events2.ConnectivityReceiver;

import functions.Predicate;

import network.ConnectionInfo;

import billing.BillingUpdateListener;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.solrozo.qcm.utils.UriHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * LicenceManager
 * <p>
 * Holds, fetches, caches and revokes the licences of the activation,
 * and notifies listeners when a licence changes or is revoked.
 * <p>
 * Use {@link #initialize(Context, String)} to create the LicenceManager,
 * then {@link #getInstance()} to get it.
 * <p>
 * {@link #getState()} returns one of {@link #STATE_UNKNOWN}, {@link #STATE_LOADING},
 * {@link #STATE_ACTIVE}, {@link #STATE_INACTIVE}.
 * <p>
 * Listeners added via {@link #addListener(LicenceListener)} are notified of licence changes,
 * listeners added via {@link #addRevocationListener(LicenceListener)} of revoked licences.
 * Use {@link #removeListener(LicenceListener)} to stop listening.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LicenceManager extends SecureStorage implements BillingManager.PurchaseUpdateListener {

    // Used as the storage name passed to the superclass and as the first part of every task id
    // built by cacheKey.
    public static String TAG = "licence_manager";
    // Has no initializer, so it holds 0, which is the value state starts with.
    public static int STATE_UNKNOWN;
    public static int STATE_LOADING = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_INACTIVE = 3;
    // Storage key for the last known licence. It is written when getCurrentLicence finds a
    // licence, when a licence is revoked, and when the purchase history yields an activation
    // licence.
    private static final String LAST_KNOWN_LICENCE_KEY = "lst_knw_alc";
    // Storage key for the time of the last purchase-history query; setupListeners compares it with
    // the current time to skip queries made less than a minute apart.
    private static final String LAST_PURCHASE_RECORD_QUERY_TIME_KEY = "last_purchase_record_query_time";
    // Prefix of the keys under which onPurchaseUpdate saves purchase details. The rest of the key
    // is the hash code of the purchase signature, so licenceFromPurchase can find the details
    // again from an owned purchase.
    private static final String PRODUCT_SIGNATURE_KEY = "p_sk_b_";

    // Set only by initialize; it stays null until then, and getInstance returns it as is.
    static LicenceManager instance;
    // Concurrent queues let notification loops run while listeners are added or removed from other
    // threads; their iterators do not throw on concurrent change.
    final ConcurrentLinkedQueue<LicenceListener> listeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<LicenceListener> revocationListeners = new ConcurrentLinkedQueue<>();

    // Moves from loading (set in setupListeners) to active or inactive in onLicencesFetched.
    int state = STATE_UNKNOWN;

    // Revoked copy or stored copy of the last licence; clearLicences and onLicenceRevoked leave it
    // in place.
    Entitlement lastKnownLicence;
    // The activation licence returned by getCurrentLicence; it is the same object as
    // subscriptionLicence or consumableLicence when one of them was chosen.
    Entitlement currentLicence;
    // Activation entitlement read from the local store under "llc_" plus the activation type.
    Entitlement consumableLicence;
    // Licence built from an owned activation purchase by findSubscriptionLicence, or taken from a
    // fetch result whose type is "subs" or "inapp".
    Entitlement subscriptionLicence;
    // Trial licence built from TrialManager info.
    Entitlement fallbackLicence;

    // Optional; consulted by licenceFromPurchase only when no stored purchase details give a
    // product id.
    PurchaseResolver purchaseResolver;


    // Private, so instances come only from initialize; the storage is opened under TAG.
    private LicenceManager(Context context) {
        super(context, LicenceManager.TAG);
    }

    // Reads the entitlement stored under "llc_" plus key. A missing key gives null. A stored value
    // that reads back as null, or whose read throws, is wiped asynchronously so that later calls
    // find no key, and null is returned.
    private synchronized Entitlement loadCachedLicence(String key) {
        String licenceKey = "llc_" + key;
        try {
            if (!containsKey(licenceKey)) {
                return null;
            }
            Entitlement entitlement = getValue(licenceKey, Entitlement.class);
            if (entitlement == null) {
                putValueAsync(licenceKey, null);
            }
            return entitlement;
        } catch (Exception e) {
            putValueAsync(licenceKey, null);
            e.printStackTrace();
        }
        return null;
    }

    // Keeps the held consumable licence while it is unexpired or in grace. Otherwise it reloads
    // the activation entry from storage and checks the reloaded entry before returning it.
    private synchronized Entitlement findConsumableLicence() {
        if (this.consumableLicence == null || (this.consumableLicence.isExpired() && !this.consumableLicence.isInGrace())) {
            this.consumableLicence = loadCachedLicence(Entitlement.TYPE_ACTIVATION);
            if (this.consumableLicence != null) {
                // if the licence is expired or targets something else, we must remove it and return null instead
                if (this.consumableLicence.isExpired() || !Objects.equals(this.consumableLicence.target, Entitlement.TYPE_ACTIVATION)) {
                    // removeLicence reads consumableLicence before clearing it, so the licence
                    // just loaded is the one saved as revoked and sent to revocation listeners.
                    revokeCachedLicence(Entitlement.TYPE_ACTIVATION);
                    return null;
                }
            } else {
                return null;
            }
        }
        return consumableLicence;
    }

    // Always drops the held consumable licence, and drops currentLicence as well when it is that
    // same object; only then is the stored entry for key erased. The return value is putSafe's
    // success flag, which removeLicence uses to decide whether to notify.
    private boolean clearCachedLicence(String key) {
        if (this.consumableLicence == this.currentLicence) {
            this.currentLicence = null;
        }
        this.consumableLicence = null;
        String licenceKey = "llc_" + key;
        return putSafe(licenceKey, null);
    }

    // Builds task ids of the form TAG:key:instanceId, so each instance id gets its own fetch task;
    // for example, key fetch_licences with instance id abc gives
    // licence_manager:fetch_licences:abc.
    private String cacheKey(String key) {
        return TAG + ":" + key + ":" + getInstanceId();
    }

    // Turns an owned purchase into an entitlement for target and takes its expiry from a period
    // parsed out of the product id. Without a product id, an "inapp" purchase never expires and
    // any other purchase gives null. With a product id, "subs" purchases become plain entitlements
    // and the rest become consumable ones. An expired consumable is queued for consumption and
    // gives null. Any exception is printed and gives null.
    private Entitlement licenceFromPurchase(OwnedPurchase purchase, String target) {
        try {
            // The purchase's account id is the value compared against "subs" and "inapp" below.
            String type = purchase.getAccountId();
            long expiresAt = 0L;
            String productId = null;
            // Details saved by onPurchaseUpdate are found through the hash code of the signature;
            // the value of getSkuPrice on them is used as the product id that gets parsed.
            BillingManager.PurchaseInfo purchaseDetails = BillingManager.PurchaseInfo.fromJsonString(getString(PRODUCT_SIGNATURE_KEY + purchase.getSignature().hashCode()));
            if (purchaseDetails != null) {
                productId = purchaseDetails.getSkuPrice();
            }
            if (productId == null && this.purchaseResolver != null) {
                // lets try to resolve it with the resolver set by the user
                PurchaseInfo purchaseInfo = this.purchaseResolver.resolvePurchase(purchase.getAccountId(), purchase.getSku());
                if (purchaseInfo != null) {
                    productId = purchaseInfo.getProductId();
                }
            }
            GregorianCalendar calendar = null;
            if (productId != null) {
                calendar = new GregorianCalendar();
                calendar.setTime(new Date(purchase.getPurchaseTime()));
                // parsePeriodOrDefault gives years, months and days, or null. Null or non-positive
                // parts are skipped, so a null result leaves the expiry equal to the purchase
                // time. Example: parts (0, 2, 10) add two months and then ten days to the purchase
                // time.
                Triplet<Integer, Integer, Integer> parsed = UriHelper.parsePeriodOrDefault(productId, null);
                if (parsed != null) {
                    if (parsed.first != null && parsed.first > 0) {
                        calendar.add(Calendar.YEAR, parsed.first);
                    }
                    if (parsed.second != null && parsed.second > 0) {
                        calendar.add(Calendar.MONTH, parsed.second);
                    }
                    if (parsed.third != null && parsed.third > 0) {
                        calendar.add(Calendar.DAY_OF_YEAR, parsed.third);
                    }
                }
            } else if ("inapp".equals(type)) {
                // Long.MAX_VALUE as the expiry means this licence never reaches its expiry time.
                return Entitlement.fromPurchaseWithType(purchase, target, Long.MAX_VALUE, "inapp");
            }
            if (calendar != null) {
                expiresAt = calendar.getTimeInMillis();
                // Subscriptions use fromPurchase without an explicit type; every other purchase
                // type is stored with type "consumable".
                if ("subs".equals(type)) {
                    return Entitlement.fromPurchase(purchase, target, expiresAt);
                }
                Entitlement licence = Entitlement.fromPurchaseWithType(purchase, target, expiresAt, "consumable");
                if (licence != null && licence.isExpired()) {
                    // an expired consumable purchase gets consumed
                    String key = "pid_consumption_sku_" + purchase.getSku();
                    BillingManager billingManager = BillingManager.requireInstance();
                    if (!billingManager.taskExecutor.getTaskManager().contains(key)) {
                        BillingManager.ConsumeTask consumeTask = billingManager.consumeItemWithCallback(purchase, null);
                        try {
                            billingManager.taskExecutor.getTaskManager().enqueue(key, consumeTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A purchase sent for consumption yields no licence.
                    return null;
                }
                return licence;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Looks for an activation purchase: first a subscription whose sku starts with
    // activation_subscription, then one-time purchases with either of two prefixes. Any exception
    // is printed and gives null.
    private OwnedPurchase findActivationPurchase() {
        try {
            OwnedPurchase ownedPurchase = BillingManager.requireInstance().getOwnedPurchase("subs", new Predicate<String>() {
                @Override
                public boolean apply(String sku) {
                    // activation subscriptions share this prefix
                    return sku.startsWith("activation_subscription");
                }
            });
            if (ownedPurchase != null) {
                return ownedPurchase;
            }
            List<OwnedPurchase> inapps = BillingManager.requireInstance().getFilteredOwnedPurchases("inapp", new Predicate<String>() {
                @Override
                public boolean apply(String sku) {
                    return sku.startsWith("one_time_activation_licence") || sku.startsWith("activation_single_purchase");
                }
            });
            if (!inapps.isEmpty()) {
                if (inapps.size() > 1) {
                    // lets sort activation license pid first
                    Collections.sort(inapps, new Comparator<OwnedPurchase>() {
                        @Override
                        public int compare(OwnedPurchase o1, OwnedPurchase o2) {
                            // Only the first argument's sku is looked at: -1 when it has the
                            // one_time_activation_licence prefix, 1 otherwise; index 0 is taken
                            // after sorting.
                            return o1.getSku().startsWith("one_time_activation_licence") ? -1 : 1;
                        }
                    });
                }
                return inapps.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns null until initialize has run.
    public static LicenceManager getInstance() {
        return instance;
    }

    // Returns the same field as getInstance.
    public static LicenceManager getInstance4() {
        return instance;
    }

    // True as soon as an instance exists, even while its licences are still loading.
    public static boolean isInitialized() {
        return isInstanceCreated();
    }

    // Same checks and exceptions as initialize.
    public static LicenceManager createInstance(Context context, String accountId) {
        return initialize(context, accountId);
    }

    // A null context throws ErrorWithTarget. A new instance replaces the old one when none exists
    // or its state is neither active nor inactive; once the state is resolved, a second call
    // throws IllegalStateException. An empty or null account id skips setInstanceId.
    public static LicenceManager initialize(Context context, String accountId) {
        if (context == null) {
            throw new ErrorWithTarget("given context can't be null");
        }
        if (instance == null || !isStateResolved()) {
            instance = new LicenceManager(context);
            if (!TextUtils.isEmpty(accountId)) {
                instance.setInstanceId(accountId, false);
            }
            // Must follow setInstanceId, because the fetch task id built by cacheKey inside
            // setupListeners includes the instance id.
            instance.setupListeners();
            return instance;
        }
        throw new IllegalStateException("The LicenceManager is already initialized, you should call getInstance() first.");
    }

    // Sets the state to loading and subscribes to purchase updates. It then runs a task that seeds
    // the last known licence, from storage when a stored copy exists and otherwise from the
    // purchase history. Last, it starts or joins the licence fetch and registers the connectivity
    // listener once that fetch settles.
    private void setupListeners() {
        state = STATE_LOADING;
        BillingManager billingManager = BillingManager.requireInstance();
        billingManager.addPurchaseUpdateListener(this);
        TaskManager.instance().execute(new CallbackTask<Entitlement>() {
            @Override
            protected void onRun(Task.TaskContext executionHelper) {
                if (containsKey(LAST_KNOWN_LICENCE_KEY)) {
                    complete(getLastKnownLicence());
                } else {
                    long lastRecordsQueryTime = getLong(LAST_PURCHASE_RECORD_QUERY_TIME_KEY);
                    // if the current time is greater than 1min past from
                    // the time the app queried purchase records last time
                    if ((System.currentTimeMillis() - lastRecordsQueryTime) > (1000 * 60)) {
                        // The first history entry whose sku has an activation prefix is converted,
                        // and the loop stops there even when conversion gives null. The query time
                        // is saved in finally, so a failed pass also waits a minute before the
                        // next query.
                        billingManager.queryPurchaseHistory("subs", "inapp")
                                .then(new Task.PromiseCallback<List<PurchaseHistoryEntry>>() {
                                    @Override
                                    public void onPromise(List<PurchaseHistoryEntry> obj) {
                                        Entitlement licence = null;
                                        try {
                                            for (PurchaseHistoryEntry entry : obj) {
                                                if (entry.firstSku() != null && (
                                                        entry.firstSku().startsWith("one_time_activation_licence")
                                                                || entry.firstSku().startsWith("activation_subscription")
                                                                || entry.firstSku().startsWith("activation_single_purchase")
                                                )) {
                                                    licence = licenceFromPurchase(entry.toPurchase(), Entitlement.TYPE_ACTIVATION);
                                                    if (licence != null) {
                                                        putValueAsync(LAST_KNOWN_LICENCE_KEY, licence);
                                                    }
                                                    break;
                                                }
                                            }
                                            complete(licence);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            fail(e);
                                        } finally {
                                            putValueAsync(LAST_PURCHASE_RECORD_QUERY_TIME_KEY, System.currentTimeMillis());
                                        }
                                        Log.d(TAG, "getLastKnowActivationLicence process completed");
                                    }
                                });
                    } else {
                        // A query skipped because the last one was under a minute ago still
                        // refreshes the stored time, so each skip pushes the next query back by
                        // another minute.
                        putValueAsync(LAST_PURCHASE_RECORD_QUERY_TIME_KEY, System.currentTimeMillis());
                        complete(getLastKnownLicence());
                    }
                }
            }
        });
        // always runs registerPurchaseUpdates whether the fetch succeeds, fails or is cancelled.
        getLicenceSource().always(this::registerPurchaseUpdates);
    }

    // Starts a LicenceFetcher under the per-instance fetch id, or joins the one already running,
    // and has its completion update the held licences and the state through onLicencesFetched.
    private LicenceFetcher startLicenceFetch() {
        String key = cacheKey("fetch_licences");
        LicenceFetcher fetcher;
        try {
            // executeWithId throws when a task with this key is still running. In that case the
            // running fetcher is reused. The done callback is attached either way, so each call
            // adds another completion callback.
            fetcher = new LicenceFetcher();
            TaskManager.instance().executeWithId(key, fetcher);
        } catch (Executor.ExecutorException ignored) {
            fetcher = TaskManager.instance().get(key, LicenceFetcher.class);
        }
        fetcher.addDoneCallback(obj -> onLicencesFetched((Task) obj));
        return fetcher;
    }

    // True only after onLicencesFetched has run; initialize uses it to decide whether a new
    // instance may replace the current one.
    public static boolean isStateResolved() {
        return instance != null && (instance.state == STATE_ACTIVE || instance.state == STATE_INACTIVE);
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    // The fetch result is ignored; the registered listener calls onRevalidate on each connectivity
    // change.
    private void registerPurchaseUpdates(Object result) {
        ConnectivityReceiver.addListener(context, this.purchaseUpdateListener);
    }

    // Copies the fetcher's map into the fields. The activation entry becomes currentLicence and is
    // also kept as subscriptionLicence for "subs" or "inapp" types, or as consumableLicence for
    // "consumable" or "rewarded" types. The trial entry becomes fallbackLicence. A null result
    // leaves the fields untouched. The state becomes active whenever the task succeeded, even with
    // an empty map.
    private void onLicencesFetched(Task task) {
        HashMap<String, Entitlement> licences = null;
        if (task.getResult() != null) {
            licences = (HashMap<String, Entitlement>) task.getResult();
        }
        if (licences != null) {
            this.currentLicence = licences.get(Entitlement.TYPE_ACTIVATION);
            this.fallbackLicence = licences.get(Entitlement.TYPE_TRIAL);
            if (this.currentLicence != null) {
                if ("subs".equals(currentLicence.type) || "inapp".equals(currentLicence.type)) {
                    this.subscriptionLicence = this.currentLicence;
                } else if ("consumable".equals(currentLicence.type) || "rewarded".equals(currentLicence.type)) {
                    this.consumableLicence = this.currentLicence;
                }
            }
        }
        this.state = task.isSuccess() ? STATE_ACTIVE : STATE_INACTIVE;
    }

    // Created once per instance, so the same listener object is registered with
    // ConnectivityReceiver.
    private final ConnectivityReceiver.NetworkListener purchaseUpdateListener = LicenceManager.this::onRevalidate;

    // Acts only when the active licence is the held consumable licence and carries flag 0x400.
    // Coming online marks that licence restored, in its own extras, and notifies change listeners.
    // Going offline clears currentLicence and sends revocation listeners a copy marked revoked for
    // reason offline; consumableLicence itself stays held.
    private void onRevalidate(boolean online) {
        Entitlement activeLicence = getActiveLicence();
        if (activeLicence != null && activeLicence == this.consumableLicence) {
            com.quasatro.core.utils.Bundle bundle = activeLicence.getBundle();
            int flags = bundle.getInt("flags");
            // with flag 0x400 the licence is revoked while offline and restored once online
            if ((flags & 0x400) == 0x400) {
                if (online) {
                    if (this.consumableLicence.extras != null) {
                        this.consumableLicence.extras.put("state", "restored");
                        this.consumableLicence.extras.put("reason", "online");
                    }
                    notifyListeners(this.consumableLicence);
                } else {
                    //drop the current licence and set it as revoked
                    this.currentLicence = null;
                    // The extras are copied into a new map so that the held licence's extras keep
                    // no revoked state.
                    HashMap<String, Object> extras = this.consumableLicence.extras == null ? new HashMap<String, Object>() : new HashMap<>(this.consumableLicence.extras);
                    extras.put("state", "revoked");
                    extras.put("reason", "offline");
                    extras.put("lastModifiedAt", System.currentTimeMillis());
                    Entitlement licence = new Entitlement(this.consumableLicence.target, this.consumableLicence.type, this.consumableLicence.sku, this.consumableLicence.signature, this.consumableLicence.autoRenewal, this.consumableLicence.createdAt, this.consumableLicence.expiresAt, this.consumableLicence.inGrace, extras);
                    notifyRevocation(licence);
                }
            }
        }
    }


    // Saves the entitlement as the activation entry whatever its target; findConsumableLicence
    // later revokes an entry whose target is not the activation type. Null entitlements, and
    // entitlements that are expired and out of grace, are rejected. A failed write rejects the
    // promise. A successful write leads through onLicenceStored to a new fetch and a listener
    // notification before the promise settles.
    public synchronized Promise storeLicence(Entitlement entitlement) {
        DefaultPromise result = new DefaultPromise();
        if (entitlement == null) {
            result.reject(new ErrorWithTarget("The submitted licence can't be Null."));
        } else if (!entitlement.isExpired() || entitlement.isInGrace()) {
            putValueAsync("llc_" + Entitlement.TYPE_ACTIVATION, entitlement)
                    .then(obj -> onLicenceStored(result, entitlement, null))
                    .catchError(error -> result.reject((Throwable) error));
        } else {
            result.reject(new ErrorWithTarget("The submitted licence is already expired.", entitlement, null));
        }
        return result;
    }

    // Builds a non-renewing entitlement that is created now, not in grace, and signed
    // target:instanceId. It goes through storeLicence, so one that isExpired reports as expired is
    // rejected.
    public synchronized Promise createLicence(String target, String type, String sku, long expiresAt, HashMap<String, Object> extras) {
        Entitlement entitlement = new Entitlement(target, type, sku, target + ":" + getInstanceId(), false, System.currentTimeMillis(), expiresAt, false, extras);
        return storeLicence(entitlement);
    }

    // The expiry is the date's epoch milliseconds; a null time throws NullPointerException.
    public synchronized Promise createLicenceAt(String target, String type, String productId, Date time, HashMap<String, Object> extras) {
        return createLicence(target, type, productId, time.getTime(), extras);
    }

    // licenceSource(true) clears currentLicence and fallbackLicence and starts a fetch. Once that
    // fetch resolves, listeners get the stored entitlement, and result is bound to this chain.
    private void onLicenceStored(DefaultPromise result, Entitlement entitlement, Void ignored) {
        TaskPromise newLicence = licenceSource(true);
        result.bindTo(newLicence.then(obj -> notifyUpdated(entitlement, (HashMap) obj)));
    }

    // Adds a non-null listener that is not yet present and reports whether it was added.
    public boolean addListener(LicenceListener onChange) {
        if (onChange != null && !this.listeners.contains(onChange)) {
            this.listeners.add(onChange);
            return true;
        }
        return false;
    }

    public boolean addRevocationListener(LicenceListener onChange) {
        if (onChange != null && !this.revocationListeners.contains(onChange)) {
            this.revocationListeners.add(onChange);
            return true;
        }
        return false;
    }

    // Revokes without a reason or extra fields.
    public Promise revoke() {
        return revoke(null);
    }

    public Promise revoke(String reason) {
        return revoke(reason, null);
    }

    // Resets the trial, clears the stored activation entry and the held consumable licence, and
    // then saves a revoked copy of the licence held at call time. For reasons refunded, fraud or
    // system, with a subscription licence held, the save waits for getInAppPurchaseDataAsync on
    // that sku. That call's failure rejects the result and its cancellation cancels it. An
    // exception while starting, such as from TrialManager, also rejects the result.
    public Promise revoke(String reason, HashMap<String, Object> extras) {
        DefaultPromise result = new DefaultPromise();
        try {
            TrialManager.getInstance().reset();
            // Captured before clearCachedLicence, which nulls currentLicence when it is the
            // consumable licence.
            Entitlement entitlement = currentLicence;
            clearCachedLicence(Entitlement.TYPE_ACTIVATION);

            Runnable callback = () -> revokeAndSave(result, entitlement, reason, extras);

            if (this.subscriptionLicence != null && ("refunded".equals(reason) || "fraud".equals(reason) || "system".equals(reason))) {
                BillingManager.requireInstance()
                        .getInAppPurchaseDataAsync(this.subscriptionLicence.sku, null)
                        .then(new Task.PromiseCallback<Void>() {
                            @Override
                            public void onPromise(Void obj) {
                                callback.run();
                            }
                        })
                        .catchError(new Task.PromiseCallback<Throwable>() {
                            @Override
                            public void onPromise(Throwable obj) {
                                result.reject(obj);
                            }
                        })
                        .onCancel(new Task.PromiseCallback<Void>() {
                            @Override
                            public void onPromise(Void obj) {
                                result.cancel();
                            }
                        });
            } else {
                callback.run();
            }

        } catch (Exception e) {
            result.reject(e);
        }
        return result;
    }

    // Drops only the subscription licence: a revoked copy becomes the last known licence, change
    // listeners get null and the result resolves. Revocation listeners are not called. Reasons
    // refunded, fraud or system first wait for getInAppPurchaseDataAsync on the subscription sku.
    public Promise revokeSubscription(String reason, HashMap<String, Object> extras) {
        DefaultPromise result = new DefaultPromise();
        try {
            Runnable callback = () -> revokeSubscriptionAndSave(reason, extras, result);

            if (this.subscriptionLicence != null && ("refunded".equals(reason) || "fraud".equals(reason) || "system".equals(reason))) {
                BillingManager.requireInstance()
                        .getInAppPurchaseDataAsync(this.subscriptionLicence.sku, null)
                        .then(new Task.PromiseCallback<Void>() {
                            @Override
                            public void onPromise(Void obj) {
                                callback.run();
                            }
                        })
                        .catchError(obj -> result.reject((Throwable) obj))
                        .onCancel(new Task.PromiseCallback<Void>() {
                            @Override
                            public void onPromise(Void obj) {
                                result.cancel();
                            }
                        });
            } else {
                callback.run();
            }
        } catch (Exception e) {
            result.reject(e);
        }
        return result;
    }


    // Clears the stored entry for target with no reason recorded.
    public boolean revokeCachedLicence(String target) {
        return removeLicence(target, null, null);
    }

    public boolean revokeCachedLicence(String target, String state) {
        return removeLicence(target, state, null);
    }

    // Clears the held consumable licence and the stored entry for target. Only when the store
    // reports success does it save a revoked copy of the previously held consumable licence and
    // notify. Keys in extras are applied last, so they override state, reason and lastModifiedAt.
    // With no licence held, only change listeners are called, with null.
    public boolean removeLicence(String target, String state, HashMap<String, Object> extras) {
        Entitlement entitlement = this.consumableLicence;
        boolean cleared = clearCachedLicence(target);
        if (cleared) {
            if (entitlement != null) {
                HashMap<String, Object> _extra = entitlement.extras == null ? new HashMap<>() : new HashMap<>(entitlement.extras);
                _extra.put("state", "revoked");
                if (state != null)
                    _extra.put("reason", state);
                _extra.put("lastModifiedAt", System.currentTimeMillis());
                if (extras != null) {
                    _extra.putAll(extras);
                }
                entitlement = new Entitlement(entitlement.target, entitlement.type, entitlement.sku, entitlement.signature, entitlement.autoRenewal, entitlement.createdAt, entitlement.expiresAt, entitlement.inGrace, _extra);
                // the revoked licence becomes the last known one
                this.lastKnownLicence = entitlement;
                putValueAsync(LAST_KNOWN_LICENCE_KEY, entitlement);
            }
            notifyRevocation(entitlement);
        }
        return cleared;
    }

    // A null resolver disables resolution; licenceFromPurchase reads the field on every
    // conversion.
    public void setPurchaseResolver(PurchaseResolver resolver) {
        this.purchaseResolver = resolver;
    }

    // Saves a revoked copy of oldLicence as the last known licence. Once the write settles,
    // whether it succeeded or failed, onLicenceRevoked clears the held licences and notifies. With
    // no old licence it goes straight there with null, so only change listeners hear of it.
    private void revokeAndSave(DefaultPromise result, Entitlement oldLicence, String state, HashMap<String, Object> extras) {
        Callback2<Entitlement> onSave = entitlement -> onLicenceRevoked(result, entitlement);
        if (oldLicence != null) {
            // Merge order is copied extras, then state, reason and time, then the caller's extras;
            // for example, extras holding a reason replace the reason argument.
            HashMap<String, Object> _extra = oldLicence.extras == null ? new HashMap<>() : new HashMap<>(oldLicence.extras);
            _extra.put("state", "revoked");
            if (state != null)
                _extra.put("reason", state);
            _extra.put("lastModifiedAt", System.currentTimeMillis());
            if (extras != null) {
                _extra.putAll(extras);
            }
            Entitlement entitlement = new Entitlement(oldLicence.target, oldLicence.type, oldLicence.sku, oldLicence.signature, oldLicence.autoRenewal, oldLicence.createdAt, oldLicence.expiresAt, oldLicence.inGrace, _extra);
            // the revoked licence becomes the last known one
            LicenceManager.this.lastKnownLicence = entitlement;
            putValueAsync(LAST_KNOWN_LICENCE_KEY, entitlement)
                    .always(obj -> completeWith(onSave, entitlement, obj));
        } else {
            onSave.onComplete(null);
        }
    }

    private void revokeSubscriptionAndSave(String state, HashMap<String, Object> extras, DefaultPromise result) {
        if (this.subscriptionLicence != null) {
            HashMap<String, Object> _extra = this.subscriptionLicence.extras == null ? new HashMap<>() : new HashMap<>(this.subscriptionLicence.extras);
            _extra.put("state", "revoked");
            if (state != null)
                _extra.put("reason", state);
            _extra.put("lastModifiedAt", System.currentTimeMillis());
            if (extras != null) {
                _extra.putAll(extras);
            }
            // the revoked subscription becomes the last known licence
            this.lastKnownLicence = new Entitlement(this.subscriptionLicence.target, this.subscriptionLicence.type, this.subscriptionLicence.sku, this.subscriptionLicence.signature, this.subscriptionLicence.autoRenewal, this.subscriptionLicence.createdAt, this.subscriptionLicence.expiresAt, this.subscriptionLicence.inGrace, _extra);
            putValueAsync(LAST_KNOWN_LICENCE_KEY, this.lastKnownLicence);
        }
        // Runs even when no subscription licence was held, so the promise always resolves.
        this.subscriptionLicence = null;
        notifyListeners(null);
        result.resolveNull();
    }


    // Adapter for always: the write outcome is ignored and the entitlement is passed on.
    private static void completeWith(Callback2<Entitlement> callback, Entitlement entitlement, Object result) {
        callback.onComplete(entitlement);
    }

    // Clears every held licence except lastKnownLicence, which revokeAndSave has just set.
    private void onLicenceRevoked(DefaultPromise result, Entitlement entitlement) {
        this.consumableLicence = null;
        this.subscriptionLicence = null;
        this.currentLicence = fallbackLicence = null;
        notifyRevocation(entitlement);
        result.resolveNull();
    }

    // Reports whether the listener was present and has been removed.
    public boolean removeListener(LicenceListener licenceListener) {
        if (licenceListener != null && this.listeners.contains(licenceListener)) {
            this.listeners.remove(licenceListener);
            return true;
        }
        return false;
    }

    public boolean removeRevocationListener(LicenceListener licenceListener) {
        if (licenceListener != null && this.revocationListeners.contains(licenceListener)) {
            this.revocationListeners.remove(licenceListener);
            return true;
        }
        return false;
    }

    // Revocation listeners are called only for a non-null entitlement; change listeners are then
    // always called with null.
    void notifyRevocation(Entitlement entitlement) {
        if (entitlement != null && !revocationListeners.isEmpty()) {
            for (LicenceListener listener : revocationListeners) {
                listener.onLicenceChanged(entitlement);
            }
        }
        notifyListeners(null);
    }

    // Listeners run on the caller's thread, in the order they were added.
    void notifyListeners(Entitlement entitlement) {
        if (!listeners.isEmpty()) {
            for (LicenceListener listener : listeners) {
                listener.onLicenceChanged(entitlement);
            }
        }
    }

    // The fetched map is ignored; only the stored entitlement reaches the listeners.
    private void notifyUpdated(Entitlement entitlement, HashMap obj) {
        notifyListeners(entitlement);
    }

    // Wraps the fetch task already registered under the per-instance id, or starts a new one.
    // Joining an existing task here adds no onLicencesFetched callback, unlike startLicenceFetch.
    public TaskPromise getLicenceSource() {
        String key = cacheKey("fetch_licences");
        if (TaskManager.instance().contains(key)) {
            return new TaskPromise(TaskManager.instance().get(key, LicenceFetcher.class));
        }
        return new TaskPromise(startLicenceFetch());
    }

    /**
     * Get the currently registered activation licence.
     * A purchased activation licence is preferred, else a cached consumable licence is used.
     *
     * @return an instance of {@link Entitlement} representing the current licence.
     */
    public synchronized Entitlement getCurrentLicence() {
        // A held licence is kept while it is valid or in grace. A newly found licence is also
        // saved as the last known licence.
        if (this.currentLicence == null || (this.currentLicence.isExpired() && !this.currentLicence.isInGrace())) {
            this.currentLicence = findSubscriptionLicence();
            if (this.currentLicence == null) {
                this.currentLicence = getConsumableLicence();
            }
            if (this.currentLicence != null) {
                putValueAsync(LAST_KNOWN_LICENCE_KEY, this.currentLicence);
            }
        }
        return currentLicence;
    }

    // Null when there is no current licence; getType behaves the same way for the type.
    public String getSku() {
        Entitlement entitlement = getCurrentLicence();
        return entitlement != null ? entitlement.sku : null;
    }

    public String getType() {
        Entitlement entitlement = getCurrentLicence();
        return entitlement != null ? entitlement.type : null;
    }

    /**
     * Retrieves the currently active licence if any.
     * This is the licence returned by {@link #getCurrentLicence()}, or when there is none,
     * the fallback licence if it is not expired or still in grace.
     *
     * @return an instance of {@link Entitlement} representing the active licence.
     */
    public synchronized Entitlement getActiveLicence() {
        Entitlement active = getCurrentLicence();
        if (active != null) {
            return active;
        }
        // The trial licence is used only when there is no current licence, and an expired trial
        // counts only while in grace.
        Entitlement fallback = getFallbackLicence();
        return fallback != null && (!fallback.isExpired() || fallback.isInGrace()) ? fallback : null;
    }

    // currentLicence is returned as held, without the expiry check that getCurrentLicence applies.
    // Otherwise the in-memory last known licence is returned, or else the stored copy is loaded. A
    // read error is printed and leaves the field null.
    public synchronized Entitlement getLastKnownLicence() {
        if (this.currentLicence != null) {
            return this.currentLicence;
        }
        if (this.lastKnownLicence != null) {
            return this.lastKnownLicence;
        }
        try {
            if (!containsKey(LAST_KNOWN_LICENCE_KEY)) {
                return null;
            }
            this.lastKnownLicence = getValue(LAST_KNOWN_LICENCE_KEY, Entitlement.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastKnownLicence;
    }

    // Rebuilds from owned purchases when nothing usable is held. With no activation purchase it
    // returns null but leaves a held expired licence in the field; a failed conversion sets the
    // field to null.
    public synchronized Entitlement findSubscriptionLicence() {
        if (this.subscriptionLicence == null || (this.subscriptionLicence.isExpired() && !this.subscriptionLicence.isInGrace())) {
            OwnedPurchase ownedPurchase = findActivationPurchase();
            if (ownedPurchase != null) {
                this.subscriptionLicence = licenceFromPurchase(ownedPurchase, Entitlement.TYPE_ACTIVATION);
            } else {
                return null;
            }
        }
        return this.subscriptionLicence;
    }

    /**
     * Loads a consumable licence saved locally if any.
     * If a licence is expired it revokes it and returns nothing.
     *
     * @return the {@link Entitlement} instance that represents a consumable licence.
     */
    public synchronized Entitlement getConsumableLicence() {
        Entitlement entitlement = findConsumableLicence();
        // a licence with flag 0x400 is only returned while online
        if (entitlement != null) {
            // ConnectionInfo.isOnline is checked on every call, so the same stored licence is
            // returned or hidden as connectivity changes.
            if ((entitlement.getBundle().getInt("flags") & 0x400) == 0x400
                    && !ConnectionInfo.isOnline(context)) {
                return null;
            }
        }
        return entitlement;
    }

    /**
     * Stores the purchase details under the hash of the purchase signature,
     * so they can be found later from the signature of an owned purchase.
     */
    @Override
    public void onPurchaseUpdate(BillingManager.PurchaseInfo purchaseInfo) {
        if (purchaseInfo != null) {
            try {
                String value = purchaseInfo.toJson().toString();
                // Same key scheme that licenceFromPurchase reads: the prefix plus the hash code of
                // the signature.
                String key = PRODUCT_SIGNATURE_KEY + purchaseInfo.getPurchaseSignature().hashCode();
                putSafe(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // getActiveLicence runs first and may refresh currentLicence. Listeners are told only
            // when the held current licence's sku equals the update's product id.
            Entitlement entitlement = getActiveLicence();
            if (this.currentLicence != null
                    && Objects.equals(this.currentLicence.sku, purchaseInfo.getProductId())) {
                notifyListeners(entitlement);
            }
        }
    }

    public int getState() {
        return state;
    }

    // Reloads the trial licence from TrialManager when none is held or the held one is expired,
    // but only if TrialManager exists, has info and is not stale. Otherwise it returns null and
    // leaves the held licence in the field.
    public synchronized Entitlement getFallbackLicence() {
        if (this.fallbackLicence == null || this.fallbackLicence.isExpired()) {
            TrialManager trialManager = TrialManager.getInstance();
            if (trialManager != null && trialManager.hasInfo() && !trialManager.isStale()) {
                this.fallbackLicence = Entitlement.fromLicence(trialManager.getInfo());
            } else {
                return null;
            }
        }
        return this.fallbackLicence;
    }

    public synchronized boolean hasCurrentLicence() {
        return this.getCurrentLicence() != null;
    }

    public synchronized boolean hasActiveLicence() {
        return this.getActiveLicence() != null;
    }

    // Checks the field and the stored key without loading anything, so a stored value that fails
    // to read still counts.
    public boolean hasLastKnownLicence() {
        return lastKnownLicence != null || containsKey(LAST_KNOWN_LICENCE_KEY);
    }

    public boolean addLicenceListener(LicenceListener onChange) {
        return addListener(onChange);
    }

    // isLicensed and isLicenceActive count a trial fallback, while hasLicence and
    // hasActivationLicence count only the activation licence.
    public boolean isLicensed() {
        return hasActiveLicence();
    }

    public boolean isLicenceActive() {
        return hasActiveLicence();
    }

    public boolean hasLicence() {
        return hasCurrentLicence();
    }

    public boolean hasActivationLicence() {
        return hasCurrentLicence();
    }

    public Entitlement getLicence() {
        return getCurrentLicence();
    }

    public Entitlement getEntitlement() {
        return getActiveLicence();
    }

    /**
     * Drops the held licences so that the licence stored for the target is read again, and tells
     * the listeners.
     */
    public synchronized void setEntitlement(String target) {
        // Only the activation target drops the held licences; any other target just notifies
        // listeners with the active licence.
        if (Objects.equals(target, Entitlement.TYPE_ACTIVATION)) {
            this.consumableLicence = null;
            this.currentLicence = null;
        }
        notifyListeners(getActiveLicence());
    }

    public Entitlement getExpiredLicence() {
        Entitlement last = getLastKnownLicence();
        // A revoked copy that has not yet expired gives null here.
        return last != null && last.isExpired() && !last.isInGrace() ? last : null;
    }

    public String getLicenceType() {
        return getType();
    }

    public String getActivationLicenceType() {
        return getType();
    }

    public String getLicenceSku() {
        return getSku();
    }

    public String getActivationLicenceSku() {
        return getSku();
    }

    public LicenseInfo getTrialInfo() {
        // Null when TrialManager has not been created.
        return TrialManager.isCreated() ? TrialManager.getInstance().getInfo() : null;
    }

    public Promise revokeIfRefunded(String reason, HashMap<String, Object> extras) {
        // Passes straight to revoke with the same reason and extras.
        return revoke(reason, extras);
    }

    public void resetLicences() {
        // Clears only the held licences; stored entries and lastKnownLicence are kept.
        clearLicences();
    }

    public TaskPromise refreshLicences() {
        // Always goes through startLicenceFetch, so onLicencesFetched is attached again.
        return licenceSource();
    }

    public TaskPromise syncLicences() {
        // Reuses a running fetch through getLicenceSource.
        return licenceSource(false);
    }

    /**
     * True once the licences were fetched; otherwise starts the fetch and answers false.
     */
    public boolean requestProductConfiguration() {
        if (isStateResolved())
            return true;
        getLicenceSource();
        return false;
    }

    // lastKnownLicence is left untouched.
    public void clearLicences() {
        this.consumableLicence = null;
        this.subscriptionLicence = null;
        this.currentLicence = fallbackLicence = null;
    }

    public TaskPromise licenceSource() {
        return licenceSource(true);
    }

    private TaskPromise licenceSource(boolean checkOnly) {
        // Both branches clear currentLicence and fallbackLicence before fetching. With true, the
        // fetch is started or joined through startLicenceFetch, which attaches onLicencesFetched;
        // with false, getLicenceSource is used, which does not attach it to a fetch already
        // running.
        this.currentLicence = fallbackLicence = null;
        if (checkOnly)
            return new TaskPromise(startLicenceFetch());
        return getLicenceSource();
    }

    public interface LicenceListener {
        /**
         * Called when the licence changes.
         * The given licence may be a revoked entry, or null when listeners
         * should read the licence again, e.g. from {@link #getLastKnownLicence()}.
         *
         * @param licence the changed licence or null.
         */
        void onLicenceChanged(Entitlement licence);
    }

    // Background task that returns a map keyed by TYPE_ACTIVATION and TYPE_TRIAL, holding
    // whichever of the current and trial licences exist.
    private class LicenceFetcher extends BackgroundTask<HashMap<String, Entitlement>> {

        @Override
        protected HashMap<String, Entitlement> compute(Task.TaskContext executionHelper) throws InterruptedException {
            BillingManager billingManager = BillingManager.requireInstance();
            // While billing is disconnected or connecting, the task waits up to 7 seconds for
            // setup to finish. After a timeout the lookups run anyway.
            if (billingManager.getState() == BillingManager.STATE_DISCONNECTED || billingManager.getState() == BillingManager.STATE_CONNECTING) {
                final CountDownLatch latch = new CountDownLatch(1);
                billingManager.addConnectionListener(new BillingUpdateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {

                    }

                    @Override
                    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                        // The listener removes itself after the first setup result, so the latch
                        // is counted down only once.
                        latch.countDown();
                        billingManager.removeConnectionListener(this);
                    }
                });
                latch.await(7L, TimeUnit.SECONDS);
            }
            HashMap<String, Entitlement> map = new HashMap<>();

            Entitlement active = getCurrentLicence(); // prefers a purchased licence over a consumable one
            Entitlement fallback = getFallbackLicence();

            if (active != null) {
                map.put(Entitlement.TYPE_ACTIVATION, active);
            }

            if (fallback != null) {
                map.put(Entitlement.TYPE_TRIAL, fallback);
            }

            return map;
        }
    }

    public interface PurchaseResolver {
        /**
         * Returns the {@link PurchaseInfo} matching the given values, or null.
         */
        PurchaseInfo resolvePurchase(String instanceId, String purchaseToken);
    }

    // Built from a SkuProduct; a null product leaves both fields null.
    public static class PurchaseInfo {
        final SkuDetails skuDetails;
        final String productId;

        public PurchaseInfo(SkuProduct skuProduct) {
            skuDetails = skuProduct != null ? skuProduct.skuDetails : null;
            productId = skuProduct != null ? skuProduct.info.productId : null;
        }

        /**
         * Returns the SKU details' subscription period when it is non-empty, and the stored
         * product id otherwise; licenceFromPurchase parses the returned string as a period.
         */
        public String getProductId() {
            if (skuDetails == null) {
                return productId;
            }
            String productId = skuDetails.getSubscriptionPeriod();
            if (productId != null && productId.length() > 0) {
                return productId;
            }
            return this.productId;
        }
    }
}
