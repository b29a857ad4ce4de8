/*
 * Drives a settings page for ad and reward-point monetization. refresh fills the static HTML
 * texts, then loads the monetization state asynchronously, and updateAdsViews uses it to set up
 * the ads button, the reward-suggestion switch and the points badge. Later rules overwrite the ads
 * button's text, background and click handler set by earlier ones, so the last rule that matches
 * decides what the user sees and what a click does. Clicks open purchase, restore/consent and
 * remove-ads dialogs, and their results call refresh again. onShow and onHide toggle the resumed
 * flag and register the fragment as a points listener.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import promise.Promise;
import common.Refreshable;

import app.dialog.BaseBottomSheetDialog;
import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.monetization.util.MonetizationRules;
import app.premium.PriceFormatter;
import app.premium.RemoveAdsBottomSheetDialog;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;
import app.util2.StringUtils2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.PrimeGuard;

public class MonetizationSettingsFragment extends fragments.ProductPageBase implements common.ExerciseClickListener, Refreshable, View.OnClickListener, AccessManager.PremiumListener, CompoundButton.OnCheckedChangeListener {
    
    TextView adsStatusText;
    TextView planDescriptionText;
    TextView currencyText;
    TextView termsText;
    TextView adsButton;
    TextView learnMoreView;

    TextView pointsLabel;
    TextView pointsBadge;
    ImageView infoIcon;
    View adsButtonContainer;
    SwitchCompat rewardedSuggestSwitch;
    /**
     * Shown as-is in currencyText by refresh. newInstance replaces it; otherwise the "$US" default
     * applies.
     */
    String currencyCode = "$US";
    

    /**
     * Set only by onShow and cleared by onHide. It gates the refresh in onResume, so a resume
     * before the page has been shown does not refresh views.
     */
    boolean resumed = false;

    /**
     * Stores the currency code in a plain field rather than in fragment arguments; it is read on
     * every refresh.
     */
    public static MonetizationSettingsFragment newInstance(String currencyCode) {
        MonetizationSettingsFragment fragment = new MonetizationSettingsFragment();
        fragment.currencyCode = currencyCode;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume because onViewCreated already refreshes, and onShow
        // refreshes once the page becomes visible.
        if (resumed)
            refresh();
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pointsLabel = (TextView) findView(Ids.pointsLabel);
        adsStatusText = (TextView) findView(Ids.adsStatusText);
        planDescriptionText = (TextView) findView(Ids.planDescriptionText);
        currencyText = (TextView) findView(Ids.currencyText);
        termsText = (TextView) findView(Ids.termsText);
        adsButton = (TextView) findView(Ids.adsButton);
        pointsBadge = (TextView) findView(Ids.pointsBadge);
        rewardedSuggestSwitch = (SwitchCompat) findView(Ids.rewardedSuggestSwitch);
        learnMoreView = (TextView) findView(Ids.learnMoreView);
        adsButtonContainer = findView(Ids.adsButtonContainer);
        infoIcon = (ImageView) findView(Ids.infoIcon);

        termsText.setMovementMethod(new LinkMovementMethod());
        adsStatusText.setMovementMethod(new LinkMovementMethod());
        planDescriptionText.setMovementMethod(new LinkMovementMethod());
        adsButton.setOnClickListener(this);

        // Hidden diagnostics: clicks on the points label are throttled and open a plain message
        // dialog built from the guard's state array.
        QuasatroViewUtils.setThrottledClickListener(findView(Ids.pointsLabel), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                double[] s = PrimeGuard.getInstance().getStateOrRefresh();
                String m = "";
                // An empty array yields only the I-Ads line. A non-empty array is read up to index
                // 8, so it must hold at least nine values.
                if(s.length>0)
                {
                    m+="Max allowed reward = "+s[0];
                    m+="\nCurrent points = "+s[1];
                    m+="\nOwn earned points = "+s[2];
                    m+="\nTotal earned points = "+s[3];
                    m+="\nTotal consumed points = "+s[4];
                    // Truncates the ratio to two decimals, e.g. 0.4567 → 45.67 → 45 → 0.45.
                    m+="\nConsumption ratio points = "+(((int)(s[5] * 100)) / 100f);
                    m+="\nHalf day earned points = "+s[6];
                    m+="\nRewarded-suggestion enable = "+(s[7]==0?"true":"false");
                    m+="\nActive licence = "+(s[8]==1?"true":"false");
                }
                m+="\nI-Ads enabled = "+Monetizer.isFullAdsActive();
                DialogHelper.buildSimpleMessage(getHostActivity(),"Points monetization metrics",m);
            }
        }, 7);

        refresh();
    }

    /**
     * Sets the texts synchronously and leaves the state-dependent widgets to updateAdsViews once
     * the state promise resolves. It returns false in every case.
     */
    @Override
    public boolean refresh() {
        // Captured before the alive check so the asynchronous callback below gets the activity
        // from this call; updateAdsViews drops the update if that activity is null or finishing.
        final FragmentActivity activity = getHostActivity();
        if (!isAlive())
            return false;

        boolean trialActive = Monetizer.isLimitedTrialActive();
        String rewardPointsString = getStringRes(Monetizer.hasRewardedAdLoaded() ? Strings.rewardPointsLoaded : Strings.rewardPointsDefault);
        // The intro paragraph is prepended only when the ads suggestion is inactive. The
        // reward-points phrase is inserted in bold into either the auto-disable or the
        // manual-disable description.
        String text1 = (Monetizer.isAdsSuggestionActive() ? "" : (getStringRes(Strings.adsSuggestionIntro) + "<br/><br/>")) +
                getFormattedStringRes(Monetizer.canAutoDisableAds() ? Strings.autoDisableAdsDescription : Strings.manualDisableAdsDescription, "<b>"+rewardPointsString+"</b>");
        String planDescriptionTextString = (getStringRes(trialActive ? Strings.trialPlanDescription : Strings.standardPlanDescription)) + " " + getFormattedStringRes(Strings.planPointsDescription, rewardPointsString);
        planDescriptionTextString += "<br/><br/>";
        planDescriptionTextString += getStringRes(Strings.planFooter);
        
        adsStatusText.setText(Html.fromHtml(text1));
        planDescriptionText.setText(Html.fromHtml(planDescriptionTextString));
        termsText.setText(Html.fromHtml(getStringRes(Strings.terms)));
        currencyText.setText(currencyCode);
        learnMoreView.setText(Html.fromHtml(getStringRes(Strings.learnMore)));

        // The callback may run after the page is gone, which is why updateAdsViews rechecks the
        // activity.
        Monetizer.loadMonetizationState().whenResolved(s -> {
            updateAdsViews(activity, s);
        });

        return false;
    }

    /**
     * Applies the loaded state in ordered passes: licence, premium points, ads enabled or
     * disabled, remaining ad-free time, and no-ads request. Then it sets the points badge and,
     * last, the legacy manage-plan fallback. Each later pass may overwrite the button set by an
     * earlier one.
     */
    private void updateAdsViews(FragmentActivity activity, Monetizer.MonetizationState s) {

        if (activity == null || activity.isFinishing())
            return;

        final Entitlement licence = s.licence;


        // A granted licence hides the ads button and its container and skips every button rule
        // below, though the badge and the legacy fallback still run.
        if (MonetizationRules.isGranted(licence)) {
            adsButton.setVisibility(View.GONE);
            adsButtonContainer.setVisibility(View.GONE);
        } else {
            final boolean noAdsRequested = Monetizer.isNoAdsRequested();

            if (Monetizer.isPremiumPointsActive()) {
                adsButton.setVisibility(View.VISIBLE);
                adsButtonContainer.setVisibility(View.VISIBLE);

                Monetizer.RewardConfiguration rcfg = Monetizer.getCurrentRewardConfiguration();
                // The switch is on only when the stored suggestion interval is positive;
                // onCheckedChanged stores 180000 for on and -1 for off.
                rewardedSuggestSwitch.setChecked(rcfg.getRewardedAdSuggestionIntervalMillisec() > 0);

                if (!isAdsDisabled()) {
                    // Placeholder label with a zero duration. It is replaced below when a future
                    // timeout or expiry is found, or by the active label when ads are enabled.
                    adsButton.setText(Html.fromHtml(getFormattedStringRes(Strings.adsFreeRemaining, PriceFormatter.formatDuration(getHostActivity(), 0, 21))));
                    adsButton.setBackgroundResource(Drawables.pillBackgroundPrimary);
                    adsButton.setPadding(20, 8, 20, 8);
                    adsButtonContainer.setVisibility(View.GONE);
                }
            } else {
                adsButton.setVisibility(View.GONE);
                adsButtonContainer.setVisibility(View.GONE);
            }


            // Resets the click handler to onClick on every pass, so a lambda set on an earlier
            // refresh is dropped unless a rule below sets it again.
            adsButton.setOnClickListener(this);
            learnMoreView.setOnClickListener(this);
            // Attached after setChecked above. On later refreshes the listener from the previous
            // pass is still set, so a setChecked that changes the value also runs
            // onCheckedChanged.
            rewardedSuggestSwitch.setOnCheckedChangeListener(this);

            if (Monetizer.isAdsEnabled() || isAdsDisabled())
            {
                adsButton.setText(Html.fromHtml(getStringRes(Strings.adsActiveLabel)));
                adsButton.setBackgroundResource(Drawables.pillBackgroundDisabled);
            }

            // Counts remaining ad-free time only when ads are neither enabled, disabled by plan,
            // nor requested off. The points timeout is preferred and the licence expiry is the
            // fallback.
            if (!Monetizer.isAdsEnabled() && !isAdsDisabled() && !noAdsRequested) {

                long now = System.currentTimeMillis();
                Long nextAdsTime = s.premiumPointsTimeout;
                if (nextAdsTime == null && licence != null) {
                    nextAdsTime = licence.expiresAt;
                }

                // E.g. a timeout one hour ahead passes 3,600,000 ms to formatDuration. A past or
                // missing time leaves the earlier label.
                if (nextAdsTime != null && (nextAdsTime > now)) {
                    adsButton.setText(Html.fromHtml(getFormattedStringRes(Strings.adsFreeRemaining, PriceFormatter.formatDuration(getHostActivity(), nextAdsTime - now, 21))));
                    adsButton.setBackgroundResource(Drawables.pillBackgroundPrimary);
                    adsButton.setPadding(20, 8, 20, 8);

                    adsButton.setOnClickListener((view) -> {
                        onAdsButtonClick(licence, activity, view);

                    });
                }

            }

            // Applied last in this branch, so a pending no-ads request overrides every label and
            // click handler above.
            if (noAdsRequested) {
                adsButton.setText(getStringRes(Strings.noAdsRequestedLabel));
                adsButton.setBackgroundResource(Drawables.pillBackgroundAccent);
                adsButton.setPadding(20, 8, 20, 8);

                adsButton.setOnClickListener((view) -> {

                    showRewardInfoDialog(activity, view);

                });
            }


        }

        final AccessManager premiumPointsManager = Monetizer.getPremiumPointsManager();

        // The badge is shown only when a points manager exists and either full ads are active or
        // the manager reports premium.
        if (premiumPointsManager != null && (Monetizer.isFullAdsActive() || premiumPointsManager.hasPremium())) {
            double pointAmont = Monetizer.getRemainingPremiumPoints();

            int visibility = View.GONE;

            // A positive balance shows the formatted point count. A zero or negative balance shows
            // "X" if premium points are active; otherwise the badge is hidden.
            if (pointAmont > 0.) {
                visibility = View.VISIBLE;
                pointsBadge.setText(StringUtils2.formatTwoDigits(StringUtils2.toInt(pointAmont)));
            } else if (Monetizer.isPremiumPointsActive()) {
                visibility = View.VISIBLE;
                pointsBadge.setText("X");
            }

            pointsBadge.setVisibility(visibility);


            infoIcon.setOnClickListener(v -> showPointsDetails(activity, v));

        } else {
            pointsBadge.setVisibility(View.GONE);
        }


        // Fallback for legacy installs: if no rule above made the button visible and ads can be
        // shown, it becomes a "manage plan" button that opens the plan menu.
        if (QcmMaker.isInstalledLegacy() && adsButton.getVisibility() == View.GONE) {
            AdManager adm = AdManager.getInstance();
            if (adm.canShowAds()) {
                adsButton.setVisibility(View.VISIBLE);
                adsButton.setText(activity.getString(Strings.managePlan));
                adsButton.setBackgroundResource(Drawables.pillBackgroundAccent);
                adsButton.setOnClickListener((v) -> {
                    showPlanMenu(activity, adm, v);

                });
            }
        }
    }

    /**
     * Builds a bottom sheet from the plan menu resource and routes each chosen item to
     * onPlanMenuItemSelected with the same sheet, so the sheet can be dismissed after a successful
     * restore.
     */
    private void showPlanMenu(FragmentActivity activity, AdManager adm, View v) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(Menus.plan, menu);
        BaseBottomSheetDialog bsdf = BaseBottomSheetDialog.createFromMenu(activity, menu);
        bsdf.setMenuItemListener((item) -> {
            return onPlanMenuItemSelected(adm, activity, bsdf, item);
        });
    }

    /**
     * With a licence, shows its details. Without one, offers the one-time "request_no_ads"
     * product, adding price and currency to the button label only when the product is known to the
     * billing manager.
     */
    private void onAdsButtonClick(Entitlement licence, FragmentActivity activity, View view) {
        if (licence != null)
            PriceFormatter.showEntitlement(activity, licence);
        else {
            PremiumFeatureProduct SKU_NO_ADS_INAPP = BillingProductManager.getInstance().getPremiumProduct("request_no_ads");

            String pr = activity.getString(Strings.removeAdsPurchase);

            if (SKU_NO_ADS_INAPP != null)
                pr += " (" + SKU_NO_ADS_INAPP.getDisplayablePrice() + " " + SKU_NO_ADS_INAPP.getCurrency() + ")";

            DialogHelper.buildDialog(activity, Drawables.purchaseIcon, activity.getString(Strings.removeAdsTitle),
                    activity.getString(Strings.removeAdsMessage), new String[]{pr}, (dialog, which) -> {
                        requestNoAdsPurchase(activity, dialog, which);
                    }).setForceStackButtons(true);
        }
    }

    /**
     * A dismiss-only dialog; its callback is null, so pressing the button does nothing more.
     */
    private static void showRewardInfoDialog(FragmentActivity activity, View view) {

        DialogHelper.buildDialog(activity, Drawables.alertIcon, activity.getString(Strings.rewardInfoTitle)
                , activity.getString(Strings.rewardInfoMessage)
                , new String[]{activity.getString(Strings.dismissButton)}, null)
                .setForceStackButtons(true);
    }

    /**
     * Logs an analytics event, then shows the reward info dialog with the negative button removed
     * and a neutral dismiss button.
     */
    private static void showPointsDetails(FragmentActivity activity, View view) {
        QcmMaker.getAnalytics().logEvent("click_ads_plan_points_details");
        PriceFormatter.createRewardInfoDialog(activity, false, false)
                .setForceStackButtons(true)
                .setNegativeText(null)
                .setNeutralText(activity.getString(Strings.dismissButton))
        ;
    }

    /**
     * The toast reports the result of the consent form: success gives the consent-updated text and
     * anything else gives the failure text.
     */
    private static void showDetailsToast(FragmentActivity activity, Promise.PromiseResult r) {
        String message = (r.isSuccess() ? activity.getString(Strings.consentUpdated) : activity.getString(Strings.operationFailed));
        ToastHelper.makeToast(activity, message, 0).show();
    }

    /**
     * Only result code 255 counts as success; any other code shows the failure toast and leaves
     * sheet and state unchanged.
     */
    private void onRestoreResult(FragmentActivity activity, BaseBottomSheetDialog bsdf, boolean isTrialActive, Promise.PromiseResult result) {
        boolean succ = result.getCode() == 255;
        Toast.makeText(activity, succ ? activity.getString(Strings.restoreSucceeded) : activity.getString(Strings.operationFailed), Toast.LENGTH_SHORT).show();
        // On success the sheet is dismissed and the page refreshed. The reward store is then
        // cleared only if a trial was active when the menu item was chosen.
        if (succ) {
            bsdf.dismiss();
            refresh();

            if (isTrialActive) {
                TrialManager trialStore = Monetizer.getRewardStore();
                if (trialStore != null) trialStore.clear();
            }
        }
    }

    /**
     * Shows the consent dialog and passes its result with the sheet and the trial flag captured at
     * selection time to onRestoreResult.
     */
    private void requestPurchaseStatus(AdManager adm, final FragmentActivity activity, final BaseBottomSheetDialog bsdf, boolean isTrialActive) {
        adm.showConsentDialog(activity)
                .whenDone(r -> {
                    onRestoreResult(activity, bsdf, isTrialActive, (Promise.PromiseResult)r);
                });
    }

    /**
     * Runs the action only when bit 0 of flags is set, e.g. 1 or 3 run it and 0 or 2 do not. flags
     * is unboxed, so it must not be null.
     */
    private static void runIfFlagged(Runnable runnable, Integer flags) {
        boolean accepted = (flags & 1) == 1;
        if (accepted) {
            runnable.run();
        }
    }

    /**
     * The consent item opens the consent form and toasts its outcome. Any other item asks for a
     * checked confirmation before starting the restore flow. Both paths return false.
     */
    private boolean onPlanMenuItemSelected(AdManager adm, final FragmentActivity activity, final BaseBottomSheetDialog bsdf, MenuItem it) {
        if (it.getItemId() == Ids.consentMenuItem) {
            adm.loadAndShowConsentForm(activity).whenDone((r) -> {
                showDetailsToast(activity, (Promise.PromiseResult) r);
            });
        } else {

            // Evaluated once here and carried through the runnable, so both the warning shown and
            // the later trial-store clearing follow the state when the item was chosen.
            boolean isTrialActive = Monetizer.isLimitedTrialActive() && Monetizer.isTrialActive();

            Runnable runnable = () -> {

                requestPurchaseStatus(adm, activity, bsdf,isTrialActive);
            };

            // The message is assembled as HTML, so line breaks become <br/> to sit with the red
            // font markup added for an active trial.
            String message = activity.getString(Strings.planResetMessage).replaceAll("\n", "<br/>");
            if (isTrialActive) {
                message += "<br/><br/><font color='red'>";
                message += activity.getString(Strings.trialLossWarning);
                message += "</font>";
            }

            CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, Drawables.choiceIcon
                    , activity.getString(Strings.planResetTitle)
                    , message
                    , activity.getString(Strings.planResetCheckLabel)
                    , new String[]{activity.getString(Strings.confirmButton), activity.getString(Strings.cancelButton)}, integer -> {

                        // The dialog's integer result is treated as bit flags, and the restore
                        // flow starts only when bit 0 is set.
                        runIfFlagged(runnable, (Integer) integer);
                    });

            // The confirm action is accepted only with the checkbox ticked; otherwise the
            // check-required message is used.
            dialog.setCheckRequired(activity.getString(Strings.checkRequiredMessage), -1);
            dialog.clearAction()
                    .setMessageTextSize(activity.getResources().getDimension(Dimens.dialogTextSize))
                    .setJustificationMode(1)
                    .setForceStackButtons(true);
        }

        return false;
    }

    /**
     * Starts the purchase screen for the in-app product "request_no_ads" and refreshes the page
     * when it resolves.
     */
    private void requestNoAdsPurchase(FragmentActivity activity, MessageDialog dialog, int which) {

        PurchaseActivity.purchaseForResult(activity, "request_no_ads", "inapp").whenResolved(r -> {
            onPurchaseResult((BillingManager.PurchaseInfo) r);
        });

    }

    /**
     * Ignores the purchase details and simply refreshes; the page rereads the monetization state
     * to show any change.
     */
    private void onPurchaseResult(BillingManager.PurchaseInfo info) {

        refresh();

    }

    /**
     * True when an ads plan is enabled or ad-free time is deferred. Several button rules and the
     * remove-ads sheet in onClick depend on this.
     */
    public boolean isAdsDisabled() {
        return Monetizer.isAdsPlanEnabled() ||
                Monetizer.isAdsFreeDeferred();
    }

    @Override
    public boolean isResumedState() {
        return resumed;
    }

    @Override
    public void onAmountChanged(double oldPoints, double newPoints, int grantStatus) {
        refresh();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOptionsMenuRes(Layouts.monetizationSettings);
    }

    /**
     * Turning the switch off within three minutes (180,000 ms) of the last analytics event is
     * refused: the switch is flipped back and a non-cancelable dialog explains why. Otherwise the
     * interval is saved as 180000 ms for on or -1 for off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        final FragmentActivity activity = getHostActivity();

        if (!isChecked) {
            final long now = System.currentTimeMillis();
            final long lastTimePersistToSave = QcmMaker.getAnalytics().getLastEventTime();
            long delta = (now - lastTimePersistToSave);

            if (delta < 3 * 60 * 1000) {
                QcmMaker.getAnalytics().logEvent("rwd_suggest_off_too_early");
                // Flipping the switch back runs this listener again with isChecked true, which
                // saves the enabled interval, shows the enabled toast and logs
                // "rwd_suggest_set_true".
                buttonView.setChecked(true);
                DialogHelper.buildDialog(activity, Drawables.alertIcon, activity.getString(Strings.tooEarlyTitle)
                        , activity.getString(Strings.tooEarlyMessage, activity.getString(Strings.rewardSuggestionOffAction))
                        , new String[]{activity.getString(Strings.acknowledgeButton)}, null)
                        .disableCancelable()
                        .setForceStackButtons(true);

                return;
            }
        }

        Monetizer.RewardConfiguration conf = Monetizer.getRewardConfiguration();
        // Copies the current configuration through its builder so only the suggestion interval
        // changes before it is applied.
        Monetizer.RewardConfiguration.RewardConfigurationBuilder builder = conf.toBuilder();
        builder.setRewardedAdSuggestionIntervalMillisec(isChecked ? 180000L : -1);
        Monetizer.applyRewardConfiguration(builder.build());

        ToastHelper.makeToast(activity, getStringRes(isChecked ? Strings.rewardSuggestionEnabled : Strings.rewardSuggestionDisabled), 0).show();

        QcmMaker.getAnalytics().logEvent("rwd_suggest_set_" + isChecked);

    }

    /**
     * Handles the listener set on the ads button and the learn-more view. The ads button reaches
     * this method only while no rule in updateAdsViews has set a lambda on it.
     */
    @Override
    public void onClick(View v) {

        FragmentActivity activity = getHostActivity();

        if (v == adsButton) {
            // The remove-ads sheet opens only while ads are disabled; otherwise a click on the ads
            // button does nothing here.
            if (isAdsDisabled()) {
                RemoveAdsBottomSheetDialog rem = RemoveAdsBottomSheetDialog.createWithListener(activity, ((dialog1, which, oDialogPromise) -> {
                    return handleAdsOffDialog(activity, dialog1, which, oDialogPromise);
                }));

                Entitlement f = Monetizer.getCurrentLicence();

                // Flags 1|4 (5) are set only for a licence that is neither expired nor in grace.
                if (f != null && !f.isExpired() && !f.isInGrace())
                    rem.setFlags(1 | 4);
            }

        } else if (v == learnMoreView) {
            DialogHelper.buildMessage(activity, Drawables.messageIcon, activity.getString(Strings.learnMoreTitle),
                    activity.getString(Strings.learnMoreMessage)).setJustificationMode(1).setLineSpacing(1, 1.1f);
        }
    }

    /**
     * Returns true to block the choice and false to let it proceed; when it proceeds, the page
     * refreshes once the sheet's promise resolves.
     */
    private boolean handleAdsOffDialog(FragmentActivity activity, DialogInterface dialog, int which, Promise oDialogPromise) {
        // Blocking is considered only for button 0 with the ads suggestion off and at least 10
        // points; a missing points manager counts as 0 points.
        if (which == 0 && !Monetizer.isAdsSuggestionActive() && ((Monetizer.getPremiumPointsManager() == null ? 0 : Monetizer.getPremiumPointsManager().getAmount()) >= 10)) {

            if (QcmMaker.getAnalytics().getEarlyCloseCount() >= 15) {
                long lastTimePersistToSave = QcmMaker.getAnalytics().getLastEventTime();

                long now = System.currentTimeMillis();


                long delta = (now - lastTimePersistToSave);

                // E.g. a last event 100 s ago gives delta 100,000 < 180,000 and blocks. A stored
                // time of 0 or less never blocks, however large the early-close count.
                if (lastTimePersistToSave > 0 && delta < 3 * 60 * 1000) {

                    QcmMaker.getAnalytics().logEvent("ads_off_too_early");

                    DialogHelper.buildDialog(activity, Drawables.alertIcon, activity.getString(Strings.tooEarlyTitle)
                            , activity.getString(Strings.tooEarlyMessage, activity.getString(Strings.adsOffAction))
                            , new String[]{activity.getString(Strings.acknowledgeButton)}, null)
                            .disableCancelable()
                            .setForceStackButtons(true);
                    return true;
                }
            }
        }

        oDialogPromise.whenResolved(result -> {
            onStateChanged(result);
        });

        return false;
    }

    private void onStateChanged(Object result) {
        refresh();
    }

    /**
     * Sets resumed before refreshing so later onResume calls refresh too, and registers for point
     * changes. onHide undoes both.
     */
    @Override
    public void onShow() {
        resumed = true;
        refresh();
        AccessManager premiumPointsManager = Monetizer.getPremiumPointsManager();
        if (premiumPointsManager != null) {
            premiumPointsManager.addListener(this);
        }
    }

    @Override
    public void onHide() {
        // Clears the flag and unregisters the listener added in onShow, so a hidden page does not
        // refresh on resume or on point changes.
        resumed = false;
        AccessManager premiumPointsManager = Monetizer.getPremiumPointsManager();
        if (premiumPointsManager != null) {
            premiumPointsManager.removeListener(this);
        }
    }

}
