/*
 * Gates entry into the app on trial and licence state. onCreate reads the TrialManager, fills the
 * trial, premium and legal texts and chooses button labels, then registers with the billing and
 * licence managers once component initialization resolves. When no trial exists yet, the primary
 * button fetches trial information through refreshLicence, which reports it in a started, active
 * or recovered dialog. Once a trial exists, the button continues, possibly through the premium or
 * limited-mode dialogs. Continuing goes through openNext, which stamps the continuation time in
 * this screen's preference store; checkAndLaunch reads that store to decide whether to reopen this
 * screen or schedule a licence-expiry notice.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;
import promise.Promise;

import billing.BillingUpdateListener;

import network.ConnectionInfo;

import app.storage.PrefsHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.core.QuasatroApp;
import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialogs.QcmDialogs;
import app.engine.FeedbackManager;
import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.BatchResult;
import app.events2.EventBus;
import app.events2.LinkHandler;
import app.monetization.util.MonetizationRules;
import com.google.firebase.FirebaseApp;
import app.premium.PremiumDialogs;
import app.premium.PriceFormatter;
import app.resid.ColorIds;
import app.resid.IntegerIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.CommonUtils;
import app.util.HtmlUtils;
import app.util.ParcelableHolder;
import app.util2.ClickDialogs;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.LicenseInfo;
import com.solrozo.qcm.monetizations.core.PurchaseDialogs;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.ShareUtils;
import com.solrozo.qcm.utils.UriHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as connection, purchase-update and licence listener in bindManagers, and
 * onDestroy removes each registration that was made.
 */
public class WelcomeActivity extends AppCompatActivity implements BillingUpdateListener, com.solrozo.qcm.monetizations.core.BillingManager.PurchaseUpdateListener, LicenceManager.LicenceListener {

    TextView copyrightText;
    TextView legalText;
    TextView trialInfoText;
    TextView premiumText;
    Button primaryButton;
    Button secondaryButton;

    /**
     * Computed once in onCreate. It decides button labels and dialog buttons, and whether an
     * expired trial continues through the premium dialog instead of going straight into the app.
     */
    boolean promptPremium = false;

    /**
     * All three manager fields are used under the names they have. The latter two stay null until
     * bindManagers runs, which is why onDestroy checks them before unregistering.
     */
    TrialManager licence;
    com.solrozo.qcm.monetizations.core.BillingManager adsManager;
    LicenceManager billingManager;

    /**
     * Kept in a field so that onDestroy removes the same listener instance that onCreate
     * subscribed.
     */
    private final EventBus.EventListener closeSelfListener = this::onCloseSelfEvent;

