/*
 * Shows the licence error dialog when licence registration fails, hosted on the foreground
 * activity or else the application. The dialog's retry registers the same three licence values
 * again and routes any new failure back to this handler, so a failed retry shows the dialog again.
 * Its options come from the reward configuration, with the rewarded-ad suggestion turned off
 * unless the entitlement carries flag bits 2 and 4.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import app.dialog.MessageDialog;

import app.premium.PremiumDialogs;
import app.premium.PriceFormatter;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;

class LicenceErrorHandler implements Promise.PromiseCallback {

    final LicenceUriHandler handler;
    final String first;
    final String second;
    final String third;

    LicenceErrorHandler(LicenceUriHandler licenceUriHandler, String first, String second, String third) {
        this.handler = licenceUriHandler;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * After a successful retry, schedules ads-suggestion auto-disabling at the entitlement's
     * expiry, only if the original error required flag 2 and premium points were inactive when the
     * dialog was built.
     */
    private static void updateExpiry(Throwable e, boolean wasPremiumActive, Entitlement entitlement) {
        if (entitlement != null && e instanceof Monetizer.LicenceRequirementException &&
                !wasPremiumActive && ((Monetizer.LicenceRequirementException) e).hasRequiredFlag(2)) {
            Monetizer.scheduleAdsSuggestionAutoDisabling(entitlement.expiresAt);
        }
    }

    private static Promise retryLicenceCheck(String auth, String licence, String account, Throwable e, boolean wasPremiumActive, Promise.PromiseCallback l) {

        return Monetizer.registerLicenceInternal(auth, licence, account,
                o -> updateExpiry(e, wasPremiumActive, (Entitlement) o)).catchError(l);
    }

    private static Monetizer.RewardConfiguration buildLicenceOptions(Throwable e) {
        Monetizer.RewardConfiguration tmp = PremiumDialogs.getRewardConfiguration();
        Monetizer.RewardConfiguration.RewardConfigurationBuilder builder = tmp.toBuilder();

        Entitlement entitlement = e instanceof Monetizer.LicenceRequirementException ?
                (Entitlement) ((Monetizer.LicenceRequirementException) e).getLicence(Entitlement.class) : null;

        if (entitlement != null) {
            // Example: flags 6 or 7 keep the interval; flags 2 gives 2 & 6 = 2, so the interval
            // becomes -1, as it does when there is no entitlement.
            if ((entitlement.getBundle().getInt("flags") & 6) != 6)
                builder.setRewardedAdSuggestionIntervalMillisec(-1);
        } else builder.setRewardedAdSuggestionIntervalMillisec(-1);

        return builder.build();
    }

    public void showLicenceError(Throwable e) {
        final QcmMaker maker = QcmMaker.getInstance2();

        ContextWrapper context = maker;

        Activity it = maker.getForegroundActivity();

        if (it != null)
            context = it;

        // Read before the dialog is shown, so the retry compares against the state at failure
        // time.
        final boolean wasPremiumActive = Monetizer.isPremiumPointsActive();
        MessageDialog dialog = PriceFormatter.createLicenceErrorIntent(context, e,
                () -> retryLicenceCheck(first, second, third, e, wasPremiumActive, this),
                () -> buildLicenceOptions(e));

        DialogActivity.showFromContext(context, dialog);
    }

    @Override
    public void onPromise(Object p1) {
        showLicenceError((Throwable) p1);
    }
}
