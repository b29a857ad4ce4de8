/*
 * Decides at startup which access restriction applies to the running release, using the remote
 * configuration the maker holds. It then arranges for a matching dialog to appear once a
 * qualifying activity starts. A qualifying activity is an app object that is a FragmentActivity
 * and is neither the splash nor the routing activity. initialize builds the single instance and
 * calls checkVersionPolicy, which picks one schedule method; that method registers an
 * ActivityLifecycleListener with the maker, and the listener builds the dialog from the qualifying
 * activity. Per-identifier reminder counters and one shared last-notification timestamp live in a
 * lazily created preference store; the two suppression checks read it and the reminder paths write
 * it. Button handlers open the store page, queue an apk download, send feedback or finish the
 * activity, and each dialog reports clicks and dismissals to analytics under its own prefix.
 */
package app.editor2;

import app.callbacks.ActivityLifecycleListener;
import app.callback.Callback2;
import promise.Promise;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.engine.FeedbackManager;
import errors.InitializationException;
import app.events2.LinkHandler;
import resid.LayoutIds;
import app.resid.ResourceIds;
import app.storage.PrefsHelper;
import app.util2.StringUtils;
import app.dialogs.SimpleDialog;
import app.util.QcmValidator;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.UriHelper;

import java.util.Date;
import java.util.Locale;

public class AccessRestrictionOrchestrator {

    /**
     * Set only by initialize, which throws when this is already non-null, so initialize succeeds
     * just once.
     */
    static AccessRestrictionOrchestrator instance;

    /**
     * Supplies the remote configuration and current locale, and is the object every scheduler
     * registers its lifecycle listener with and removes it from.
     */
    QcmMaker maker;
    /**
     * Created on first use by getReminderStore; it holds the per-identifier reminder counters and
     * the shared access_restriction_last_notification_time stamp.
     */
    PrefsHelper reminderStore /* lazy-loaded*/;

    /**
     * Package-private; the static initialize method builds the instance and runs the policy check
     * right after.
     */
    AccessRestrictionOrchestrator(QcmMaker maker) {
        this.maker = maker;
    }

    /**
     * Because prefix is a String, the char and the int are appended as text, so prefix
     * "disallowed_version_120" with BUTTON_POSITIVE (-1) logs "disallowed_version_120_-1".
     */
    private static void recordChoice(String prefix, MessageDialog dialog, int result) {
        QcmMaker.getAnalytics().trackEvent(prefix + '_' + result);
    }

    /**
     * Uses the fixed code 4 for a dismissal, apart from the negative button codes of clicks and
     * the 5 that bindDialogListeners logs when no dialog was built.
     */
    private static void recordDismissal(String prefix, DialogInterface dialog) {
        QcmMaker.getAnalytics().trackEvent(prefix + '_' + 4);
    }

