package com.google.android.ump;

import android.app.Activity;

/**
 * Stands in for UMP's ConsentForm: a form that can be shown; here it closes at once.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
