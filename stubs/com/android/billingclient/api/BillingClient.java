package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Billing's BillingClient (4.x API): it connects at once and answers queries from
 * the stand-in store (BillingStandIn), which holds no products and no purchases unless a test puts
 * them there. A purchase flow never buys anything: it ends with USER_CANCELED. Results are delivered
 * on the main thread.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    /**
     * Unlike Play Billing's client, the context is ignored and no billing service is bound.
     */
    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        if (connectionState == ConnectionState.CLOSED) {
            handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed")));
            return;
        }
        // Unlike Play Billing, the connection succeeds at once with OK, and
        // onBillingServiceDisconnected is never called.
        connectionState = ConnectionState.CONNECTED;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!isReady()) {
            handler.post(() -> responseListener.onSkuDetailsResponse(notReady(), null));
            return;
        }
        final List<SkuDetails> details = BillingStandIn.details(params.getSkuType(), params.getSkusList());
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Shows no purchase screen: the flow starts, then ends with USER_CANCELED and no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return notReady();
        if (params == null || params.getSkuDetails() == null)
            return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details can't be null");
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(notReady(), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), BillingStandIn.purchases(skuType));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        if (!isReady()) {
            handler.post(() -> responseListener.onQueryPurchasesResponse(notReady(), new ArrayList<>()));
            return;
        }
        final List<Purchase> purchases = BillingStandIn.purchases(skuType);
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        if (!isReady()) {
            handler.post(() -> responseListener.onPurchaseHistoryResponse(notReady(), null));
            return;
        }
        // History is built only from purchases still owned, so a consumed purchase drops out of
        // it, unlike Play Billing, where history still lists it. Entries whose JSON fails to parse
        // are skipped.
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : BillingStandIn.purchases(skuType)) {
            try {
                records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
            } catch (JSONException ignored) {
            }
        }
        handler.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult r = !isReady() ? notReady()
                : BillingStandIn.acknowledge(params.getPurchaseToken()) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult r = !isReady() ? notReady()
                : BillingStandIn.consume(token) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        handler.post(() -> responseListener.onConsumeResponse(r, token));
    }
}
