/*
 * Wraps the Play Billing client as one process-wide instance that createInstance builds and
 * connect attaches to a client session. When setup answers, the result sets the connection state
 * and notifies connection listeners. Unacknowledged purchases whose signature verifies then go to
 * the registered handlers, or are confirmed here if no handler claims them. Consume, acknowledge,
 * purchase-flow, sku-detail and history work runs as promise tasks on one TaskExecutor, and each
 * task settles from the client's asynchronous callback, mostly by response code: 0 resolves, 1
 * cancels, others reject with BillingException. The purchase flow registers itself as a purchase
 * listener after launching, so onPurchasesUpdated routes the store's answer back to it.
 * Owned-purchase queries read the client's cache synchronously and keep only acknowledged
 * purchases.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import billing.BillingUpdateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import errors.ErrorWithTarget;
import errors.InitializationException;

import background.BackgroundTask;

import app.util.DecodingPromise;
import app.util.DefaultPromise;
import app.util.ResultPromise;
import app.util.TaskPromise;

import app.util2.StringUtils;

import tasks.TaskExecutor;

import handlers.PurchaseHandler;

import functions.Predicate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.quasatro.core.interfaces.Decoder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The superclass is built with the storage name "billingManager". The class also serves as the
 * client's PurchasesUpdatedListener, because connect passes this instance to the client builder.
 */
public class BillingManager extends SecureStorage implements PurchasesUpdatedListener {

    /**
     * STATE_ERROR is set when setup answers with a non-zero code, and isReady treats it like
     * STATE_CONNECTED. STATE_DISCONNECTED is both the starting value and the value set after a
     * service disconnect.
     */
    public static int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2, STATE_ERROR = 3;
    /**
     * All three listener queues are concurrent, so a listener may remove itself while a notify
     * loop is iterating: the weakly consistent iterator throws no ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue purchaseUpdateListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue purchaseListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue connectionListeners = new ConcurrentLinkedQueue<>();
    /**
     * Assigned in createInstance and again in onSetupFinished. getOrCreateConnection's listener
     * assigns it too if it is still null.
     */
    static BillingManager instance;
    Context appContext;
    BillingClient billingClient;
    int state = STATE_DISCONNECTED;
    TaskExecutor taskExecutor;
    /**
     * Promise of the connect call in progress; it is handed back to repeat callers while the state
     * is STATE_CONNECTING.
     */
    private promise.Promise initFuture;
    /**
     * Wall-clock milliseconds of the last successful setup; null until setup first succeeds.
     */
    Long lastConnectedTime;
    /**
     * Static, so handlers can be registered before initialize and still see the purchases
     * dispatched at the first setup. Handlers are tried in registration order.
     */
    final static ConcurrentLinkedQueue purchaseHandlers = new ConcurrentLinkedQueue<>();

    /**
     * Keeps the application context rather than the given one, so the long-lived instance holds no
     * Activity.
     */
    private BillingManager(Context context) {
        super(context, "billingManager");
        appContext = context.getApplicationContext();
        taskExecutor = new TaskExecutor("billingManager");
    }

    /**
     * Returns false for null or for a handler already present by equals, and true only when the
     * handler was added.
     */
    public static boolean registerPurchaseHandler(PurchaseHandler handler) {
        if (handler == null) {
            return false;
        }
        if (purchaseHandlers.contains(handler)) {
            return false;
        }

        purchaseHandlers.add(handler);
        return true;
    }

    /**
     * The token provider is called inside ConsumeTask.execute on the executor, so lookups such as
     * getInAppPurchaseData run off the caller's thread.
     */
    private ConsumeTask executeCallable(Callable tokenProvider, TaskCallback callback) {
        final ConsumeTask task = new ConsumeTask();
        task.addCallback(callback);
        taskExecutor.submit(task, tokenProvider);
        return task;
    }

    /**
     * Same rules as registerPurchaseHandler: null and duplicates are refused with false.
     */
    private boolean addPurchaseListener(PurchaseListener purchaseListener) {
        if (purchaseListener == null) {
            return false;
        }
        if (purchaseListeners.contains(purchaseListener)) {
            return false;
        }

        purchaseListeners.add(purchaseListener);
        return true;
    }


    /**
     * Keeps acknowledged purchases whose first sku passes the predicate; a null predicate keeps
     * every acknowledged one. The list is sorted in place only when a comparator is given. It is
     * never null: if nothing matches, it is empty.
     */
    private List queryOwnedPurchases(final String productType, final Predicate predicate, final Comparator comparator) {
        final List groups = new ArrayList<>();
        // second holds the purchase list. The raw Pair needs the cast, and queryPurchases never
        // leaves it null.
        final List list = (List) queryPurchases(productType).second;
        if (list != null && !list.isEmpty()) {
            for (Purchase p : (List<Purchase>) list) {
                if (p.isAcknowledged()) {
                    if (predicate == null || predicate.apply(OwnedPurchase.firstSkuOf(p)))
                        groups.add(new OwnedPurchase(p, productType));
                }
            }
        }
        if (!groups.isEmpty() && comparator != null)
            Collections.sort(groups, comparator);
        return groups;
    }

