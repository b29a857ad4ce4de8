package billing;

import com.android.billingclient.api.BillingClientStateListener;

/**
 * The app's billing connection listener: told when the billing client is set up and when its
 * service drops.
 */
public interface BillingUpdateListener extends BillingClientStateListener {
}
