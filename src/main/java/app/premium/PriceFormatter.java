/*
 * Builds the user-facing text and dialogs about the licence state, reading the current licence,
 * trial and expiry from Monetizer. describe turns one Entitlement into a sentence that the status
 * text and the licence dialogs reuse, and the date helpers wrap DateUtils. The upgrade dialogs
 * send only a positive click to the product screen. The error dialog can re-run a registration
 * after applying a reward configuration. The activation path asks for a code and redeems it
 * through ActivationCodeManager. It then either hands the licence to the callback or shows the
 * error dialog.
 */
package app.premium;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.LinkHandler;
import functions.Predicate;
import promise.Promise;

import com.solrozo.qcm.R;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenseInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;

import java.util.function.Supplier;

/**
 * Formats licence dates and builds the licence information, expiry and licence error dialogs.
 */
public abstract class PriceFormatter {

    /**
     * flags are DateUtils format flags, e.g. 21 shows date, year and time.
     */
    public static String format(Context context, long timeMillis, int flags) {
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }

    /**
     * The end of a duration that starts now, formatted like format.
     */
    public static String formatDuration(Context context, long durationMillis, int flags) {
        // Negative durations are clamped to zero, so an elapsed duration formats as the current
        // moment; the end is counted from the wall clock, so a changed device clock shifts it.
        return format(context, System.currentTimeMillis() + Math.max(0, durationMillis), flags);
    }

    /**
     * Builds one sentence per licence. A null licence gives only the unknown-expiry label;
     * otherwise the base text is the type and sku, or the trial label for a trial licence.
     */
    static String describe(Context context, Entitlement licence) {
        if (licence == null)
            return context.getString(R.string.expiry_unknown_label);
        String text = licence.type + " " + licence.sku;
        if (Entitlement.TYPE_TRIAL.equals(licence.type))
            text = context.getString(R.string.in_trial_period);
        // Lifetime licences stop here with no date. For the rest, a non-positive expiresAt means
        // no known end: 0 gives the base text followed by the unknown-expiry label.
        if (licence.isLifetime())
            return text;
        if (licence.expiresAt <= 0)
            return text + ". " + context.getString(R.string.expiry_unknown_label);
        String date = format(context, licence.expiresAt, 21);
        // An expired licence gets the outdated-date phrase and a live one the remaining phrase,
        // both filled with the formatted expiresAt.
        return licence.isExpired()
                ? text + ". " + context.getString(R.string.outdated_expiry_date, date)
                : text + ". " + context.getString(R.string.message_trial_remaining, date);
    }

    /**
     * The current licence, else the running trial, else an expired licence; null when there is
     * none of them.
     */
    public static String getStatusText(Context context) {
        // Checks in a fixed order. Any current licence wins even while a trial runs; then an
        // active trial, shown by the end date computed from its remaining time; then the expired
        // flag.
        Entitlement licence = Monetizer.getCurrentLicence();
        if (licence != null)
            return describe(context, licence);
        TrialManager trial = Monetizer.getTrialManager();
        if (trial != null && Monetizer.isTrialActive())
            return context.getString(R.string.message_trial_remaining, formatDuration(context, trial.getRemainingMillis(), 21));
        if (Monetizer.isLicenceExpired())
            return context.getString(R.string.licence_expired);
        return null;
    }

    /**
     * Advice to contact support when the trial could not be checked or the clock was turned back;
     * null otherwise.
     */
    public static String getSupportAdvice(Context context) {
        TrialManager trial = Monetizer.getTrialManager();
        if (trial == null)
            return null;
        // Any positive tamper flag value is enough; a trial in another state with no flags gives
        // null.
        if (trial.getState() == TrialManager.STATE_FAILED || trial.getClockTamperFlags() > 0)
            return context.getString(R.string.message_support_hint);
        return null;
    }

    public static String formatRemaining(Context context, LicenseInfo info, int flags) {
        // A null info formats as zero remaining, which is the current time.
        return formatDuration(context, info != null ? info.getRemainingMillis() : 0, flags);
    }

