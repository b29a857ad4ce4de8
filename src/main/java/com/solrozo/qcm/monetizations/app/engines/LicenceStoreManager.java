/*
 * Keeps a single secure-storage instance, created once by initialize2, that manages activation
 * codes bought through the billing layer. generateActivationCodes refuses to start while earlier
 * codes are pending. Otherwise it publishes a generation request with a promise on the event bus.
 * When that promise resolves with a code list, GenerationCallback stores the list as pending and
 * consumes the purchase; on success it resolves the promise and uploads an encrypted copy to the
 * database.
 */
package com.solrozo.qcm.monetizations.app.engines;

import errors.ErrorWithTarget;
import errors.InitializationException;

import promise.Promise;

import app.util.DefaultPromise;
import app.util.PromiseSource;
import app.util.ResultPromise;
import app.util.TaskPromise;

import android.content.Context;
import android.text.TextUtils;

import app.events2.EventBus;

import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.OwnedPurchase;
import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.utils.TextCodec;

import json.JsonMapper;

import crypto.CipherUtils;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class LicenceStoreManager extends SecureStorage {
    /**
     * Set only by initialize2; getInstance3 throws until then.
     */
    static LicenceStoreManager instance;

    public interface GenerationListener {
        void onResult(Throwable throwable, PromiseSource promiseSource);
    }

    private LicenceStoreManager(Context context) {
        super(context, "l_shop_m");
    }

    public static LicenceStoreManager getInstance3() {
        if (instance != null) {
            return instance;
        }
        throw new InitializationException("LStore not yet initialized, you should call initialize(cotext) method first");
    }

    public static LicenceStoreManager initialize2(Context cotext, String instanceId) {
        if (cotext == null) {
            throw new ErrorWithTarget("given context can't be null");
        } else if (instance == null || !isInitialized()) {
            instance = new LicenceStoreManager(cotext);
            // The instance id is applied only when it is non-empty, and before setup runs.
            if (!TextUtils.isEmpty(instanceId)) {
                instance.setInstanceId(instanceId, false);
            }
            instance.setup();
            return instance;
        } else {
            throw new InitializationException("The LicenceManager is already initialized, you should call getInstance() first.");
        }
    }

    private void setup() {
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public void clearPendingCodes() {
        putSafe("pending_generated_codes", null);
    }

    public boolean hasPendingCodes() {
        return containsKey("pending_generated_codes");
    }

    public Promise getPendingCodes() {
        return getValueAsync("pending_generated_codes", new TypeToken<List<ActivationCodeManager.ActivationCode>>() {
        }.getType());
    }

    public Promise generateActivationCodes(ProductDetails product, BillingManager.PurchaseInfo info, GenerationListener listener) {
        Object codes;
        // Pending codes block a new run and return a promise that has already failed, so codes
        // waiting to be exported are not overwritten.
        if (hasPendingCodes()) {
            codes = ResultPromise.newFailedPromise(new InitializationException("There is pending generated activation code waiting to be exported"));
        } else {
            OwnedPurchase purchaseItem = info.toPurchaseItem();
            DefaultPromise promise = new DefaultPromise();
            // The request carries the product, the purchase info and the promise. The callback
            // attached next runs only when some subscriber resolves that promise with the code
            // list.
            EventBus.getInstance().publish("request_activation_codes_generation", new Object[]{product, info, promise});
            promise.onResolved(new GenerationCallback(this, purchaseItem, promise, listener));
            codes = promise;
        }
        return (Promise) codes;
    }

    /**
     * Holds the purchase, promise and listener for one generation run, and carries the codes from
     * resolution through consumption to upload.
     */
    class GenerationCallback implements Promise.PromiseCallback {
        final GenerationListener listener;
        final DefaultPromise promise;
        final LicenceStoreManager this$0;
        final OwnedPurchase purchase;

        GenerationCallback(LicenceStoreManager lStoreManager, OwnedPurchase ownedPurchase, DefaultPromise defaultPromise, GenerationListener generationListener) {
            this$0 = lStoreManager;
            purchase = ownedPurchase;
            promise = defaultPromise;
            listener = generationListener;
        }

        BillingManager.ConsumeTask storeCodes(final List codes) {
            // The codes are saved as pending before the purchase is consumed, so they stay stored
            // even when consumption fails.
            this$0.putValueAsync("pending_generated_codes", codes);
            return (BillingManager.ConsumeTask) BillingManager.requireInstance().consumeItem(purchase)
                    .onSuccess(result -> resolvePromise(promise, codes, purchase, (Void) result))
                    .onFailure(error -> notifyFailure(listener, codes, (Throwable) error));
        }

        public void onCodesReady(List v) {
            storeCodes(v);
        }

        @Override
        public void onPromise(Object obj) {
            onCodesReady((List) obj);
        }

        private void resolvePromise(DefaultPromise promise2, final List codes, final OwnedPurchase purchase2, Void voidR) {
            promise2.resolve(codes);
            // The upload runs through TaskPromise.runCallable after the promise has been resolved.
            TaskPromise.runCallable(() -> saveGeneratedCodes(purchase2, codes));
        }

        private void notifyFailure(GenerationListener generationListener, final List codes, Throwable th) {
            if (generationListener != null) {
                // On consumption failure the listener receives the error and a source whose
                // callable repeats storeCodes with the same codes, saving them again and retrying
                // consumption.
                generationListener.onResult(th, PromiseSource.fromCallable(() -> buildResult(codes)));
            }
        }

        private Promise buildResult(List codes) {
            return new TaskPromise(storeCodes(codes));
        }

        // Uploads the encrypted code list under a key derived from the order id
        private Object saveGeneratedCodes(OwnedPurchase item, List codes) {
            // Both the database child name and the encryption key are derived from the order id.
            // setValue replaces whatever that child held before.
            String secureKey = obfuscate(item.getOrderId());
            String key = TextCodec.sortChars(item.getOrderId());
            String json = new JsonMapper().toJson(codes);
            CipherUtils cypher = new CipherUtils();
            json = cypher.encrypt(json, key);
            FirebaseDatabase.getInstance().getReference("activations").child("generations").child(secureKey).setValue(new CodeValuePayload(this, json));
            return null;
        }

        class CodeValuePayload extends HashMap {
            final GenerationCallback owner;

            CodeValuePayload(GenerationCallback v1, String arg3) {
                super();
                owner = v1;
                // The stored node has two fields: value holds the encrypted JSON, and type is the
                // literal code.
                this.put("value", arg3);
                this.put("type", "code");
            }
        }
    }
}
