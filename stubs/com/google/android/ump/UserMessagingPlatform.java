package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for UMP's UserMessagingPlatform: consent is never required here. An update answers
 * NOT_REQUIRED, ads may be requested, no form is available, and asking to show one ends at once with
 * no error.
 */
public final class UserMessagingPlatform {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Info info = new Info();

    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    static final class Info implements ConsentInformation {
        private volatile int status = ConsentStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            // Ignores the activity and the params and never calls onFailure, while UMP asks its
            // server and can report a failure through that listener.
            status = ConsentStatus.NOT_REQUIRED;
            handler.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
        }
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return info;
    }

    /** No form exists when consent is not required: answers a failure. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, final OnConsentFormLoadFailureListener onFailure) {
        handler.post(() -> onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built.")));
    }

    /** Nothing to show: the listener is called with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        handler.post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        handler.post(() -> listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.")));
    }
}