    public static MessageDialog showLicenceRevoked(FragmentActivity activity, Entitlement licence) {
        // The message joins the revoked notice and the licence description with two line-break
        // tags, so the notice comes first.
        return DialogHelper.buildDialog(activity, null, activity.getString(R.string.licence_title),
                activity.getString(R.string.licence_expired) + "<br/><br/>" + describe(activity, licence),
                new String[]{activity.getString(R.string.upgrade), activity.getString(R.string.close)},
                (dialog, which) -> openOffersOnPositive(activity, which));
    }

    public static MessageDialog showHelp(FragmentActivity activity) {
        // With both flags false, the ad and upgrade labels are null and only the ok label is set.
        return createRewardInfoDialog(activity, false, false);
    }

    public static Promise showRestore(FragmentActivity activity) {
        return PremiumDialogs.restoreTrial(activity);
    }

    public static MessageDialog createLicenceDialog(FragmentActivity activity, Entitlement licence) {
        return DialogHelper.buildDialog(activity, null, activity.getString(R.string.licence_title), describe(activity, licence),
                new String[]{activity.getString(R.string.close)}, null);
    }

    public static MessageDialog create(FragmentActivity activity) {
        // The current licence may be null, in which case describe falls back to the unknown-expiry
        // label.
        return createLicenceDialog(activity, Monetizer.getCurrentLicence());
    }

    public static void showFallback(FragmentActivity activity, Entitlement licence) {
        // Builds the same dialog as createLicenceDialog with the given licence, but the dialog
        // object is not returned to the caller.
        createLicenceDialog(activity, licence);
    }

    public static void showEntitlement(FragmentActivity activity, Entitlement licence) {
        createLicenceDialog(activity, licence);
    }

    public static void openLicenceInfo(FragmentActivity activity) {
        createLicenceDialog(activity, Monetizer.getCurrentLicence());
    }

    public static MessageDialog showLicenceExpiredDialog(FragmentActivity activity, Entitlement licence) {
        return DialogHelper.buildDialog(activity, null, activity.getString(R.string.licence_expired), describe(activity, licence),
                new String[]{activity.getString(R.string.upgrade), activity.getString(R.string.close)},
                (dialog, which) -> openOffersOnPositive(activity, which));
    }

    public static MessageDialog showLicenceExpiringDialog(FragmentActivity activity, Entitlement licence) {
        return DialogHelper.buildDialog(activity, null, activity.getString(R.string.licence_title), describe(activity, licence),
                new String[]{activity.getString(R.string.upgrade), activity.getString(R.string.close)},
                (dialog, which) -> openOffersOnPositive(activity, which));
    }

    private static void openOffersOnPositive(FragmentActivity activity, int which) {
        // Only the positive button opens the product screen; any other button value does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE)
            Monetizer.openProductActivity(activity);
    }

    public static MessageDialog createRewardInfoDialog(FragmentActivity activity, boolean watchAd, boolean upgrade) {
        // Unwanted buttons stay as null labels in fixed slots. The click handler sends the
        // negative button to a rewarded ad and the neutral one to the product screen.
        String[] buttons = {activity.getString(R.string.ok), watchAd ? activity.getString(R.string.watch_ad) : null,
                upgrade ? activity.getString(R.string.upgrade) : null};
        return DialogHelper.buildDialog(activity, null, activity.getString(R.string.rewardInfoTitle), activity.getString(R.string.rewardInfoMessage),
                buttons, (dialog, which) -> onRewardInfoClick(activity, which));
    }

