/*
 * Wraps a Play Billing client in one shared manager that connects to the billing service, runs
 * purchase flows, confirms purchases and answers ownership queries. The static initialize call
 * builds the manager and starts the connection. The setup callback then records the state, tells
 * the registered state listeners, and confirms any subscription purchases that are still
 * unacknowledged. Each asynchronous task (purchase flow, acknowledge, consume, product fetch,
 * history fetch) is an inner Process subclass run through one ProcessUnit: onExecute reads its
 * inputs back by position and reports through notifySucceed, notifyError, notifyFailed or
 * notifyAborted. Purchase updates from the client reach the manager first and are forwarded to
 * registered update listeners, among them a running purchase flow, which confirms the bought item
 * before the manager tells its completion listeners.
 */
package com.solrozo.qcm.monetizations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.istat.freedev.processor.utils.ProcessUnit;
import com.quasatro.core.interfaces.Decoder;

import istat.android.base.tools.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Only one instance is kept, in the static field. Because the constructor is private, callers get
 * the manager through initialize(Context) and then getInstance().
 */
public class BillingManager  extends  SecuredManager implements com.android.billingclient.api.PurchasesUpdatedListener
{
    /**
     * TAG labels the log output and is also passed to the superclass and to the ProcessUnit.
     */
    public final static String NAME_SPACE = "billing";
    public final static String TAG = "billingManager";

    /**
     * These are the values kept in state. The setup and disconnect callbacks in initialize() move
     * state between them, and isReady() accepts only STATE_INITIALIZED_SUCCESSFULLY.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_INITIALIZED_SUCCESSFULLY = 2;
    public static int STATE_INITIALIZATION_FAILED = 3;



    /**
     * These are the two ways to confirm a purchase. confirmPurchase picks acknowledge or consume
     * from the value findSuitableConfirmationMode returns.
     */
    public static final int BILLING_CONFIRMATION_MODE_ACKNOWLEDGE = 0;
    public static final int BILLING_CONFIRMATION_MODE_CONSUME = 1;



    /**
     * This is always an application context, set in the constructor, so the long-lived static
     * instance never holds on to an activity.
     */
    Context context;
    /**
     * Billing billingClient instance
     */
    BillingClient billingClient;
    /**
     * Last execution state
     */
    int state = STATE_IDLE;

    /**
     * Current BillingManager instance
     */
    static BillingManager instance;

    /**
     * These queues can be iterated while listeners are added or removed. That matters because a
     * running purchase flow unregisters itself from inside the onPurchasesUpdated loop, which a
     * plain list iterator would reject.
     */
    ConcurrentLinkedQueue<PurchaseCompletionListener> purchaseCompletionListeners = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<PurchasesUpdatedListener> purchasesUpdatedListeners = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<BillingClientStateListener> billingClientStateListeners = new ConcurrentLinkedQueue<>();


    /**
     * Runs every inner process. The arguments given to execute are what each onExecute reads back
     * by index through ExecutionVariables.
     */
    ProcessUnit processUnit ;



    /**
     * Private, so a manager can only be created through initialize(Context).
     */
    private BillingManager(Context context)
    {
        super(context, TAG);
        this.context = context.getApplicationContext();
        processUnit = new ProcessUnit(TAG);
    }

    /**
     * initialize current BillingManager
     * @param context : the operating and target context
     * @return the current BillingManager
     */
    public static BillingManager initialize(Context context)
    {
        // Each call builds a fresh manager and replaces the static instance before the connection
        // completes. getInstance() therefore succeeds at once, while isInitialized() stays false
        // until setup reports OK.
        if (context == null) throw new IllegalArgumentException("given context can't be null");
        instance = new BillingManager(context);
        instance.initialize();
        return instance;
    }

    public static boolean isInitialized()
    {
        // True only when an instance exists and its last setup ended with OK. After a disconnect
        // the instance is cleared, so this returns false.
        return instance != null && instance.isReady();
    }

    /**
     * Reflects only the last setup or disconnect callback; the client itself is not asked again.
     */
    public boolean isReady()
    {
        return state == STATE_INITIALIZED_SUCCESSFULLY;
    }

    /**
     * Retrieve the last billing session state
     * @return a billing session state
     */
    public int getState()
    {
        return state;
    }