    /**
     * The positive button shows a toast and opens a feedback email, and the subject gets ": <id>"
     * appended when the ban carries a non-empty id. Every other button finishes the activity, so
     * the user can only contact support or leave.
     */
    private static void onBanDialogResult(FragmentActivity activity, RemoteConfiguration.BanInfo banInfo, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ToastHelper.makeToastFromResource(activity, ResourceIds.feedbackRedirectToast, Toast.LENGTH_LONG).show();
            String feedbackObject = activity.getString(ResourceIds.accessDeniedFeedbackSubject);
            if (banInfo != null && !StringUtils.isEmpty(banInfo.getId())) {
                feedbackObject += ": " + banInfo.getId();
            }
            FeedbackManager.sendFeedbackEmail(activity, (feedbackObject));
        } else {
            activity.finish();
        }
    }

    /**
     * Serves as the link handler of the certificate dialog: whatever link was tapped, it shows the
     * build-tools info dialog, whose heading is the title text followed by " : (8.1)".
     */
    private static void showErrorDialog(FragmentActivity activity, String title, LinkHandler.LinkInfo info, String url) {
        float version = 8.1f;
        String heading = activity.getString(ResourceIds.buildToolsVersionTitle) + " : (" + version + ")";
        SimpleDialog.show(activity, LayoutIds.buildToolsInfoLayout, heading,
                activity.getString(ResourceIds.buildToolsVersionMessage),
                new String[]{activity.getString(ResourceIds.okLabel)}, null);
    }

    /**
     * Runs when a new-release reminder fires: it shows the dialog, then bumps this version's
     * counter and stamps the shared last-notification time that both suppression checks compare
     * with the reminder interval.
     */
    private void rememberNewVersionNotice(RemoteConfiguration.VersionInfo info, PrefsHelper store, String dialogIdentifier, Activity act) {
        showNewVersionDialog((FragmentActivity) act, info);
        store.increment(dialogIdentifier);
        store.putLong("access_restriction_last_notification_time", System.currentTimeMillis());
    }

    /**
     * Adapts the certificate dialog to the Promise callback shape; the cast holds because the
     * listener that calls it only passes FragmentActivity instances.
     */
    private void showBlockingUpdate(long certificateExpirationTime, RemoteConfiguration.VersionInfo releaseInfo, String dialogIdentifier, Activity act) {
        showCertificateObsoleteDialog((FragmentActivity) act, certificateExpirationTime, releaseInfo, dialogIdentifier);
    }

    /**
     * Logs the absolute button code, so BUTTON_POSITIVE (-1) logs "app_certificate_obsolete_1" and
     * BUTTON_NEGATIVE (-2) logs "app_certificate_obsolete_2". On negative it re-registers the
     * listener that shows this dialog again at the next qualifying activity start.
     */
    private void onCertificateDialogResult(ActivityLifecycleListener listener, MessageDialog dialog, int which) {
        QcmMaker.getAnalytics().trackEvent("app_certificate_obsolete_" + Math.abs(which));
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            maker.registerActivityLifecycleCallbacks(listener);
        }
    }

    /**
     * Cancelling closes the current activity and re-registers the listener, so the dialog comes
     * back as soon as another qualifying activity starts; 4 is the same dismissal code
     * recordDismissal uses.
     */
    private void onCertificateDialogDismissed(FragmentActivity activity, ActivityLifecycleListener listener, DialogInterface d) {
        activity.finish();
        maker.registerActivityLifecycleCallbacks(listener);

        QcmMaker.getAnalytics().trackEvent("app_certificate_obsolete_" + 4);
    }

    /**
     * dialogResult is unboxed for the comparison and must be non-null. Positive opens the store
     * page when isPlayServicesAvailable was true, otherwise it queues the apk download. Any other
     * result leaves the activity open when closeOnDismiss is true, and shows a toast and finishes
     * it when false; this matches the dismiss and quit labels chosen in showDisallowedDialog.
     */
    private void handleDisallowedResult(boolean isRateButtonDisplayed, FragmentActivity activity, boolean closeOnDismiss, Integer dialogResult) {
        if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
            if (isRateButtonDisplayed)
                FeedbackManager.rateOnPlayStore(activity);
            else
                downloadUnlockedApk(activity);
        } else if (closeOnDismiss) {
            // do nothing
        } else {
            ToastHelper.makeToastFromResource(activity, ResourceIds.appClosingToast, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Same branches as handleDisallowedResult, for the expired dialog: which must be non-null,
     * positive updates or downloads, and only a false closeOnDismiss closes the activity.
     */
    private void handleExpiredResult(boolean isRateButtonDisplayed, FragmentActivity activity, boolean closeOnDismiss, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (isRateButtonDisplayed)
                FeedbackManager.rateOnPlayStore(activity);
            else
                downloadUnlockedApk(activity);
        } else if (closeOnDismiss) {
             // do nothing
        } else {
            ToastHelper.makeToastFromResource(activity, ResourceIds.appClosingToast, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Positive updates or downloads as in the other handlers. The negative button sends the task
     * back and finishes the activity only when isCheckable is true, which is when the due date was
     * reached and the button reads quit; other results do nothing.
     */
    private void handleNewReleaseResult(boolean isRateButtonDisplayed, FragmentActivity activity, boolean isCheckable, Integer result) {
        if (result == DialogInterface.BUTTON_POSITIVE) {
            if (isRateButtonDisplayed)
                FeedbackManager.rateOnPlayStore(activity);
            else
                downloadUnlockedApk(activity);
        } else if (result == DialogInterface.BUTTON_NEGATIVE && isCheckable) {
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }

    /**
     * Returning true lets scheduleDisallowedReminder and scheduleExpiredReminder go on. Every
     * early exit returns true; false comes only when a last notification exists, the interval is
     * non-zero and less than that interval has passed. Example: interval 86400000 and a last
     * notice 3600000 ms ago give 3600000 < 86400000, so the result is false and nothing is
     * scheduled.
     */
    private boolean isDisallowedReminderSuppressed(RemoteConfiguration.VersionInfo releaseInfo, String dialogIdentifier) {
        long now = System.currentTimeMillis();
        Date issueResolutionDueDate = releaseInfo.getIssueResolutionDueDate();
        if (issueResolutionDueDate != null && issueResolutionDueDate.getTime() < now) {
            return true;
        }
        if (!releaseInfo.isReminderEnabled()) {
            return true;
        }
        if (!releaseInfo.isReminderTargetVersion(159)) {
            return true;
        }

        PrefsHelper store = getReminderStore();
        int maxCount = releaseInfo.getAllowedRemindCount();
        if (dialogIdentifier != null && maxCount >= 0) {
            // The count is read as a double with -1 as default, so a key never written skips the
            // limit test; a stored count at or above maxCount returns true, the same as when no
            // limit applies.
            double notificationCount = store.getDouble(dialogIdentifier, -1);
            if (notificationCount >= 0 && notificationCount >= maxCount) {
                return true;
            }
        }

        // One timestamp is shared by new-release, disallowed and expired reminders, so a notice of
        // any kind starts the cooldown for all of them.
        long lastNotificationTime = store.getLong("access_restriction_last_notification_time", -1);
        if (lastNotificationTime > 0) {
            long reminderInterval = releaseInfo.getReminderInterval();
            // Cooldown: not enough time has elapsed since the last notification (if interval is non-zero)
            if (reminderInterval != 0 && (now - lastNotificationTime <
                    reminderInterval)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The message falls back in two steps: the ban text for the current locale, else its English
     * text, else the resource message. The English lookup runs first because it is the argument of
     * the locale lookup.
     */
    private void showBanDialog(FragmentActivity activity, RemoteConfiguration.BanInfo banInfo) {
        String title = activity.getString(ResourceIds.accessDeniedTitle);
        String message = activity.getString(ResourceIds.accessDeniedMessage);
        if(banInfo != null) {
            final String bannedMessage = message;
            message = banInfo.getMessage(maker.getCurrentLocale(), banInfo.getMessage(Locale.ENGLISH, bannedMessage));
        }

        String identifier = "denied_access";
        // Non-cancelable and orientation-locked, so the user must press contact support or quit;
        // analytics events use the "denied_access" prefix.
        MessageDialog dialog = DialogHelper.buildDialog(activity, LayoutIds.blockedLayout, title, message, new String[]{activity.getString(ResourceIds.contactSupportLabel), activity.getString(ResourceIds.quitLabel)}, (dialogInstance, result) -> onBanDialogResult(activity, banInfo, dialogInstance, result)).clearAction().disableCancelable().setLockOrientation(true);
        bindDialogListeners(dialog, identifier);
    }

    /**
     * The dialog's own callback sends the negative button to the store page. When the dialog
     * exists, a listener is prepared that reshows it at the next qualifying activity start. The
     * listener is registered only by a cancel or a negative click. A null dialog is logged with
     * code 5, matching bindDialogListeners.
     */
    private void showCertificateObsoleteDialog(FragmentActivity activity, long certificateExpirationTime, RemoteConfiguration.VersionInfo newerRelease, String identifier) {
        CheckConfirmDialog CheckConfirmDialog = DialogHelper.showCheckableDialog(false, identifier, activity, LayoutIds.certificateLayout, activity.getString(ResourceIds.certificateObsoleteTitle), activity.getString(ResourceIds.certificateObsoleteMessage), activity.getString(ResourceIds.certificateObsoleteCheckLabel), new String[]{activity.getString(ResourceIds.certificateAcceptLabel) + " & " + activity.getString(ResourceIds.certificateAcceptSuffix), activity.getString(ResourceIds.updateLabel)}, new Callback2() {
                    public void handleResult(Integer which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            FeedbackManager.rateOnPlayStoreFromNav(activity, false);
                        }
                    }
                    @Override
                    public void onComplete(Object result) {
                        handleResult((Integer) result);
                    }
        });

        if (CheckConfirmDialog != null) {
            final ActivityLifecycleListener listener = new ActivityLifecycleListener() {
                @Override
                public void onActivityStarted(Activity act) {
                    if (UriHelper.isAppObject(act) && !(act instanceof SplashActivity) && !(act instanceof UriRoutingActivity) && act instanceof FragmentActivity) {
                        showCertificateObsoleteDialog((FragmentActivity) act, certificateExpirationTime, newerRelease, identifier);
                        // Unregisters after showing, so one cancel or negative click causes one
                        // reshow, not one per activity start.
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            };

            CheckConfirmDialog.setCanceledOnTouchOutside2(false);
            CheckConfirmDialog.setForceStackButtons(true);
            final int checkMessageRes = ResourceIds.certificateCheckRequiredMessage;
            // Ties the required-check message to the positive button, after taps outside the
            // dialog were kept from closing it.
            CheckConfirmDialog.setCheckRequired(activity.getString(checkMessageRes), DialogInterface.BUTTON_POSITIVE);
            CheckConfirmDialog.setLinkListener((title, info, link) -> showErrorDialog(activity, title, info, link));
            CheckConfirmDialog.addCancelListener(d -> onCertificateDialogDismissed(activity, listener, d));
            CheckConfirmDialog.addClickListener((dialog, which) -> onCertificateDialogResult(listener, dialog, which));
        } else {
            QcmMaker.getAnalytics().trackEvent("app_certificate_obsolete_5");
        }
    }

    /**
     * requiresUpdate receives blockingActivityMode from scheduleDisallowedReminder. When true, the
     * second button reads dismiss and a non-positive result leaves the app open. When false, the
     * remind-later note is appended, the second button reads quit and the dialog is
     * non-cancelable, so leaving it closes the activity.
     */
    private void showDisallowedDialog(FragmentActivity activity, RemoteConfiguration.VersionInfo releaseInfo, boolean requiresUpdate) {
        boolean isRateButtonDisplayed = UriHelper.isPlayServicesAvailable(activity);
        String title = activity.getString(ResourceIds.disallowedVersionTitle);
        String message = activity.getString(ResourceIds.disallowedVersionMessage) + " " + activity.getString(ResourceIds.updateAdvice);
        String identifier = "disallowed_release_";
        if (releaseInfo != null) {
            // For version code 120 the identifier becomes "disallowed_release_120"; without info
            // it stays the bare prefix, and showCheckableDialog receives it together with the
            // checkbox flag !requiresUpdate.
            identifier += releaseInfo.getVersionCode();
            message = releaseInfo.getMessage(maker.getCurrentLocale(), message);
        }
        if (!requiresUpdate) {
            message = message + "\n\n" + activity.getString(ResourceIds.remindLaterNote);
        }

        MessageDialog dialog = DialogHelper.showCheckableDialog(!requiresUpdate, identifier, activity, LayoutIds.updateLayout, title, message, activity.getString(ResourceIds.doNotShowAgainLabel), new String[]{activity.getString(isRateButtonDisplayed ? ResourceIds.updateLabel : ResourceIds.downloadLabel), activity.getString(requiresUpdate ? ResourceIds.dismissLabel : ResourceIds.quitLabel)}, (which) -> handleDisallowedResult(isRateButtonDisplayed, activity, requiresUpdate, (Integer) which));
        // Analytics prefix: for example "disallowed_version_120", or "disallowed_version_unknown"
        // when there is no info.
        String prefix = new StringBuilder().append("disallowed_version_").append((releaseInfo != null ? releaseInfo.getVersionCode() : "unknown")).toString();
        bindDialogListeners(dialog, prefix);
        if (dialog != null && !requiresUpdate) dialog.disableCancelable();
    }

    /**
     * Mirrors showDisallowedDialog with the expired texts, the blocked layout and the
     * "expired_version_" analytics prefix. Its checkable identifier uses the same
     * "disallowed_release_" prefix, so both dialogs hand showCheckableDialog the same key for one
     * version code.
     */
    private MessageDialog showExpiredDialog(FragmentActivity activity, RemoteConfiguration.VersionInfo releaseInfo, boolean requiresUpdate) {
        boolean isRateButtonDisplayed = UriHelper.isPlayServicesAvailable(activity);
        String title = activity.getString(ResourceIds.expiredVersionTitle);
        String message = activity.getString(ResourceIds.expiredVersionMessage) + " " + activity.getString(ResourceIds.updateAdvice);
        String identifier = "disallowed_release_";
        if (releaseInfo != null) {
            identifier += releaseInfo.getVersionCode();
            message = releaseInfo.getMessage(maker.getCurrentLocale(), message);
        }
        if (!requiresUpdate) {
            message = message + "\n\n" + activity.getString(ResourceIds.remindLaterNote);
        }

        MessageDialog dialog = DialogHelper.showCheckableDialog(!requiresUpdate, identifier, activity, LayoutIds.blockedLayout, title, message, activity.getString(ResourceIds.doNotShowAgainLabel), new String[]{activity.getString(isRateButtonDisplayed ? ResourceIds.updateLabel : ResourceIds.downloadLabel), activity.getString(requiresUpdate ? ResourceIds.dismissLabel : ResourceIds.quitLabel)}, (which) -> handleExpiredResult(isRateButtonDisplayed, activity, requiresUpdate, (Integer) which));
        String prefix = new StringBuilder().append("expired_version_").append((releaseInfo != null ? releaseInfo.getVersionCode() : "unknown")).toString();
        bindDialogListeners(dialog, prefix);
        if (dialog != null && !requiresUpdate) dialog.disableCancelable();
        return dialog;
    }

    /**
     * The due-date state decides the dialog. Once the date is reached, the second button reads
     * quit, the checkbox is hidden and the negative button closes the app; before it, the second
     * button reads dismiss. Either way the dialog is non-cancelable.
     */
    private void showNewVersionDialog(FragmentActivity activity, RemoteConfiguration.VersionInfo releaseInfo) {
        boolean isRateButtonDisplayed = UriHelper.isPlayServicesAvailable(activity);
        String title = activity.getString(ResourceIds.newVersionTitle);
        String message = activity.getString(ResourceIds.newVersionMessage) + " " + activity.getString(ResourceIds.updateAdvice);
        String identifier = "new_release_";
        boolean requiresIssueResolution;
        if (releaseInfo != null) {
            requiresIssueResolution = releaseInfo.isDueDateReached();
            message = releaseInfo.getMessage(maker.getCurrentLocale(), message);
            identifier += releaseInfo.getVersionCode();
            String versionName = releaseInfo.getVersionName();
            if (!StringUtils.isEmpty(versionName)) {
                // A version name "2.3" turns the title into "<title> (2.3)"; an empty name leaves
                // the title unchanged.
                title += " (" + versionName + ")";
            }
        } else {
            requiresIssueResolution = false;
        }

        MessageDialog dialog = DialogHelper.showCheckableDialog(requiresIssueResolution, identifier, activity, LayoutIds.updateLayout, title, message, activity.getString(ResourceIds.doNotShowAgainLabel), new String[]{activity.getString(isRateButtonDisplayed ? ResourceIds.updateLabel : ResourceIds.downloadLabel), activity.getString(requiresIssueResolution ? ResourceIds.quitLabel : ResourceIds.dismissLabel)}, (result) -> handleNewReleaseResult(isRateButtonDisplayed, activity, requiresIssueResolution, (Integer) result));
        String prefix = new StringBuilder().append("newest_version_").append((releaseInfo != null ? releaseInfo.getVersionCode() : "unknown")).toString();
        bindDialogListeners(dialog, prefix);
        if (dialog != null) {
            dialog.setCheckboxVisible(!requiresIssueResolution);
            dialog.disableCancelable();
        }
    }

    /**
     * The branches are checked in priority order and at most one runs: a disallowed release wins
     * over an expired one, which wins over a ban, which wins over a plain newer release. A
     * probably expired version that is not yet expired still takes the second branch, where
     * scheduleExpiredReminder returns early, so the ban and new-release checks are skipped.
     */
    private void checkVersionPolicy() {
        RemoteConfiguration config = maker.getRemoteConfiguration();

        if (config.isOnDisallowedVersion()) {
            RemoteConfiguration.VersionInfo disallowedInfo = config.lookUpCurrentReleaseDisallowingInfo();
            scheduleDisallowedReminder(disallowedInfo);
        } else if (config.isProbablyExpiredVersion()) {
            RemoteConfiguration.VersionInfo expiredInfo = config.getMinAllowedVersionInfo();
            boolean expired = config.isVersionExpired();
            scheduleExpiredReminder(expiredInfo, expired);
        } else if (config.isAccessDenied()) {
            RemoteConfiguration.BanInfo banInfo = config.getBanInfo();
            scheduleBanDialog(banInfo);
        } else if (!config.isUpToDate()) {
            RemoteConfiguration.VersionInfo lastReleaseVersionInfo = config.getLastReleaseVersionInfo();
            scheduleReleaseReminder(lastReleaseVersionInfo);
        }
    }

    /**
     * Downloads an unlocked version of the release apk.
     */
    private void downloadUnlockedApk(FragmentActivity activity) {
        // The file name is the package name plus "-storage-unlocked.apk", so package "a.b" gives
        // "a.b-storage-unlocked.apk". The built link goes through getRawApkDownloadUri before
        // DownloadToOpenActivity queues it.
        if (activity == null) {
            return;
        }
        ToastHelper.makeToastFromResource(activity, ResourceIds.downloadStartingToast, Toast.LENGTH_LONG).show();
        String lockedApk = activity.getPackageName() + "-storage-unlocked.apk";
        String rawFileLink = "https://downloads.example/latest-apks/" + (lockedApk);
        DownloadToOpenActivity.enqueueDownload(activity, maker.getRemoteConfiguration().getRawApkDownloadUri(rawFileLink));
    }

    /**
     * Logs prefix_5 when the dialog could not be built. Otherwise every click logs its button code
     * through recordChoice and every cancel logs 4 through recordDismissal.
     */
    private void bindDialogListeners(MessageDialog dialog, String prefix) {
        if(dialog == null) {
            QcmMaker.getAnalytics().trackEvent(prefix + '_' + 5);
        } else {
            dialog.addClickListener((d, r) -> recordChoice(prefix, d, r));
            dialog.addCancelListener((d) -> recordDismissal(prefix, d));
        }
    }

    private PrefsHelper getReminderStore() {
        // Built from the maker on the first call and reused afterwards, so all reminders read and
        // write the same "a_r_orchestrator" store.
        if (reminderStore == null) {
            reminderStore = new PrefsHelper(maker).withName("a_r_orchestrator");
        }

        return reminderStore;
    }

    private void scheduleBanDialog(RemoteConfiguration.BanInfo banInfo) {
        FeedbackManager.getInstance().scheduleFeedback(180000L);
        // Never unregistered, so the ban dialog appears on every start of a qualifying activity.
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity act) {
                if (UriHelper.isAppObject(act) && !(act instanceof SplashActivity) && !(act instanceof UriRoutingActivity) && act instanceof FragmentActivity) {
                    showBanDialog((FragmentActivity) act, banInfo);
                }
            }
        });
    }

    /**
     * The new-release notice is scheduled when isReminderSuppressed returns true: the due date
     * passed, the count was reached, or no cooldown is active. When it returns false, only the
     * build-tools path can schedule anything, and all three conditions must hold. The certificate
     * must already have expired, the release must ask for build tools above 8.1 (for example 9.0),
     * and the checkbox dialog must still be allowed. Otherwise the method returns.
     */
    private void scheduleReleaseReminder(RemoteConfiguration.VersionInfo releaseInfo) {
        if (releaseInfo == null) {
            return;
        }

        PrefsHelper store = getReminderStore();
        String dialogIdentifier = "reminder_newest_release_" + releaseInfo.getVersionCode();
        Promise.PromiseCallback postRemindWork = act -> rememberNewVersionNotice(releaseInfo, store, dialogIdentifier, (Activity) act);

        boolean showNewVersionReminder = !isReminderSuppressed(releaseInfo, dialogIdentifier);
        if (showNewVersionReminder) {
            long certificateExpirationTime = QcmValidator.getCertificateExpirationTime();
            // An expiration time at or after now means the certificate is still valid, and nothing
            // is scheduled.
            if (certificateExpirationTime >= System.currentTimeMillis()) return;
            // The release needs newer build tools than this app has
            if (8.1F < releaseInfo.getQuasatroBuildToolsVersion(8.1F)) {
                // The key embeds the expiration time, so a new certificate date yields a fresh key
                // for shouldShowCheckboxDialog.
                String dialogIdentifier2 = new StringBuilder().append("build_tools_expired_").append(certificateExpirationTime).toString();
                if (!DialogHelper.shouldShowCheckboxDialog(dialogIdentifier2)) return;
                postRemindWork = (act) -> showBlockingUpdate(certificateExpirationTime, releaseInfo, dialogIdentifier2, (Activity) act);
            } else {
                return;
            }
        }

        FeedbackManager.getInstance().scheduleFeedback(180000L);
        OnBoardingManager.getInstance().blockFor(180000L);
        // Copied into a local that is never reassigned, because postRemindWork is reassigned above
        // and the anonymous listener can only capture effectively final variables.
        Promise.PromiseCallback postActivityStarted = postRemindWork;
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity act) {
                if (UriHelper.isAppObject(act) && !(act instanceof SplashActivity) && !(act instanceof UriRoutingActivity) && act instanceof FragmentActivity) {
                    postActivityStarted.onPromise(act);
                    // Stays registered while the release due date is reached, so the notice
                    // repeats on every qualifying activity start; otherwise it fires once.
                    if (releaseInfo == null || !releaseInfo.isDueDateReached()) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }

    private void scheduleDisallowedReminder(RemoteConfiguration.VersionInfo disallowedInfo) {
        // disallowedInfo is dereferenced here without a null check, so checkVersionPolicy must
        // pass a non-null lookup result.
        final String dialogIdentifier = "reminder_disallowed_version_" + disallowedInfo.getVersionCode();
        boolean isReminderSuppressed = isDisallowedReminderSuppressed(disallowedInfo, dialogIdentifier);
        // Returns only inside the reminder cooldown, the single case in which
        // isDisallowedReminderSuppressed yields false.
        if (!isReminderSuppressed) {
            return;
        }
        FeedbackManager.getInstance().scheduleFeedback(180000L);
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity act) {
                if (UriHelper.isAppObject(act) && !(act instanceof SplashActivity) && !(act instanceof UriRoutingActivity) && act instanceof FragmentActivity) {
                    PrefsHelper store = getReminderStore();
                    long now = System.currentTimeMillis();
                    long dueTime = disallowedInfo.getIssueResolutionDueTime();
                    boolean hasDueTime = dueTime >= 0;
                    boolean isDueTimeAhead = hasDueTime && dueTime > now;
                    // The counter is bumped before the mode is computed, and the value increment
                    // returns is what the limit is compared with.
                    double timesNotified = store.increment(dialogIdentifier);
                    int allowedRemind = disallowedInfo.getAllowedRemindCount();
                    // With a positive limit, the dialog is dismissible while the count is below
                    // the limit or no due time exists; without a limit, it is dismissible only
                    // before a set due time. Example: limit 3, a due time set and a returned count
                    // of 3 give 3 < 3, which is false. The dialog then offers quit, cannot be
                    // cancelled, and the listener stays to show it again.
                    boolean blockingActivityMode = allowedRemind > 0 ? (timesNotified < allowedRemind || !hasDueTime) : isDueTimeAhead;

                    showDisallowedDialog((FragmentActivity) act, disallowedInfo, blockingActivityMode);
                    store.putLong("access_restriction_last_notification_time", now);
                    // Only a dismissible reminder removes the listener; a quit-only one reappears
                    // at each qualifying activity start.
                    if (blockingActivityMode) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }

    private void scheduleExpiredReminder(RemoteConfiguration.VersionInfo expiredInfo, boolean expired) {
        int expiredVersionCode = expiredInfo != null ? expiredInfo.getVersionCode() : 159;
        // Goes on only when info exists and the version is expired, so the identifier below always
        // carries the real version code.
        if (expiredInfo == null || !expired) return;
        final String dialogIdentifier = "reminder_expired_version_" + expiredVersionCode;
        boolean isReminderSuppressed = isDisallowedReminderSuppressed(expiredInfo, dialogIdentifier);
        if (!isReminderSuppressed) {
            return;
        }

        FeedbackManager.getInstance().scheduleFeedback(180000L);
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity act) {
                if (UriHelper.isAppObject(act) && !(act instanceof SplashActivity) && !(act instanceof UriRoutingActivity) && act instanceof FragmentActivity) {
                    PrefsHelper store = getReminderStore();
                    long now = System.currentTimeMillis();
                    long dueTime = expiredInfo.getIssueResolutionDueTime();
                    boolean hasDueTime = dueTime >= 0;
                    boolean isDueTimeAhead = hasDueTime && dueTime > now;
                    double timesNotified = store.increment(dialogIdentifier);
                    int allowedRemind = expiredInfo.getAllowedRemindCount();
                    // Same counter handling and mode rule as scheduleDisallowedReminder, here
                    // feeding showExpiredDialog.
                    boolean blockingActivityMode = allowedRemind > 0 ? (timesNotified < allowedRemind || !hasDueTime) : isDueTimeAhead;

                    showExpiredDialog((FragmentActivity) act, expiredInfo, blockingActivityMode);
                    store.putLong("access_restriction_last_notification_time", now);
                    if (blockingActivityMode) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }

    /**
     * The instance is stored before checkVersionPolicy runs, so even if that check throws, any
     * later call throws as well.
     */
    public static void initialize(QcmMaker maker) {
        if (instance != null) {
            throw new InitializationException("The component is already initialized, please use AccessRestrictionOrchestrator.getInstance() to get the initialized instance");
        }
        instance = new AccessRestrictionOrchestrator(maker);
        instance.checkVersionPolicy();
    }
    /**
     * Decides whether the newest release reminder should be shown.
     * @return true to show the reminder, false otherwise.
     */
    private boolean isReminderSuppressed(RemoteConfiguration.VersionInfo releaseInfo, String dialogIdentifier) {
        // Unlike isDisallowedReminderSuppressed, a disabled reminder or a non-target version
        // returns false here, which scheduleReleaseReminder turns into the build-tools path.
        long now = System.currentTimeMillis();

        // Issue resolution due date already passed
        Date issueResolutionDueDate = releaseInfo.getIssueResolutionDueDate();
        if (issueResolutionDueDate != null && issueResolutionDueDate.getTime() < now) {
            return true;
        }
        if (!releaseInfo.isReminderEnabled()) {
            return false;
        }
        if (!releaseInfo.isReminderTargetVersion(159)) {
            return false;
        }

        // Max reminder count
        PrefsHelper store = getReminderStore();
        int maxCount = releaseInfo.getAllowedRemindCount();
        // An empty identifier gets the same "reminder_newest_release_<code>" key
        // scheduleReleaseReminder builds, so the counter read here matches the one
        // rememberNewVersionNotice increments.
        if (StringUtils.isEmpty(dialogIdentifier)) {
            dialogIdentifier = "reminder_newest_release_" + releaseInfo.getVersionCode();
        }

        if (maxCount >= 0) {
            // A missing key yields -1 and skips the limit. For example, maxCount 2 with a stored 2
            // returns true, and maxCount 0 returns true once any count is stored.
            double notificationCount = store.getDouble(dialogIdentifier, -1);
            if (notificationCount >= 0 && notificationCount >= maxCount) {
                return true; // Max reminder count reached for this version
            }
        }

        // Interval since the last notification
        long lastNotificationTime = store.getLong("access_restriction_last_notification_time", -1);
        if (lastNotificationTime > 0) {
            long reminderInterval = releaseInfo.getReminderInterval();
            // Cooldown: not enough time has elapsed since the last notification (if interval is non-zero)
            if (reminderInterval != 0 && (now - lastNotificationTime <
                    reminderInterval)) {
                return false;
            }
        }
        return true;
    }
}
