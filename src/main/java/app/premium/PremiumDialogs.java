/*
 * Builds and wires the monetization dialogs: premium-feature gates, points and rewarded-ad
 * prompts, the ads-plan opt-in, trial restore and overview, and licence and product purchase
 * dialogs. The public create methods build HTML messages from string resources and the current
 * Monetizer state. They fill button arrays by position (positive, negative, neutral) and attach
 * small private handlers as lambdas, so most behaviour lives in the on...Click and on...Shown
 * methods. Asynchronous work (rewarded ads, product prices, trial restore, plan activation)
 * returns promises, and most of their handlers touch a dialog only while it is still shown.
 * Several flows re-show a dialog after an update prompt or a settings detour, and connectivity
 * listeners are added on show and removed on dismiss or after a delay.
 */
package app.premium;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.dialogs.InfoDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.QcmExportDialog;
import app.events2.ActivityTaskScheduler;
import app.events2.ConnectivityReceiver;
import app.events2.EventBus;
import app.events2.LinkHandler;
import app.events2.TextFormatter;
import app.monetization.util.MonetizationText;
import network.ConnectionInfo;
import app.editor.session.ActivityRegistry;
import progress.ProgressIndicator;
import app.callback.Callback2;
import promise.Promise;
import app.resid.DimenIds;
import app.resid.DrawableIds;
import app.resid.IntegerIds;
import app.resid.ResourceIds;
import app.storage.FileUris;
import app.util.CommonUtils;
import app.util.DecodingPromise;
import app.util.FileUtils2;
import app.util.HtmlUtils;
import app.util.ParcelableHolder;
import app.util.ProgressTasks;
import app.util.PromiseUtils;
import app.util.PromiseWaiter;
import app.util.ResultPromise;
import app.util.Triplet;
import app.util2.DeviceUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.monetizations.core.TrialRecord;
import com.solrozo.qcm.utils.FeatureUsageAnalyzer;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.solrozo.qcm.utils.TextCodec;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Declared abstract, so it cannot be instantiated directly. Every method here is static, and the
 * nested types are used by the dialogs below.
 */
public abstract class PremiumDialogs {

    /**
     * Asks the monetization configuration for the product reward settings and passes in a default
     * built here: interstitial-ad rewards turned off and a suggestion interval of 60000 ms.
     * onAdsPlanResult installs the returned configuration after the ads plan has been activated.
     */
    public static Monetizer.RewardConfiguration getRewardConfiguration() {
        return QcmMaker.getInstance().getMonetizationConfiguration().getProductRewardConfiguration(
                new Monetizer.RewardConfiguration.RewardConfigurationBuilder()
                        .setRewardForInterstitialAdsSupported(false)
                        .setInterstitialAdSuggestionIntervalMillisec(60000L)
                        .build());
    }