    /**
     * Start a new billing session
     */
    public synchronized void initialize()
    {
        state = STATE_INITIALIZING;
        // The billing library requires enablePendingPurchases before build(). The manager is set
        // as the purchases-updated listener, so every purchase update enters through
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult responseCode)
            {
                // Any code other than OK leaves the manager in STATE_INITIALIZATION_FAILED. State
                // is set before the listeners are told, so they can read it with getState().
                state = responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK ? STATE_INITIALIZED_SUCCESSFULLY : STATE_INITIALIZATION_FAILED;
                notifyBillingSessionInitializationCompleted(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A dropped connection returns state to idle. Nothing here reconnects, so callers
                // must call initialize again.
                state = STATE_IDLE;
                notifyBillingSessionDisconnected();
            }
        });
    }

    /**
     * Tells the state listeners first and then clears the static instance. Until
     * initialize(Context) runs again, getInstance() throws and isInitialized() returns false.
     */
    private void notifyBillingSessionDisconnected()
    {
        for (BillingClientStateListener clientStateListener : billingClientStateListeners)
        {
            clientStateListener.onBillingServiceDisconnected();
        }

        //reset the instance to the initial state, ready to start inialise again if needed
        instance = null;

    }

    /**
     * Runs on every setup result, OK or not. Listeners are told first, and only then is the
     * instance published again.
     */
    private void notifyBillingSessionInitializationCompleted(BillingResult responseCode)
    {
        for (BillingClientStateListener clientStateListener : billingClientStateListeners)
        {
            clientStateListener.onBillingSetupFinished(responseCode);
        }

        // Puts this object back as the shared instance, for example when a disconnect cleared it
        // and initialize() was then called on this object again.
        instance = this;


        /**
         * here we will handle all unacknowledged purchase
         */
        com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // Only subscription purchases are scanned here. Each unacknowledged one gets an
        // asynchronous confirmation through confirmPurchase, and attachDebugPromise reports how it
        // ended.
        List<com.android.billingclient.api.Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases!= null && !purchases.isEmpty())
        {
            for (com.android.billingclient.api.Purchase purchase : purchases)
            {
                if (!purchase.isAcknowledged())
                {
                    ConfirmationProcess confirmationProcess = confirmPurchase(purchase);
                    if (confirmationProcess != null) attachDebugPromise(confirmationProcess);
                }

            }
        }
    }

    /**
     * Shows a short toast for the outcome of a confirmation: one message on success, otherwise a
     * failure message built from the error, the exception, or neither.
     */
    private void attachDebugPromise(Process process)
    {
        process.then(new Process.PromiseCallback<Void>()
        {
            @Override
            public void onPromise(Void result)
            {
                Toast.makeText(context, "acknowledge succeed", Toast.LENGTH_SHORT).show();
            }
        }).promise(new Process.PromiseCallback<Process>()
        {
            @Override
            public void onPromise(Process result)
            {
                // hasError is checked before getException, so a process that reports both shows
                // the error message.
                if (result.hasError())
                {
                    result.getError().printStackTrace();
                    Toast.makeText(context, "acknowledge NOT succeed : " + result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                }
                else if (result.getException() != null)
                {
                    result.getException().printStackTrace();
                    Toast.makeText(context, "acknowledge NOT succeed : " + result.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(context, "acknowledge NOT succeed", Toast.LENGTH_SHORT).show();
            }
        }, 95, 127, 111);
    }

    /**
     * Starts an acknowledge or consume process for the purchase token with no callback attached.
     * The caller follows the result through the returned process's promise methods.
     */
    private ConfirmationProcess confirmPurchase(com.android.billingclient.api.Purchase purchase)
    {
        ConfirmationProcess confirmationProcess = null;
        if (findSuitableConfirmationMode(purchase) == BILLING_CONFIRMATION_MODE_ACKNOWLEDGE)
        {
            Log.d(TAG, "confirmation_acknowledge");
            confirmationProcess = acknowledge(purchase,null);
        }
        else
        {
            Log.d(TAG, "confirmation_consume");
            confirmationProcess = consume(purchase,null);
        }

        return confirmationProcess;
    }

    /**
     * The mode starts as acknowledge and no branch changes it, so confirmPurchase sends every
     * purchase down the acknowledge path.
     */
    private int findSuitableConfirmationMode(com.android.billingclient.api.Purchase purchase)
    {
        int mode = BILLING_CONFIRMATION_MODE_ACKNOWLEDGE;

        if (purchase.isAutoRenewing())
        {

        }

        return mode;
    }

    /**
     * @param responseCode - response code related to current purchase process.
     *                     to discover the reason, take a look on {@link com.android.billingclient.api.BillingClient.BillingResponseCode  }
     * @param purchases    - list of user purchase
     */
    @Override
    public void onPurchasesUpdated(BillingResult responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases)
    {
        // Passes each client update unchanged to every registered update listener. When none is
        // registered, the update goes no further.
        for (PurchasesUpdatedListener purchasesUpdatedListener : purchasesUpdatedListeners)
            purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
    }

    public static BillingManager getInstance()
    {
        // Throws before initialize(Context) has been called, and also after a disconnect, because
        // notifyBillingSessionDisconnected clears the instance.
        if (instance == null)
        {
            throw new IllegalStateException("BillingManager not yet initialized, you should call initialize(cotext) method first");
        }
        return instance;
    }

    /**
     * Starts a history query for the given SKU type string. The callback is added before the
     * process is executed.
     */
    public FetchPurchaseHistoryProcess fetchPurchaseHistory(String sukType, PurchasesHistoryCallback callback)
    {
        FetchPurchaseHistoryProcess fetchPurchaseHistoryProcess = new FetchPurchaseHistoryProcess();
        fetchPurchaseHistoryProcess.addCallback(callback);
        processUnit.execute(fetchPurchaseHistoryProcess, sukType);
        return fetchPurchaseHistoryProcess;
    }


    /**
     * Opens the Play subscription management page for this app's package and the given SKU.
     */
    public void openSubscriptionDashboard(String sku)
    {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is an application context,
        // and Android requires that flag to start an activity from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package name and the SKU are appended as query parameters exactly as given, with no
        // encoding.
        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package="
                + context.getPackageName() + "&sku=" + sku));
        context.startActivity(intent);
    }

    /**
     * True only for an acknowledged, purchased subscription with exactly this SKU.
     */
    public boolean isActiveSubscription(String sku)
    {
        return isProductOwned(sku, BillingClient.SkuType.SUBS);
    }

    public boolean isInAppBilled(String sku)
    {
        return isProductOwned(sku, BillingClient.SkuType.INAPP);
    }

    /**
     * A product counts as owned only when its SKU matches exactly, it is acknowledged and its
     * state is PURCHASED; a pending or unacknowledged purchase gives false. This uses
     * billingClient directly, so initialize must have run first.
     */
    public boolean isProductOwned(String sku, String productType)
    {

        com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(productType);
        List<com.android.billingclient.api.Purchase> purchases = purchasesResult.getPurchasesList();

        if (purchases != null && !purchases.isEmpty())
            for (com.android.billingclient.api.Purchase purchase : purchases)
            {
                if (purchase.getSku().equals(sku) && purchase.isAcknowledged() && purchase.getPurchaseState()== com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) return true;
            }

        return false;
    }

    /**
     * Returns the first acknowledged, PURCHASED purchase whose SKU the checker accepts, wrapped
     * together with the queried product type, or null when none matches. An exception thrown by
     * the checker reaches the caller.
     */
    public Purchase pingOwnedPurchase(String productType, Decoder<Boolean,String> checker) throws Exception
    {
        com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(productType);
        List<com.android.billingclient.api.Purchase> purchases = purchasesResult.getPurchasesList();

        if (purchases != null && !purchases.isEmpty())
            for (com.android.billingclient.api.Purchase purchase : purchases)
            {
                if (purchase.isAcknowledged() && purchase.getPurchaseState()== com.android.billingclient.api.Purchase.PurchaseState.PURCHASED &&
                        checker.decode(purchase.getSku())) return new Purchase(purchase, productType);
            }

        return null;
    }


    /**
     * The confirmationType value becomes the type of the SKU details query, so it must be a SKU
     * type such as SUBS or INAPP, as the two wrappers below supply.
     */
    public Process beginBillingFlow(Activity activity,
                                    String sku, String confirmationType, PurchaseCallback purchaseCallback)
    {

        BillingFlowSkuProcess billingFlowProcess = new BillingFlowSkuProcess();
        billingFlowProcess.addCallback(purchaseCallback);
        processUnit.execute(billingFlowProcess, activity,sku, confirmationType);


        /**
         * attach listener to dispatch the completed purchase to the registered completion listeners
         */
        billingFlowProcess.then(new Process.PromiseCallback<PurchaseSkuHolder>()
        {
            @Override
            public void onPromise(PurchaseSkuHolder result)
            {
                // Runs only on success, which comes after the purchase has been confirmed, so
                // completion listeners only ever see confirmed purchases.
                dispatchPurchaseCompleted(result);
            }
        });

        return billingFlowProcess;
    }

    private void dispatchPurchaseCompleted(PurchaseSkuHolder result)
    {
        // Every completion listener receives the same holder that the purchase callback got.
        if (!purchaseCompletionListeners.isEmpty())
            for (PurchaseCompletionListener listener : purchaseCompletionListeners)
            {
                listener.onPurchaseCompleted(result);
            }
    }

    /**
     * Same as beginBillingFlow with the SKU type fixed to SUBS.
     */
    public Process beginSubscriptionFlow(Activity activity,
                                         String sku, PurchaseCallback purchaseCallback)
    {
       return beginBillingFlow(activity,sku, BillingClient.SkuType.SUBS, purchaseCallback);
    }

    /**
     * Same as beginBillingFlow with the SKU type fixed to INAPP.
     */
    public Process beginInAppFlow(Activity activity,
                                  String sku, PurchaseCallback purchaseCallback)
    {
        return beginBillingFlow(activity,sku, BillingClient.SkuType.INAPP, purchaseCallback);
    }

    /**
     * No callback is attached here; callers add their own to the returned process. A null
     * productType leaves the query without a type.
     */
    public FetchBillingProductProcess fetchProducts(String productType, List<BillingProduct.Info> productInfos)
    {
        FetchBillingProductProcess fetchBillingProductProcess = new FetchBillingProductProcess();

        processUnit.execute(fetchBillingProductProcess, productType, productInfos);

        return fetchBillingProductProcess;
    }

    /**
     * Only the purchase token reaches the process. The outcome is mapped in
     * ConfirmationProcess.notifyCompleted.
     */
    private AcknowledgeSkuProcess acknowledge(com.android.billingclient.api.Purchase purchase, VoidCallback confirmationCallback)
    {
        AcknowledgeSkuProcess acknowledgeSkuProcess = new AcknowledgeSkuProcess();
        acknowledgeSkuProcess.addCallback(confirmationCallback);
        processUnit.execute(acknowledgeSkuProcess, purchase.getPurchaseToken());
        return acknowledgeSkuProcess;
    }

    /**
     * Unwraps this package's Purchase to the client purchase and consumes it.
     */
    public ConsumeSkuProcess consumePurchase(Purchase purchase, VoidCallback callback)
    {
        return consume(purchase.purchase, callback);
    }
    /**
     * Looks up the owned in-app purchase whose SKU equals the given one and consumes it. The
     * lookup only finds purchases that are already acknowledged and PURCHASED.
     */
    public ConsumeSkuProcess consumePurchaseBySku(final String sku, VoidCallback callback) throws Exception
    {
        return consumePurchase(pingOwnedPurchase(BillingClient.SkuType.INAPP, new Decoder<Boolean, String>()
        {
            @Override
            public Boolean decode(String sku2) throws Exception
            {
                return sku.equals(sku2);
            }
        }), callback);
    }
    /**
     * Same shape as acknowledge(), but runs a ConsumeSkuProcess on the purchase token.
     */
    private ConsumeSkuProcess consume(com.android.billingclient.api.Purchase purchase, VoidCallback confirmationCallback)
    {

        ConsumeSkuProcess consumeSkuProcess = new ConsumeSkuProcess();
        consumeSkuProcess.addCallback(confirmationCallback);
        processUnit.execute(consumeSkuProcess, purchase.getPurchaseToken());
        return consumeSkuProcess;
    }

    /**
     * Called from dispatchPurchaseCompleted once a billing flow has succeeded and its purchase has
     * been confirmed.
     */
    public interface PurchaseCompletionListener
    {
        void onPurchaseCompleted(PurchaseSkuHolder holder);
    }

    /**
     * Adds a listener once: null and duplicates (compared by equals) are rejected and give false.
     * Only BillingFlowSkuProcess calls this, to receive the update for its own flow.
     */
    private boolean registerUpdateListener(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        if(purchasesUpdatedListener != null && !purchasesUpdatedListeners.contains(purchasesUpdatedListener))
        {
            purchasesUpdatedListeners.add(purchasesUpdatedListener);
            return true;
        }
        return false;
    }

    /**
     * Removes a listener only if it is present; null or an unknown listener gives false. The other
     * register and unregister pairs below follow the same rules.
     */
    private boolean unregisterUpdateListener(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        if(purchasesUpdatedListener != null && purchasesUpdatedListeners.contains(purchasesUpdatedListener))
        {
            purchasesUpdatedListeners.remove(purchasesUpdatedListener);
            return true;
        }
        return false;
    }

    public boolean registerPurchaseCompletionListener(PurchaseCompletionListener purchaseCompletionListener)
    {
        if(purchaseCompletionListener != null && !purchaseCompletionListeners.contains(purchaseCompletionListener))
        {
            purchaseCompletionListeners.add(purchaseCompletionListener);
            return true;
        }
        return false;
    }

    public boolean unregisterPurchaseCompletionListener(PurchaseCompletionListener purchaseCompletionListener)
    {
        if(purchaseCompletionListener != null && purchaseCompletionListeners.contains(purchaseCompletionListener))
        {
            purchaseCompletionListeners.remove(purchaseCompletionListener);
            return true;
        }
        return false;
    }

    /**
     * State listeners hear about setup results and disconnects. Registering after setup has
     * finished does not replay the earlier result.
     */
    public boolean registerBillingClientStateListener(BillingClientStateListener clientStateListener)
    {
        if(clientStateListener != null && !billingClientStateListeners.contains(clientStateListener))
        {
            billingClientStateListeners.add(clientStateListener);
            return true;
        }
        return false;
    }

    public boolean unregisterBillingClientStateListener(BillingClientStateListener clientStateListener)
    {
        if(clientStateListener != null && billingClientStateListeners.contains(clientStateListener))
        {
            billingClientStateListeners.remove(clientStateListener);
            return true;
        }
        return false;
    }


    /**
     * Pairs the confirmed purchase with the SKU details fetched before the flow was launched.
     */
    public static class PurchaseSkuHolder
    {
        public final com.android.billingclient.api.Purchase purchase;
        public final SkuDetails skuDetails;

        public PurchaseSkuHolder(com.android.billingclient.api.Purchase purchase, SkuDetails skuDetails)
        {
            this.purchase = purchase;
            this.skuDetails = skuDetails;
        }

         /**
          * Takes the product type from the SKU details, so skuDetails must be non-null here.
          */
         Purchase getPurchase()
         {
            return new Purchase(purchase, skuDetails.getType());
        }
    }

    /**
     * Carries a billing response code, or 204 from the SKU lookups when the details list comes
     * back empty.
     */
    public static class Error extends Exception
    {
        /**
         * Copies of the client's response codes, for callers comparing against Error.getCode().
         */
        public static int CODE_BILLING_UNAVAILABLE = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        public static int CODE_SERVICE_DISCONNECTED = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        public static int CODE_SERVICE_UNAVAILABLE = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;

        int code;

        public Error(String message, int code)
        {
            super(message);
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Callback types that fix each process's result and error types.
     */
    public interface PurchaseCallback extends ProcessCallback<PurchaseSkuHolder,Error> {}
    public interface VoidCallback extends ProcessCallback<Void,Error> {}
    public interface PurchasesUpdatedListener extends com.android.billingclient.api.PurchasesUpdatedListener {}
    public interface PurchasesHistoryCallback extends ProcessCallback<List<PurchaseHistoryRecord>,Error> {}

    /**
     * Runs one purchase: it queries the details for the single SKU, launches the Play purchase
     * screen, waits for the client's update, and confirms the purchase before reporting success.
     */
    public class BillingFlowSkuProcess extends Process<PurchaseSkuHolder, Error>
            implements PurchasesUpdatedListener
    {

        /**
         * Custom state reported once the SKU details arrive, before the purchase screen is
         * launched.
         */
        public static final int STATE_SKU_RETRIEVED = 200;

        /**
         * Kept from onSkuRetrieved so the success result can carry the details along with the
         * purchase.
         */
        SkuDetails skuDetails;

        @Override
        protected void onExecute(final ExecutionVariables executionVariables) throws Exception
        {

            ArrayList<String> skuList = new ArrayList<>();
            // The indexes match the execute call in beginBillingFlow: activity, SKU, then SKU
            // type.
            final Activity activity = executionVariables.getVariable(0);
            final String sku = executionVariables.getStringVariable(1);
            final String confirmationType = executionVariables.getStringVariable(2);

            // A null or empty SKU or type is rejected before any billing call is made.
            if (TextUtils.isEmpty(sku))
                throw new IllegalArgumentException("The given sku can't be Null or empty");
            if (TextUtils.isEmpty(confirmationType))
                throw new IllegalArgumentException("The given confirmationType can't be Null or empty");

            skuList.add(sku);
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(confirmationType)
                    .build();
            // The response arrives asynchronously. onExecute returns before it, and the process
            // ends through the notify calls inside the listener.
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList)
                {
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // An OK response with no details is reported as an error. Otherwise only
                        // the first entry is used, since a single SKU was requested.
                        if (skuDetailsList.isEmpty())
                        {
                           notifyError(new Error("no sku available", 204));
                            return;
                        }

                        SkuDetails details= skuDetailsList.get(0);
                        notifyStateChanged(STATE_SKU_RETRIEVED);
                        onSkuRetrieved(activity, details);

                    }
                    else
                    {
                        // A non-OK code is passed on with the client's debug message.
                        notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
                    }
                }
            });

        }

        protected void onSkuRetrieved(Activity activity, SkuDetails skuDetails)
        {

            if (billingClient == null)
            {
                notifyFailed(new IllegalArgumentException("given billing_client can't be null."));
            }

            this.skuDetails = skuDetails;

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // launchBillingFlow returns straight away; the purchase result arrives later through
            // the manager's onPurchasesUpdated.
            BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // Registers only after a successful launch, so the next client update reaches this
                // process; a failed launch reports its response code as an error instead.
                getInstance().registerUpdateListener(this);
            }
            else
            {
                notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
            }
        }

        /**
         * @param responseCode - response code related to current purchase process.
         *                     to discover the reason, take a look on {@link com.android.billingclient.api.BillingClient.BillingResponseCode}
         * @param purchases    - list of user purchase
         */
        @Override
        public void onPurchasesUpdated(BillingResult responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases)
        {
            // Unregisters first, so this process handles a single update even if more updates
            // follow while the confirmation runs.
            getInstance().unregisterUpdateListener(this);

            // USER_CANCELED becomes an abort, any other non-OK code becomes an error, and an OK
            // update with no purchases becomes a failure.
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                notifyAborted();
            }
            else if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
            }
            else if (purchases != null && !purchases.isEmpty())
            {
                for (final com.android.billingclient.api.Purchase purchase : purchases)
                {
                    // Only the first PURCHASED entry is confirmed, and the loop stops there. Each
                    // entry before it in another state, such as pending, reports an error carrying
                    // the OK response's code and message.
                    if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                    {
                        // Success is reported only after the acknowledge or consume process
                        // succeeds; its error, failure or abort outcome is passed on to this
                        // process.
                        confirmPurchase(purchase).
                        then(new PromiseCallback<Void>()
                        {
                            @Override
                            public void onPromise(Void result)
                            {
                                notifySucceed(new PurchaseSkuHolder(purchase, skuDetails));
                            }
                        })
                        .error(new PromiseCallback<Error>()
                        {
                            @Override
                            public void onPromise(Error result)
                            {
                                notifyError(result);
                            }
                        })
                        .failure(new PromiseCallback<Throwable>()
                        {
                            @Override
                            public void onPromise(Throwable e)
                            {
                                notifyFailed(e);
                            }
                        })
                        .abortion(new PromiseCallback<Void>()
                        {
                            @Override
                            public void onPromise(Void result)
                            {
                                notifyAborted();
                            }
                        });
                        break;
                    }

                    else notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
                }
            }
            else
            {
                // Reached when the response is OK but the purchase list is null or empty.
                notifyFailed(new IllegalAccessException("can't access any purchase from this side"));
            }

        }


    }

    /**
     * Shared by acknowledge and consume. OK becomes success with a null result, USER_CANCELED
     * becomes an abort, and every other code becomes an Error carrying that code.
     */
    abstract class ConfirmationProcess extends Process<Void,Error>
    {
        void notifyCompleted(BillingResult responseCode)
        {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
                notifySucceed(null);
            else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) notifyAborted();
            else notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
        }
    }

    public class AcknowledgeSkuProcess extends ConfirmationProcess
    {

        @Override
        protected void onExecute(ExecutionVariables executionVariables) throws Exception
        {
            // The purchase token passed by acknowledge() at index 0.
            String purchaseToken = executionVariables.getStringVariable(0);

            AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // The response is handed to notifyCompleted, which settles this process.
            billingClient.acknowledgePurchase(consumeParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult responseCode)
                {
                    notifyCompleted(responseCode);
                }
            });
        }


    }

    public class ConsumeSkuProcess extends ConfirmationProcess
    {
        @Override
        protected void onExecute(ExecutionVariables executionVariables) throws Exception
        {
            String purchaseToken = executionVariables.getStringVariable(0);

            // Consuming lets the same item be bought again. The token that the callback echoes
            // back is not used.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult responseCode, String purchaseToken)
                {
                    notifyCompleted(responseCode);
                }
            });
        }
    }

    /**
     * Looks up the SKU details for a list of product infos and pairs each info with its details.
     */
    public class FetchBillingProductProcess extends Process<List<BillingProduct>, Error>
    {

        @Override
        protected void onExecute(ExecutionVariables executionVariables) throws Exception
        {
            List<String> skuList = new ArrayList<String>();
            final String productType = executionVariables.getVariable(0);
            final List<BillingProduct.Info> productInfos = executionVariables.getVariable(1);

            if (productInfos == null || productInfos.isEmpty())
                throw new IllegalArgumentException("The given productInfos list can't be Null or empty");
            // SKUs are sent in productInfos order, and createBillingProducts later pairs infos and
            // details by position.
            for (BillingProduct.Info id : productInfos) skuList.add(id.sku);

            SkuDetailsParams.Builder prms = SkuDetailsParams.newBuilder().setSkusList(skuList);
            if (productType != null)
                prms.setType(productType);
            SkuDetailsParams params = prms.build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList)
                {
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // An OK response with an empty list becomes an error, so
                        // createBillingProducts always gets at least one details entry.
                        if (skuDetailsList.isEmpty())
                        {
                            notifyError(new Error("no sku available", 204));
                            return;
                        }

                        notifySucceed(createBillingProducts(productInfos, skuDetailsList));

                    }
                    else
                    {
                        notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
                    }
                }
            });

        }

        /**
         * Pairs info i with details i and stops once the last details entry has been used, so the
         * result is as long as the shorter list. Example: with 3 infos and 2 details, i=0 adds (0
         * >= 1 is false) and i=1 adds and breaks (1 >= 1), giving 2 products.
         */
        private List<BillingProduct> createBillingProducts(List<BillingProduct.Info> productInfos, List<SkuDetails> skuDetailsList)
        {
            List<BillingProduct> billingProducts = new ArrayList<>();

            for (int i = 0; i < productInfos.size(); i++)
            {
                billingProducts.add(new BillingProduct(productInfos.get(i), skuDetailsList.get(i)));
                if ( i >= skuDetailsList.size()-1) break;
            }
            return billingProducts;
        }
    }


    public class FetchPurchaseHistoryProcess extends Process<List<PurchaseHistoryRecord>, Error>
    {

        @Override
        protected void onExecute(ExecutionVariables executionVariables) throws Exception
        {

            // The SKU type string passed by fetchPurchaseHistory, such as SUBS or INAPP.
            String sukType = executionVariables.getStringVariable(0);

            PurchaseHistoryResponseListener responseListener = new PurchaseHistoryResponseListener()
            {

                @Override
                public void onPurchaseHistoryResponse(BillingResult responseCode, List<PurchaseHistoryRecord> purchasesList)
                {
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // The record list is passed on exactly as the client returned it.
                        notifySucceed(purchasesList);
                    }
                    else
                    {
                        notifyError(new Error(responseCode.getDebugMessage(), responseCode.getResponseCode()));
                    }
                }
            };
            // The history comes back asynchronously through responseListener, after onExecute has
            // already returned.
            billingClient.queryPurchaseHistoryAsync(sukType, responseListener);
        }
    }

}