    private static void onRewardInfoClick(FragmentActivity activity, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE)
            Monetizer.showRewardedAd(activity);
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            Monetizer.openProductActivity(activity);
    }

    public static LinkHandler.LinkClickListener createLinkListener(Context context, MessageDialog dialog) {
        return PremiumDialogs.createLinkListener(context, dialog);
    }

    public static void runIfConfirmed(FragmentActivity activity, Callback2 callback, Predicate predicate) {
        // A null predicate counts as passed. No dialog is shown, and the callback, if there is
        // one, gets BUTTON_POSITIVE as if the user confirmed.
        if ((predicate == null || predicate.apply(activity)) && callback != null)
            callback.onComplete(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Asks for an activation code and redeems it; the callback gets the registered licence.
     */
    public static MessageDialog showActivationDialog(FragmentActivity activity, Callback2<Entitlement> callback) {
        return DialogHelper.createInputDialog(activity, null, activity.getString(R.string.action_activate_license_for_period),
                activity.getString(R.string.activation_code_description), null, null,
                new String[]{activity.getString(R.string.ok), activity.getString(R.string.cancel)},
                code -> redeem(activity, (String) code, callback));
    }

    private static void redeem(FragmentActivity activity, String code, Callback2<Entitlement> callback) {
        // A null or empty code, or an uninitialised manager, shows the invalid-code message and
        // never calls back.
        if (TextUtils.isEmpty(code) || !ActivationCodeManager.isInitialized()) {
            DialogHelper.buildSimpleMessage(activity, activity.getString(R.string.activation_error_title), activity.getString(R.string.message_invalid_activation_code));
            return;
        }
        // The code is trimmed before redemption. A rejection shows the licence error dialog with
        // no retry, so that dialog has only a close button.
        ActivationCodeManager.getInstance().redeem(code.trim())
                .onResolved(licence -> callback.onComplete((Entitlement) licence))
                .onRejected(error -> create(activity, (Throwable) error, null, null).showIn(activity));
    }

    /**
     * An unshown dialog that explains why a licence was refused. With a retry, its retry button
     * first applies the given reward configuration, then registers the licence again.
     */
    public static MessageDialog create(FragmentActivity activity, Throwable error, Supplier retry, Supplier options) {
        return createLicenceErrorDialog(activity, error, retry, options);
    }

    public static MessageDialog createLicenceRecoveryDialog(Context context, Throwable error, Supplier retry, Supplier options) {
        return createLicenceErrorDialog(context, error, retry, options);
    }

    public static MessageDialog createLicenceErrorIntent(Context context, Throwable error, Supplier retry, Supplier options) {
        return createLicenceErrorDialog(context, error, retry, options);
    }

    static MessageDialog createLicenceErrorDialog(Context context, Throwable error, Supplier retry, Supplier options) {
        // Only a LicenceException carries a licence; other errors leave it null and skip the
        // description.
        Entitlement licence = error instanceof Monetizer.LicenceException ? ((Monetizer.LicenceException) error).licence : null;
        String message;
        // The requirement case is tested before expiry. Otherwise an expired licence gives the
        // expired text, and anything else gives the generic activation error.
        if (error instanceof Monetizer.LicenceRequirementException)
            message = context.getString(R.string.rewardInfoMessage);
        else if (licence != null && licence.isExpired())
            message = context.getString(R.string.licence_expired);
        else
            message = context.getString(R.string.activationErrorMessage);
        if (licence != null)
            message = message + "<br/><br/>" + describe(context, licence);
        // The dialog is only built here, not shown; callers such as redeem call showIn themselves.
        MessageDialog dialog = new MessageDialog()
                .setTitle3(context.getString(R.string.activation_error_title))
                .setMessage(message);
        // With a retry, a cancel button is added and only a positive click retries; without one,
        // the single close button gets no click listener.
        if (retry != null) {
            dialog.setPositiveText(context.getString(R.string.retry));
            dialog.setNegativeText(context.getString(R.string.cancel));
            dialog.addClickListener((clicked, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    retryRegistration(retry, options);
            });
        } else {
            dialog.setPositiveText(context.getString(R.string.close));
        }
        return dialog;
    }

    private static void retryRegistration(Supplier retry, Supplier options) {
        // The options supplier is read at click time, not when the dialog is built. A null result,
        // or one that is not a RewardConfiguration, is ignored. retry then runs and its return
        // value is discarded.
        Object configuration = options != null ? options.get() : null;
        if (configuration instanceof Monetizer.RewardConfiguration)
            Monetizer.applyRewardConfiguration((Monetizer.RewardConfiguration) configuration);
        retry.get();
    }
}