    /**
     * Failure path of the price lookup started in onPurchaseDialogShown. The Buy button, disabled
     * while the price loads, is enabled again, and its click now opens the billing screen's
     * features page instead of buying directly. The button is null-checked because getButton can
     * return no view.
     */
    private static void onProductDetailsFailed(MessageDialog dialog, FragmentActivity activity, Throwable error) {
        error.printStackTrace();
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(true);
        }
        dialog.addClickListener((clicked, which) -> openFeaturesOnPositive(activity, clicked, which));
    }

    /**
     * Overload chain: each shorter createPremiumFeatureDialog fills the missing trailing arguments
     * with null until the six-argument version chooses which gate to build.
     */
    public static MessageDialog createPremiumFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description) {
        return createPremiumFeatureDialog(activity, feature, featureInfo, description, null);
    }

    /**
     * Enables a rewarded-ad button lazily. The dialog is shown with the button disabled, and this
     * waits on Monetizer.loadRewardedAd, passing 10000L to PromiseWaiter.whenResolved. A loaded
     * reward goes to onRewardedAdLoaded. Both rejection and cancellation end in onNoAdAvailable;
     * cancellation arrives there as a TimeoutException built by rejectWithTimeout.
     */
    static void loadRewardedAdForDialog(MessageDialog dialog, FragmentActivity activity, String message, int button) {
        Promise.PromiseCallback onFailure = error -> onNoAdAvailable(dialog, message, activity, button, (Throwable) error);
        PromiseWaiter.whenResolved(Monetizer.loadRewardedAd(),
                        reward -> onRewardedAdLoaded(dialog, button, activity, (AdManager.RewardItem) reward), 10000L)
                .onRejected(onFailure)
                .onCancelled(cancelled -> rejectWithTimeout(onFailure, (Void) cancelled));
    }

    /**
     * Show listener for the Buy button of createPremiumRequiredDialog. It disables the button,
     * derives the feature's access SKU from the feature name and its info holder, and fetches that
     * product. The button is then either labelled with its price (onFeaturePriceLoaded) or
     * redirected to the features page (onProductDetailsFailed).
     */
    private static void onPurchaseDialogShown(MessageDialog dialog, String feature, ParcelableHolder featureInfo, FragmentActivity activity, DialogInterface dialogInterface) {
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(false);
        }
        String sku = MonetizationText.getFeatureAccessKey(feature, featureInfo);
        BillingProductManager.getInstance().fetchProduct(sku)
                .onResolved(details -> onFeaturePriceLoaded(dialog, activity, (ProductDetails) details))
                .onRejected(error -> onProductDetailsFailed(dialog, activity, (Throwable) error));
    }

    public static MessageDialog createPremiumFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description, LinkPosition descPosition) {
        return createPremiumFeatureDialog(activity, feature, featureInfo, description, descPosition, null);
    }

    /**
     * Turns a feature usage report into the billing products the user would need. Each entry type
     * maps to a SKU suffix, which is prefixed with "feature_access_". For example, a type 1 entry
     * with value "x" gives "feature_access_qcm_type_x", type 2 gives
     * "feature_access_edit_ambiance_soundtrack", and types 4 and 5 both give
     * "feature_access_proposals_randomization".
     */
    private static List getMatchingFeatureProducts(FeatureUsageAnalyzer.Report report, List products) {
        List matchingProducts = new ArrayList<>();
        List featureSkus = new ArrayList<>();
        String sku = null;
        for (FeatureUsageAnalyzer.Entry entry : (List<FeatureUsageAnalyzer.Entry>) report.getEntries()) {
            switch (entry.getType()) {
                case 1:
                    // A type 1 entry without a value produces no SKU, so nothing is added for it.
                    if (entry.value == null) {
                        sku = null;
                        break;
                    }
                    sku = "qcm_type_" + entry.value;
                    break;
                case 2:
                    sku = "edit_ambiance_soundtrack";
                    break;
                case 4:
                case 5:
                    sku = "proposals_randomization";
                    break;
                case 6:
                    sku = "proposal_input_help";
                    break;
                case 7:
                    sku = "proposal_case_sensitiveness";
                    break;
                case 8:
                    sku = "qcm_proposal_media_images";
                    break;
                case 9:
                    sku = "qcm_proposal_media_sounds";
                    break;
                case 10:
                    sku = "answer_eval_type";
                    break;
                default:
                    break;
            }
            if (sku != null) {
                sku = "feature_access_" + sku;
                featureSkus.add(sku);
            }
        }
        // The result follows the report's order, not the product list's. Each SKU is added at most
        // once, even when several entries or several products share it. SKUs without a matching
        // product are dropped, so the result can be an empty list.
        List addedSkus = new ArrayList<>();
        for (String featureSku : (List<String>) featureSkus) {
            for (PremiumFeatureProduct product : (List<PremiumFeatureProduct>) products) {
                if (Objects.equals(featureSku, product.getSku()) && !addedSkus.contains(featureSku)) {
                    addedSkus.add(featureSku);
                    matchingProducts.add(product);
                }
            }
        }
        return matchingProducts;
    }

    /**
     * Only the positive button, which createFeatureProductsDialog labels Upgrade, opens the
     * billing products screen. The optional Close button and other values do nothing here.
     */
    private static void onProductListButtonClick(FragmentActivity activity, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.start(activity);
        }
    }

    /**
     * Chooses the gate for a premium feature. With premium points on, a feature listed as an
     * ads-based free grant gets the internet-requiring ads dialog when the configuration asks for
     * internet; every other feature gets the points dialog. Without points, a non-null feature
     * with feature purchase enabled gets the premium-required dialog, which offers Buy. Anything
     * else, including a null feature, gets the plain premium-only dialog.
     */
    public static MessageDialog createPremiumFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description, LinkPosition descPosition, String message) {
        if (Monetizer.isPremiumPointsEnabled()) {
            MonetizationConfiguration configuration = Monetizer.getConfiguration();
            // A null configuration skips the ads-based branch and falls to the points dialog.
            if (configuration != null && configuration.shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet()
                    && configuration.getAdsBasedFreeGrantedFeatureNames().contains(feature)) {
                return createAdsBasedFeatureDialog(activity, feature, featureInfo, description, descPosition, message);
            }
            return createPointsBasedFeatureDialog(activity, feature, featureInfo, description, descPosition, message);
        }
        if (Monetizer.isFeaturePurchaseEnabled() && feature != null) {
            return createPremiumRequiredDialog(activity, feature, featureInfo, null, description, descPosition, message);
        }
        return createPremiumOnlyDialog(activity, description, descPosition);
    }

    /**
     * Gets the point cost of the one-day temporary licence by dispatching an event that carries an
     * empty holder for a subscriber to fill. If nothing stores an Integer in the holder, the cost
     * is 50.
     */
    static int getTemporaryLicencePointCost() {
        Object[] args = new Object[1];
        ParcelableHolder holder = new ParcelableHolder();
        args[0] = holder;
        EventBus.getInstance().dispatch("get_temporary_1_day_licence_point_cost", args);
        return (Integer) holder.getValueOfTypeOr(Integer.class, 50);
    }

    /**
     * Runs after a purchase made from the product picker. The bought product leaves the list, and
     * the picker is dismissed once no products remain selectable.
     */
    private static void onFeaturePurchased(ProductPickerDialog dialog, ProductDetails product, BillingManager.PurchaseInfo purchase) {
        dialog.removeProduct(product);
        if (dialog.isSelectionEmpty()) {
            dialog.dismiss();
        }
    }

    /**
     * Defaults requireInternet to true, so an offline device gets the internet-required dialog
     * instead of the opt-in.
     */
    public static MessageDialog createAdsPlanOptInDialog(FragmentActivity activity, Callback2 callback, boolean showPlansButton) {
        return createAdsPlanOptInDialog(activity, callback, showPlansButton, true);
    }

    /**
     * Shows the same dialog instance again in the activity. It is the action of the update dialog
     * that purchaseFeature shows when offline.
     */
    private static void reshowAdsDialog(MessageDialog dialog, FragmentActivity activity) {
        dialog.showIn(activity);
    }

    /**
     * Clicking an item in the product picker starts the purchase flow for that product's SKU and
     * SKU type. Only a resolved purchase reaches onFeaturePurchased; a rejected one leaves the
     * picker unchanged.
     */
    private static void onFeatureProductClicked(FragmentActivity activity, ProductPickerDialog dialog, ProductDetails product, int position) {
        PurchaseActivity.purchaseForResult(activity, product.getSku(), product.getSkuType())
                .onResolved(purchase -> onFeaturePurchased(dialog, product, (BillingManager.PurchaseInfo) purchase));
    }

    /**
     * Builds the ads-plan opt-in. When requireInternet is set and the device is offline, it
     * returns the generic update dialog with the internet-required message and hint instead.
     * Otherwise the body describes one of two plans: the free plan when no ads plan is active and
     * no trial can be started, or the premium plan summary in every other case. It also adds a
     * consent notice while the ad manager is not initialized.
     */
    public static MessageDialog createAdsPlanOptInDialog(FragmentActivity activity, Callback2 callback, boolean showPlansButton, boolean requireInternet) {
        if (requireInternet && !ConnectionInfo.isConnected(activity)) {
            return QcmDialogs.createUpdateDialog(activity).setPositiveText(activity.getString(ResourceIds.ok))
                    .setMessage(activity.getString(ResourceIds.internet_required_message) + "\n\n" + activity.getString(ResourceIds.internet_required_hint));
        }
        AdManager adManager = AdManager.getInstance();
        String intro = activity.getString(ResourceIds.ads_plan_intro) + " ";
        String text;
        String planName;
        // In the free-plan text, StringUtils2 replaces the trailing punctuation of the features
        // string with "; ", and the limitations string follows in lower case.
        if (!Monetizer.isAdsPlanActive() && (!Monetizer.isTrialEnabled() || !Monetizer.isTrialAvailable())) {
            text = intro + StringUtils2.replaceTrailingPunctuation(activity.getString(ResourceIds.ads_plan_features), "; ")
                    + activity.getString(ResourceIds.ads_plan_limitations).toLowerCase();
            planName = activity.getString(ResourceIds.free_plan_name);
        } else {
            text = intro + activity.getString(ResourceIds.ads_plan_summary);
            planName = activity.getString(ResourceIds.premium_plan_name);
        }
        String message = text + "<br/><br/>";
        message = message + activity.getString(ResourceIds.ads_plan_upgrade_hint, planName);
        if (!adManager.isInitialized()) {
            message = message + "<br/><br/>";
            message = message + "<font color='#ffa726'>" + activity.getString(ResourceIds.ads_consent_required_notice) + "</font>";
        }
        // A null middle entry leaves out the see-plans button when showPlansButton is false. The
        // choice that reaches onAdsPlanOptInChoice is the bit mask described there.
        String[] buttons = {activity.getString(ResourceIds.ads_plan_accept),
                showPlansButton ? activity.getString(ResourceIds.ads_plan_see_plans) : null,
                activity.getString(ResourceIds.not_now)};
        CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, DrawableIds.ic_ads_plan, activity.getString(ResourceIds.ads_plan_title),
                message, activity.getString(ResourceIds.confirm_checkbox_label), buttons,
                choice -> onAdsPlanOptInChoice(adManager, activity, callback, (Integer) choice));
        // Cancelling, for example with back, logs the same hesitation event as Not now but shows
        // the canceled toast instead of the declined one.
        dialog.addCancelListener(dialogInterface -> onAdsPlanOptInCanceled(activity, dialogInterface));
        dialog.clearAction().setJustificationMode(1).setForceStackButtons(true);
        // On show, onOptInDialogShown replaces the positive button's click handler, so accepting
        // requires the confirmation checkbox to be ticked.
        dialog.addShowListener(dialogInterface -> onOptInDialogShown(dialog, activity, dialogInterface));
        return dialog;
    }

    /**
     * Starts an in-app purchase of the SKU when online. When offline, it shows the update dialog
     * with an action that re-shows the ads dialog.
     */
    private static void purchaseFeature(FragmentActivity activity, String sku, MessageDialog dialog) {
        if (ConnectionInfo.isConnected(activity)) {
            PurchaseActivity.startPurchaseActivityWithCallbacks(activity, sku, "inapp", null, null);
        } else {
            QcmDialogs.createUpdateDialogWithAction(activity, () -> reshowAdsDialog(dialog, activity));
        }
    }

    /**
     * Builds the trial overview dialog again. It is the retry that onTrialRequestFailed runs once
     * its update dialog is dismissed.
     */
    private static void retryTrialOverview(FragmentActivity activity) {
        createTrialOverviewDialog(activity);
    }

    /**
     * Without a listener, button clicks are handled only by the dialog's own callback, and
     * cancelling reports nothing.
     */
    public static MessageDialog createWatchAdsDialog(FragmentActivity activity, int reference) {
        return createWatchAdsDialog(activity, reference, null);
    }

    /**
     * Brings the ads-based feature dialog back when the remove-ads bottom sheet opened from it is
     * cancelled.
     */
    private static void reshowAdsDialogOnCancel(MessageDialog dialog, FragmentActivity activity, DialogInterface dialogInterface) {
        dialog.showIn(activity);
    }

    private static void runOnDismiss(Runnable runnable, DialogInterface dialogInterface) {
        runnable.run();
    }

    /**
     * Rewarded-ad prompt for earning points. The message shows the reference value and the current
     * AccessManager balance, truncated to int. Watch ad stays disabled until
     * loadRewardedAdForDialog finds an ad. A supplied ClickListener receives every button click,
     * and on cancel it receives 5, which differs from the negative DialogInterface button
     * constants. Its boolean result is ignored here.
     */
    public static MessageDialog createWatchAdsDialog(FragmentActivity activity, int reference, ClickListener listener) {
        int balance = (int) AccessManager.getInstance().getAmount();
        String message = new StringBuilder().append(activity.getString(ResourceIds.watch_ads_reward_message)).append("\n\n")
                .append(activity.getString(ResourceIds.watch_ads_reward_points_format, reference, balance)).append("\n\n")
                .append(activity.getString(ResourceIds.watch_ads_reward_hint)).toString();
        // Buttons map by position: index 0 is the positive Watch ad button and index 1 the
        // negative Upgrade button, which is why onChoice tests BUTTON_NEGATIVE to open the
        // products screen.
        MessageDialog dialog = InfoDialog.create(activity, activity.getString(ResourceIds.earn_points_title), message,
                new String[]{activity.getString(ResourceIds.watch_ad), activity.getString(ResourceIds.upgrade)},
                new Callback2() {
                    public void onChoice(Integer choice) {
                        if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openProductActivity(activity);
                        }
                    }

                    // InfoDialog reports the choice through onComplete as an Object; forwarding it
                    // keeps the Integer handling in onChoice.
                    @Override
                    public void onComplete(Object result) {
                        onChoice((Integer) result);
                    }
                });
        dialog.setLockOrientation(true);
        // Runs once the dialog is on screen and its message view and buttons exist. The text is
        // set to 15 sp and the button disabled before the ad request starts, so a dialog that is
        // never shown never requests an ad.
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                PremiumDialogs.loadRewardedAdForDialog(dialog, activity, message, DialogInterface.BUTTON_POSITIVE);
            }
        });
        // The caller's listener is added alongside the dialog's own callback, so both see each
        // click.
        if (listener != null) {
            dialog.addClickListener(new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog clicked, int which) {
                    listener.onClick(clicked, which);
                }
            });
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.onClick(dialog, 5);
                }
            });
        }
        return dialog;
    }

    /**
     * Handles the ads-based feature dialog's buttons. Positive opens the connectivity settings.
     * Negative opens the remove-ads bottom sheet and re-shows this dialog if the sheet is
     * cancelled. Neutral Upgrade is handled by the dialog callback. Every click is logged by
     * absolute button value; for example BUTTON_NEGATIVE (-2) logs "unlock_ads_feature_2".
     */
    private static void onAdsFeatureButtonClick(Runnable enableInternet, FragmentActivity activity, MessageDialog dialog, MessageDialog clicked, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            enableInternet.run();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            RemoveAdsBottomSheetDialog.create(activity).addFlags(16)
                    .addCancelListener(dialogInterface -> reshowAdsDialogOnCancel(dialog, activity, dialogInterface));
        }
        QcmMaker.getAnalytics().logEvent("unlock_ads_feature_" + Math.abs(which));
    }

    /**
     * When the trial info request fails, it shows the update dialog and rebuilds the trial
     * overview once that dialog is dismissed. The error itself is not inspected.
     */
    private static void onTrialRequestFailed(FragmentActivity activity, Throwable error) {
        Runnable retry = () -> retryTrialOverview(activity);
        QcmDialogs.createUpdateDialog(activity).addDismissListener(dialogInterface -> runOnDismiss(retry, dialogInterface));
    }

    /**
     * Explains a failed trial restore. A TrialUnavailableException gets the unavailable message,
     * and any other error gets the generic failure message. Retry calls restoreTrial again with
     * the same callback; Cancel reports FAILED to it.
     */
    private static MessageDialog showTrialRestoreError(FragmentActivity activity, Throwable error, Callback2 callback) {
        boolean unavailable = error instanceof TrialManager.TrialUnavailableException;
        String title = activity.getString(ResourceIds.trial_restore_error_title);
        String message = activity.getString(unavailable ? ResourceIds.trial_unavailable_message : ResourceIds.trial_restore_failed_message);
        return DialogHelper.create(activity, DrawableIds.ic_trial_error, title, message,
                new String[]{activity.getString(ResourceIds.retry), activity.getString(ResourceIds.cancel)},
                (dialog, which) -> onTrialRestoreErrorChoice(activity, callback, dialog, which));
    }

    /**
     * Connectivity listener of the ads-based dialog. When a connection is reported, it toasts and
     * dismisses the dialog if the dialog is still shown, since that dialog asked for internet. A
     * false report is ignored, and the listener stays registered until the dialog's dismissal
     * removes it.
     */
    private static void onConnectivityRestored(FragmentActivity activity, MessageDialog dialog, boolean connected) {
        if (connected) {
            ToastHelper.makeToastFromResource(activity, ResourceIds.internet_connected, Toast.LENGTH_SHORT).show();
            if (dialog.isShown()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Positive (Try for free) requests the trial info dialog without forcing it, so an offline
     * device with no remote duration gets a rejection and then the update dialog. Any other choice
     * opens the products screen.
     */
    private static void onTrialInfoButtonClick(FragmentActivity activity, Integer choice) {
        if (choice.intValue() == DialogInterface.BUTTON_POSITIVE) {
            requestTrialInfoDialog(activity, false).onRejected(error -> onTrialRequestFailed(activity, (Throwable) error));
        } else {
            Monetizer.openProductActivity(activity);
        }
    }

    /**
     * Shown when a restored trial has 60000 ms or less left (see onTrialRestored). A record with
     * more than one attempt adds the attempt count and the next attempt time to the message;
     * otherwise the plain initialized text is used. The record cannot be null in the first case
     * because a null record gives an attemptCount of 0.
     */
    private static void showTrialInitializedDialog(FragmentActivity activity, TrialRecord record, Callback2 callback) {
        int attemptCount;
        if (record != null) {
            attemptCount = record.getAttemptCount();
        } else {
            attemptCount = 0;
        }
        String status;
        if (attemptCount > 1) {
            String nextAttempt = CommonUtils.formatDateTime(record.getNextAttemptTime(), null);
            status = activity.getString(ResourceIds.trial_already_initialized_format, attemptCount, nextAttempt);
        } else {
            status = activity.getString(ResourceIds.trial_initialized);
        }
        String message = status + " " + activity.getString(ResourceIds.trial_initialized_details) + "<br/><br/>"
                + activity.getString(ResourceIds.trial_initialized_hint);
        // The dialog is not cancelable. OK logs the trial initialization and reports INITIALIZED,
        // while a link click shows a wait toast and opens the products screen without reporting an
        // outcome.
        DialogHelper.create(activity, DrawableIds.ic_trial, activity.getString(ResourceIds.trial_title), message,
                        new String[]{activity.getString(ResourceIds.ok)},
                        (dialog, which) -> onTrialInitializedChoice(activity, callback, dialog, which))
                .setForceStackButtons(true).setLinkListener(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String namespace, LinkHandler.LinkInfo info, String link) {
                        ToastHelper.makeToastFromResource(activity, ResourceIds.please_wait, Toast.LENGTH_LONG).show();
                        Monetizer.openProductActivity(activity);
                    }

                    @Override
                    public void onLongClick(String link) {
                    }
                }).setIconSize(25).setCancelable(false);
    }

    /**
     * Dismiss listener that unregisters the connectivity listener added in onAdsDialogShown, so
     * the listener does not outlive the dialog.
     */
    private static void removeNetworkListener(ConnectivityReceiver.NetworkListener listener, DialogInterface dialogInterface) {
        ConnectivityReceiver.removeListener(listener);
    }

    /**
     * Single Upgrade button of the trial overview: any choice opens the products screen.
     */
    private static void openProductsOnClick(FragmentActivity activity, Integer choice) {
        Monetizer.openProductActivity(activity);
    }

    /**
     * Shows the result of a successful restore. The restore time is formatted as a date. The
     * status is one of three texts: expired text in a colour tag (licence or trial), a
     * remaining-days count when it is above 0, or the active text. Newlines in the formatted
     * resource become <br/> because the message is HTML.
     */
    private static void showTrialRestoredDialog(FragmentActivity activity, int remainingDays, boolean expired, Callback2 callback) {
        Date date = new Date(Monetizer.getTrialManager().getRestoreTimeMillis());
        String formattedDate = new SimpleDateFormat("yyy/MM/dd").format(date);
        String title = activity.getString(expired ? ResourceIds.trial_expired_title : ResourceIds.trial_restored_title);
        String status = expired
                ? activity.getString(ResourceIds.trial_expired_status_format,
                new StringBuilder().append("<font color=\"#D6423F\">")
                        .append(HtmlUtils.escape(activity.getString(Monetizer.isLicenceExpired() ? ResourceIds.licence_expired : ResourceIds.trial_expired)))
                        .append("</font>").toString())
                : remainingDays > 0 ? activity.getString(ResourceIds.trial_remaining_days_format, "" + remainingDays)
                : activity.getString(ResourceIds.trial_active);
        String message = activity.getString(ResourceIds.trial_restored_message_format, formattedDate, status).replaceAll("\\n", "<br/>");
        // The slots are positive, negative and neutral. The negative slot stays null unless the
        // expired view offers Continue with ads, and a present middle button forces stacked
        // buttons.
        String[] buttons = new String[3];
        if (expired) {
            buttons[0] = activity.getString(ResourceIds.continue_limited);
            if (Monetizer.isAdsBasedPlanEnabled() && !Monetizer.isPremiumPointsEnabled()) {
                buttons[1] = activity.getString(ResourceIds.continue_with_ads);
            }
            buttons[2] = activity.getString(ResourceIds.upgrade);
        } else {
            buttons[0] = activity.getString(ResourceIds.continue_action);
            buttons[2] = activity.getString(ResourceIds.go_premium);
        }
        MessageDialog dialog = DialogHelper.create(activity, expired ? DrawableIds.ic_expired : DrawableIds.ic_success, title, message, buttons,
                (clicked, which) -> onTrialRestoredChoice(callback, expired, activity, clicked, which)).setScrollable(true);
        if (buttons[1] != null) {
            dialog.setForceStackButtons(true);
        }
        // The LinkMovementMethod makes links in the message clickable, and touching outside does
        // not dismiss the dialog.
        dialog.setLinkMovementMethod(new LinkMovementMethod()).setCanceledOnTouchOutside(false).update();
        // The logged action is "trial_recovered_exp_true" or "trial_recovered_exp_false".
        QcmMaker.getAnalytics().logAction("trial_recovered_exp_" + expired);
        // After a licence expiry, the three listed ad triggers are muted, with 180000L passed to
        // muteAdTriggers.
        if (Monetizer.isLicenceExpired()) {
            Monetizer.muteAdTriggers(new String[]{"premium_feature_used", "edit_saving", "edit_cancellation"}, 180000L);
        }
    }

    /**
     * Connectivity is watched only when the dialog appears while offline. The dismiss listener is
     * added before registration, so the network listener is always paired with a removal.
     */
    private static void onAdsDialogShown(FragmentActivity activity, MessageDialog dialog, DialogInterface dialogInterface) {
        if (!ConnectionInfo.isConnected(activity)) {
            ConnectivityReceiver.NetworkListener listener = connected -> onConnectivityRestored(activity, dialog, connected);
            dialog.addDismissListener(dismissed -> removeNetworkListener(listener, dismissed));
            ConnectivityReceiver.addListener(activity, listener);
        }
    }

    /**
     * Continuation after the ad manager has initialized during the opt-in; the initialization
     * result is not used.
     */
    private static void onAdManagerInitialized(FragmentActivity activity, Callback2 callback, Object result) {
        activateAdsPlan(activity, callback);
    }

    /**
     * Builds the trial offer. The duration in days is a Firebase Remote Config value read under a
     * key produced by TextCodec.decode. A positive value becomes a quantity string for that count.
     * Otherwise the default duration text is used, but only when forced or online; else null is
     * returned, which requestTrialInfoDialog turns into a rejection.
     */
    public static MessageDialog createTrialInfoDialog(FragmentActivity activity, boolean force) {
        int durationDays = (int) FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance())
                .getLong(TextCodec.decode("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
        String duration;
        if (durationDays > 0) {
            duration = activity.getResources().getQuantityString(IntegerIds.trial_days, durationDays, Integer.valueOf(durationDays));
        } else {
            if (!force && !ConnectionInfo.isConnected(activity)) {
                return null;
            }
            duration = activity.getResources().getString(ResourceIds.trial_default_duration);
        }
        String notice = Monetizer.shouldShowTrialNotice() ? activity.getString(ResourceIds.trial_no_commitment) + " " : "";
        String message = activity.getString(ResourceIds.trial_info_message_format, duration, notice);
        boolean requireConfirmation;
        // A trial that is enabled and not yet consumed needs the confirmation checkbox and carries
        // the one-time warning.
        if (!Monetizer.isTrialConsumed() && Monetizer.isTrialEnabled()) {
            requireConfirmation = true;
        } else {
            requireConfirmation = false;
        }
        QcmMaker.getAnalytics().logTrialInfo(durationDays, activity, requireConfirmation);
        if (requireConfirmation) {
            String warning = message + "<br/><br/><font color='red'>";
            warning = warning + activity.getString(ResourceIds.trial_one_time_warning);
            warning = warning + "</font>";
            CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, DrawableIds.ic_trial_info, activity.getString(ResourceIds.trial_info_title),
                    warning, activity.getString(ResourceIds.confirm_checkbox_label),
                    new String[]{activity.getString(ResourceIds.start_trial), activity.getString(ResourceIds.not_now)},
                    choice -> onTrialInfoChoice(activity, (Integer) choice));
            // The positive button is refused until the checkbox is ticked, with the required text
            // shown as the error.
            dialog.setCheckRequired(activity.getString(ResourceIds.confirm_checkbox_required), DialogInterface.BUTTON_POSITIVE);
            dialog.clearAction().setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_medium))
                    .setJustificationMode(1).setForceStackButtons(true);
            return dialog;
        }
        // Without confirmation, the single Start trial button restores the trial at once through
        // onTrialInfoConfirmed.
        return InfoDialog.create(activity, DrawableIds.ic_trial_info, activity.getString(ResourceIds.trial_info_title), message,
                new String[]{activity.getString(ResourceIds.start_trial)},
                choice -> onTrialInfoConfirmed(activity, (Integer) choice)).clearAction().setForceStackButtons(true);
    }

    /**
     * Neutral is the Upgrade slot of the ads-based feature dialog; the other buttons go through
     * onAdsFeatureButtonClick.
     */
    private static void openProductsOnNeutral(FragmentActivity activity, Integer choice) {
        if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
            Monetizer.openProductActivity(activity);
        }
    }

    private static void showInitErrorToast(FragmentActivity activity, Throwable error) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.action_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used 1000L after returning from the settings screen when the device is already connected.
     */
    private static void showConnectedToast(Activity activity) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.internet_connected, Toast.LENGTH_SHORT).show();
    }

    // The choice is a bit mask: 1 accepts the ads plan, 2 opens the plans.
    private static void onAdsPlanOptInChoice(AdManager adManager, FragmentActivity activity, Callback2 callback, Integer choice) {
        // Accept wins if both bits are set. An uninitialized ad manager is initialized first, with
        // a provider returning a promise already resolved with the activity. The plan is activated
        // only after that succeeds, and a failure shows a toast.
        if ((choice.intValue() & 1) == 1) {
            if (adManager.isInitialized()) {
                activateAdsPlan(activity, callback);
            } else {
                adManager.initialize(() -> ResultPromise.newSuccessPromise(activity)).then(result -> onAdManagerInitialized(activity, callback, result))
                        .onFailure(error -> showInitErrorToast(activity, (Throwable) error));
            }
        } else if ((choice.intValue() & 2) == 2) {
            BillingProductActivity.start(activity);
        } else {
            // Neither bit set means Not now. The event name gets "_ef" unless the opt-in was shown
            // from a BillingProductActivity.
            QcmMaker.getAnalytics()
                    .logEvent(new StringBuilder().append("opt_in_ads_plan_hesitate")
                            .append(activity instanceof BillingProductActivity ? "" : "_ef").toString(), activity);
            ToastHelper.makeToastFromResource(activity, ResourceIds.ads_plan_declined, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delayed check scheduled by onActivityResumed when the device was offline on return. The
     * listener is removed whether or not it fired. The toast appears only if AdsDialogListener has
     * not already handled a change and the device is connected now; an unset holder counts as not
     * notified.
     */
    private static void onConnectivityTimeout(ConnectivityReceiver.NetworkListener listener, ParcelableHolder notified, Activity activity) {
        ConnectivityReceiver.removeListener(listener);
        if (!(Boolean) notified.getValueOfTypeOr(Boolean.class, Boolean.FALSE) && ConnectionInfo.isConnected(activity)) {
            ToastHelper.makeToastFromResource(activity, ResourceIds.internet_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the same hesitation event as Not now but shows the canceled toast instead of the
     * declined one.
     */
    private static void onAdsPlanOptInCanceled(FragmentActivity activity, DialogInterface dialogInterface) {
        QcmMaker.getAnalytics()
                .logEvent(new StringBuilder().append("opt_in_ads_plan_hesitate")
                        .append(activity instanceof BillingProductActivity ? "" : "_ef").toString(), activity);
        ToastHelper.makeToastFromResource(activity, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when an activity of the original class resumes after the settings screen. If connected,
     * it toasts after a 1000L delay. If not, an AdsDialogListener and onConnectivityTimeout share
     * a holder that starts FALSE, so at most one of them shows the connected toast, and the
     * timeout removes the listener either way.
     */
    private static void onActivityResumed(FragmentActivity activity, Activity resumedActivity, int event) {
        if (ConnectionInfo.isConnected(resumedActivity)) {
            QcmMaker.postDelayed(() -> showConnectedToast(resumedActivity), 1000L);
        } else {
            ParcelableHolder notified = new ParcelableHolder(Boolean.FALSE);
            ConnectivityReceiver.NetworkListener listener = new AdsDialogListener(notified, resumedActivity);
            ConnectivityReceiver.addListener(activity, listener);
            QcmMaker.postDelayed(() -> onConnectivityTimeout(listener, notified, resumedActivity), 5000L);
        }
    }

    private static void clearCheckError(CheckConfirmDialog dialog, CompoundButton button, boolean checked) {
        dialog.getCheckLabel().setError(null);
    }

    /**
     * Opens the system internet panel on API 29 and later, or the wireless settings screen on
     * earlier versions. It then schedules a resume callback for this activity's class so the
     * connection can be checked when the user comes back.
     */
    private static void openConnectivitySettings(FragmentActivity activity) {
        activity.startActivity(new Intent(Build.VERSION.SDK_INT >= 29 ? "android.settings.panel.action.INTERNET_CONNECTIVITY"
                : "android.settings.WIRELESS_SETTINGS"));
        ActivityTaskScheduler.ActivityCallback callback = (resumedActivity, event) -> onActivityResumed(activity, resumedActivity, event);
        ActivityTaskScheduler.scheduleCallback(activity.getApplication(), activity.getClass(), callback, ActivityTaskScheduler.RESUMED);
    }

    /**
     * Replacement click handler for the opt-in's positive button. A ticked checkbox performs the
     * real positive click, passing true to performButtonClick. Otherwise the label is made
     * focusable, shows the required error and takes focus, and a checked-change listener clears
     * the error on the next toggle.
     */
    private static void onOptInConfirmClick(CheckConfirmDialog dialog, FragmentActivity activity, View view) {
        dialog.getCheckLabel().setFocusable(true);
        dialog.getCheckLabel().setFocusableInTouchMode(true);
        if (dialog.getCheckBox().isChecked()) {
            dialog.performButtonClick(DialogInterface.BUTTON_POSITIVE, true);
        } else {
            dialog.getCheckLabel().setError(activity.getString(ResourceIds.confirm_checkbox_required));
            dialog.getCheckLabel().requestFocus();
            dialog.setOnCheckedChangeListener((button, checked) -> clearCheckError(dialog, button, checked));
        }
    }

    /**
     * Export button handler of the unlock dialog; only the button bound at creation acts. An empty
     * URI falls back to the file of an EditorContext activity, and without either nothing is
     * exported. A QException from the export dialog is printed, not shown to the user.
     */
    private static void onExportChoice(Integer exportButton, String uri, FragmentActivity activity, MessageDialog dialog, int which) {
        if (which == exportButton.intValue()) {
            QcmMaker.getAnalytics().logAction("unlock_premium_export");
            if (TextUtils.isEmpty(uri)) {
                if (activity instanceof EditorContext) {
                    uri = ((EditorContext) activity).getQcmFile().getUriString();
                } else {
                    uri = null;
                }
            }
            if (uri != null) {
                try {
                    QcmExportDialog.show(activity, uri, false, null);
                } catch (QException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void onOptInDialogShown(CheckConfirmDialog dialog, FragmentActivity activity, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onOptInConfirmClick(dialog, activity, view));
    }

    /**
     * Binds the button constant into the listener, so it reacts only to the slot it was created
     * for; createAdsExportListener and createStandardEditionListener do the same.
     */
    private static MessageDialog.ButtonListener createExportListener(String uri, FragmentActivity activity, Integer exportButton) {
        return (dialog, which) -> onExportChoice(exportButton, uri, activity, dialog, which);
    }

    private static void onTrialRestoreErrorChoice(FragmentActivity activity, Callback2 callback, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            restoreTrial(activity, callback);
        } else if (callback != null) {
            callback.onComplete(RestoreOutcome.FAILED);
        }
    }

    /**
     * Opens the billing screen on its ads page when the bound button is the one clicked, logging
     * the choice first.
     */
    private static void onAdsExportChoice(Integer adsButton, FragmentActivity activity, MessageDialog dialog, int which) {
        if (which == adsButton.intValue()) {
            QcmMaker.getAnalytics().logEvent("unlock_premium_export_ads", activity);
            BillingProductActivity.startWithPage(activity, "ads");
        }
    }

    /**
     * Any button counts here, because OK is the dialog's only button.
     */
    private static void onTrialInitializedChoice(FragmentActivity activity, Callback2 callback, MessageDialog dialog, int which) {
        QcmMaker.getAnalytics().logTrialInitialized(activity);
        if (callback != null) {
            callback.onComplete(RestoreOutcome.INITIALIZED);
        }
    }

    private static MessageDialog.ButtonListener createAdsExportListener(FragmentActivity activity, Integer adsButton) {
        return (dialog, which) -> onAdsExportChoice(adsButton, activity, dialog, which);
    }

    /**
     * Positive reports RESTORED_TO_LIMITED for an expired trial, or RESTORED_TO_CONTINUE
     * otherwise. Negative (Continue with ads) and neutral also open the billing screen on the ads
     * page or the default page. With a null callback nothing here runs, including the billing
     * screens.
     */
    private static void onTrialRestoredChoice(Callback2 callback, boolean expired, FragmentActivity activity, MessageDialog dialog, int which) {
        if (callback != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                callback.onComplete(expired ? RestoreOutcome.RESTORED_TO_LIMITED : RestoreOutcome.RESTORED_TO_CONTINUE);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                callback.onComplete(RestoreOutcome.RESTORED_TO_CONTINUE_WITH_ADS);
                BillingProductActivity.startWithPage(activity, "ads");
            } else {
                callback.onComplete(RestoreOutcome.RESTORED_TO_SWITCH_TO_PREMIUM);
                BillingProductActivity.start(activity);
            }
        }
    }

    /**
     * Standard-edition button. When that edition is installed and the file is local (no scheme,
     * the file scheme, or a local URI by FileUtils2), a file path is turned into a content URI. It
     * is then sent to the edition's routing activity with read permission in a new task. The
     * original string and the path travel as extras. In every other case the edition's store page
     * opens.
     */
    private static void onStandardEditionChoice(Integer button, FragmentActivity activity, String uriString, MessageDialog dialog, int which) {
        if (which == button.intValue()) {
            QcmMaker.getAnalytics().logEvent("unlock_premium_get_std", activity);
            Uri uri = Uri.parse(uriString);
            if (QcmMaker.isStandardEditionInstalled() && (uri.getScheme() == null || "file".equals(uri.getScheme()) || FileUtils2.isLocalUri(activity, uri))) {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    uri = FileUris.toContentUri(new File(uri.getPath()));
                }
                Intent intent = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("qcm_file_uri", uriString).putExtra("file_path", uri.getPath())
                        .setComponent(new ComponentName("com.solrozo.qcm.maker", UriRoutingActivity.class.getCanonicalName()));
                activity.startActivity(intent);
                // The routing callback is invoked directly with the intent it was meant to
                // receive; it only shows a please-wait toast.
                new RoutingCallback(activity).onPromise(intent);
            } else {
                QcmMaker.openStandardEditionStore();
            }
        }
    }

    /**
     * Continuation after the ad manager has initialized for a trial restore; the result is not
     * used.
     */
    private static void onAdManagerReadyForTrial(FragmentActivity activity, Object result) {
        restoreTrial(activity);
    }

    private static MessageDialog.ButtonListener createStandardEditionListener(FragmentActivity activity, String uri, Integer button) {
        return (dialog, which) -> onStandardEditionChoice(button, activity, uri, dialog, which);
    }

    private static void showTrialInitErrorToast(FragmentActivity activity, Throwable error) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.action_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Points dialog buttons: neutral (Upgrade) opens products, and negative exchanges points for a
     * premium pass. Positive (Buy) is handled by onPointsLicenceChoice.
     */
    private static void onPointsDialogChoice(FragmentActivity activity, Integer choice) {
        if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
            Monetizer.openProductActivity(activity);
        } else if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
            requestPremiumPass(activity);
        }
    }

    /**
     * Bit 1 of the confirmation dialog's choice starts the restore, initializing the ad manager
     * first if needed. A choice without that bit does nothing.
     */
    private static void onTrialInfoChoice(FragmentActivity activity, Integer choice) {
        if ((choice.intValue() & 1) == 1) {
            AdManager adManager = AdManager.getInstance();
            if (adManager.isInitialized()) {
                restoreTrial(activity);
            } else {
                adManager.initialize(() -> ResultPromise.newSuccessPromise(activity)).then(result -> onAdManagerReadyForTrial(activity, result))
                        .onFailure(error -> showTrialInitErrorToast(activity, (Throwable) error));
            }
        }
    }

    private static void reshowPointsDialog(MessageDialog dialog, FragmentActivity activity) {
        dialog.showIn(activity);
    }

    private static void onTrialInfoConfirmed(FragmentActivity activity, Integer choice) {
        restoreTrial(activity);
    }

    /**
     * Positive (Buy) purchases the feature SKU when online. When offline, the update dialog's
     * action re-shows this points dialog.
     */
    private static void onPointsLicenceChoice(FragmentActivity activity, String sku, MessageDialog dialog, MessageDialog clicked, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (ConnectionInfo.isConnected(activity)) {
                PurchaseActivity.startPurchaseActivityWithCallbacks(activity, sku, "inapp", null, null);
            } else {
                QcmDialogs.createUpdateDialogWithAction(activity, () -> reshowPointsDialog(dialog, activity));
            }
        }
    }

    /**
     * Exchanges points for an ads-free period behind a progress dialog that cannot be cancelled.
     * On rejection the points registration dialog is built with a cost of 10 and the current
     * balance. Its message is replaced by the failure and cost text, and its negative button is
     * removed. On settle the progress is cancelled only if it is still showing and the activity is
     * not finishing.
     */
    static Promise requestAdsQuietness(FragmentActivity activity) {
        ProgressDialogFragment progress = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.please_wait));
        progress.setOrientationLocked(true);
        progress.setCancelable(false);
        return Monetizer.requestExchangeAdsFree().onRejected(new Promise.PromiseCallback() {
            public void onError(Throwable error) {
                PremiumDialogs.createPointsRegistrationDialog(activity, "request_ads_quietness", null, 10, (int) Monetizer.getPremiumPointsManager().getAmount(), null)
                        .setMessage(activity.getString(ResourceIds.exchange_failed) + "\n\n" + activity.getString(ResourceIds.ads_quietness_cost_format, Integer.valueOf(10)))
                        .setNegativeText(null).setForceStackButtons(true);
            }

            @Override
            public void onPromise(Object result) {
                // The promise library calls onPromise with an Object; forwarding to the typed
                // method applies the cast. The other anonymous callbacks here follow the same
                // pattern.
                onError((Throwable) result);
            }
        }).onSettled(new Promise.PromiseCallback() {
            public void onSettled(Promise.PromiseResult result) {
                if (progress.isShowingDialog() && !activity.isFinishing()) {
                    progress.cancel2();
                }
            }

            @Override
            public void onPromise(Object result) {
                onSettled((Promise.PromiseResult) result);
            }
        });
    }

    /**
     * Price label for the points dialog's Buy button, built as the buy text followed by "(price
     * currency)", for example "(2.99 EUR)". The button is made visible only if the dialog is still
     * shown.
     */
    private static void showFeaturePrice(MessageDialog dialog, FragmentActivity activity, ProductDetails details) {
        if (dialog != null && dialog.isShown()) {
            String price = details.getDisplayablePrice() + " " + details.getCurrency();
            dialog.setPositiveText(activity.getString(ResourceIds.buy) + " (" + price + ")");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as requestAdsQuietness, but for the premium pass exchange. The cost is read once
     * from getTemporaryLicencePointCost before the request, so the failure message shows the same
     * value the buttons used.
     */
    static Promise requestPremiumPass(FragmentActivity activity) {
        ProgressDialogFragment progress = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.please_wait));
        progress.setOrientationLocked(true);
        progress.setCancelable(false);
        int cost = getTemporaryLicencePointCost();
        return Monetizer.requestExchangePremiumPass().onRejected(new Promise.PromiseCallback() {
            public void onError(Throwable error) {
                PremiumDialogs.createPointsRegistrationDialog(activity, "request_registered_lc", null, cost, (int) Monetizer.getPremiumPointsManager().getAmount(), null)
                        .setMessage(activity.getString(ResourceIds.exchange_failed) + "<br/><br/>" + activity.getString(ResourceIds.premium_pass_cost_format, Integer.valueOf(cost)))
                        .clearAction().setNegativeText(null).setForceStackButtons(true);
            }

            @Override
            public void onPromise(Object result) {
                onError((Throwable) result);
            }
        }).onSettled(new Promise.PromiseCallback() {
            public void onSettled(Promise.PromiseResult result) {
                if (progress.isShowingDialog() && !activity.isFinishing()) {
                    progress.cancel2();
                }
            }

            @Override
            public void onPromise(Object result) {
                onSettled((Promise.PromiseResult) result);
            }
        });
    }

    /**
     * When purchase is enabled, the Buy label gets the price after the product fetch. A failed
     * fetch is not handled here and leaves the button as it was.
     */
    private static void onPointsDialogShown(String sku, MessageDialog dialog, FragmentActivity activity, DialogInterface dialogInterface) {
        BillingProductManager.getInstance().fetchProduct(sku)
                .onResolved(details -> showFeaturePrice(dialog, activity, (ProductDetails) details));
    }

    public static Promise restoreTrial(FragmentActivity activity) {
        return restoreTrial(activity, null);
    }

    /**
     * Marks the ad prompt as having no ad. A red notice is appended to the original message, and
     * the button gets the short no-ad text and is hidden, so the prompt cannot be retried from
     * this dialog.
     */
    private static void onNoAdAvailable(MessageDialog dialog, String message, FragmentActivity activity, int button, Throwable error) {
        QcmMaker.getAnalytics().logAction("no_ads_available");
        dialog.setMessage(message + "<br/><br/><font color='red'>" + TextFormatter.format(activity.getString(ResourceIds.no_ad_available)) + "</font>");
        dialog.setButtonText(button, activity.getString(ResourceIds.no_ad_available_short));
        dialog.setButtonVisible(button, false);
    }

    /**
     * Restores the trial behind a ProgressDialog. Resolution picks the restored or initialized
     * dialog, rejection the error dialog with retry, and cancellation a toast with CANCELED; the
     * progress closes on settle. Outcomes pass through onRestoreOutcome before the caller's
     * callback. A missing TrialManager gives a rejected promise at once, without any UI.
     */
    public static Promise restoreTrial(FragmentActivity activity, Callback2 callback) {
        TrialManager trialManager = Monetizer.getTrialManager();
        if (trialManager == null) {
            return PromiseUtils.reject(new IllegalStateException("The TrialManager is irretrievable or Null!"));
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(ResourceIds.restoring_trial));
        // Touching outside does not cancel the progress dialog, but back still can, and that
        // cancel cancels the promise through the listener set below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Callback2 outcomeCallback = outcome -> onRestoreOutcome(activity, callback, (RestoreOutcome) outcome);
        Promise promise = trialManager.restoreTrial()
                .onResolved(record -> onTrialRestored(trialManager, activity, outcomeCallback, (TrialRecord) record))
                .onRejected(new Promise.PromiseCallback() {
                    public void onError(Throwable error) {
                        PremiumDialogs.showTrialRestoreError(activity, error, outcomeCallback);
                    }

                    @Override
                    public void onPromise(Object result) {
                        onError((Throwable) result);
                    }
                })
                .onCancelled(cancelled -> onTrialRestoreCanceled(activity, outcomeCallback, (Void) cancelled))
                .onSettled(new Promise.PromiseCallback() {
                    public void onSettled(Promise.PromiseResult result) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPromise(Object result) {
                        onSettled((Promise.PromiseResult) result);
                    }
                });
        // Set after the chain is built because the listener needs the finished promise.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                promise.cancel();
            }
        });
        return promise;
    }

    /**
     * Shows the loaded rewarded ad when the rewarded button is the one clicked.
     */
    private static void onRewardButtonClick(int button, FragmentActivity activity, AdManager.RewardItem reward, MessageDialog dialog, int which) {
        if (which == button) {
            Monetizer.showRewardedAd(activity, reward);
        }
    }

    /**
     * Resolves to the features overview dialog once the product source has produced its Triplet,
     * which the decoder turns into a dialog.
     */
    public static Promise loadPremiumFeaturesDialog(FragmentActivity activity) {
        return new DecodingPromise(BillingProductManager.getInstance().getProductSource(),
                (Decoder<MessageDialog, Triplet>) products -> buildFeaturesDialog(activity, products));
    }

    /**
     * Enables the rewarded button only while the dialog is still shown. The label gets the reward
     * amount truncated to int; for example an amount of 5.0 adds " (+5)". A click listener bound
     * to this reward is then added.
     */
    private static void onRewardedAdLoaded(MessageDialog dialog, int button, FragmentActivity activity, AdManager.RewardItem reward) {
        if (dialog != null && dialog.isShown()) {
            dialog.getButton(button).setEnabled(true);
            dialog.setButtonText(button, activity.getString(ResourceIds.watch_ad) + " (+" + (int) reward.amount + ")");
            dialog.addClickListener((clicked, which) -> onRewardButtonClick(button, activity, reward, clicked, which));
        }
    }

    /**
     * Like loadPremiumFeaturesDialog, but the picker lists only the products that match the
     * report's used features.
     */
    public static Promise showUsedFeaturesDialog(FragmentActivity activity, FeatureUsageAnalyzer.Report report) {
        Promise productsPromise = BillingProductManager.getInstance().getProductSource();
        return new DecodingPromise(productsPromise, (Decoder<MessageDialog, Triplet>) products -> buildUsedFeaturesDialog(report, activity, products));
    }

    private static void rejectWithTimeout(Promise.PromiseCallback callback, Void cancelled) {
        callback.onPromise(new TimeoutException("The ads service took too many time to provide a displayable ad."));
    }

    /**
     * Wraps createTrialInfoDialog in a promise. A dialog resolves it. Null, meaning an unknown
     * duration while offline and not forced, rejects it with IllegalStateException. Any exception
     * thrown while building rejects it with that exception.
     */
    public static Promise requestTrialInfoDialog(FragmentActivity activity, boolean force) {
        try {
            MessageDialog dialog = createTrialInfoDialog(activity, force);
            if (dialog == null) {
                return PromiseUtils.reject(new IllegalStateException("The Trial period is unknown"));
            }
            return PromiseUtils.resolve(dialog);
        } catch (Exception e) {
            return PromiseUtils.reject(e);
        }
    }

    /**
     * Only RESTORED_TO_CONTINUE_WITH_ADS is logged, and every outcome then goes to the callback
     * when one is given.
     */
    private static void onRestoreOutcome(FragmentActivity activity, Callback2 callback, RestoreOutcome outcome) {
        if (outcome == RestoreOutcome.RESTORED_TO_CONTINUE_WITH_ADS) {
            QcmMaker.getAnalytics().logEvent("request_unlock_with_ads", activity);
        }
        if (callback != null) {
            callback.onComplete(outcome);
        }
    }

    /**
     * Activates the ads plan behind a progress dialog that cannot be cancelled. The settled
     * result, whatever its state, goes to onAdsPlanResult, which also closes the progress.
     */
    private static void activateAdsPlan(FragmentActivity activity, Callback2 callback) {
        ProgressDialogFragment progress = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.please_wait));
        progress.setCancelable(false);
        Monetizer.activateAdsBasedPlan().onSettled(result -> onAdsPlanResult(activity, callback, progress, (Promise.PromiseResult) result));
    }

    /**
     * Chooses the dialog after a restore. An expired trial shows the restored dialog in expired
     * form with 0 days. Otherwise, more than 60000 ms of duration minus elapsed shows the restored
     * dialog with the remaining days; for example a 7-day duration with 2 days elapsed qualifies.
     * 60000 ms or less shows the initialized dialog.
     */
    private static void onTrialRestored(TrialManager trialManager, FragmentActivity activity, Callback2 callback, TrialRecord record) {
        if (trialManager.isExpired()) {
            showTrialRestoredDialog(activity, 0, true, callback);
        } else {
            int remainingDays = trialManager.getRemainingDays();
            long elapsed = trialManager.getElapsedMillis();
            if (trialManager.getDurationMillis() - elapsed > 60000L) {
                showTrialRestoredDialog(activity, remainingDays, false, callback);
            } else {
                showTrialInitializedDialog(activity, record, callback);
            }
        }
    }

    /**
     * Sets the selected features, then all features, then shows the dialog in the activity before
     * returning it.
     */
    public static PremiumFeaturesDialog createPremiumFeaturesDialog(FragmentActivity activity, List features, List selectedFeatures) {
        PremiumFeaturesDialog dialog = new PremiumFeaturesDialog();
        dialog.setSelectedFeatures(selectedFeatures);
        dialog.setFeatures(features);
        dialog.showIn(activity);
        return dialog;
    }

    /**
     * The toast and CANCELED come from the promise's cancellation, which the progress dialog's
     * cancel listener triggers.
     */
    private static void onTrialRestoreCanceled(FragmentActivity activity, Callback2 callback, Void cancelled) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onComplete(RestoreOutcome.CANCELED);
        }
    }

    public static MessageDialog createWatchAdsForPointsDialog(FragmentActivity activity, int reference) {
        return createWatchAdsForPointsDialog(activity, reference, null);
    }

    /**
     * The Triplet's first element is passed as the full feature list and its third as the used
     * features. More than one used feature turns on multi-selection.
     */
    private static MessageDialog buildFeaturesDialog(FragmentActivity activity, Triplet products) {
        PremiumFeaturesDialog dialog = createFeaturesOverviewDialog(activity, (List) products.first, (List) products.third);
        if (((List) products.third).size() > 1) {
            dialog.setMultiSelection(true);
        }
        return dialog;
    }

    /**
     * Same layout and flow as createWatchAdsDialog, but the message uses the registration texts. A
     * listener again receives clicks and 5 on cancel.
     */
    public static MessageDialog createWatchAdsForPointsDialog(FragmentActivity activity, int reference, ClickListener listener) {
        int balance = (int) AccessManager.getInstance().getAmount();
        String message = new StringBuilder().append(activity.getString(ResourceIds.watch_ads_registration_message)).append("\n\n")
                .append(activity.getString(ResourceIds.registration_points_format, reference, balance)).append("\n\n")
                .append(activity.getString(ResourceIds.watch_ads_reward_hint)).toString();
        MessageDialog dialog = InfoDialog.create(activity, activity.getString(ResourceIds.earn_points_title), message,
                new String[]{activity.getString(ResourceIds.watch_ad), activity.getString(ResourceIds.upgrade)},
                new Callback2() {
                    public void onChoice(Integer choice) {
                        if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openProductActivity(activity);
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onChoice((Integer) result);
                    }
                });
        dialog.setLockOrientation(true);
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                PremiumDialogs.loadRewardedAdForDialog(dialog, activity, message, DialogInterface.BUTTON_POSITIVE);
            }
        });
        if (listener != null) {
            dialog.addClickListener(new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog clicked, int which) {
                    listener.onClick(clicked, which);
                }
            });
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.onClick(dialog, 5);
                }
            });
        }
        return dialog;
    }

    /**
     * Picker of the products that match the report, shown without an icon.
     */
    private static MessageDialog buildUsedFeaturesDialog(FeatureUsageAnalyzer.Report report, FragmentActivity activity, Triplet products) {
        return createFeatureProductsDialog(activity, getMatchingFeatureProducts(report, (List) products.first)).setIconVisible(false);
    }

    /**
     * Reports a points charge. The remaining balance is the current points minus the charge; for
     * example 120 - 30 gives 90 with the plural word. A value of 1 or less uses the singular word,
     * and a missing AccessManager gives 0. A positive charge adds " (-30 pts)" to the title and
     * shows a red cost; a charge of 0 or less shows the no-cost text.
     */
    public static MessageDialog createPointsCostDialog(FragmentActivity activity, ActivityRegistry.PremiumSession charge) {
        AccessManager pointsManager = AccessManager.getInstance();
        int remaining;
        if (pointsManager != null) {
            remaining = (int) (pointsManager.getAmount() - charge.getPoints());
        } else {
            remaining = 0;
        }
        String title = activity.getString(ResourceIds.points_balance_title);
        Object[] balanceArgs = {new StringBuilder().append("<font color='#48a459'>").append(remaining).append("</font> ")
                .append(activity.getString(remaining > 1 ? ResourceIds.points_plural : ResourceIds.point_singular).toLowerCase()).toString()};
        String balance = new StringBuilder().append(activity.getString(ResourceIds.points_remaining_format, balanceArgs)).append(". ").toString();
        String costText;
        if (charge.getPoints() > 0) {
            title = title + " (-" + charge.getPoints() + " pts)";
            costText = balance + activity.getResources()
                    .getQuantityString(IntegerIds.points_cost, charge.getPoints(), "<font color='red'>" + StringUtils2.formatNumber(charge.getPoints()) + "</font>");
        } else {
            costText = balance + activity.getString(ResourceIds.points_no_cost);
        }
        int cost = getTemporaryLicencePointCost();
        String message = new StringBuilder().append(costText).append("<br/><br/>").append(activity.getString(ResourceIds.points_cost_hint))
                .append("<br/><br/>").append(activity.getString(ResourceIds.temporary_licence_hint_format, cost)).toString();
        // Buttons: positive Watch ad (enabled once an ad loads), negative premium pass at the
        // temporary licence cost, and neutral Upgrade, matching the checks in onChoice.
        String[] buttons = new String[3];
        buttons[0] = activity.getString(ResourceIds.watch_ad);
        buttons[1] = activity.getString(ResourceIds.get_premium_pass_format, cost);
        buttons[2] = activity.getString(ResourceIds.upgrade);
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_points_balance, title, message, buttons, new Callback2() {
            public void onChoice(Integer choice) {
                if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
                    Monetizer.openProductActivity(activity);
                } else if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                    PremiumDialogs.requestPremiumPass(activity);
                }
            }

            @Override
            public void onComplete(Object result) {
                onChoice((Integer) result);
            }
        });
        dialog.setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_medium));
        dialog.setLinkListener(createLinkListener(activity, dialog));
        dialog.setLockOrientation(true);
        dialog.setJustificationMode(1);
        // The ad request starts on show, so the button is disabled only once it exists.
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                PremiumDialogs.loadRewardedAdForDialog(dialog, activity, message, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    /**
     * Shows the premium points onboarding after activation, then completes the callback with the
     * activation result.
     */
    private static void onAdsPlanActivated(FragmentActivity activity, Callback2 callback, Promise.PromiseResult result) {
        OnBoardingManager.getInstance().display(activity, "global", "premium_points_overview", false);
        if (callback != null) {
            callback.onComplete(result);
        }
    }

    /**
     * Takes the licence dialog from PriceFormatter and gives it this icon, title and buttons. With
     * at least one day left on the licence, a ticked do-not-show-again checkbox is added. The
     * current licence is dereferenced, so it must not be null here.
     */
    public static MessageDialog createLicenceDialog(FragmentActivity activity) {
        Entitlement licence = LicenceManager.getInstance().getCurrentLicence();
        MessageDialog dialog = PriceFormatter.createLicenceDialog(activity, licence);
        dialog.setIcon(DrawableIds.ic_trial_info);
        dialog.setTitle(activity.getString(ResourceIds.licence_title));
        dialog.setPositiveText(activity.getString(ResourceIds.upgrade));
        dialog.setNegativeText(activity.getString(ResourceIds.close));
        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setScrollable(true);
        if (licence.getRemaining(TimeUnit.DAYS) >= 1L) {
            dialog.setCheckBoxVisible(true);
            dialog.setCheckBoxText(activity.getString(ResourceIds.dont_show_again));
            dialog.setCheckBoxChecked(true);
        }
        return dialog;
    }

    /**
     * Got it handler of the reward dialog: shows a long thanks toast with a fixed symbol before
     * the text.
     */
    private static void onRewardInfoClick(FragmentActivity activity, MessageDialog dialog, int which) {
        ToastHelper.makeToast(activity, "\ud83d\ude0e " + activity.getString(ResourceIds.reward_thanks) + "...", Toast.LENGTH_LONG).show();
    }

    public static MessageDialog createRegistrationDialog(FragmentActivity activity, String reference, ParcelableHolder metadata, int requiredPoints, int balance) {
        return createRegistrationDialog(activity, reference, metadata, requiredPoints, balance, null);
    }

    /**
     * Completes only after the reward dialog is dismissed, so the caller continues after the user
     * has closed it.
     */
    private static void completeOnDismiss(Callback2 callback, Promise.PromiseResult result, DialogInterface dialogInterface) {
        callback.onComplete(result);
    }

    /**
     * Points mode asks for points; otherwise the premium-required dialog is shown with the
     * reference as the feature name.
     */
    public static MessageDialog createRegistrationDialog(FragmentActivity activity, String reference, ParcelableHolder metadata, int requiredPoints, int balance, ClickListener listener) {
        if (Monetizer.isPremiumPointsEnabled()) {
            return createPointsRegistrationDialog(activity, reference, metadata, requiredPoints, balance, listener);
        }
        return createPremiumRequiredDialog(activity, reference, metadata, listener);
    }

    /**
     * Handles the activation result. For state 255 it installs the reward configuration and logs
     * the points granted; a null result counts as 0, otherwise a Double is truncated to int. More
     * than 2 points shows a reward dialog and completes only on its dismissal, while 2 or fewer
     * complete at once. This branch also toasts and vibrates for 45L. Other states only forward
     * the result. The progress is dismissed in every case if still showing.
     */
    private static void onAdsPlanResult(FragmentActivity activity, Callback2 callback, ProgressDialogFragment progress, Promise.PromiseResult result) {
        if (result.getState() == 255) {
            Callback2 completion = value -> onAdsPlanActivated(activity, callback, (Promise.PromiseResult) value);
            Monetizer.setRewardConfiguration(getRewardConfiguration());
            int points;
            if (result.getResult() == null) {
                points = 0;
            } else {
                points = ((Double) result.getResult()).intValue();
            }
            QcmMaker.getAnalytics().logPointsReward(points, activity);
            if (points > 2) {
                String message = activity.getString(ResourceIds.reward_points_format, Integer.valueOf(points)) + "<br/><br/>";
                message = message + "<font color='red'>" + activity.getString(ResourceIds.note) + " : </font>";
                message = message + activity.getString(ResourceIds.ads_plan_reward_note);
                DialogHelper.create(activity, DrawableIds.ic_success, activity.getString(ResourceIds.reward_title), message,
                                new String[]{activity.getString(ResourceIds.got_it)},
                                (dialog, which) -> onRewardInfoClick(activity, dialog, which))
                        .clearAction().setCanceledOnTouchOutside(false).setForceStackButtons(true)
                        .addDismissListener(dialogInterface -> completeOnDismiss(completion, result, dialogInterface));
            } else {
                completion.onComplete(result);
            }
            ToastHelper.makeToast(activity, activity.getString(ResourceIds.ads_plan_activated), Toast.LENGTH_LONG).show();
            DeviceUtils.vibrate(activity, 45L);
        } else if (callback != null) {
            callback.onComplete(result);
        }
        if (progress.isShowingDialog()) {
            progress.dismiss();
        }
    }

    /**
     * Asks for the points needed to register something. The "qcm_new_instance" reference uses its
     * own format, and a negative balance is shown as 0. Watch ad loads on show, and the negative
     * Upgrade button opens products. A listener receives every click, and 5 on cancel.
     */
    public static MessageDialog createPointsRegistrationDialog(FragmentActivity activity, String reference, ParcelableHolder metadata, int requiredPoints, int balance, ClickListener listener) {
        String message = new StringBuilder().append(activity.getString(ResourceIds.registration_required_message)).append("<br/><br/>")
                .append(activity.getString("qcm_new_instance".equals(reference) ? ResourceIds.new_instance_points_format : ResourceIds.registration_points_format,
                        Integer.valueOf(requiredPoints), Integer.valueOf(Math.max(balance, 0))))
                .append("<br/><br/>").append(activity.getString(ResourceIds.watch_ads_reward_hint)).toString();
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_points, activity.getString(ResourceIds.earn_points_title), message,
                new String[]{activity.getString(ResourceIds.watch_ad), activity.getString(ResourceIds.upgrade)},
                choice -> openProductsOnNegative(activity, (Integer) choice));
        dialog.clearAction();
        dialog.setForceStackButtons(true);
        dialog.setLockOrientation(true);
        dialog.setShowListener(dialogInterface -> onRegistrationDialogShown(dialog, activity, message, dialogInterface));
        if (listener != null) {
            dialog.addClickListener((clicked, which) -> listener.onClick(clicked, which));
            dialog.setCancelListener(dialogInterface -> cancelWithListener(listener, dialog, dialogInterface));
        }
        return dialog;
    }

    private static void openProductsOnNegative(FragmentActivity activity, Integer choice) {
        if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
            Monetizer.openProductActivity(activity);
        }
    }

    public static MessageDialog createPremiumRequiredDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener) {
        return createPremiumRequiredDialog(activity, feature, featureInfo, listener, null);
    }

    /**
     * Show listener of the registration dialog: 15 sp text and a disabled button until
     * loadRewardedAdForDialog finds an ad.
     */
    private static void onRegistrationDialogShown(MessageDialog dialog, FragmentActivity activity, String message, DialogInterface dialogInterface) {
        dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        loadRewardedAdForDialog(dialog, activity, message, DialogInterface.BUTTON_POSITIVE);
    }

    public static MessageDialog createPremiumRequiredDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener, String description) {
        return createPremiumRequiredDialog(activity, feature, featureInfo, listener, description, null, null);
    }

    private static void cancelWithListener(ClickListener listener, MessageDialog dialog, DialogInterface dialogInterface) {
        listener.onClick(dialog, 5);
    }

    /**
     * Premium-required gate. The description is placed by position, AFTER by default. BEFORE
     * prepends it, adding a space unless it ends with "\\s" or "<br/>"; for example "Sounds." and
     * "Premium needed" give "Sounds. Premium needed". IN replaces the text, and AFTER appends it
     * the same way. Buy appears only when feature purchase is enabled, and its price is loaded on
     * show.
     */
    public static MessageDialog createPremiumRequiredDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener, String description, LinkPosition descPosition, String message) {
        String originalDescription = description;
        LinkPosition position;
        if (descPosition == null) {
            position = LinkPosition.AFTER;
        } else {
            position = descPosition;
        }
        boolean trialOnFeatureUsage = Monetizer.hasTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE);
        String neutralText;
        MessageDialog.ButtonListener neutralListener;
        // The middle (negative) slot offers Try for free when the trial strategy asks on feature
        // usage and no trial is active.
        if (trialOnFeatureUsage && !Monetizer.isTrialActive()) {
            neutralText = activity.getString(ResourceIds.try_for_free);
            LinkPosition trialPosition = position;
            neutralListener = (dialog, which) -> onContinueWithTrialClick(activity, feature, featureInfo, listener, description, trialPosition, message, dialog, which);
        } else {
            neutralText = null;
            neutralListener = null;
        }
        // Continue with ads is the fallback for the middle slot only when the trial option was not
        // chosen and the ads plan runs without points; otherwise the slot stays empty.
        if (neutralListener == null && Monetizer.isAdsBasedPlanEnabled() && !Monetizer.isPremiumPointsEnabled()) {
            neutralText = activity.getString(ResourceIds.continue_with_ads);
            neutralListener = (dialog, which) -> onContinueWithAdsClick(activity, dialog, which);
        }
        String text;
        if (Monetizer.isRestrictedMode()) {
            text = "<font color=red>" + activity.getString(ResourceIds.feature_restricted) + "</font>";
        } else {
            text = activity.getString(ResourceIds.premium_feature_required);
        }
        if (description != null) {
            switch (position) {
                case BEFORE:
                    if (!description.endsWith("\\s") && !description.endsWith("<br/>")) {
                        text = description + " " + text;
                        break;
                    }
                    text = description + text;
                    break;
                case IN:
                    text = originalDescription;
                    break;
                case AFTER:
                    if (!text.endsWith("\\s") && !text.endsWith("<br/>")) {
                        text = text + " ";
                    }
                    text = text + description;
                    break;
                default:
                    break;
            }
        }
        String fullText;
        if (Monetizer.isRestrictedMode()) {
            fullText = text + "<br/><br/><i><u>" + activity.getString(ResourceIds.or) + "</u></i>, " + activity.getString(ResourceIds.premium_feature_hint).toLowerCase();
        } else {
            fullText = text + "<br/><br/>" + activity.getString(ResourceIds.premium_feature_hint);
        }
        // An extra message is appended with no separator, so it must bring its own spacing or
        // breaks.
        String dialogMessage = !TextUtils.isEmpty(message) ? fullText + message : fullText;
        boolean purchaseEnabled = Monetizer.isFeaturePurchaseEnabled();
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_premium_feature, activity.getString(ResourceIds.premium_feature_title), dialogMessage,
                new String[]{purchaseEnabled ? activity.getString(ResourceIds.buy) : null, neutralText, activity.getString(ResourceIds.upgrade)}, new Callback2() {
                    // Neutral is the Upgrade slot. Buy and the middle button are handled by the
                    // listeners added below.
                    public void onChoice(Integer choice) {
                        if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
                            Monetizer.openProductActivity(activity);
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onChoice((Integer) result);
                    }
                });
        if (neutralListener != null) {
            dialog.addClickListener(neutralListener);
        }
        dialog.clearAction();
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        // Buy starts disabled and is wired on show by onPurchaseDialogShown.
        if (purchaseEnabled) {
            dialog.addShowListener(dialogInterface -> onPurchaseDialogShown(dialog, feature, featureInfo, activity, dialogInterface));
        }
        if (listener != null) {
            dialog.addClickListener(new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog clicked, int which) {
                    listener.onClick(clicked, which);
                }
            });
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.onClick(dialog, 5);
                }
            });
        }
        return dialog;
    }

    private static void reshowPremiumRequiredDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener, String description, LinkPosition descPosition, String message) {
        createPremiumRequiredDialog(activity, feature, featureInfo, listener, description, descPosition, message);
    }

    /**
     * Features overview. On show, the message is rewritten with "used/total"; for example 2 used
     * of 5 features gives a red "2/5", followed by the purchase hint. With no used features only
     * the hint remains. Positive opens the features page, and any other button opens the default
     * billing screen.
     */
    public static PremiumFeaturesDialog createFeaturesOverviewDialog(FragmentActivity activity, List features, List usedFeatures) {
        PremiumFeaturesDialog dialog = createPremiumFeaturesDialog(activity, features, usedFeatures);
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int usedCount;
                if (usedFeatures != null) {
                    usedCount = usedFeatures.size();
                } else {
                    usedCount = 0;
                }
                String ratio = new StringBuilder().append(usedCount).append("/")
                        .append(features != null ? features.size() : 0).toString();
                String text = "";
                if (usedCount > 0) {
                    text = "" + activity.getString(ResourceIds.features_used_format, "<font color='red'>" + ratio + "</font>");
                    text = text + activity.getString(ResourceIds.features_used_suffix);
                }
                text = text + activity.getString(ResourceIds.features_purchase_hint);
                dialog.getMessageView().setText(Html.fromHtml(text));
            }
        });
        dialog.setPositiveText(activity.getString(ResourceIds.buy_features));
        dialog.setNeutralText(activity.getString(ResourceIds.upgrade));
        dialog.clearAction();
        dialog.setForceStackButtons(true);
        dialog.addClickListener(new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog clicked, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    BillingProductActivity.startWithPage(activity, "features");
                } else {
                    BillingProductActivity.start(activity);
                }
            }
        });
        return dialog;
    }

    private static void retryOnDismiss(Runnable runnable, DialogInterface dialogInterface) {
        runnable.run();
    }

    /**
     * Purchase dialog for one SKU product. Buy shows a please-wait toast, then launches the
     * subscription flow for "subs" products and the in-app purchase flow for every other type.
     */
    public static MessageDialog createProductPurchaseDialog(FragmentActivity activity, SkuProduct product) {
        Runnable purchase = new Runnable() {
            @Override
            public void run() {
                ToastHelper.makeToastFromResource(activity, ResourceIds.please_wait, Toast.LENGTH_LONG).show();
                BillingManager billing = BillingManager.requireInstance();
                BillingManager.PurchaseCallback callback = new BillingManager.PurchaseCallback() {
                    @Override
                    public void onBillingError(BillingManager.BillingException error) {
                    }

                    @Override
                    public void onSuccess(Object result) {
                    }
                };
                if ("subs".equals(product.getSkuType()))
                    billing.launchSubscriptionFlow(activity, product.getSku(), product.getSkuType(), callback);
                else
                    billing.launchPurchaseFlow(activity, product.getSku(), callback, true);
            }
        };
        // Only the positive Buy product button triggers the purchase; Close is left to the dialog.
        return createProductDialog(activity, product, new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    purchase.run();
                }
            }
        });
    }

    /**
     * Trial request failure from the premium-required dialog: shows the update dialog and, on its
     * dismissal, rebuilds the premium-required dialog with the same arguments.
     */
    private static void onTrialRequestRejected(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener, String description, LinkPosition descPosition, String message, Throwable error) {
        Runnable retry = () -> reshowPremiumRequiredDialog(activity, feature, featureInfo, listener, description, descPosition, message);
        QcmDialogs.createUpdateDialog(activity).addDismissListener(dialogInterface -> retryOnDismiss(retry, dialogInterface));
    }

    /**
     * The Buy product and Close buttons go to the caller's listener, and an empty icon URI hides
     * the icon.
     */
    public static MessageDialog createProductDialog(FragmentActivity activity, SkuProduct product, MessageDialog.ButtonListener listener) {
        MessageDialog dialog = DialogHelper.create(activity, product.getIconUri(), product.getTitle(), product.getDescription(),
                new String[]{activity.getString(ResourceIds.buy_product), activity.getString(ResourceIds.close)}, listener);
        if (TextUtils.isEmpty(product.getIconUri())) {
            dialog.setIconVisible(false);
        }
        return dialog;
    }

    /**
     * Gate for features granted free on the ads plan when internet is required. The description is
     * placed as in createPremiumRequiredDialog, but wrapped in its own styling. Buttons: Turn on
     * internet, Remove ads and Upgrade. Message links trigger the same actions and then close the
     * dialog, and a dialog shown offline dismisses itself when the connection returns.
     */
    public static MessageDialog createAdsBasedFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description, LinkPosition descPosition, String message) {
        LinkPosition position = descPosition == null ? LinkPosition.AFTER : descPosition;
        boolean purchaseEnabled = Monetizer.isFeaturePurchaseEnabled();
        String text = activity.getString(ResourceIds.ads_feature_message);
        if (description != null) {
            // Begins by closing a font tag, then opens its own coloured italic run around the
            // parenthesised description.
            String styledDescription = "</font> <font color='#CA892A'><i>(" + description + "</i>)</font>";
            switch (position) {
                case BEFORE:
                    if (!styledDescription.endsWith("\\s") && !styledDescription.endsWith("<br/>")) {
                        text = styledDescription + " " + text;
                        break;
                    }
                    text = styledDescription + text;
                    break;
                case IN:
                    text = styledDescription;
                    break;
                case AFTER:
                    if (!text.endsWith("\\s") && !text.endsWith("<br/>")) {
                        text = text + " ";
                    }
                    text = text + styledDescription;
                    break;
                default:
                    break;
            }
        }
        String fullText = text + "<br/><br/>";
        fullText = fullText + activity.getString(ResourceIds.ads_feature_hint);
        fullText = new StringBuilder().append(fullText)
                .append(purchaseEnabled ? "<br/><br/>" + activity.getString(ResourceIds.feature_purchase_hint) : "").toString();
        String[] buttons = {activity.getString(ResourceIds.turn_on_internet), activity.getString(ResourceIds.remove_ads), activity.getString(ResourceIds.upgrade)};
        String dialogMessage = !TextUtils.isEmpty(message) ? fullText + message : fullText;
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_ads_feature, activity.getString(ResourceIds.ads_feature_title), dialogMessage, buttons,
                choice -> openProductsOnNeutral(activity, (Integer) choice));
        // The SKU is derived once so the purchase link can reuse it.
        String sku = MonetizationText.getFeatureAccessKey(feature, featureInfo);
        Runnable enableInternet = () -> openConnectivitySettings(activity);
        Runnable purchase = () -> purchaseFeature(activity, sku, dialog);
        MessageDialog.ButtonListener buttonListener = (clicked, which) -> onAdsFeatureButtonClick(enableInternet, activity, dialog, clicked, which);
        dialog.setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_small));
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String namespace, LinkHandler.LinkInfo info, String link) {
                // Fragment links map to actions, and "#ads_based_offline_mode" acts like the
                // positive button, opening the connectivity settings. Any other link containing
                // "page_sku=features" purchases the feature, and the rest go to the app's URI
                // router. Every link click then dismisses the dialog.
                switch (link) {
                    case "#ads_based":
                        BillingProductActivity.startWithPage(activity, "ads");
                        break;
                    case "#turn_on":
                        enableInternet.run();
                        break;
                    case "#paid_plan":
                        BillingProductActivity.start(activity);
                        break;
                    case "#ads_based_offline_mode":
                        buttonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        break;
                    default:
                        if (link.contains("page_sku=features")) {
                            purchase.run();
                            break;
                        }
                        QcmMaker.buildUriRouter().open(activity, link);
                        break;
                }
                dialog.dismiss();
            }

            @Override
            public void onLongClick(String link) {
            }
        });
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        dialog.addClickListener(buttonListener);
        dialog.addShowListener(dialogInterface -> onAdsDialogShown(activity, dialog, dialogInterface));
        return dialog;
    }

    private static void requestTrialInfo(FragmentActivity activity, Promise.PromiseCallback onFailure, Promise.PromiseResult result) {
        requestTrialInfoDialog(activity, false).onRejected(onFailure);
    }

    /**
     * Picker of feature products. Upgrade opens the billing screen, a Close button is added only
     * for more than 2 products, and choosing an item starts its purchase.
     */
    public static ProductPickerDialog createFeatureProductsDialog(FragmentActivity activity, List products) {
        ProductPickerDialog dialog = ProductPickerDialog.newInstance(activity, products, DrawableIds.ic_feature_products,
                activity.getString(ResourceIds.feature_products_title), activity.getString(ResourceIds.feature_products_message), null, null);
        dialog.setButtonTexts(activity.getString(ResourceIds.upgrade), products.size() > 2 ? activity.getString(ResourceIds.close) : null);
        dialog.setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_list));
        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setExpandable(true);
        dialog.addClickListener((clicked, which) -> onProductListButtonClick(activity, clicked, which));
        dialog.addItemListener((product, position) -> onFeatureProductClicked(activity, dialog, product, position));
        return dialog;
    }

    /**
     * Unlock dialog for premium export; export buttons exist only in dual workspace mode with a
     * non-empty URI. The positive label is Upgrade when the points pass is on without the ads
     * plan, and Understood otherwise. The other buttons depend on the plan: the ads plan gives
     * Continue with ads (shown only without points) plus Export or Close; the free plan gives
     * Export and Get standard edition, or Get standard edition and Close; any other plan gives
     * only Close.
     */
    private static MessageDialog createUnlockPremiumDialog(FragmentActivity activity, String uri, ClickListener listener, String description, boolean cancelable) {
        boolean dualMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL;
        int positiveTextId = Monetizer.isPointsPassEnabled() && !Monetizer.isAdsBasedPlanEnabled() ? ResourceIds.upgrade : ResourceIds.understood;
        boolean exportEnabled = dualMode && !TextUtils.isEmpty(uri);
        // The providers bind each listener to a button constant, so each reacts only to its own
        // slot.
        Provider exportListeners = (Provider<Integer, MessageDialog.ButtonListener>) button -> createExportListener(uri, activity, button);
        Provider adsExportListeners = (Provider<Integer, MessageDialog.ButtonListener>) button -> createAdsExportListener(activity, button);
        Provider standardEditionListeners = (Provider<Integer, MessageDialog.ButtonListener>) button -> createStandardEditionListener(activity, uri, button);
        List listeners = new ArrayList<>();
        String[] buttons = {activity.getString(positiveTextId), null, null};
        if (exportEnabled) {
            if (Monetizer.isAdsBasedPlanEnabled()) {
                if (!Monetizer.isPremiumPointsEnabled()) {
                    buttons[1] = activity.getString(ResourceIds.continue_with_ads);
                }
                listeners.add((MessageDialog.ButtonListener) adsExportListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEGATIVE)));
                buttons[2] = activity.getString(ResourceIds.export);
                listeners.add((MessageDialog.ButtonListener) exportListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEUTRAL)));
            } else if (Monetizer.isFreePlanEnabled()) {
                buttons[1] = activity.getString(ResourceIds.export);
                listeners.add((MessageDialog.ButtonListener) exportListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEGATIVE)));
                buttons[2] = activity.getString(ResourceIds.get_standard_edition);
                listeners.add((MessageDialog.ButtonListener) standardEditionListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEUTRAL)));
            } else {
                buttons[1] = activity.getString(ResourceIds.close);
            }
        } else if (Monetizer.isAdsBasedPlanEnabled()) {
            if (!Monetizer.isPremiumPointsEnabled()) {
                buttons[1] = activity.getString(ResourceIds.continue_with_ads);
            }
            listeners.add((MessageDialog.ButtonListener) adsExportListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEGATIVE)));
            buttons[2] = activity.getString(ResourceIds.close);
        } else if (Monetizer.isFreePlanEnabled()) {
            buttons[1] = activity.getString(ResourceIds.get_standard_edition);
            listeners.add((MessageDialog.ButtonListener) standardEditionListeners.get(Integer.valueOf(DialogInterface.BUTTON_NEGATIVE)));
            buttons[2] = activity.getString(ResourceIds.close);
        } else {
            buttons[1] = activity.getString(ResourceIds.close);
        }
        // Message: the optional description, then the export text, then a plan hint (dual or
        // free-plan hint for the free plan, points hint for the points pass).
        String text = new StringBuilder().append(!TextUtils.isEmpty(description) ? description + "<br/><br/>" : "")
                .append(activity.getString(ResourceIds.premium_export_message)).toString();
        String message = Monetizer.isFreePlanEnabled()
                ? new StringBuilder().append(text).append("<br/><br/>")
                .append(activity.getString(dualMode ? ResourceIds.premium_export_dual_hint : ResourceIds.premium_export_free_hint)).toString()
                : Monetizer.isPointsPassEnabled() ? text + "<br/><br/>" + activity.getString(ResourceIds.premium_export_points_hint) : text;
        // The dialog is created on the currently visible FragmentActivity, which can differ from
        // the argument. The null check below skips configuration when no dialog was created.
        MessageDialog dialog = DialogHelper.create((FragmentActivity) QcmMaker.getInstance().getVisibleActivityOf(FragmentActivity.class), DrawableIds.ic_premium,
                activity.getString(ResourceIds.premium_title), message, buttons, new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog clicked, int which) {
                        ClickListener clickListener = listener;
                        // A ClickListener returning true takes over the click. Otherwise a
                        // positive click logs the action and opens products on the foreground
                        // activity.
                        if (clickListener == null || !clickListener.onClick(clicked, which)) {
                            Activity current = QcmMaker.getInstance().getForegroundActivity();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                QcmMaker.getAnalytics().logAction("unlock_premium_go");
                                Monetizer.openProductActivity(current);
                            }
                        }
                    }
                });
        if (dialog != null) {
            dialog.addClickListeners(listeners);
            dialog.setForceStackButtons(true);
            dialog.setLockOrientation(true);
            dialog.setCancelable(cancelable);
            dialog.addCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    QcmMaker.getAnalytics().logAction("unlock_premium_cancel");
                }
            });
            dialog.setLinkListener(createLinkListener(activity, dialog));
        }
        return dialog;
    }

    /**
     * Try for free click (negative slot). When offline, with trial support on and no cached trial
     * data, it fails at once: the update dialog appears and this gate is rebuilt on dismiss.
     * Otherwise a progress task runs, with 600L passed to ProgressTasks, and once it settles the
     * trial info dialog is requested. A rejection of that request takes the same failure path.
     */
    private static void onContinueWithTrialClick(FragmentActivity activity, String feature, ParcelableHolder featureInfo, ClickListener listener, String description, LinkPosition descPosition, String message, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ProgressDialogFragment progress = new ProgressDialogFragment();
            progress.setDismissible(false);
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelToastListener(activity));
            Promise.PromiseCallback onFailure = error -> onTrialRequestRejected(activity, feature, featureInfo, listener, description, descPosition, message, (Throwable) error);
            if (TrialManager.isEnabled()) {
                TrialManager trialManager = Monetizer.getTrialManager();
                if (trialManager != null && !ConnectionInfo.isConnected(activity) && !trialManager.isCached()) {
                    // null stands in the error's place, and onTrialRequestRejected does not read
                    // the error.
                    onFailure.onPromise(null);
                    return;
                }
            }
            ProgressTasks.execute(activity, QcmMaker.getInstance().getTaskExecutor(), null,
                            new Triplet(new ProgressIndicator(progress).setAutoDismiss(true), activity.getString(ResourceIds.please_wait), 600L))
                    .onSettled(result -> requestTrialInfo(activity, onFailure, (Promise.PromiseResult) result));
        }
    }

    /**
     * Trial overview. Without trial info or a licence, it shows the never-started text. Otherwise
     * it shows the trial end date, the licence status in a colour tag, and the hints. With the
     * feature-usage trial strategy and no active trial it offers Try for free and Upgrade;
     * otherwise only Upgrade. The LicenceManager and TrialManager instances are dereferenced, so
     * they must exist.
     */
    public static MessageDialog createTrialOverviewDialog(FragmentActivity activity) {
        LicenceManager licenceManager = LicenceManager.getInstance();
        TrialManager trialManager = TrialManager.getInstance();
        Entitlement licence = licenceManager.getLastKnownLicence();
        boolean hasTrialInfo = trialManager.hasInfo();
        String message;
        if (!hasTrialInfo && licence == null) {
            message = activity.getString(ResourceIds.trial_never_started);
        } else {
            String text = "";
            if (hasTrialInfo) {
                Date date = new Date(trialManager.getEndTimeMillis());
                text = new StringBuilder().append("")
                        .append(activity.getString(ResourceIds.trial_end_date_format, new SimpleDateFormat("yyyy/MM/dd").format(date))).toString();
            }
            if (licence != null) {
                String licenceStatus = PriceFormatter.getStatusText(activity);
                if (!TextUtils.isEmpty(text)) {
                    text = text + "<br/><br/>";
                }
                text = text + "<font color=\"#D6423F\">" + licenceStatus + "</font>";
            }
            message = text + "<br/><br/>" + activity.getString(ResourceIds.trial_overview_hint);
            if (Monetizer.isFeaturePurchaseEnabled()) {
                message = message + " " + activity.getString(ResourceIds.trial_overview_purchase_hint);
            }
        }
        String[] buttons;
        Callback2 callback;
        if (!Monetizer.isTrialActive() && Monetizer.hasTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE)) {
            buttons = new String[]{activity.getString(ResourceIds.try_for_free), activity.getString(ResourceIds.upgrade)};
            callback = choice -> onTrialInfoButtonClick(activity, (Integer) choice);
        } else {
            buttons = new String[]{activity.getString(ResourceIds.upgrade)};
            callback = choice -> openProductsOnClick(activity, (Integer) choice);
        }
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_points_feature, activity.getString(ResourceIds.trial_overview_title), message, buttons, callback);
        dialog.setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_large));
        dialog.setLinkListener(PriceFormatter.createLinkListener(activity, dialog));
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        // The 15 sp size is applied after show and so overrides the large dimension set above.
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            }
        });
        return dialog;
    }

    /**
     * Fallback gate when no purchase option applies. The description is placed as in
     * createPremiumRequiredDialog; Upgrade opens products, and Close takes no further action here.
     */
    private static MessageDialog createPremiumOnlyDialog(FragmentActivity activity, String description, LinkPosition descPosition) {
        if (descPosition == null) {
            descPosition = LinkPosition.AFTER;
        }
        String text = activity.getString(ResourceIds.premium_only_message);
        if (description != null) {
            switch (descPosition) {
                case BEFORE:
                    if (!description.endsWith("\\s") && !description.endsWith("<br/>")) {
                        description = description + " " + text;
                        text = description;
                        break;
                    }
                    description = description + text;
                    text = description;
                    break;
                case IN:
                    text = description;
                    break;
                case AFTER:
                    description = (!text.endsWith("\\s") && !text.endsWith("<br/>") ? text + " " : text) + description;
                    text = description;
                    break;
                default:
                    break;
            }
        }
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_premium, activity.getString(ResourceIds.premium_title), text,
                new String[]{activity.getString(ResourceIds.upgrade), activity.getString(ResourceIds.close)}, new Callback2() {
                    public void onChoice(Integer choice) {
                        if (choice.intValue() == DialogInterface.BUTTON_POSITIVE) {
                            Monetizer.openProductActivity(activity);
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onChoice((Integer) result);
                    }
                });
        dialog.setLinkMovementMethod(new LinkMovementMethod());
        dialog.setLockOrientation(true);
        return dialog;
    }

    /**
     * Continue with ads (negative slot) logs the request and opens the billing screen's ads page.
     */
    private static void onContinueWithAdsClick(FragmentActivity activity, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            QcmMaker.getAnalytics().logEvent("request_continue_with_ads", activity);
            BillingProductActivity.startWithPage(activity, "ads");
        }
    }

    /**
     * A null package gives a null URI, which turns the export buttons off.
     */
    public static MessageDialog createUnlockPremiumDialog(FragmentActivity activity, QPackage qPackage, ClickListener listener, String description, boolean cancelable) {
        return createUnlockPremiumDialog(activity, qPackage != null ? qPackage.getUriString() : null, listener, description, cancelable);
    }

    /**
     * Points gate. A feature granted free on the ads plan gets a styled note appended to its
     * description. The description is combined with the text by position: IN keeps the description
     * alone, and an unmatched position uses only the text. The message ends with the premium pass
     * cost (lowercased after an "or" in restricted mode), plus the purchase hint when purchase is
     * enabled.
     */
    public static MessageDialog createPointsBasedFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description, LinkPosition descPosition, String message) {
        MonetizationConfiguration configuration = Monetizer.getConfiguration();
        if (description != null && configuration != null && configuration.getAdsBasedFreeGrantedFeatureNames().contains(feature)) {
            description = description + "</font> <font color='#CA892A'><i>(" + activity.getString(ResourceIds.ads_based_free) + "</i>)</font>";
        }
        boolean purchaseEnabled = Monetizer.isFeaturePurchaseEnabled();
        if (descPosition == null) {
            descPosition = LinkPosition.AFTER;
        }
        String text;
        if (Monetizer.isRestrictedMode()) {
            text = "<font color=red>" + activity.getString(ResourceIds.feature_restricted) + "</font>";
        } else {
            text = activity.getString(ResourceIds.points_feature_message);
        }
        if (description != null) {
            switch (descPosition) {
                case BEFORE:
                    if (!description.endsWith("\\s") && !description.endsWith("<br/>")) {
                        description = description + " " + text;
                        break;
                    }
                    description = description + text;
                    break;
                case IN:
                    break;
                case AFTER:
                    description = (!text.endsWith("\\s") && !text.endsWith("<br/>") ? text + " " : text) + description;
                    break;
                default:
                    description = text;
                    break;
            }
        } else {
            description = text;
        }
        int cost = getTemporaryLicencePointCost();
        String fullText = Monetizer.isRestrictedMode()
                ? description + "<br/><br/><i><u>" + activity.getString(ResourceIds.or) + "</u></i>, "
                + activity.getString(ResourceIds.points_feature_cost_format, Integer.valueOf(cost)).toLowerCase()
                : description + "<br/><br/>" + activity.getString(ResourceIds.points_feature_cost_format, Integer.valueOf(cost));
        fullText = new StringBuilder().append(fullText)
                .append(purchaseEnabled ? "<br/><br/>" + activity.getString(ResourceIds.feature_purchase_hint) : "").toString();
        String dialogMessage = !TextUtils.isEmpty(message) ? fullText + message : fullText;
        // Positive Buy (present only with feature purchase), negative premium pass at the
        // temporary licence cost, and neutral Upgrade.
        String[] buttons = {purchaseEnabled ? activity.getString(ResourceIds.buy) : null,
                activity.getString(ResourceIds.get_premium_pass_format, Integer.valueOf(cost)), activity.getString(ResourceIds.upgrade)};
        MessageDialog dialog = InfoDialog.create(activity, DrawableIds.ic_points_feature, activity.getString(ResourceIds.points_feature_title), dialogMessage, buttons,
                choice -> onPointsDialogChoice(activity, (Integer) choice));
        dialog.setMessageTextSize(activity.getResources().getDimension(DimenIds.dialog_text_medium));
        // Any link goes to the app's URI router and then closes the dialog.
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String namespace, LinkHandler.LinkInfo info, String link) {
                QcmMaker.buildUriRouter().open(activity, link);
                dialog.dismiss();
            }

            @Override
            public void onLongClick(String link) {
            }
        });
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        String sku = MonetizationText.getFeatureAccessKey(feature, featureInfo);
        dialog.addClickListener((clicked, which) -> onPointsLicenceChoice(activity, sku, dialog, clicked, which));
        if (purchaseEnabled) {
            dialog.addShowListener(dialogInterface -> onPointsDialogShown(sku, dialog, activity, dialogInterface));
        }
        return dialog;
    }

    private static void onBuyFeatureClick(FragmentActivity activity, ProductDetails details, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PurchaseActivity.startPurchaseActivityWithCallbacks(activity, details.getSku(), details.getSkuType(), null, null);
        }
    }

    /**
     * Uses the editor's file when the activity is an EditorContext, so the unlock dialog can offer
     * exporting it; other activities pass null.
     */
    public static MessageDialog createUnlockPremiumDialog(FragmentActivity activity, ClickListener listener, String description, boolean cancelable) {
        return createUnlockPremiumDialog(activity,
                activity instanceof FragmentActivity && activity instanceof EditorContext
                        ? ((EditorContext) activity).getQcmFile() : null, listener, description, cancelable);
    }

    /**
     * Success path of the Buy price lookup. If the dialog is still shown, the button is enabled
     * and labelled with price and currency, and its click purchases the fetched SKU and type. A
     * dialog closed in the meantime is left untouched.
     */
    private static void onFeaturePriceLoaded(MessageDialog dialog, FragmentActivity activity, ProductDetails details) {
        if (dialog.isShown()) {
            String price = details.getDisplayablePrice() + " " + details.getCurrency();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialog.setPositiveText(activity.getString(ResourceIds.buy) + " (" + price + ")");
            dialog.addClickListener((clicked, which) -> onBuyFeatureClick(activity, details, clicked, which));
        }
    }

    public static MessageDialog createPremiumFeatureDialog(FragmentActivity activity, String feature) {
        return createPremiumFeatureDialog(activity, feature, null);
    }

    /**
     * Shared link handler for premium dialogs. "free_plan" opens the billing screen at index -1
     * when the free plan is enabled, and otherwise falls through. "ads_plan" uses index -2 when
     * the ads plan is preferred, otherwise -1, and "plans" opens the default screen; these three
     * dismiss the dialog. Any other link is opened with ACTION_VIEW and the dialog stays open; a
     * failure to start it shows a toast.
     */
    public static LinkHandler.LinkClickListener createLinkListener(Context context, MessageDialog dialog) {
        return new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String namespace, LinkHandler.LinkInfo info, String link) {
                int defaultIndex = -1;
                switch (link) {
                    case "free_plan":
                        if (Monetizer.isFreePlanEnabled()) {
                            BillingProductActivity.startAtIndex(context, -1);
                            QcmMaker.getAnalytics().logAction("unlock_premium_free_plan");
                            dialog.dismiss();
                            break;
                        }
                        // Without a free plan the link falls through to the ads plan.
                    case "ads_plan":
                        BillingProductActivity.startAtIndex(context, Monetizer.isAdsPlanPreferred() ? -2 : defaultIndex);
                        QcmMaker.getAnalytics().logAction("unlock_premium_ads_plan");
                        dialog.dismiss();
                        break;
                    case "plans":
                        BillingProductActivity.start(context);
                        dialog.dismiss();
                        break;
                    default:
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            context.startActivity(intent);
                            QcmMaker.getAnalytics().logAction("unlock_premium_other");
                            break;
                        } catch (Exception e) {
                            ToastHelper.makeToastFromResource(context, ResourceIds.action_failed, Toast.LENGTH_LONG).show();
                            break;
                        }
                }
            }

            @Override
            public void onLongClick(String link) {
            }
        };
    }

    private static void openFeaturesOnPositive(FragmentActivity activity, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.startWithPage(activity, "features");
        }
    }

    public static MessageDialog createPremiumFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo) {
        return createPremiumFeatureDialog(activity, feature, featureInfo, null);
    }

    /**
     * Tells a free user that the feature is premium; the refusal is recorded so that the feature
     * can be suggested for purchase later.
     */
    public static MessageDialog showFeatureDialog(FragmentActivity activity, String feature) {
        // The refusal is recorded before the gate is chosen, so it is kept whichever dialog
        // results.
        recordRefusal(feature);
        return createPremiumFeatureDialog(activity, feature);
    }

    /**
     * In points mode the cost in points is asked for, otherwise the premium-required dialog is
     * shown.
     */
    public static MessageDialog showFeatureDialogSwitched(FragmentActivity activity, String feature, ParcelableHolder featureInfo, int requiredPoints, int balance, ClickListener listener) {
        recordRefusal(feature);
        return createRegistrationDialog(activity, feature, featureInfo, requiredPoints, balance, listener);
    }

    public static MessageDialog showPremiumFeatureDialog(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description) {
        recordRefusal(feature);
        return createPremiumFeatureDialog(activity, feature, featureInfo, description);
    }

    public static MessageDialog showPremiumFeatureDialogAt(FragmentActivity activity, String feature, ParcelableHolder featureInfo, String description, LinkPosition descPosition) {
        recordRefusal(feature);
        return createPremiumFeatureDialog(activity, feature, featureInfo, description, descPosition);
    }

    /**
     * Records the reference as the refused feature, then builds the registration dialog without a
     * listener.
     */
    public static MessageDialog showAdsPanel(FragmentActivity activity, String reference, ParcelableHolder metadata, int requiredPoints, int balance) {
        recordRefusal(reference);
        return createRegistrationDialog(activity, reference, metadata, requiredPoints, balance);
    }

    /**
     * The unlock entry points record no refusal.
     */
    public static MessageDialog showEditorDialog(FragmentActivity activity, ClickListener listener, String description, boolean cancelable) {
        return createUnlockPremiumDialog(activity, listener, description, cancelable);
    }

    public static MessageDialog showPackageDialog(FragmentActivity activity, QPackage qPackage, ClickListener listener, String description, boolean cancelable) {
        return createUnlockPremiumDialog(activity, qPackage, listener, description, cancelable);
    }

    public static MessageDialog showPointsSpentDialog(FragmentActivity activity, ActivityRegistry.PremiumSession session) {
        return createPointsCostDialog(activity, session);
    }

    public static MessageDialog showTrialOverview(FragmentActivity activity) {
        return createTrialOverviewDialog(activity);
    }

    /**
     * Both overview entry points build the same trial overview.
     */
    public static MessageDialog showPremiumOverviewDialog(FragmentActivity activity) {
        return createTrialOverviewDialog(activity);
    }

    /**
     * Shows the ads-plan opt-in, which requires internet by default.
     */
    public static MessageDialog showTrialDialog(FragmentActivity activity, Callback2 callback, boolean showPlansButton) {
        return createAdsPlanOptInDialog(activity, callback, showPlansButton);
    }

    /**
     * A premium feature product is unwrapped to its billing product; any other ProductDetails must
     * already be a SkuProduct, or the cast fails.
     */
    public static MessageDialog showProductDialog(FragmentActivity activity, ProductDetails product) {
        SkuProduct skuProduct = product instanceof PremiumFeatureProduct ? ((PremiumFeatureProduct) product).getBillingProduct() : (SkuProduct) product;
        return createProductPurchaseDialog(activity, skuProduct);
    }

    public static Promise loadPurchaseItems(FragmentActivity activity) {
        return loadPremiumFeaturesDialog(activity);
    }

    /**
     * Analyzes the validation failure into a usage report and offers the matching feature
     * products.
     */
    public static Promise loadPremiumItems(FragmentActivity activity, QcmCertificateUtils.ValidationException violation) {
        return showUsedFeaturesDialog(activity, FeatureUsageAnalyzer.analyze(violation));
    }

    public static PremiumFeaturesDialog buildPurchaseDialog(FragmentActivity activity, List features, List selectedFeatures) {
        return createPremiumFeaturesDialog(activity, features, selectedFeatures);
    }

    /**
     * A refusal is skipped when the feature is null or no registry instance exists.
     */
    private static void recordRefusal(String feature) {
        ActivityRegistry registry = ActivityRegistry.getInstance();
        if (registry != null && feature != null)
            registry.recordRefusal(feature);
    }

    /**
     * Where a description goes relative to a gate's own text; the gates treat null as AFTER.
     */
    public enum LinkPosition {
        BEFORE,
        AFTER,
        IN
    }

    /**
     * Receives button values, and 5 on cancel. Only createUnlockPremiumDialog reads the result,
     * where true stops its default Upgrade handling.
     */
    public interface ClickListener {
        boolean onClick(MessageDialog dialog, int which);
    }

    /**
     * Outcomes that restoreTrial reports to its callback, by way of onRestoreOutcome.
     */
    enum RestoreOutcome {
        CANCELED,
        INITIALIZED,
        FAILED,
        RESTORED_TO_LIMITED,
        RESTORED_TO_CONTINUE,
        RESTORED_TO_CONTINUE_WITH_ADS,
        RESTORED_TO_SWITCH_TO_PREMIUM
    }
}
