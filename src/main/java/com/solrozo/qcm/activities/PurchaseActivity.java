/*
 * A screen with no layout that runs one purchase for the SKU and SKU type passed in its intent and
 * finishes when the billing flow reports its final state. onCreate calls proceedBillingRequest at
 * once when the billing manager is ready, and otherwise after a one-time setup listener fires. The
 * PurchaseCallback turns the final state into an activity result when a caller waits for one, and
 * on success or failure may route to a URI carried in the intent. start builds that intent and
 * decides, through the request code, whether a result is expected at all.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.qmaker.core.uis.dialogs.ProgressDialog;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.FeedbackManager;
import com.solrozo.qcm.monetizations.BillingManager;

import istat.android.network.utils.ToolKits;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * State codes the billing flow passes to onFinished; only success and aborted are turned into
     * standard results, and every other code is passed on unchanged as the result code.
     */
    public final static int STATE_FLAG_FINISHED = 0x41;
    public final static int STATE_LATENT = -1;
    public final static int STATE_PENDING = 0x0f;
    public final static int STATE_STARTED = 0x07;
    public final static int STATE_PROCESSING = 0x1f;
    public final static int STATE_ERROR = 0x7f;
    public final static int STATE_SUCCESS = 0Xff;
    public final static int STATE_FAILED = 0x6f;
    public final static int STATE_DROPPED = 0x01;

    public final static int STATE_ABORTED = 0X5f;

    /**
     * Extra keys written by start and read back in onCreate and the dispatch methods.
     */
    public static String EXTRA_SKU = "sku";
    public static String EXTRA_SKU_TYPE = "sku_type";
    public static String EXTRA_URI_ON_SUCCESS = "on_success";
    public static String EXTRA_URI_ON_FAILURE = "on_failure";

    public static String EXTRA_FINISH_STATE = "finish_state";

    public static String EXTRA_REQUEST_CODE = "request_code";

    BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String sku = getIntent().getStringExtra(EXTRA_SKU);
        final String skuType = getIntent().getStringExtra(EXTRA_SKU_TYPE);
        billingManager = QcmMaker.getInstance().getBillingManager();
        if (billingManager != null) {
            if (billingManager.isReady()) {
                proceedBillingRequest(sku, skuType);
            } else {
                // Shown while the billing client is still setting up, before any purchase can
                // start.
                final ProgressDialog progressDialog = ProgressDialog.show(PurchaseActivity.this, getString(R.string.message_pls_wait));
                this.billingManager.registerBillingClientStateListener(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResponseCode) {
                        progressDialog.cancel();
                        proceedBillingRequest(sku, skuType);
                        PurchaseActivity.this.billingManager.unregisterBillingClientStateListener(this);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // On disconnect only the waiting dialog is removed and no purchase starts.
                        progressDialog.cancel();
                    }
                });
            }
        } else {
            // Without a billing manager the activity shows a toast and closes at once.
            Toast.makeText(this, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void proceedBillingRequest(String sku, final String skuType) {
        Toast.makeText(PurchaseActivity.this, R.string.message_pls_wait, Toast.LENGTH_SHORT).show();
        // Created now but shown only when the flow calls onStart.
        final android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(PurchaseActivity.this);
        progressDialog.setMessage(getString(R.string.message_please_wait));
        final com.istat.freedev.processor.Process process = QcmMaker.getInstance().getBillingManager().beginBillingFlow(this, sku, skuType, new BillingManager.PurchaseCallback() {

            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onFinished(int state) {

                // The event name carries the numeric state, so each final state is logged under
                // its own name.
                QcmMaker.getAnalytics().logSystemEvent("proceed_billing_" + state);

                progressDialog.dismiss();
                //notify finishing if calling activity not null
                if (getCallingActivity() != null) {
                    switch (state) {
                        case STATE_SUCCESS:
                            PurchaseActivity.this.setResult(Activity.RESULT_OK);
                            break;
                        case STATE_ABORTED:
                            PurchaseActivity.this.setResult(Activity.RESULT_CANCELED);
                            break;
                        default:
                            PurchaseActivity.this.setResult(state);
                            break;
                    }
                }

                // Finishes on every final state, whether or not a result was set.
                finish();


            }

            @Override
            public void onSuccess(BillingManager.PurchaseSkuHolder product) {
                Toast.makeText(PurchaseActivity.this, "success", Toast.LENGTH_SHORT).show();
                FeedbackManager.getInstance().updateLastFeedbackTimeAsNow();
                // When a caller waits for a result, success reaches it only as RESULT_OK;
                // otherwise the screen navigates on its own.
                if (getCallingActivity() == null) {
                    dispatchPurchaseSucceed(product);
                }
            }

            @Override
            public void onError(BillingManager.Error billingError) {
                Toast.makeText(PurchaseActivity.this, "error: " + billingError.getCode() + ", " + billingError.getMessage(), Toast.LENGTH_SHORT).show();
                // onError and onFail both go through dispatchPurchaseFailure, while onAborted only
                // shows a toast.
                dispatchPurchaseFailure(billingError);
                billingError.printStackTrace();
            }

            @Override
            public void onFail(Throwable error) {
                Toast.makeText(PurchaseActivity.this, "failure:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                dispatchPurchaseFailure(error);
                error.printStackTrace();
            }

            @Override
            public void onAborted() {
                Toast.makeText(PurchaseActivity.this, R.string.message_canceled, Toast.LENGTH_SHORT).show();

            }
        });
        process.promise(new Runnable() {
            @Override
            public void run() {

                progressDialog.dismiss();
            }
        }, 200);
        // Cancelling the in-flow dialog cancels the billing process itself.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                process.cancel();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns false without launching when sku or skuType is empty, and leaves out empty URIs. A
     * requestCode of -1, for example, means a plain startActivity: no result comes back, and a
     * success navigates to a URI or to MySpaceActivity.
     */
    public static boolean start(Activity context, String sku, String skuType, String onSucceedUri, String onFailureUri, int requestCode) {
        Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
        if (!TextUtils.isEmpty(sku)) {
            purchaseIntent.putExtra(EXTRA_SKU, sku);
        } else {
            return false;
        }
        if (!TextUtils.isEmpty(skuType)) {
            purchaseIntent.putExtra(EXTRA_SKU_TYPE, skuType);
        } else {
            return false;
        }
        if (!TextUtils.isEmpty(onSucceedUri)) {
            purchaseIntent.putExtra(EXTRA_URI_ON_SUCCESS, onSucceedUri);
        }
        if (!TextUtils.isEmpty(onFailureUri)) {
            purchaseIntent.putExtra(EXTRA_URI_ON_FAILURE, onFailureUri);
        }
        if (requestCode >= 0) {
            purchaseIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
            context.startActivityForResult(purchaseIntent, requestCode);
        } else {
            context.startActivity(purchaseIntent);
        }
        return true;
    }


    /**
     * Routes only when the launcher supplied a failure URI; otherwise nothing happens beyond the
     * toast.
     */
    private void dispatchPurchaseFailure(Throwable error) {
        String uri = getIntent().getStringExtra(EXTRA_URI_ON_FAILURE);
        if (!ToolKits.Text.isEmpty(uri)) {
            QcmMaker.newIntentRouter().routeUri(this, uri);
        }
    }

    /**
     * A success URI takes priority; without one and without a caller, MySpaceActivity opens, in
     * onboarding mode with "activated_licence" when the welcome onboarding was already played.
     */
    private void dispatchPurchaseSucceed(BillingManager.PurchaseSkuHolder purchase) {
        String uri = getIntent().getStringExtra(EXTRA_URI_ON_SUCCESS);
        if (!ToolKits.Text.isEmpty(uri)) {
            QcmMaker.newIntentRouter().routeUri(this, uri);
        } else if (getCallingActivity() == null) {
            if (OnBoardingManager.wasPlay("onboarding_group", "welcome")) {
                MySpaceActivity.startForOnboarding(this, "activated_licence");
            } else {
                MySpaceActivity.start(this);
            }
        }
    }
}
