/*
 * Runs one billing purchase per launch. Static helpers put the sku, the sku type and optional
 * success and failure routes into an intent and start the activity. onCreate waits for a billing
 * connection if needed, then startPurchase launches the subscription flow with a callback. That
 * callback shows toasts and a progress dialog, follows the success or failure route, sets the
 * activity result when started for a result, and finishes. purchaseForResult wraps a launch in a
 * promise that resolves from a purchase update listener, attached while the activity is started
 * and cancelled when it finishes.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.util.DefaultPromise;

import app.events2.ActivityTaskScheduler;

import app.engine.FeedbackManager;



import app.dialog.ProgressDialogFragment;

import app.resid.ResourceIds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Monetizations;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * These are the intent extra keys that launchPurchase writes and that onCreate and the success
     * and failure handlers read back.
     */
    public static String EXTRA_SKU = "sku";
    public static String EXTRA_SKU_TYPE = "sku_type";
    public static String EXTRA_ON_FAILURE = "on_failure";
    public static String EXTRA_ON_SUCCESS = "on_success";

    public static String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Set in onCreate; startPurchase is only reached once it is non-null.
     */
    BillingManager monetizer;

    private void onPurchaseFailure(Throwable error){
        // No route is followed when the on_failure extra is absent or empty.
        String onFailure = getIntent().getStringExtra(EXTRA_ON_FAILURE);
        if(!TextUtils.isEmpty(onFailure)){
            QcmMaker.buildUriRouter().route(this, onFailure);
        }
    }
    private void onPurchaseSuccess(BillingManager.PurchaseInfo purchaseInfo){
        String onSuccess = getIntent().getStringExtra(EXTRA_ON_SUCCESS);
        // An on_success route takes precedence over every other navigation.
        if(!TextUtils.isEmpty(onSuccess)){
            QcmMaker.buildUriRouter().route(this, onSuccess);
        }
        else if(getCallingActivity() == null){
            Activity activity = QcmMaker.getInstance2().getVisibleActivity();
            Class homeClass = QcmMaker.getInstance2().getLastHomeClass();
            // With a visible activity and a recorded home class, nothing is launched. Otherwise
            // onboarding runs when the welcome step is done, and home is launched when it is not.
            if(activity != null && homeClass != null){
                // do nothing;
            }
            else{
                if(OnBoardingManager.isDone("onboarding_group", "welcome")){
                    QcmMaker.launchOnboarding(this, "activated_licence");
                }
                else{
                    QcmMaker.launchHome(this);
                }
            }
        }
    }

    private void startPurchase(String sku, String skuType){
        ToastHelper.makeToastFromResource(this, ResourceIds.preparingPurchase, Toast.LENGTH_SHORT).show();
        // The progress dialog is created here but shown only when the flow calls onStart; it is
        // dismissed in onFinished or on timeout.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(ResourceIds.purchaseInProgress));

        var purchaseCallback = new BillingManager.PurchaseCallback(){
                @Override
                public void onStart() {
                    dialog.show();
                }
                public void handleSuccess(BillingManager.PurchaseInfo purchaseInfo) {
                    ToastHelper.makeToast(PurchaseActivity.this, "success", Toast.LENGTH_SHORT).show();
                    FeedbackManager.getInstance().markFeedbackShown();
                    // Success navigation is skipped when the activity was started for a result,
                    // which leaves the caller to read the result set in onFinished.
                    if (getCallingActivity() == null) {
                        PurchaseActivity.this.onPurchaseSuccess(purchaseInfo);
                    }
                }
                public void onCancelled() {
                    ToastHelper.makeToastFromResource(PurchaseActivity.this, ResourceIds.cancelled, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFault(Throwable error) {
                    ToastHelper.makeToast(PurchaseActivity.this, "failure:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    onPurchaseFailure(error);
                    error.printStackTrace();
                }

                public void onFinished(int responseCode) {
                    dialog.dismiss();
                    // Example: 255 gives RESULT_OK (-1), 95 gives RESULT_CANCELED (0), and any
                    // other code such as 7 is passed through as the result code. Without a calling
                    // activity no result is set, but the activity finishes in every case.
                    if(getCallingActivity() != null){
                        // map the flow response code to an activity result
                        if(responseCode == 255){
                            PurchaseActivity.this.setResult(RESULT_OK);
                        }
                        else if(responseCode == 95){
                            PurchaseActivity.this.setResult(RESULT_CANCELED);
                        }
                        else{
                            PurchaseActivity.this.setResult(responseCode);
                        }
                    }
                    PurchaseActivity.this.finish();
                }

                @Override
                public void onBillingError(BillingManager.BillingException e) {
                    ToastHelper.makeToast(PurchaseActivity.this, "error: " + e.getCode() +", "+ e.getMessage(), Toast.LENGTH_SHORT).show();
                    onPurchaseFailure(e);
                    e.printStackTrace();
                }

                @Override
                public void onError(Throwable error) {
                    // Errors arriving here must be BillingException instances; they get the same
                    // toast, failure route and stack trace as onBillingError.
                    onBillingError((BillingManager.BillingException) error);
                }

                @Override
                public void onSuccess(Object data) {
                    handleSuccess((BillingManager.PurchaseInfo) data);
                }
            };
        // The task's own events are wired to the callback. Cancellation shows the cancelled toast,
        // and completion passes the result state to onFinished as the response code. A timeout of
        // 200 dismisses only the progress dialog and does not finish the activity.
        final promise.Promise purchaseTask = monetizer.launchSubscriptionFlow(this, sku, skuType, purchaseCallback);
        purchaseTask.onCancel(v -> purchaseCallback.onCancelled());
        purchaseTask.onComplete(result -> purchaseCallback.onFinished(((Promise.PromiseResult) result).getState()));
        purchaseTask.onTimeout(p -> dialog.dismiss(), 200);

        // Cancelling the progress dialog cancels the purchase task.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                purchaseTask.cancel();
            }
        });
    }

    /**
     * The request code -1 makes launchPurchase use startActivity, so the activity is not started
     * for a result and no result code reaches the caller.
     */
    public static boolean startPurchaseActivity(Activity activity, String subscriptionId, String skuType){
        return launchPurchase(activity, subscriptionId, skuType, null, null, -1);
    }

    public static boolean startPurchaseActivityWithCallbacks(Activity activity, String subscriptionId, String skuType, String onSuccess, String onFailure){
        return launchPurchase(activity, subscriptionId, skuType, onSuccess, onFailure, -1);
    }


    public static Promise purchaseForResult(Activity activity, String subscriptionId, String skuType){
        DefaultPromise promise = new DefaultPromise();
        // The callback is registered for STARTED before the activity is launched, so the purchase
        // listener is attached as soon as the activity starts. Because the launch is not for a
        // result, this promise depends on the listener, not on setResult.
        ActivityTaskScheduler.scheduleCallback(activity.getApplication(), PurchaseActivity.class, new ActivityTaskScheduler.ActivityCallback() {

            BillingManager.PurchaseUpdateListener listener;
            private void completePurchase(DefaultPromise promise, BillingManager.PurchaseInfo purchaseInfo){
                promise.resolve(purchaseInfo);
                BillingManager.requireInstance().removePurchaseUpdateListener(listener);
                listener = null;
            }

            @Override
            public void onRun(Activity instance, int status) {
                // On the first STARTED event, the listener is added and the same callback is
                // rescheduled for DESTROYED. A later STARTED event with a listener already set
                // falls through and does nothing, since its status is not DESTROYED.
                if(listener == null && status == ActivityTaskScheduler.STARTED) {
                    BillingManager.requireInstance().addPurchaseUpdateListener(listener = (purchaseInfo) -> completePurchase(promise, purchaseInfo));
                    ActivityTaskScheduler.scheduleCallback(instance.getApplication(), PurchaseActivity.class, this, ActivityTaskScheduler.DESTROYED);
                }
                else{
                    // Only a destroy that finishes the activity ends the wait: it removes any
                    // remaining listener, cancels the promise and drops the callback. A destroy
                    // without finishing keeps waiting.
                    if(status == ActivityTaskScheduler.DESTROYED && instance.isFinishing()){
                        if(listener != null) {
                            BillingManager.requireInstance().removePurchaseUpdateListener(listener);
                        }
                        promise.cancel();

                        ActivityTaskScheduler.cancelByCallback(this);
                    }
                }
            }
        }, ActivityTaskScheduler.STARTED);

        // Launching fails when the subscription id or sku type is empty, and the promise is then
        // rejected.
        if(!startPurchaseActivity(activity, subscriptionId, skuType)){
            promise.reject(new IllegalStateException("Unable to start the PurchaseActivity"));
        }
        return promise;
    }

    public static boolean launchPurchase(
            Activity activity,
            String subscriptionId,
            String skuType,
            String onSuccess,
            String onFailure,
            int startRequestCode){
        Intent intent = new Intent(activity, PurchaseActivity.class);
        // Validation happens before anything is started: an empty or null subscription id or sku
        // type returns false.
        if(TextUtils.isEmpty(subscriptionId)){
            return false;
        }
        intent.putExtra(EXTRA_SKU, subscriptionId);
        if(TextUtils.isEmpty(skuType)){
            return false;
        }
        intent.putExtra(EXTRA_SKU_TYPE, skuType);
        if(!TextUtils.isEmpty(onSuccess)){
            intent.putExtra(EXTRA_ON_SUCCESS, onSuccess);
        }
        if(!TextUtils.isEmpty(onFailure)){
            intent.putExtra(EXTRA_ON_FAILURE, onFailure);
        }

        // A non-negative request code starts the activity for a result and is also stored as an
        // extra; a negative one, such as -1, uses plain startActivity.
        if(startRequestCode >= 0) {
            intent.putExtra(EXTRA_REQUEST_CODE, startRequestCode);
            activity.startActivityForResult(intent, startRequestCode);
        }
        else{
            activity.startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(EXTRA_SKU);
        String skuType = getIntent().getStringExtra(EXTRA_SKU_TYPE);
        monetizer = Monetizations.getBillingManager();
        if(monetizer != null){
            // When already connected, the purchase starts at once; otherwise a progress dialog
            // covers the wait for getConnection.
            if(monetizer.isConnected()){
                startPurchase(sku, skuType);
            }
            else{
                final ProgressDialogFragment progress = ProgressDialogFragment.show(this, this.getString(ResourceIds.preparingPurchase));
                monetizer.getConnection().onResolved(new Promise.PromiseCallback() {
                    public void onConnected(BillingManager connection){
                        startPurchase(sku, skuType);
                    }
                    @Override
                    public void onPromise(Object data) {
                        onConnected((BillingManager)data);
                    }
                }).onRejected(new Promise.PromiseCallback() {
                    // A failed connection shows the billing-unavailable toast and does not start a
                    // purchase.
                    public void onConnectionError(Throwable error){
                        ToastHelper.makeToastFromResource(PurchaseActivity.this, ResourceIds.billingUnavailable, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onPromise(Object data) {
                        onConnectionError((Throwable)data);
                    }
                }).onCancelled(new Promise.PromiseCallback() {
                    public void onCancelSignal(Void data){
                        progress.dismiss();
                        ToastHelper.makeToastFromResource(PurchaseActivity.this, ResourceIds.cancelled, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onPromise(Object data) {
                        onCancelSignal((Void)data);
                    }
                }).onSettled(new Promise.PromiseCallback() {
                    public void onSettledResult(Promise.PromiseResult result){
                        progress.dismiss();
                    }
                    @Override
                    public void onPromise(Object data) {
                        onSettledResult((Promise.PromiseResult)data);
                    }
                });
            }
        }
        else{
            // Without a billing manager no purchase can start, so the activity closes right away.
            ToastHelper.makeToastFromResource(this, ResourceIds.billingUnavailable, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
