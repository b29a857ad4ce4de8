/*
 * Turns a successful purchase of one product into activation codes. onSuccess passes the purchase
 * info to activateLicence, which shows a progress dialog and asks LicenceStoreManager to generate
 * codes for the product. On success the resulting list is offered for export. On failure an error
 * dialog appears, whose retry button calls activateLicence again with the same purchase info. The
 * progress dialog is dismissed once generation settles either way.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.util.PromiseSource;

import app.premium.ActivationCodeExporter;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import android.content.DialogInterface;

import com.solrozo.qcm.monetizations.app.engines.LicenceStoreManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;

import java.util.List;

class LicenceActivator implements BillingManager.PurchaseCallback {
    final ActivationCodeShopActivity activity;
    final ProductDetails product;
    LicenceActivator(ActivationCodeShopActivity activity, ProductDetails product){
        this.activity = activity;
        this.product = product;
    }

    // errors reported while generating the codes are ignored
    private static void ignoreError(Throwable error, PromiseSource source){

    }

    private void showLicences(List licences){
        ActivationCodeExporter.showExportConfirm(activity, licences);
    }

    /**
     * Only the positive button retries; any other choice does nothing here.
     */
    private void onRetryDialogChoice(BillingManager.PurchaseInfo purchaseInfo, MessageDialog dialog, int which){
        if(which == DialogInterface.BUTTON_POSITIVE){
            activateLicence(purchaseInfo);
        }
    }
    /**
     * The dialog text comes from fixed strings, not from the error; the error itself only goes to
     * the stack trace output.
     */
    private void showActivationError(BillingManager.PurchaseInfo purchaseInfo, Throwable error){
        error.printStackTrace();
        String message = activity.getString(ResourceIds.activationErrorMessage);
        DialogHelper.buildDialog(activity, LayoutIds.errorIcon, activity.getString(ResourceIds.activationErrorTitle), message, new String[]{activity.getString(ResourceIds.retry), activity.getString(ResourceIds.cancel)}, (dialog1, i) -> onRetryDialogChoice(purchaseInfo, dialog1, i));
    }

    private static void dismissProgress(ProgressDialogFragment dismissible, Promise.PromiseResult promiseResult){
        dismissible.cancel2();
    }
    @Override
    public void onSuccess(Object data) {
        activateLicence((BillingManager.PurchaseInfo)data);
    }



    /**
     * Each call, including each retry, opens its own progress dialog. The onSettled callback
     * dismisses it after either showLicences or showActivationError has run.
     */
    public void activateLicence(BillingManager.PurchaseInfo purchaseInfo){
        ProgressDialogFragment dialog = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.activationInProgress)).hideDialog();
        LicenceStoreManager.getInstance3()
                .generateActivationCodes(product, purchaseInfo, LicenceActivator::ignoreError)
                .onResolved(data -> showLicences((List)data))
                .onRejected(error -> showActivationError(purchaseInfo, (Throwable)error))
                .onSettled(promiseResult -> dismissProgress(dialog, (Promise.PromiseResult)promiseResult));
    }
}
