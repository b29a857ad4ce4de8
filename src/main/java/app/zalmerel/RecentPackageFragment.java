/*
 * Wraps every openPackage call in a listener that logs the share, or a failed share, to the
 * AnalyticsTracker. Each log entry is tagged with the runtime subclass's simple name. Every
 * outcome is then forwarded to the caller's listener when one is given. onCompleted is forwarded
 * without logging.
 */
package app.zalmerel;

import android.content.Context;

import app.callbacks.LoadListener;

import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.io.QPackage;

public abstract class RecentPackageFragment extends FilterableFragment<QPackage> {
    protected AnalyticsTracker recentStore;

    @Override
    protected void openPackage(final QPackage qPackage, final LoadListener callback) {
        super.openPackage(qPackage, new LoadListener<QPackage>() {
            @Override
            public void onCompleted(boolean result) {
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onSuccess(QPackage result) {
                // recentStore is assigned in onAttach, so these logging callbacks assume the
                // fragment was attached before openPackage ran.
                recentStore.logQPackageShare(RecentPackageFragment.this.getClass().getSimpleName(), result);
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                recentStore.logQPackageShareFailed(RecentPackageFragment.this.getClass().getSimpleName());
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public abstract boolean isReady();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        recentStore = AnalyticsTracker.getInstance(context);
    }

}