    /**
     * Returns the first acknowledged match in query order, or null if nothing matches.
     */
    private OwnedPurchase findOwnedPurchase(String productType, Predicate predicate) {
        // Uses the same filter as queryOwnedPurchases but stops at the first hit without building
        // a list.
        final List list = (List) queryPurchases(productType).second;
        if (list != null && !list.isEmpty()) {
            for (Purchase p : (List<Purchase>) list) {
                if (p.isAcknowledged()) {
                    if (predicate == null || predicate.apply(OwnedPurchase.firstSkuOf(p)))
                        return new OwnedPurchase(p, productType);
                }
            }
        }
        return null;
    }

    /**
     * Reads the owned purchases of the type from the billing client's cache, at once. A client
     * that is not ready answers an error result with an empty list, which callers read as owning
     * nothing.
     */
    private Pair queryPurchases(final String productType) {
        // Needs billingClient to be non-null, which holds once connect has run. createInstance
        // calls connect before returning.
        Purchase.PurchasesResult result = billingClient.queryPurchases(productType);
        List purchases = result.getPurchasesList();
        // A null list becomes an empty one so callers can iterate without a check. Every caller in
        // this class reads only second.
        return Pair.create(result.getBillingResult(), purchases != null ? purchases : new ArrayList<>());
    }

    private boolean removePurchaseListener(PurchaseListener purchaseListener) {
        if (purchaseListener == null)
            return false;
        if (purchaseListeners.contains(purchaseListener)) {
            purchaseListeners.remove(purchaseListener);
            return true;
        }
        return false;
    }