    /**
     * The first event argument names the activity class to close. Only a match with this class
     * finishes the screen, and isFinishing prevents a second finish call.
     */
    private boolean onCloseSelfEvent(String event, Arguments args) {
        Class target = args.getVariable(0, Class.class);
        if (target == WelcomeActivity.class) {
            if (!this.isFinishing()) {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().removeListener(closeSelfListener);
        if (adsManager != null) {
            adsManager.removeConnectionListener(this);
            adsManager.removePurchaseUpdateListener(this);
        }
        if (billingManager != null) {
            billingManager.removeListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().subscribe(closeSelfListener, "close_self");
        // The no-title feature and the fullscreen flag are applied before setContentView, which
        // Android requires for window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(MenuIds.activity_welcome);

        copyrightText = findViewById(StringIds.copyright_text);
        legalText = findViewById(StringIds.legal_text);
        trialInfoText = findViewById(StringIds.trial_info_text);
        premiumText = findViewById(StringIds.premium_text);
        primaryButton = findViewById(StringIds.primary_button);
        secondaryButton = findViewById(StringIds.secondary_button);

        licence = QcmMaker.getInstance2().getMonetizationHelper();
        promptPremium = shouldPromptPremium();
        // A start reason of 1, set through launchWithReason, or a stale trial swaps the secondary
        // label to skip. It becomes upgrade only when the trial is stale and promptPremium holds.
        // Example: reason 0, stale trial, promptPremium true gives action_upgrade.
        int code = getIntent().getIntExtra("start_reason", 0);
        if (code == 1 || (licence != null && licence.isStale())) {
            int continueUseResId = ResourceIds.action_skip;
            if (licence != null && licence.isStale() && promptPremium)
                continueUseResId = ResourceIds.action_upgrade;
            secondaryButton.setText(continueUseResId);
        }

        legalText.setText(Html.fromHtml(getString(ResourceIds.legal_notice)));
        legalText.setMovementMethod(new LinkMovementMethod());

        premiumText.setVisibility(Monetizer.isMonetizationAvailable() ? View.VISIBLE : View.GONE);
        // With no trial info yet, the trial duration comes from the licence info or, failing that,
        // from remote config. A non-positive config value triggers an asynchronous fetch that
        // rewrites the text later if a positive value arrives.
        if (licence == null || !licence.hasInfo()) {
            String descTrialString = null;
            LicenseInfo info = licence.getInfo();
            int trialDays = 0;
            if (info != null)
                trialDays = info.getTrialDurationDays();
            else {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance());
                // The config key name is decoded at runtime through UriHelper. A value of zero or
                // less is treated as not set.
                trialDays = (int) config.getLong(UriHelper.decodeBase64("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                if (trialDays <= 0) {
                    // Uses the activity-scoped overload, so the success listener is tied to this
                    // screen's lifecycle rather than outliving it.
                    config.fetchAndActivate().addOnSuccessListener(this, new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            int td = (int) config.getLong(UriHelper.decodeBase64("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                            if (td > 0) {
                                String dayString = null;
                                dayString = WelcomeActivity.this.getResources().getQuantityString(IntegerIds.days, td, td);
                                trialInfoText.setText(Html.fromHtml(getString(ResourceIds.message_trial_info, dayString)));
                            }
                        }
                    });
                }
            }
            // Example: 14 days gives the plural days string for 14, wrapped in message_trial_info.
            // A zero value falls back to the default duration label.
            if (trialDays > 0) {
                descTrialString = getResources().getQuantityString(IntegerIds.days, trialDays, trialDays);
            } else {
                descTrialString = getResources().getString(ResourceIds.label_trial_duration_default);
            }
            descTrialString = getString(ResourceIds.message_trial_info, descTrialString);
            trialInfoText.setText(Html.fromHtml(descTrialString));
            // Filters out the splash, home, billing-product and welcome screens when Monetizer
            // checks activities.
            Monetizer.ActivityFilter releaseMonListener = new Monetizer.ActivityFilter() {
                @Override
                public boolean accept(Object item) {
                    return isNotExcludedActivity((Activity) item);
                }
            };
            Monetizer.addActivityFilter(releaseMonListener);
            // The filter stays registered until the scheduler reports this activity destroyed, at
            // which point releaseMonetizerListener removes it.
            ActivityTaskScheduler.scheduleCallback(getApplication(), WelcomeActivity.class, new ActivityTaskScheduler.TaskCallback() {
                @Override
                public void run(Activity activity, int state) {
                    releaseMonetizerListener(releaseMonListener, activity, state);
                }
            }, ActivityTaskScheduler.DESTROYED);
        }
        trialInfoText.setMovementMethod(new LinkMovementMethod());

        premiumText.setText(Html.fromHtml(getString(ResourceIds.premium_text_title) + ", " + getString(ResourceIds.premium_text_body).toLowerCase()));
        // A link tagged more_licence_info opens the licence info. Any other link opens the billing
        // product screen for the ads SKU.
        premiumText.setMovementMethod(new LinkHandler(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkHandler.LinkInfo v, String t) {
                if (Objects.equals(t, "more_licence_info"))
                    PriceFormatter.openLicenceInfo(WelcomeActivity.this);
                else
                    BillingProductActivity.startWithSku(WelcomeActivity.this, "ads");
            }

            @Override
            public void onLongClick(String t) {

            }
        }, this));
        PrefsHelper prefs = getPreferences();
        // Records when this screen was last displayed, in the same store that checkAndLaunch and
        // openNext use.
        prefs.putLong(PREF_KEY_LAST_DISPLAY_TIME, System.currentTimeMillis());

        // Runs before the managers are bound, so it relies only on the TrialManager read above.
        updateButtons();
        // tapping this view 7 times shares the device id
        ClickDialogs.attachClickDialog(findViewById(StringIds.device_id_trigger), 7, "Your device id is ready for sharing", new ClickDialogs.ClickCallback() {
            @Override
            public void onClicked(View v) {
                // The share is delayed by 1000 ms after the wait toast. It only happens when a
                // TrialManager instance exists.
                TrialManager man = TrialManager.getInstance();
                if (man != null)
                    QcmMaker.postOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WelcomeActivity.this, ResourceIds.message_please_wait, Toast.LENGTH_SHORT).show();
                            ShareUtils.shareText(WelcomeActivity.this, "Device id", "My device Id", "there is my device id for QcmMaker professional", man.getInstanceId());
                        }
                    }, 1000);
            }
        });
        ClickDialogs.attachClickDialog(copyrightText, 7, "Your trial information will be refreshed.", new TrialRefreshClickListener(this));
        // Manager registration waits for the component initializer promise, so billing and licence
        // callbacks cannot arrive before it resolves.
        QcmMaker.getInstance2().getComponentInitializerDefault().then(result -> bindManagers((BatchResult) result));
    }

    /**
     * Any exception while obtaining or registering with a manager shows an init-failure toast and
     * closes the screen. Any registration already made is still undone in onDestroy, because only
     * fields that were set are non-null.
     */
    private void bindManagers(BatchResult result) {
        try {
            QcmMaker app = QcmMaker.getInstance2();
            this.adsManager = com.solrozo.qcm.monetizations.core.BillingManager.requireInstance();
            adsManager.addConnectionListener(this);
            adsManager.addPurchaseUpdateListener(this);
            this.billingManager = app.getMonetizer();
            billingManager.addListener(this);
        } catch (Exception e) {
            ToastHelper.makeToastFromResource(this, ResourceIds.message_init_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shown when no network is available. Retry re-enters onContinueEvalButtonClicked, which
     * checks connectivity again, so this dialog keeps reappearing until the device is online or
     * the user cancels.
     */
    private void showEvalDialog() {
        DialogHelper.buildDialog(this, LayoutIds.ic_no_connection, getString(ResourceIds.title_connection_required), getString(ResourceIds.message_connection_required), new String[]{getString(ResourceIds.action_retry), getString(ResourceIds.action_cancel)}, new MessageDialog.ButtonClickListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onContinueEvalButtonClicked(primaryButton);
                }
            }
        });
    }

    private void showPurchaseError(Throwable e) {
        // A TrialException selects the trial-specific message, and every other error gets the
        // generic request-failed text. Retry repeats the same continue path.
        boolean isTrialError = e instanceof TrialManager.TrialException;
        String title = getString(ResourceIds.title_request_failed);
        String message = getString(
                isTrialError ? ResourceIds.message_trial_error : ResourceIds.message_request_failed);
        DialogHelper.buildDialog(this, LayoutIds.ic_error, title, message,
                new String[]{getString(ResourceIds.action_retry), getString(ResourceIds.action_cancel)}, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onContinueEvalButtonClicked(primaryButton);
                        }
                    }
                });
    }

    /**
     * More than one trial day shows the day count and the formatted end date; a null info counts
     * as zero days and gets the generic message. Example: 7 days gives message_trial_started_until
     * with 7 and the end date. OK logs the trial-start context and proceeds, a link opens the
     * product screen, and back or outside taps do not dismiss the dialog.
     */
    private void showTrialRemainingDialog(LicenseInfo info) {
        int days = info != null ? info.getTrialDurationDays() : 0;
        String message;
        if (days > 1)
            message = getString(ResourceIds.message_trial_started_until, days, CommonUtils.formatDate(info.getTrialEndTime(), null));
        else
            message = getString(ResourceIds.message_trial_started);
        WelcomeActivity activity = this;
        message = message + " " + getString(ResourceIds.message_trial_note) + "<br/><br/>" + getString(ResourceIds.message_trial_hint);
        DialogHelper.buildDialog(this, LayoutIds.ic_trial, getString(ResourceIds.title_trial_started), message, new String[]{getString(ResourceIds.action_ok)}, new MessageDialog.ButtonClickListener() {
            @Override
            public void onClick(MessageDialog d, int which) {
                QcmMaker.getAnalytics().logTrialStartedContext(activity);
                proceed();
            }
        }).setForceStackButtons(true).setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkHandler.LinkInfo v, String t) {
                ToastHelper.makeToastFromResource(activity, ResourceIds.message_please_wait, Toast.LENGTH_LONG).show();
                Monetizer.openProductActivity(activity);
            }

            @Override
            public void onLongClick(String t) {

            }
        }).setMessageMargin(25).setCancelable(false);
    }

    /**
     * recovered means the trial is stale. The dialog then names the premium plan or limited mode
     * in red, and its buttons become continue-premium, upgrade and later (stacked) when
     * promptPremium holds, otherwise continue-limited and other options. An active trial shows the
     * days left or a restored message instead.
     */
    private void showTrialRecoveredDialog(int trialDays, boolean recovered) {
        Date d = new Date(licence.getStartTimeMillis());
        SimpleDateFormat formate = new SimpleDateFormat("yyy/MM/dd");
        String dateString = formate.format(d);
        String title = getString(recovered ? ResourceIds.title_trial_recovered : ResourceIds.title_trial_active);

        String info2 = null;
        if (recovered) {
            String product = "<font color=\"#D6423F\">" + HtmlUtils.htmlToText(getString(promptPremium ? ResourceIds.label_premium_plan : ResourceIds.label_limited_mode)) + "</font>";
            info2 = getString(ResourceIds.message_trial_recovered, product);
            if (Monetizer.isAdsSuggestionActive()) {
                LicenceManager man = LicenceManager.getInstance4();
                Entitlement t = man.getLastKnownLicence();
                if (!Monetizer.isNoAdsRequested() && (MonetizationRules.isGranted(t) || Monetizer.isProductPurchased() && Monetizer.isAdsBlockedByTrial())) {
                    // Only a trailing period is replaced: the lowercased ads alternative is
                    // inserted before a new final period, so it joins the existing sentence.
                    info2 = info2.replaceFirst("\\.$", " " + getString(ResourceIds.message_ads_alternative).toLowerCase() + ".");
                }
            }
        } else {
            if (trialDays > 0)
                info2 = getString(ResourceIds.message_trial_days_left, "" + trialDays);
            else info2 = getString(ResourceIds.message_trial_restored);
        }
        // Newlines are turned into <br/> because the message is rendered as HTML.
        String message = getString(ResourceIds.message_trial_summary, dateString, info2).replaceAll("\\n", "<br/>");
        DialogHelper.buildDialog(this, (Integer) (recovered ? LayoutIds.ic_trial_recovered : LayoutIds.ic_trial_renewed), title, message,
                new String[]{getString(recovered ? promptPremium ? ResourceIds.action_continue_premium : ResourceIds.action_continue_limited : ResourceIds.action_continue), getString((recovered && promptPremium ? ResourceIds.action_upgrade : ResourceIds.action_other_options)), recovered && promptPremium ? getString(ResourceIds.action_later) : null},
                (d1, which) -> onTrialDialogResult(recovered, d1, which)).setForceStackButtons(recovered && promptPremium).setMovementMethod2(new LinkMovementMethod());
        AnalyticsTracker man = QcmMaker.getAnalytics();
        // The event name ends in true or false depending on which variant was shown.
        man.logSystemEventName("trial_recovered_exp_" + recovered);
        if (Monetizer.isAdsPlanEnabled()) {
            // Schedules ads auto-disable on the listed events with a window of 3 × 60 × 1000 =
            // 180000 ms.
            Monetizer.scheduleAdsAutoDisable(new String[]{"premium_feature_used", "edit_saving", "edit_cancellation"}, 3l * 60 * 1000);
        }
    }

    /**
     * Positive opens the premium dialog only for the recovered-with-promptPremium variant, and
     * otherwise proceeds. Negative reuses the secondary button's click handling. Any other button
     * does nothing here.
     */
    private void onTrialDialogResult(boolean startPlusExpired, MessageDialog d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (startPlusExpired && promptPremium)
                showPremiumDialog();
            else proceed();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            secondaryButton.performClick();
        }
    }

    public static final void launch(Activity activity) {
        launchWithReason(activity, 0);
    }

    /**
     * A null reason omits the extra, and onCreate then reads the default of 0.
     */
    public static final void launchWithReason(Activity activity, Integer reason) {
        Intent i = new Intent(activity, WelcomeActivity.class);
        if (reason != null)
            i.putExtra("start_reason", reason);
        activity.startActivity(i);
    }

    /**
     * Returns true only when it has just started this screen. Without a pending purchase it does
     * nothing. Otherwise it checks, in order, the force-start flag, a licence-expiry notice, the
     * trial gate and finally the feature-usage ads truce.
     */
    public static final boolean checkAndLaunch(Activity activity) {
        if (Monetizer.hasPendingPurchase()) {
            PrefsHelper prefs = getPreferences();
            // The force flag is set by forceStartNextTime and cleared by openNext or
            // shouldForceStartNextTime.
            if (prefs != null && prefs.getBoolean(PREF_KEY_FORCE_START_NEXT_TIME, false) && !Monetizer.hasActivePaidLicence() && !Monetizer.hasAnyPurchaseFeature()) {
                launch(activity);
                return true;
            } else {
                String condition = null;
                TrialManager man = QcmMaker.getInstance2().getMonetizationHelper();
                LicenceManager lman = LicenceManager.getInstance4();
                Entitlement licence = lman.getActiveLicence();
                Entitlement last = lman.getLastKnownLicence();
                // Only licences lasting more than one day qualify. No active licence gives
                // arrived. An active licence that is not in an auto-renewing grace of at most 4
                // days gives today when no days remain, or few_days when 3 or fewer remain on a
                // licence of at least 7 days. Example: 30-day licence with 2 days left gives
                // few_days; 5-day licence with 2 days left gives none.
                if (last != null) {
                    long duration = last.getDuration(TimeUnit.DAYS);
                    if (duration > 1) {
                        if (licence == null) {
                            condition = "last_licence_expiration_date_notification_arrived";
                        } else if (!(licence.isInGrace() && licence.autoRenewal && licence.getGraceElapsed(TimeUnit.DAYS) <= 4)) {
                            long remaining = licence.getRemaining(TimeUnit.DAYS);
                            if (remaining <= 0) {
                                condition = "last_licence_expiration_date_notification_today";
                            } else if (remaining <= 3 && duration >= 7) {
                                condition = "last_licence_expiration_date_notification_few_days";
                            }
                        }
                        // Each condition key stores the expiresAt of the licence it was last shown
                        // for, with a default of -1, so each notice appears once per expiry date.
                        if (condition != null && prefs.getLong(condition, -1) < last.expiresAt) {
                            FeedbackManager feedbackManager = FeedbackManager.getInstance();
                            if (feedbackManager.isEnabled())
                                feedbackManager.markFeedbackShown();
                            if (Monetizer.isFullAdsActive() && MonetizationRules.isGranted(last)) {
                                Monetizer.scheduleAdsSuggestionAutoEnable(7l * 60 * 1000, false);
                            }
                            String finalCondition = condition;
                            // The notice runs 800 ms after the launch activity reaches STARTED.
                            // The method returns false because this screen was not launched.
                            ActivityTaskScheduler.scheduleCallbackDelayed(QcmMaker.getInstance2(), QcmMaker.getLaunchClass(), new ActivityTaskScheduler.TaskCallback() {
                                @Override
                                public void run(Activity activity, int state) {
                                    handleExpirationNotice(prefs, finalCondition, last, licence, activity, state);
                                }
                            }, ActivityTaskScheduler.STARTED, 800);
                            return false;
                        }
                    }
                }
                long timeLastAction;
                // The gate opens when a trial is active or the strategy is request-on-start, and
                // one of these holds: no manager, the trial is over, the continuation time is zero
                // or past its threshold, or premium should be prompted. The threshold is the
                // info's refresh interval while the trial is fresh with more than one day left or
                // has no info, and 180000 ms otherwise.
                if ((Monetizer.isTrialPeriodActive() || Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START))
                        && (man == null || man.isTrialOver()
                        || (timeLastAction = timeSinceLastContinuation()) == 0
                        || timeLastAction > (!man.isStale() && (!man.hasInfo() || man.getRemainingDays() > 1) ? man.getInfo().getRefreshInterval() : 3L * 60 * 1000)
                        || shouldPromptPremium())) {
                    // Outside request-on-start, reopening also needs a pending reward suggestion
                    // or a limitation dialog that may still be shown.
                    if (!Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START) && !Monetizer.isRewardSuggestionPending() && !DialogHelper.shouldShowCheckboxDialog(LIMITATION_CHECK_DIALOG_ID)) {
                        return false;
                    }
                    // Holders of a paid licence, premium points or any purchase feature are never
                    // sent back to this screen.
                    if (!Monetizer.hasActivePaidLicence() && !Monetizer.isPremiumPointsActive() && !Monetizer.hasAnyPurchaseFeature()) {
                        launch(activity);
                        return true;
                    }
                    return false;
                }
                if (Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE)) {
                    if (Monetizer.isFullAdsActive()) {
                        long exp = QuasatroApp.getAppAge(TimeUnit.MINUTES);
                        // Within the first 7 minutes of app age, with no truce recorded and no ad
                        // displayed yet, a reward is requested on the listed events over 7000 × 60
                        // = 420000 ms. Its callback stamps the truce, which stops later requests.
                        if (exp < 7 && (prefs == null || !prefs.contains("receive_ignore_trial_on_use_ads_truce")) && !Monetizer.isLastAdDisplayed()) {
                            Monetizer.requestRewardWithEvents(new String[]{"edit_saving", "edit_cancellation", "premium_feature_used"}, 7000 * 60, new Runnable() {
                                @Override
                                public void run() {
                                    markTruceStarted(prefs);
                                }
                            });
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    private static boolean isNotExcludedActivity(Activity a) {
        return !(a instanceof SplashActivity) && !(a instanceof HomeActivity2) && !(a instanceof BillingProductActivity) && !(a instanceof WelcomeActivity);
    }

    /**
     * Removes the filter that onCreate registered; the activity and state arguments do not affect
     * it.
     */
    private static void releaseMonetizerListener(Monetizer.ActivityFilter listener, Activity activity, int state) {
        Monetizer.removeActivityFilter(listener);
    }

    private static void markTruceStarted(PrefsHelper prefs) {
        if (prefs != null)
            prefs.putLong("receive_ignore_trial_on_use_ads_truce", System.currentTimeMillis());
    }

    /**
     * Acts only on a FragmentActivity. It stamps the expiry before showing the dialog, so the
     * notice is not repeated for the same licence. Arrived shows the expired dialog for the last
     * licence and resets the limitation checkbox; the two expiring conditions show the expiring
     * dialog for the active licence.
     */
    private static void handleExpirationNotice(PrefsHelper prefs, String cond, Entitlement last, Entitlement licence, Activity activity, int state) {
        if (activity instanceof FragmentActivity) {
            prefs.putLong(cond, last.expiresAt);
            switch (cond) {
                case "last_licence_expiration_date_notification_arrived":
                    PriceFormatter.showLicenceExpiredDialog((FragmentActivity) activity, last);
                    DialogHelper.clearCheckboxState(LIMITATION_CHECK_DIALOG_ID);
                    QcmMaker.getAnalytics().logSystemEventName("licence_unavailable");
                    break;
                case "last_licence_expiration_date_notification_today":
                case "last_licence_expiration_date_notification_few_days":
                    PriceFormatter.showLicenceExpiringDialog((FragmentActivity) activity, licence);
                    QcmMaker.getAnalytics().logSystemEventName("licence_expire_few_days");
                    break;
            }
        }
    }

    private void updateButtons() {
        boolean hasInfo = licence.hasInfo();
        primaryButton.setText(hasInfo ? ResourceIds.action_continue : ResourceIds.action_start_trial);
        if (hasInfo) {
            boolean trialExpired = licence.isStale();
            long remaining = licence.getRemainingMillis();
            String trialStateString = null;
            if (trialExpired) {
                trialStateString = getString(ResourceIds.message_trial_expired) + ".";
                primaryButton.setTextColor(getResources().getColor(ColorIds.color_warning));
                primaryButton.setText(promptPremium ? ResourceIds.action_continue_premium : ResourceIds.action_continue_limited);
                trialInfoText.setTextColor(getResources().getColor(ColorIds.color_warning));
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
                tracker.logSystemEventName("open_trial_expired");
            } else {
                primaryButton.setTextColor(getResources().getColor(android.R.color.black));
                trialStateString = getString(ResourceIds.message_trial_remaining, PriceFormatter.formatDuration(this, remaining, 21));
                // The warning colour starts once remaining time falls to a third of elapsed time
                // or below. Example: 9 days elapsed gives a 3-day threshold, so 2 days left is
                // shown in warning colour.
                double d = licence.getElapsedMillis() / 3.0;
                trialInfoText.setTextColor(getResources().getColor(remaining <= d ? ColorIds.color_warning : ColorIds.color_normal));
            }
            String supportAdvise = PriceFormatter.getSupportAdvice(this);
            if (supportAdvise != null) {
                if (!trialExpired) {
                    String remainingMessage = getString(ResourceIds.message_trial_remaining, PriceFormatter.formatDuration(this, remaining, 21));
                    trialStateString = remainingMessage;
                }
                String supportMessage = trialStateString + ". " + supportAdvise;
                supportMessage = supportMessage + ". " + getString(ResourceIds.message_support_hint);
                secondaryButton.setText(getString(ResourceIds.action_upgrade));
                trialInfoText.setText(Html.fromHtml(supportMessage));
                if (trialExpired)
                    trialInfoText.setLinkTextColor(getResources().getColor(ColorIds.color_link_warning));
                trialInfoText.setMovementMethod(new LinkHandler(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String url, LinkHandler.LinkInfo v, String t) {
                        PriceFormatter.openLicenceInfo(WelcomeActivity.this);
                    }

                    @Override
                    public void onLongClick(String t) {

                    }
                }, this));
            } else {
                // An expired trial that can lead to premium, ads suggestion, ads auto-disable or
                // the feature-usage strategy gets a bold, highlighted premium text, plus an ads
                // suffix when auto-disable is possible.
                if (trialExpired && (promptPremium || Monetizer.isAdsSuggestionEnabled() || Monetizer.canAutoDisableAds() || Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE))) {
                    if (Monetizer.canAutoDisableAds())
                        trialStateString = trialStateString + " " + getString(ResourceIds.message_ads_suffix);
                    premiumText.setText(Html.fromHtml("<b>" + getString(ResourceIds.premium_text_title) + "</b>, " + getString(ResourceIds.premium_text_body).toLowerCase()));
                    premiumText.setTextColor(getResources().getColor(ColorIds.color_highlight));
                    premiumText.setLinkTextColor(getResources().getColor(ColorIds.color_warning));
                }
                trialInfoText.setText(trialStateString);
                // Delayed by 500 ms so the view has been laid out and getLineCount reflects the
                // wrapped text.
                trialInfoText.postDelayed(() -> updateCountdown(remaining), 500);
            }
        } else {
            primaryButton.setTextColor(getResources().getColor(android.R.color.black));
        }
        String licenceText = getString(ResourceIds.copyright_notice, new SimpleDateFormat("yyyy").format(new Date()));
        copyrightText.setText(licenceText);
    }

    /**
     * Runs once per updateButtons call. It rewrites the text only when it wraps onto more than one
     * line and more than 600000 ms (10 minutes) remain, moving the duration onto its own line.
     */
    private void updateCountdown(long remaining) {
        if (!isFinishing() && trialInfoText.getLineCount() > 1 && remaining > 10 * 60 * 1000) {
            String remainingText = getString(ResourceIds.message_trial_remaining, "\n" + PriceFormatter.formatDuration(this, remaining, 21));
            trialInfoText.setText(remainingText);
        }
    }

    /**
     * Shows a modal progress dialog while prepareFast runs. Success goes to showTrialStatus, an
     * error to the retry dialog and an abort to a cancelled toast, and completion dismisses the
     * progress dialog. Cancelling the progress dialog cancels the promise the chain returned.
     */
    private void refreshLicence() {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(ResourceIds.message_checking_trial));
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Promise<Void> p = licence.prepareFast().then(l -> showTrialStatus((LicenseInfo) l)).error(new Promise.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable error) {
                showPurchaseError(error);
            }
        }).abort(new Promise.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void value) {
                ToastHelper.makeToastFromResource(WelcomeActivity.this, ResourceIds.message_request_cancelled, Toast.LENGTH_SHORT).show();
            }
        }).complete(new Promise.PromiseCallback<Promise.PromiseResult>() {
            @Override
            public void onPromise(Promise.PromiseResult r) {
                dlg.dismiss();
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                p.cancel();
            }
        });
    }

    /**
     * A stale trial shows the recovered dialog. Otherwise, elapsed time exceeding remaining time
     * by more than 60000 ms means an existing trial: the buttons are refreshed and the active
     * dialog shows the days left. Anything else counts as newly started. Example: 2 days elapsed
     * and 5 remaining gives the started dialog; 6 elapsed and 1 remaining gives the active dialog.
     */
    private void showTrialStatus(LicenseInfo info) {
        if (licence.isStale()) {
            showTrialRecoveredDialog(0, true);
        } else {
            int days = licence.getRemainingDays();
            long remaining = licence.getRemainingMillis();
            if (licence.getElapsedMillis() - remaining > 60000) {
                updateButtons();
                showTrialRecoveredDialog(days, false);
            } else showTrialRemainingDialog(info);
        }
    }

    /**
     * Returns true when there is no app instance or the product configuration is ready. Otherwise
     * it shows the configuration dialog, keeps its return value in the holder and returns that
     * value read as a Boolean, with false as the default. The callback recreates the screen after
     * a non-zero state while a non-stale trial exists.
     */
    private boolean awaitLicenceLoad() {
        final QcmMaker app = QcmMaker.getInstance2();
        if (app == null)
            return true;
        boolean configured = app.getMonetizer().requestProductConfiguration();
        if (!configured) {
            ParcelableHolder holder = new ParcelableHolder();
            holder.setValue(PurchaseDialogs.showConfigurationDialog(this, new Callback2<Integer>() {
                @Override
                public void onComplete(Integer state) {
                    if ((Boolean) holder.getValueOfTypeOr(Boolean.class, false)) {
                        // value already set: nothing to do
                    } else if (state != 0 && app.getMonetizationHelper() != null && !app.getMonetizationHelper().isStale()) {
                        recreate();
                    }
                }
            }));
            return ((Boolean) holder.getValueOfTypeOr(Boolean.class, false)).booleanValue();
        }
        return true;
    }

    /**
     * Returns the result of removing the force-start key, so the key is gone after this call
     * whatever it held.
     */
    public static boolean shouldForceStartNextTime() {
        PrefsHelper prefs = getPreferences();
        return prefs.remove(PREF_KEY_FORCE_START_NEXT_TIME);
    }

    public static void forceStartNextTime() {
        PrefsHelper prefs = getPreferences();
        prefs.putBoolean(PREF_KEY_FORCE_START_NEXT_TIME, true);
    }

    /**
     * One named store shared by the static launch checks and the instance methods of this screen.
     */
    private static PrefsHelper getPreferences() {
        return QuasatroApp.getStorage("WelcomeActivity");
    }

    /**
     * When no continuation was ever stored, the default is the current time, so the result is
     * about zero.
     */
    private static long timeSinceLastContinuation() {
        long lastTime = getPreferences().getLong(PREF_KEY_LAST_CONTINUATION_ACTION_TIME, System.currentTimeMillis());
        return System.currentTimeMillis() - lastTime;
    }

    private void proceed() {
        openNext(null);
    }

    /**
     * Stamps the continuation time read by checkAndLaunch and clears the force flag before
     * leaving. A mode opens onboarding; no mode opens home with clear-top and single-top, so an
     * existing home instance is reused. The screen then finishes.
     */
    private void openNext(String mode) {
        PrefsHelper prefs = getPreferences();
        prefs.putLong(PREF_KEY_LAST_CONTINUATION_ACTION_TIME, System.currentTimeMillis());
        prefs.remove(PREF_KEY_FORCE_START_NEXT_TIME);
        if (mode != null) {
            QcmMaker.launchOnboarding(this, mode);
        } else {
            QcmMaker.launchHomeWithFlags(this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        finish();
    }

    private static final String PREF_KEY_LAST_CONTINUATION_ACTION_TIME = "key_last_continuation_action_time";

    private static final String PREF_KEY_LAST_DISPLAY_TIME = "key_last_display_time";

    private static final String PREF_KEY_FORCE_START_NEXT_TIME = "should_force_start_next_time";

    /**
     * The checks run in order. The feature-usage strategy without an active trial gives false. Ads
     * suggestion with a pending reward gives true. A stale trial past its end time gives false.
     * With ads suggestion enabled, a stored cancel flag gives false and completed welcome
     * onboarding gives true; otherwise the cancel flag is written and true is returned, so the
     * next call returns false.
     */
    private static boolean shouldPromptPremium() {
        if (Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE) && !Monetizer.isTrialPeriodActive())
            return false;
        boolean isSuggestionEnabled = Monetizer.isAdsSuggestionEnabled();
        if (isSuggestionEnabled && Monetizer.isRewardSuggestionPending())
            return true;
        TrialManager man = Monetizer.getRewardStore();
        if (man != null && man.isStale()) {
            long now = QuasatroApp.getAppFilesTime();
            LicenseInfo info = man.getInfo();
            if (info != null && now > info.getTrialEndTime())
                return false;
        }
        if (isSuggestionEnabled) {
            PrefsHelper prefs = getPreferences();
            if (prefs.getBoolean("cancel_premium_point_enforcement_at_start", false))
                return false;
            else if (OnBoardingManager.isDone("home", "welcome"))
                return true;
            else {
                prefs.putBoolean("cancel_premium_point_enforcement_at_start", true);
                return isSuggestionEnabled;
            }
        }
        return isSuggestionEnabled;
    }

    /**
     * Completed welcome onboarding in onboarding_group opens onboarding in activated_licence mode.
     * Otherwise the user goes to home.
     */
    private void onOnboardingDone() {
        if (OnBoardingManager.isDone("onboarding_group", "welcome")) {
            openNext("activated_licence");
        } else {
            proceed();
        }
    }

    /**
     * An entitlement targeting activation continues into the app. Any other result recreates the
     * screen so its state is read again.
     */
    public void onActivationButtonClicked(View v) {
        PriceFormatter.showActivationDialog(this, new Callback2<Entitlement>() {
            @Override
            public void onComplete(Entitlement e) {
                if (Objects.equals(e.target, Entitlement.TYPE_ACTIVATION))
                    proceed();
                else
                    recreate();
            }
        });
    }

    /**
     * With no trial info, it requests a trial when online and shows the connection dialog when
     * offline. A live trial proceeds. A stale trial goes to the premium dialog when online or when
     * a reward is pending, to a retry/limited/cancel dialog when offline, or, without
     * promptPremium, through the limitation dialog.
     */
    public void onContinueEvalButtonClicked(View v) {
        if (licence.hasInfo()) {
            if (licence.isStale()) {
                if (promptPremium) {
                    if (ConnectionInfo.isConnected(this) || Monetizer.isRewardSuggestionPending()) {
                        QcmMaker.getAnalytics().logBillingEventScreen("request_continue_with_ads", this);
                        showPremiumDialog();
                    } else {
                        QcmDialogs.create(this).setPositiveText(getString(ResourceIds.action_retry)).setNegativeText(getString(ResourceIds.action_continue_limited)).setNeutralText(getString(ResourceIds.action_cancel))
                                .setMessage(getString(ResourceIds.message_no_connection) + "\n\n" + getString(ResourceIds.message_no_connection_hint))
                                .addClickListener((d, w) -> onContinueDialogResult(v, d, w));
                    }
                } else {
                    // Proceeds directly only when no limitation dialog was shown; when one is
                    // shown, its accept button proceeds through handleLimitDialogResult.
                    if (!isLimitedModeShown())
                        proceed();
                }
            } else
                proceed();
        } else {
            final boolean networkAvailable = ConnectionInfo.isConnected(this);
            if (networkAvailable)
                refreshLicence();
            else {
                showEvalDialog();
            }
        }
    }

    /**
     * Retry re-runs the continue logic. Negative chooses limited mode, and neutral only closes the
     * dialog.
     */
    private void onContinueDialogResult(View v, MessageDialog d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onContinueEvalButtonClicked(v);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (!isLimitedModeShown()) {
                proceed();
            }
        }
    }

    private boolean isLimitedModeShown() {
        return showLimitation(true);
    }

    static final String LIMITATION_CHECK_DIALOG_ID = "warning_limitation_dialog";

    /**
     * The back-to-limited-mode button is added only when no reward or interstitial suggestion is
     * active and a trial is active with the product purchased.
     */
    private MessageDialog showPremiumDialog() {
        MessageDialog buildDialog = null;
        buildDialog = PremiumDialogs.showTrialDialog(this, new Callback2<Promise.PromiseResult>() {
            @Override
            public void onComplete(Promise.PromiseResult r) {
                onRequestResult(r);
            }
        }, true);
        if (buildDialog != null && !Monetizer.isRewardSuggestionPending() && !Monetizer.isInterstitialSuggestionActive() && Monetizer.isTrialActive() && Monetizer.isProductPurchased()) {
            buildDialog.setNeutralText(getString(ResourceIds.action_back_to_limited_mode));
            buildDialog.addClickListener((d, w) -> onBackToLimitedMode(d, w));
        }
        return buildDialog;
    }

    /**
     * If no limitation dialog appears, it records the premium-enforcement cancel flag read by
     * shouldPromptPremium and then proceeds.
     */
    private void onBackToLimitedMode(MessageDialog d, int which) {
        QcmMaker.getAnalytics().logSystemEventName("back_to_limited_mode");
        if (!showLimitation(true)) {
            getPreferences().putBoolean("cancel_premium_point_enforcement_at_start", true);
            proceed();
        }
    }

    /**
     * Only a result state of 255 continues into the app; any other state leaves the user on this
     * screen.
     */
    private void onRequestResult(Promise.PromiseResult r) {
        if (r.getState() == 255) {
            proceed();
        }
    }

    /**
     * A null dialog counts as not shown, which lets callers continue straight into the app.
     */
    private boolean showLimitation(boolean showDialog) {
        MessageDialog limitationDialog = buildLimitationDialog(showDialog);
        return limitationDialog != null;
    }

    /**
     * When ads suggestion applies, the title gains an ads-included suffix and hasBilling is set,
     * which switches the plan label and adds an or-ads phrase. Links route ads_plan and free_plan
     * to their product screens and anything else to the URI router. A confirmation checkbox is
     * required when ads cannot auto-disable outside request-on-start, or when promptPremium holds.
     */
    private MessageDialog buildLimitationDialog(boolean withNoAdsPrompt) {
        boolean hasBilling = false;
        String title = getString(Monetizer.canAutoDisableAds() ? ResourceIds.limitation_title_auto : ResourceIds.limitation_title);
        if (Monetizer.isAdsSuggestionActive()) {
            LicenceManager man = LicenceManager.getInstance4();
            Entitlement t = man.getLastKnownLicence();
            if (!Monetizer.isNoAdsRequested() && (MonetizationRules.isGranted(t) || Monetizer.isProductPurchased() && Monetizer.isAdsBlockedByTrial())) {
                title = title + " " + (getString(ResourceIds.label_ads) + " " + getString(ResourceIds.label_included)).toLowerCase();
                hasBilling = true;
            }
        }
        String noAdsPrompt = getString(ResourceIds.limitation_prompt);
        if (withNoAdsPrompt && (!Monetizer.canAutoDisableAds() || Monetizer.isPremiumPointMonetizationSuggestionEnforced()))
            noAdsPrompt = getString(ResourceIds.limitation_prompt_with_plan,
                    getString(hasBilling ? ResourceIds.label_ads_plan : ResourceIds.label_premium_plan));
        String message = getString(ResourceIds.limitation_message, title,
                hasBilling ? getString(ResourceIds.label_or).toLowerCase() + " " + getString(ResourceIds.label_ads) + " " : "", noAdsPrompt);
        CheckConfirmDialog dialog = DialogHelper.showCheckableDialog(false, LIMITATION_CHECK_DIALOG_ID,
                this, LayoutIds.ic_limitation, getString(ResourceIds.action_continue_limited), message, getString(ResourceIds.label_do_not_show_again), new String[]{getString(ResourceIds.action_accept), getString(ResourceIds.action_cancel)},
                v -> handleLimitDialogResult((Integer) v));

        if (dialog != null) {
            WelcomeActivity activity = this;
            dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String t, LinkHandler.LinkInfo v, String u) {
                    switch (u) {
                        case "ads_plan":
                            BillingProductActivity.startWithSku(activity, "ads");
                            break;
                        case "free_plan":
                            BillingProductActivity.startWithSku(activity, "free");
                            break;
                        default:
                            QcmMaker.getUriRouter().open(activity, u);
                    }
                }

                @Override
                public void onLongClick(String t) {

                }
            });
            if ((!Monetizer.canAutoDisableAds() && !Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START)) || promptPremium) {
                dialog.setCheckRequired(getString(ResourceIds.label_confirm_check), -1).setNoteText(getString(ResourceIds.note_limitation));
                if (promptPremium) {
                    dialog.addClickListener((d, w) -> onAdsPlanDismissed(dialog, d, w));
                }
            }
        }
        return dialog;
    }

    /**
     * Accepting with the checkbox ticked logs the choice and sets the flag that makes
     * shouldPromptPremium return false on later starts.
     */
    private void onAdsPlanDismissed(CheckConfirmDialog dialog, MessageDialog d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (dialog.isChecked2()) {
                QcmMaker.getAnalytics().logBillingEventScreen("limited_mode_by_no_network_for_ads_plan", this);
                getPreferences().putBoolean("cancel_premium_point_enforcement_at_start", true);
            }
        }
    }

    private void handleLimitDialogResult(Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            proceed();
        }
    }

    /**
     * Billing connection events trigger no action on this screen.
     */
    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult info) {

    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Null is ignored. A trial change refreshes the buttons and shows a snackbar with its expired
     * or active state. Any other licence that is neither expired nor in grace runs
     * onOnboardingDone; a rewarded licence waits until the scheduler reports this screen resumed.
     */
    @Override
    public void onLicenceChanged(Entitlement license) {
        if (license == null)
            return;
        if (Objects.equals(license.type, "trial")) {
            updateButtons();
            Snackbar.make(primaryButton, license.isExpired() ? ResourceIds.message_trial_expired : ResourceIds.title_trial_active, Snackbar.LENGTH_SHORT).show();
        } else if (!license.isExpired() && !license.isInGrace()) {
            Runnable executZone = new Runnable() {
                @Override
                public void run() {
                    onOnboardingDone();
                }
            };
            if (Objects.equals(license.type, "rewarded"))
                ActivityTaskScheduler.scheduleCallback(this.getApplication(), WelcomeActivity.class, new ActivityTaskScheduler.TaskCallback() {
                    @Override
                    public void run(Activity activity, int state) {
                        runOnPositive(executZone, activity, state);
                    }
                }, ActivityTaskScheduler.RESUMED);
            else executZone.run();
        }
    }

    /**
     * Runs the deferred action whatever activity and state the scheduler passes.
     */
    private static void runOnPositive(Runnable executZone, Activity activity, int state) {
        executZone.run();
    }

    /**
     * Any purchase update closes this screen, unless it is already finishing.
     */
    @Override
    public void onPurchaseUpdate(com.solrozo.qcm.monetizations.core.BillingManager.PurchaseInfo info) {
        if (!isFinishing())
            finish();
    }

    public void onPremiumButtonClicked(View v) {
        BillingProductActivity.start(this);
    }

    /**
     * Checks the product configuration each time the screen starts, which may show the
     * configuration dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();
        awaitLicenceLoad();
    }
}
