/*
 * Adds analytics to the filterable package page: onAttach fetches the Analytics instance, and
 * single-argument share calls log success or failure under the concrete page's class name.
 */
package com.solrozo.qcm.pages;

import android.content.Context;

import com.android.quasatro.core.interfaces.Callback;
import com.solrozo.qcm.utils.Analytics;
import com.quasatro.core.io.QPackage;

public class QPackageContentPage extends FilterAbleContentPage<QPackage> {

    protected Analytics analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = Analytics.getInstance(context);
    }

    @Override
    protected void startShare(final QPackage qPackage) {

        // Logs use the subclass name so each page reports separately; analytics must already be
        // set by onAttach.
        super.startShare(qPackage, new Callback<QPackage>() {
            @Override
            public void onSuccess(QPackage object) {
                analytics.logRequestShare(QPackageContentPage.this.getClass().getSimpleName(), object);
            }

            @Override
            public void onError(Throwable e) {
                analytics.logRequestShareFailed(QPackageContentPage.this.getClass().getSimpleName());
            }

            @Override
            public void onComplete(boolean success) {

            }
        });
    }
}