    /**
     * Checks the purchase's original JSON against the signature the store attached to it.
     */
    public static boolean verifyPurchase(Purchase p) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        return verifySignature(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Null data or a null signature returns false before any crypto runs. A malformed key, an
     * unknown algorithm or a bad signature surfaces as one of the declared checked exceptions.
     */
    public static boolean verifySignature(String signedData, String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        if (signedData == null || signature == null)
            return false;

        // The embedded Base64 text decodes to an X.509 SubjectPublicKeyInfo, which the RSA key
        // factory below turns into the verifying key.
        byte[] encodedKey = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgwelHWlAnEo1wnhnxWNtk7rc521IhN6bny4HWSlNgaC7+BRAfDkVbZ7y2IbHpPIVQfdlFOKXQsQxM56oMnmg6DQEKutBZeSFKl38LsU4d30QLzt9pfeDTFZ7HlwnGNKRXG2gLCUfyhFTj11cs6mAYefwcAe2dk7mqRNPrQ+Qygxbq8fbMVVFvF3ZWbIWEldoKajGF2BpZer6TetsWpOTE0corhW8ED3jGPP/EBnc5VuibMd2IgVNwXY4o8RzeoBU4OW2Qqe9YYwk+hbNFMPxsVEXuT9LSWrQy2SCtVLeeo93wht2qh7aEgaTHKIHPXa6T1B9wSJx29lZPHc4lrVobQIDAQAB", Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        // Android's default charset is UTF-8, so these are the UTF-8 bytes of the JSON as
        // received.
        sig.update(signedData.getBytes());
        // A signature that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
        // which is unchecked and so is not among the declared exceptions.
        return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    /**
     * Turns every exception from verification into false after printing it. A broken purchase
     * therefore counts as unverified and does not stop the onSetupFinished loop.
     */
    private static boolean hasValidSignature(Purchase p) {
        try {
            return verifyPurchase(p);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The token is task argument 0; AcknowledgeTask reads it back with ctx.getString(0).
     */
    private AcknowledgeTask acknowledgePurchase(final Purchase purchase, TaskCallback callback) {
        final AcknowledgeTask task = new AcknowledgeTask();
        task.addCallback(callback);
        taskExecutor.submit(task, purchase.getPurchaseToken());
        return task;
    }

    /**
     * Arguments are submitted in the order activity, productId, productType, autoConfirm, which
     * matches the indices that PurchaseFlowTask reads. A null callback is skipped.
     */
    private tasks.Promise launchBillingFlow(Activity activity, String productId, String productType, PurchaseCallback callback, boolean autoConfirm) {
        final tasks.Promise task = new PurchaseFlowTask();
        if (callback != null)
            task.addCallback(callback);
        taskExecutor.submit(task, activity, productId, productType, autoConfirm);
        // A successful flow result is broadcast to every purchase update listener as well as
        // reported through the callback.
        task.onResult(pi -> notifyPurchaseUpdate((PurchaseInfo) pi));
        return task;
    }

    /**
     * Chooses acknowledge for type 0 and consume for any other value. No callback is attached, so
     * callers that need the outcome chain on the returned task.
     */
    private ResponseTask confirmPurchase(final Purchase p) {
        ResponseTask task;
        switch (getConfirmationType(p)) {
            case 0:
                Log.d("billingManager", "confirmation_acknowledge");
                task = acknowledgePurchase(p, null);
                break;
            default:
                Log.d("billingManager", "confirmation_consume");
                task = consumePurchase(p, null);
                break;
        }
        return task;
    }

    private ConsumeTask consumePurchase(final Purchase p, TaskCallback callback) {
        // The method reference postpones reading the token until the consume task runs.
        return executeCallable(p::getPurchaseToken, callback);
    }

    private void notifyPurchaseUpdate(PurchaseInfo info) {
        if (!purchaseUpdateListeners.isEmpty()) {
            // Runs on whatever thread the flow promise delivers its result on; listeners added or
            // removed meanwhile are tolerated by the concurrent queue.
            for (PurchaseUpdateListener listener : (ConcurrentLinkedQueue<PurchaseUpdateListener>) purchaseUpdateListeners)
                listener.onPurchaseUpdate(info);
        }
    }

    /**
     * Resolves with a connected instance. With no instance and a non-null context it initializes
     * one, and that call leaves the state at STATE_CONNECTING. With neither it rejects. Otherwise
     * it waits for a setup already in progress, resolves at once if the client is ready, or
     * reconnects. Being synchronized on the class, it shares a lock with initialize and
     * createInstance.
     */
    public static synchronized promise.Promise getOrCreateConnection(final Context context) {
        final DefaultPromise connection = new DefaultPromise();
        BillingManager instance = null;
        // Reads the static field into the local, so the rest of the method works on one reference
        // even if the field changes.
        if ((instance = BillingManager.instance) == null) {
            if (context != null) {
                try {
                    instance = BillingManager.initialize(context);
                    Log.d("billingManager", "ensureInitialized: initialize BillingManager");
                } catch (Exception e) {
                    connection.reject(e);
                    return connection;
                }
            } else {
                connection.reject(new InitializationException("There is no running instance of BillingManager. You should call Billingmanager.initialize first"));
                return connection;
            }
        }

        //If the BLM is initializing
        if (instance.getState() == STATE_CONNECTING) {
            // One-shot listener: code 0 resolves with the instance, any other code rejects, and a
            // disconnect during setup cancels.
            final BillingManager current = instance;
            current.addConnectionListener(new BillingUpdateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // onSetupFinished notifies connection listeners before it assigns instance, so
                    // the singleton may still be null at this point.
                    if (BillingManager.instance == null)
                        BillingManager.instance = current;
                    // The listener removes itself so a later setup or disconnect cannot settle
                    // this promise a second time.
                    current.removeConnectionListener(this);

                    if (billingResult.getResponseCode() == 0) {
                        connection.resolve(current);
                    } else {
                        connection.reject(new InitializationException("Unable to initialize the billing manager, response-code=" + billingResult.getResponseCode()));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    if (BillingManager.instance == null)
                        BillingManager.instance = current;
                    BillingManager.instance.removeConnectionListener(this);
                    connection.cancel();
                }
            });
        } else {
            final BillingManager ready = instance;
            // A client that is not ready here (after a disconnect, or after setup failed) goes
            // through connect(). Given any state other than STATE_CONNECTED, connect() builds a
            // new client.
            if (instance.billingClient.isReady()) {
                connection.resolve(ready);
            } else {
                // Maps connect's empty result to the ready instance, so callers always receive the
                // BillingManager.
                connection.bindTo(new DecodingPromise(instance.connect(), (Decoder<BillingManager, Void>) unused -> ready));
            }
        }

        return connection;
    }

    // Every purchase is currently confirmed by acknowledging it.
    private int getConfirmationType(Purchase p) {
        p.isAutoRenewing();
        return 0;
    }


    /**
     * Throws unchecked, because the method declares nothing; code that may run before initialize
     * should use isInstanceCreated or getOrCreateConnection.
     */
    public static BillingManager requireInstance() {
        if (instance == null) {
            throw new InitializationException("BillingManager not yet initialized, you should call initialize(cotext) method first");
        } else {
            return instance;
        }
    }

    /**
     * Same as createInstance with no instance id.
     */
    public static synchronized BillingManager initialize(final Context context) {
        return createInstance(context, null);
    }

    /**
     * Throws for a null context and for a second call. The instance id is applied only when it is
     * non-empty. connect() starts setup asynchronously, so the returned instance is normally still
     * in STATE_CONNECTING.
     */
    public static synchronized BillingManager createInstance(final Context context, String instanceId) {
        if (context == null) {
            throw new ErrorWithTarget("given context can't be null");
        }
        if (instance != null)
            throw new InitializationException("There is already a running instance of this singleton (BLM)");

        instance = new BillingManager(context);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceId(instanceId, false);
        }
        instance.connect();
        return instance;
    }


    /**
     * True once setup has answered, whether it succeeded or not. False before an instance exists,
     * while connecting and after a disconnect.
     */
    public static boolean isReady() {
        return isInstanceCreated() && (instance.state == STATE_CONNECTED || instance.state == STATE_ERROR);
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private String getInAppPurchaseData(String productId) {
        // If no acknowledged in-app purchase has this id, getOwnedPurchase returns null and this
        // call throws NullPointerException. Through consumeProduct, that throw happens inside the
        // consume task's execute.
        return getOwnedPurchase("inapp", productId::equals).getPurchaseToken();
    }

    /**
     * Queries billing for the owned in-app purchase of the product on the executor and settles,
     * with no value, once billing has answered.
     */
    public tasks.Task getInAppPurchaseDataAsync(final String productId, TaskCallback callback) {
        tasks.Task task = new BackgroundTask() {
            @Override
            protected Void doInBackground(TaskContext ctx) {
                // The looked-up purchase is discarded; only the completion of the query is
                // signalled.
                getOwnedPurchase("inapp", productId::equals);
                return null;
            }
        };
        task.addCallback(callback);
        taskExecutor.submit(task);
        return task;
    }

    /**
     * Called from the client's disconnect callback after the state has been set to
     * STATE_DISCONNECTED, so listeners already see that state.
     */
    private void notifyDisconnected() {
        for (BillingUpdateListener listener : (ConcurrentLinkedQueue<BillingUpdateListener>) connectionListeners)
            listener.onBillingServiceDisconnected();
        Log.d("billingManager", "session disconnected");
    }

    /**
     * Runs after every setup result, success or error. Connection listeners are notified first;
     * then all "subs" and "inapp" purchases are read from the client's cache.
     * Each unacknowledged purchase whose signature verifies goes to the handlers in registration
     * order, and the first handler that returns true stops the search. A handler that throws is
     * logged and the next one is tried. If no handler claims the purchase, it is confirmed here.
     * Purchases with an invalid signature are left untouched.
     */
    private void onSetupFinished(BillingResult billingResult) {
        for (BillingUpdateListener listener : (ConcurrentLinkedQueue<BillingUpdateListener>) connectionListeners)
            listener.onBillingSetupFinished(billingResult);

        // Also set here, so the instance that just finished setup is the singleton that listeners
        // and later requireInstance calls see.
        instance = this;
        final Pair subscriptions = queryPurchases("subs");
        final Pair inApps = queryPurchases("inapp");
        final List<Purchase> purchases = new ArrayList<>();
        // Subscriptions are added before in-app items, so handlers see subscription purchases
        // first.
        purchases.addAll((Collection) subscriptions.second);
        purchases.addAll((Collection) inApps.second);

        if (!purchases.isEmpty()) {
            for (Purchase p : purchases) {
                // Unconfirmed purchases with a valid signature go to the registered handlers first, then get confirmed.
                if (!p.isAcknowledged() && hasValidSignature(p)) {
                    boolean handled = false;
                    for (PurchaseHandler handler : (ConcurrentLinkedQueue<PurchaseHandler>) purchaseHandlers) {
                        try {
                            // The product type comes from membership in the in-app list. For
                            // example, a purchase found only in the subs result is wrapped as
                            // "subs".
                            handled = handler.handlePurchase(new OwnedPurchase(p, ((List) inApps.second).contains(p) ? "inapp" : "subs"));
                            if (handled)
                                break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!handled) {
                        // Confirmation is fired without a callback, so its outcome is not observed
                        // here.
                        confirmPurchase(p);
                    }
                }
            }
        }
    }


    /**
     * Synchronous: it reads the client's cache on the calling thread.
     */
    public List getSortedOwnedPurchases(String productType, Predicate predicate, Comparator comparator) {
        return queryOwnedPurchases(productType, predicate, comparator);
    }

    /**
     * Returns null when nothing acknowledged matches.
     */
    public OwnedPurchase getOwnedPurchase(String productType, Predicate predicate) {
        return findOwnedPurchase(productType, predicate);
    }

    /**
     * The task reads the type at argument 0 and the product-info list at argument 1. A null type
     * leaves the type unset on the query.
     */
    public SkuDetailsTask queryProductDetails(String skuType, List skusInfos) {
        SkuDetailsTask task = new SkuDetailsTask();
        taskExecutor.submit(task, skuType, skusInfos);
        return task;
    }


    /**
     * Queries each type in turn, waiting on a latch for each answer, and resolves with every entry
     * in argument order. For example, ("subs","inapp") with two subs records and one in-app record
     * resolves with three entries, subs first. If "inapp" answered 1, the task would be cancelled
     * and the subs records dropped. With no types it resolves with an empty list.
     */
    public tasks.Promise queryPurchaseHistory(final String... skuTypes) {
        final tasks.Promise promise = new tasks.Promise() {

            // Replaced before each query and counted down by that query's callback, so it pairs
            // one request with one answer.
            CountDownLatch latch;

            private void onHistoryResult(final List history, String type, BillingResult billingResult, List list) {
                if (billingResult.getResponseCode() == 0) {
                    for (PurchaseHistoryRecord o : (List<PurchaseHistoryRecord>) list)
                        history.add(new PurchaseHistoryEntry(o, type));
                } else if (billingResult.getResponseCode() == 1) {
                    cancel();
                } else {
                    reject(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
                }
                // Counted down after the promise is settled, so the waiting thread sees the cancel
                // or reject when it checks the state.
                latch.countDown();
            }

            @Override
            protected void execute(TaskContext ctx) throws InterruptedException {
                final List history = new ArrayList<>();
                for (String type : skuTypes) {
                    latch = new CountDownLatch(1);
                    billingClient.queryPurchaseHistoryAsync(type, (billingResult, list) -> {
                        onHistoryResult(history, type, billingResult, list);
                    });
                    latch.await();
                    // Stops at the first cancel or rejection and skips the remaining types.
                    if (isCancelled() || isResolved() || isRejected()) {
                        return;
                    }
                }
                resolve(history);
            }
        };
        taskExecutor.submit(promise);
        return promise;
    }

    /**
     * Refuses null and listeners already present by equals with false.
     */
    public boolean addConnectionListener(BillingUpdateListener setupListener) {
        if (setupListener == null) {
            return false;
        }
        if (connectionListeners.contains(setupListener)) {
            return false;
        }

        connectionListeners.add(setupListener);
        return true;
    }


    /**
     * Same rules as addConnectionListener, for listeners of completed purchase flows.
     */
    public boolean addPurchaseUpdateListener(PurchaseUpdateListener purchaseUpdateListener) {
        if (purchaseUpdateListener == null) {
            return false;
        }
        if (purchaseUpdateListeners.contains(purchaseUpdateListener)) {
            return false;
        }

        purchaseUpdateListeners.add(purchaseUpdateListener);
        return true;
    }

    /**
     * Returns false when the listener is null or not registered.
     */
    public boolean removeConnectionListener(BillingUpdateListener setupListenerToRemove) {
        if (setupListenerToRemove == null) {
            return false;
        }
        if (!connectionListeners.contains(setupListenerToRemove)) {
            return false;
        }

        connectionListeners.remove(setupListenerToRemove);
        return true;
    }


    /**
     * Returns false when the listener is null or not registered.
     */
    public boolean removePurchaseUpdateListener(PurchaseUpdateListener purchaseUpdateListenerToRemove) {
        if (purchaseUpdateListenerToRemove == null) {
            return false;
        }
        if (!purchaseUpdateListeners.contains(purchaseUpdateListenerToRemove)) {
            return false;
        }

        purchaseUpdateListeners.remove(purchaseUpdateListenerToRemove);
        return true;
    }

    /**
     * Subscription flows always confirm automatically. The caller's type string is passed on as
     * the product type.
     */
    public tasks.Promise launchSubscriptionFlow(Activity activity, String sku, String subsType, PurchaseCallback purchaseCallback) {
        return launchBillingFlow(activity, sku, subsType, purchaseCallback, true);
    }

    /**
     * In-app flow; when autoConfirm is false the task resolves without acknowledging the purchase.
     */
    public tasks.Promise launchPurchaseFlow(Activity activity, String productId, PurchaseCallback purchaseCallback, boolean autoConfirm) {
        return launchBillingFlow(activity, productId, "inapp", purchaseCallback, autoConfirm);
    }


    /**
     * Returns the pending promise while connecting, and an already-settled empty promise once
     * connected. From STATE_DISCONNECTED or STATE_ERROR it builds a new client and starts setup.
     */
    public promise.Promise connect() {
        if (state == STATE_CONNECTING && initFuture != null) {
            return initFuture;
        }

        if (state == STATE_CONNECTED) {
            return ResultPromise.newEmptyPromise();
        }

        state = STATE_CONNECTING;
        final DefaultPromise promise = new DefaultPromise();
        initFuture = promise;
        // This instance is the client's purchases listener, so every store update passes through
        // onPurchasesUpdated. Pending purchases are enabled on the client.
        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingUpdateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The state is set before onSetupFinished runs, so listeners and
                // isReady() see the final state. lastConnectedTime is recorded
                // only on success.
                BillingManager.this.state = billingResult.getResponseCode() == 0 ? STATE_CONNECTED : STATE_ERROR;
                // Runs before the promise settles, so pending purchases are dispatched to handlers
                // before connect's callers continue.
                BillingManager.this.onSetupFinished(billingResult);
                if (BillingManager.this.state == STATE_CONNECTED) {
                    lastConnectedTime = System.currentTimeMillis();
                    promise.resolveNull();
                } else {
                    promise.reject(new InitializationException("Unable to connect to the billing service: code=" + billingResult.getResponseCode() + ", message=" + billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After this, connect treats the manager as disconnected and builds a fresh client
                // on the next call.
                state = STATE_DISCONNECTED;
                notifyDisconnected();
            }
        });

        return promise;
    }

    /**
     * Alias of consume without a callback.
     */
    public ConsumeTask consumeItem(OwnedPurchase ownedPurchase) {
        return consume(ownedPurchase);
    }

    public ConsumeTask consumeItemWithCallback(OwnedPurchase ownedPurchase, TaskCallback callback) {
        return consume(ownedPurchase, callback);
    }

    public ConsumeTask consume(OwnedPurchase ownedPurchase) {
        return consume(ownedPurchase, null);
    }

    /**
     * Consumes the wrapped Purchase's token on the executor; the callback may be null.
     */
    public ConsumeTask consume(OwnedPurchase ownedPurchase, TaskCallback callback) {
        return consumePurchase(ownedPurchase.purchase, callback);
    }

    /**
     * Changes the premium points balance: a negative delta spends points, a positive one credits
     * them.
     */
    public void adjustPoints(double delta) {
        AdManager store = AdManager.requireInstance();
        // Zero changes nothing. A delta of -5 passes 5 to addReward, and a delta of 3 passes 3 to
        // addRewardItem with a null third argument.
        if (delta < 0) {
            store.addReward(AccessManager.PREMIUM_ACCESS_KEY, -delta);
        } else if (delta > 0) {
            store.addRewardItem(AccessManager.PREMIUM_ACCESS_KEY, delta, null);
        }
    }

    /**
     * The purchase lookup runs inside the task; if no acknowledged in-app purchase has this id,
     * the task's execute throws.
     */
    public ConsumeTask consumeProduct(String productId, TaskCallback callback) {
        return executeCallable(() -> getInAppPurchaseData(productId), callback);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        for (PurchaseListener listener : (ConcurrentLinkedQueue<PurchaseListener>) purchaseListeners)
            listener.onPurchasesUpdated(billingResult, purchases);
    }


    /**
     * Shared settling rule for consume and acknowledge: 0 resolves with null, 1 cancels, any other
     * code rejects with the code and debug message.
     */
    abstract static class ResponseTask extends tasks.Promise {
        void dispatchResponse(BillingResult r) {
            if (r.getResponseCode() == 0) resolve(null);
            else if (r.getResponseCode() == 1) cancel();
            else reject(new BillingException(r.getDebugMessage(), r.getResponseCode()));
        }
    }


    /**
     * Gets its token by calling the Callable at argument 0. A null provider, or a null or empty
     * token, throws from execute. The task settles from the consume callback, and the returned
     * token string is ignored.
     */
    public class ConsumeTask extends ResponseTask {
        private void onConsumeResult(BillingResult br, String s) {
            dispatchResponse(br);
        }

        @Override
        protected void execute(TaskContext ctx) throws Exception {
            Callable tokenProvider = (Callable) ctx.getObject(0);
            String token = tokenProvider != null ? (String) tokenProvider.call() : null;
            if (token == null || token.isEmpty())
                throw new ErrorWithTarget("The submitted token can't be null or empty");

            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            final ConsumeTask task = this;
            billingClient.consumeAsync(params, (br, s) -> task.onConsumeResult(br, s));
        }
    }

    /**
     * The token comes from argument 0, and the client's answer goes straight to dispatchResponse.
     */
    public class AcknowledgeTask extends ResponseTask {
        @Override
        protected void execute(TaskContext ctx) {
            String token = ctx.getString(0);
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            BillingManager.this.billingClient.acknowledgePurchase(params, this::dispatchResponse);
        }
    }


    /**
     * Runs in three steps. execute queries the details of one sku, onSkuDetailsResult launches the
     * billing UI, and launchFlow registers the task as a purchase listener. The store's answer
     * then reaches onPurchasesUpdated and is handled in handlePurchaseResult.
     */
    public class PurchaseFlowTask extends tasks.Promise implements PurchaseListener {
        SkuDetails skuDetails;

        /**
         * The flow's arguments: activity at 0, productId at 1, productType at 2, autoConfirm at 3.
         */
        public TaskContext getPayload() {
            // The flow's arguments, in the order given by launchBillingFlow.
            return getContext();
        }

        /**
         * Runs on the executor's worker. State 1 is the library's PURCHASED state. The first
         * purchased entry either resolves with its PurchaseInfo or, under autoConfirm, waits for
         * confirmation; a signature mismatch rejects with 403. Any exception, including unboxing a
         * missing autoConfirm, fails the task.
         */
        private Object handlePurchaseResult(BillingResult billingResult, List purchases) {
            if (billingResult.getResponseCode() == 1) {
                // Handle an error caused by a user cancelling the purchase flow.
                cancel();
                return null;
            }
            if (billingResult.getResponseCode() != 0) {
                reject(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
                return null;
            }
            if (purchases == null || purchases.isEmpty()) {
                fail(new IllegalAccessException("can't access any purchase from this side"));
                return null;
            }
            try {
                boolean autoConfirm = (Boolean) getArgument(3);
                for (Purchase p : (List<Purchase>) purchases) {
                    if (p.getPurchaseState() == 1) {
                        if (!verifyPurchase(p)) {
                            reject(new BillingException("signature miss match", BillingException.HTTP_FORBIDDEN));
                            return null;
                        }
                        final PurchaseInfo info = new PurchaseInfo(p, skuDetails);
                        if (autoConfirm) {
                            // Confirmation is chained: success resolves with info, an error
                            // rejects, and a failure fails the flow.
                            BillingManager.this.confirmPurchase(p)
                                    .onResult(y -> onAcknowledged(info, (Void) y))
                                    .onError(throwable -> reportError(this, (Throwable) throwable))
                                    .onFailure(throwable -> reportFailure(this, (Throwable) throwable))
                                    .onComplete(y -> completeSuccess(null));
                            return null;
                        }
                        resolve(info);
                        return null;
                    }
                    reject(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
                }
            } catch (Exception e) {
                fail(e);
            }
            return null;
        }

        private void completeSuccess(Void unused) {
            cancel();
        }

        /**
         * Only the first returned detail is used, because execute asked for a single sku. An empty
         * answer rejects with 204.
         */
        private void onSkuDetailsResult(Activity activity, BillingResult billingResult, List list) {
            if (billingResult.getResponseCode() == 0) {
                if (list == null || list.isEmpty())
                    reject(new BillingException("no sku available", 204));
                else {
                    final SkuDetails lastFetched = ((List<SkuDetails>) list).get(0);
                    setProgress(200);
                    launchFlow(activity, lastFetched);
                }
            } else {
                reject(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
            }
        }


        private void onAcknowledged(PurchaseInfo info, Void v) {
            resolve(info);
        }

        private static void reportFailure(PurchaseFlowTask task, Throwable throwable) {
            task.fail(throwable);
        }

        private static void reportError(PurchaseFlowTask task, Throwable throwable) {
            task.reject(throwable);
        }

        /**
         * Keeps the details so the resulting PurchaseInfo can carry them. Once the UI opens, the
         * task listens through the singleton for the store's answer; a non-zero launch code
         * rejects.
         */
        protected void launchFlow(Activity activity, final SkuDetails sku) {
            if (billingClient == null) {
                fail(new ErrorWithTarget("given billing_client can't be null."));
            }
            this.skuDetails = sku;
            final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
            BillingResult r = billingClient.launchBillingFlow(activity, params);

            if (r.getResponseCode() == 0) {
                requireInstance().addPurchaseListener(this);
            } else {
                reject(new BillingException(r.getDebugMessage(), r.getResponseCode()));
            }
        }

        @Override
        protected void execute(TaskContext ctx) {
            List skuList = new ArrayList<>();
            final Activity activity = (Activity) ctx.getObject(0);
            final String productId = ctx.getString(1);
            final String productType = ctx.getString(2);
            if (StringUtils.isEmpty(productId))
                throw new ErrorWithTarget("The given sku can't be Null or empty");
            if (StringUtils.isEmpty(productType))
                throw new ErrorWithTarget("The given confirmationType can't be Null or empty");

            skuList.add(productId);
            final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(productType).build();
            final PurchaseFlowTask task = this;
            billingClient.querySkuDetailsAsync(params, (br, l) -> task.onSkuDetailsResult(activity, br, l));
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
            // The task unregisters first, so it takes only the next update. The handling then
            // moves off the client's callback thread onto the executor's worker.
            BillingManager.requireInstance().removePurchaseListener(PurchaseFlowTask.this);
            TaskPromise.runCallableOn(() -> handlePurchaseResult(billingResult, purchases), taskExecutor.getWorkerExecutor());
        }
    }

    /**
     * Queries the sku details matching the given product infos.
     */
    public class SkuDetailsTask extends tasks.Promise<List<SkuProduct>> {

        /**
         * Code 0 with an empty list rejects with 204. Any other code rejects with the client's
         * code and message.
         */
        private void onSkuDetailsReceived(List skuProducts, BillingResult billingResult, List list) {
            if (billingResult.getResponseCode() == 0) {
                if (list == null || list.isEmpty())
                    reject(new BillingException("no sku available", 204));
                else {
                    resolve(matchProductDetails(skuProducts, list));
                }
            } else {
                reject(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
            }
        }

        /**
         * Output follows the order of the requested infos, and infos with no returned detail are
         * dropped. For example, infos [a,b,c] with details [c,a] give [a,c].
         */
        private List matchProductDetails(List productsInfo, List skuDetailsList) {
            final List skuProducts = new ArrayList<>();
            for (SkuProduct.ProductInfo info : (List<SkuProduct.ProductInfo>) productsInfo) {
                for (SkuDetails sk : (List<SkuDetails>) skuDetailsList) {
                    if (Objects.equals(info.sku, sk.getSku())) {
                        skuProducts.add(new SkuProduct(info, sk));
                        break;
                    }
                }
            }
            return skuProducts;
        }

        @Override
        protected void execute(TaskContext ctx) {
            List skuList = new ArrayList<>();
            final String skuType = (String) ctx.getObject(0);
            final List skusInfos = (List) ctx.getObject(1);
            // Throws for a null or empty list; null entries inside it are skipped below.
            if (skusInfos == null || skusInfos.isEmpty())
                throw new ErrorWithTarget("The given productInfos list can't be Null or empty");

            for (SkuProduct.ProductInfo skuInfo : (List<SkuProduct.ProductInfo>) skusInfos)
                if (skuInfo != null)
                    skuList.add(skuInfo.sku);

            final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(skuList);
            if (skuType != null)
                builder.setType(skuType);

            SkuDetailsParams params = builder.build();
            final SkuDetailsTask task = this;
            billingClient.querySkuDetailsAsync(params, (br, l) -> task.onSkuDetailsReceived(skusInfos, br, l));
        }
    }

    /**
     * Receives the PurchaseInfo of each successful purchase flow.
     */
    public interface PurchaseUpdateListener {
        void onPurchaseUpdate(PurchaseInfo purchase);
    }

    /**
     * Marks listeners that purchase flows register for the client's update callback.
     */
    public interface PurchaseListener extends PurchasesUpdatedListener {
    }

    public promise.Promise getConnection() {
        // Passing no context means a missing singleton rejects instead of being created.
        return BillingManager.getOrCreateConnection(null);
    }

    public TaskExecutor getExecutor() {
        return taskExecutor;
    }

    public int getState() {
        return this.state;
    }

    /**
     * In-app shortcut of hasPurchase.
     */
    public boolean isProductPurchased(String id) {
        return hasPurchase("inapp", id);
    }

    /**
     * True only for an acknowledged purchase whose first sku equals the id; it reads the cache
     * synchronously.
     */
    public boolean hasPurchase(String productType, String productId) {
        final List list = (List) queryPurchases(productType).second;
        if (list != null && !list.isEmpty()) {
            for (Purchase p : (List<Purchase>) list) {
                if (Objects.equals(productId, OwnedPurchase.firstSkuOf(p)) && p.isAcknowledged())
                    return true;
            }
        }
        return false;
    }

    /**
     * Unlike isReady, false when setup ended in error.
     */
    public boolean isConnected() {
        return this.state == STATE_CONNECTED;
    }

    public void openSubscriptionManagement(String subscriptionId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions" + "?package=" + appContext.getPackageName() + "&sku=" + subscriptionId));
        appContext.startActivity(intent);
    }


    /**
     * Unsorted variant; the task's result is the list from queryOwnedPurchases.
     */
    public tasks.Task queryOwnedPurchasesAsync(final String productType, Predicate predicate) {
        return queryOwnedPurchasesSortedAsync(productType, predicate, null);
    }

    /**
     * Runs the synchronous cache query on the executor, so callers avoid running it on their own
     * thread.
     */
    public tasks.Task queryOwnedPurchasesSortedAsync(final String productType, final Predicate predicate, final Comparator comparator) {
        tasks.Task task = new BackgroundTask() {
            @Override
            protected List doInBackground(TaskContext ctx) {
                return BillingManager.this.queryOwnedPurchases(productType, predicate, comparator);
            }
        };
        taskExecutor.submit(task);
        return task;
    }

    /**
     * Every acknowledged purchase of the type, unfiltered and unsorted.
     */
    public List getOwnedPurchases(String productType) {
        return getFilteredOwnedPurchases(productType, null);
    }

    public List getFilteredOwnedPurchases(String productType, Predicate predicate) {
        return getSortedOwnedPurchases(productType, predicate, null);
    }


    /**
     * Pairs a purchase with the sku details it was bought from. toJson writes both under
     * "skuDetails" and "purchase", and fromJson reads those keys back.
     */
    public static class PurchaseInfo {
        final Purchase purchase;
        final SkuDetails skuDetails;

        public PurchaseInfo(Purchase purchase, SkuDetails skuDetails) {
            this.purchase = purchase;
            this.skuDetails = skuDetails;
        }

        /**
         * Returns null when either key is missing (the JSONException is caught), when parsing
         * fails, or when the detail's sku differs from the purchase's first sku.
         */
        public static PurchaseInfo fromJson(JSONObject jo) {
            try {
                final JSONObject skuJson = jo.getJSONObject("skuDetails");
                final JSONObject pJson = jo.getJSONObject("purchase");
                Purchase purchase = null;
                SkuDetails skuDetails = null;
                if (pJson != null) {
                    final String purchaseToken = pJson.getString("purchaseToken");
                    purchase = new Purchase(purchaseToken, pJson.toString());
                }
                if (skuJson != null) {
                    skuDetails = new SkuDetails(skuJson.toString());
                }
                if (skuDetails != null && purchase != null) {
                    if (!Objects.equals(skuDetails.getSku(), OwnedPurchase.firstSkuOf(purchase))) {
                        return null;
                    }
                    return new PurchaseInfo(purchase, skuDetails);
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Text that is not a JSON object yields null instead of an exception.
         */
        public static PurchaseInfo fromJsonString(String s) {
            try {
                final JSONObject jo = new JSONObject(s);
                return fromJson(jo);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Uses the detail's type as the owned purchase's product type.
         */
        public OwnedPurchase toPurchaseItem() {
            return new OwnedPurchase(purchase, skuDetails.getType());
        }

        public String getPurchaseJson() {
            return purchase != null ? purchase.getOriginalJson() : null;
        }

        public String getPurchaseSignature() {
            return purchase != null ? purchase.getSignature() : null;
        }

        public String getProductId() {
            return skuDetails != null ? skuDetails.getSku() : null;
        }

        public String getSkuDetailsJson() {
            return purchase != null ? skuDetails.getOriginalJson() : null;
        }

        public String getSkuPrice() {
            return skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        }

        public String getSkuType() {
            return skuDetails != null ? skuDetails.getType() : null;
        }

        /**
         * The account and profile identifiers are added only when the purchase carries them.
         */
        public JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("skuDetails", new JSONObject(getSkuDetailsJson()));
            json.put("purchase", new JSONObject(getPurchaseJson()));
            final AccountIdentifiers id = purchase.getAccountIdentifiers();
            if (id != null) {
                json.put("accountId", id.getObfuscatedAccountId());
                json.put("profileId", id.getObfuscatedProfileId());
            }
            return json;
        }
    }

    public interface TaskCallback extends async.ResultCallback {
    }

    /**
     * Every callback method has an empty default, so implementers override only what they need.
     * Errors are passed to onBillingError as BillingException.
     */
    public interface PurchaseCallback extends async.ResultCallback {
        @Override
        default void onStart() {
        }

        @Override
        default void onFinish() {
        }

        @Override
        default void onFault(Throwable throwable) {
        }

        @Override
        default void onProgress(int progress) {
        }

        default void onBillingError(BillingException billingException) {
        }

        @Override
        default void onError(Throwable throwable) {
            onBillingError((BillingException) throwable);
        }
    }

    /**
     * code holds the billing response code, or the values 204 and 403 that this class uses for an
     * empty sku answer and a signature mismatch.
     */
    public static class BillingException extends Exception {
        final int code;
        public static int ERROR_UNKNOWN = -1;
        public static int ERROR_BILLING_UNAVAILABLE = 3;
        public static int HTTP_FORBIDDEN = 403;

        public BillingException(String message, int code) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
