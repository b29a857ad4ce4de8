package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.editor.session.ActivityRegistry;
import app.editor2.EditorPremiumManager;
import app.events2.Arguments;
import app.util.DefaultPromise;
import app.util.ResultPromise;
import app.util.TaskPromise;
import promise.Promise;

import com.google.gson.Gson;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.monetizations.core.OwnedPurchase;
import com.solrozo.qcm.monetizations.core.PremiumFeatures;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.TextCodec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Facade over the monetization managers (licence, trial, billing, premium points, ads). Every
 * query answers from the managers' own state and the configuration given to configure; nothing is
 * granted without a licence, a running trial or a premium-points plan.
 */
public class Monetizer {
    public static final String EXTRA_GRANTED = "granted";
    public static final int EVENT_STATE_CHANGED = 1;
    public static final int EVENT_REWARD_CONFIGURATION_CHANGED = 2;
    public static final int EVENT_ADS_PLAN_CHANGED = 3;
    public static final int EVENT_LICENCE_REGISTERED = 4;
    static final String PREFS_NAME = "monetizer";
    static final String KEY_REWARD_CONFIGURATION = "reward_configuration";
    static final String KEY_ADS_PLAN_ACTIVE = "ads_plan_active";
    static final String KEY_ADS_PLAN_PREFERRED = "ads_plan_preferred";
    static final String KEY_NO_ADS_REQUESTED = "no_ads_requested";
    static final String KEY_SUGGESTION_ENABLED = "reward_suggestion_enabled";
    static final String KEY_SUGGESTION_PENDING = "reward_suggestion_pending";
    static final String KEY_SUGGESTION_DISABLED_UNTIL = "ads_suggestion_disabled_until";
    static final String KEY_ADS_DISABLED_UNTIL = "ads_disabled_until";
    static final String KEY_LAST_FREE_GRANT = "last_free_grant_time";
    static final String KEY_LAST_AD_DISPLAYED = "last_ad_displayed_time";
    static final String KEY_USAGE_COUNT = "usage_count";
    static final String KEY_EVER_PREMIUM = "ever_premium";
    static final String KEY_JUGGLING_PENALTY = "authorize_juggling_penalty";
    static final String SKU_NO_ADS = "request_no_ads";
    static final String SKU_FEATURE_PREFIX = "feature_access_";
    static final String ALL_TRIGGERS = "*";

    public static MonetizationConfiguration configuration = new MonetizationConfiguration();
    static int configurationFlags;
    static Monetizer instance;
    static final ConcurrentLinkedQueue<MonetizerListener> listeners = new ConcurrentLinkedQueue<>();
    static final ConcurrentLinkedQueue<ActivityFilter> activityFilters = new ConcurrentLinkedQueue<>();
    static final Map<String, Long> mutedTriggers = new ConcurrentHashMap<>();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    final Application application;
    final String baseId;
    final SharedPreferences preferences;
    final DefaultPromise readyPromise = new DefaultPromise();
    Activity foregroundActivity;
    final AdTrigger interstitialHandler = new AdTrigger(1, "interstitial");
    final AdTrigger rewardedHandler = new AdTrigger(2, "rewarded");

    Monetizer(Application application, String baseId) {
        this.application = application;
        this.baseId = baseId;
        this.preferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void configure(MonetizationConfiguration config, int flags) {
        if (config != null)
            configuration = config;
        configurationFlags = flags;
        notifyListeners(EVENT_STATE_CHANGED);
    }

    /**
     * Creates the managers through Monetizations.initialize once; awaitReady resolves with the
     * result of the first licence check.
     */
    public static synchronized Monetizer init(Application application, String baseId) {
        if (instance != null)
            return instance;
        Monetizer monetizer = new Monetizer(application, baseId);
        instance = monetizer;
        if (!Monetizations.isInitialized())
            Monetizations.initialize(application, baseId, null, () -> ResultPromise.newSuccessPromise(monetizer.foregroundActivity));
        monetizer.preferences.edit().putInt(KEY_USAGE_COUNT, monetizer.preferences.getInt(KEY_USAGE_COUNT, 0) + 1).apply();
        application.registerActivityLifecycleCallbacks(monetizer.new ForegroundTracker());
        ActivityRegistry.initialize(application);
        EditorPremiumManager.initialize(application);
        LicenceManager licenceManager = getLicenceManager();
        if (licenceManager != null) {
            licenceManager.addListener(licence -> monetizer.onLicenceChanged(licence));
            licenceManager.licenceSource().onSettled(result -> monetizer.readyPromise.resolve(result));
        } else {
            monetizer.readyPromise.resolve(new Promise.PromiseResult<>(getCurrentState(), null, Promise.STATE_SUCCESS));
        }
        return monetizer;
    }

    void onLicenceChanged(Entitlement licence) {
        if (licence != null && !licence.isExpired())
            preferences.edit().putBoolean(KEY_EVER_PREMIUM, true).apply();
        notifyListeners(EVENT_STATE_CHANGED);
    }

    public static Monetizer getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null && Monetizations.isInitialized();
    }

    public Promise awaitReady() {
        return readyPromise;
    }

    public static MonetizationConfiguration getConfiguration() {
        return configuration;
    }

    public static MonetizationConfiguration getConfig() {
        return configuration;
    }

    static SharedPreferences prefs() {
        return instance != null ? instance.preferences : null;
    }

    static boolean prefBoolean(String key, boolean def) {
        SharedPreferences p = prefs();
        return p != null ? p.getBoolean(key, def) : def;
    }

    static long prefLong(String key, long def) {
        SharedPreferences p = prefs();
        return p != null ? p.getLong(key, def) : def;
    }

    static void putPref(String key, Object value) {
        SharedPreferences p = prefs();
        if (p == null)
            return;
        SharedPreferences.Editor editor = p.edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value.toString());
        editor.apply();
    }

    // ---------------------------------------------------------------- managers

    public static LicenceManager getLicenceManager() {
        return LicenceManager.isInstanceCreated() ? LicenceManager.getInstance() : null;
    }

    public static TrialManager getTrialManager() {
        return TrialManager.isCreated() ? TrialManager.getInstance() : null;
    }

    public static TrialManager getRewardStore() {
        return getTrialManager();
    }

    public static AccessManager getPremiumPointsManager() {
        return AccessManager.isInitialized() ? AccessManager.getInstance() : null;
    }

    static AdManager getAdManager() {
        return AdManager.isInstanceCreated() ? AdManager.getInstance() : null;
    }

    static BillingManager getBillingManager() {
        return BillingManager.isInstanceCreated() ? BillingManager.requireInstance() : null;
    }

    public static ActivityRegistry getAdsSuggestionStore() {
        return ActivityRegistry.getInstance();
    }

    public static PremiumFeatures getPremiumFeatures() {
        return PremiumFeatures.getInstance();
    }

    public Collection getPremiumEntries() {
        return ActivityRegistry.getInstance().getEntries();
    }

    public boolean hasAnyFeature(String... features) {
        for (ActivityRegistry.PremiumEntry entry : ActivityRegistry.getInstance().getEntries()) {
            for (String feature : features) {
                if (Objects.equals(entry.getFeature(), feature))
                    return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- licence

    public static Entitlement getCurrentLicence() {
        LicenceManager manager = getLicenceManager();
        return manager != null ? manager.getCurrentLicence() : null;
    }

    static Entitlement getActiveLicence() {
        LicenceManager manager = getLicenceManager();
        return manager != null ? manager.getActiveLicence() : null;
    }

    static boolean isUsable(Entitlement licence) {
        return licence != null && (!licence.isExpired() || licence.isInGrace());
    }

    static boolean isTrialLicence(Entitlement licence) {
        return licence != null && Objects.equals(licence.type, Entitlement.TYPE_TRIAL);
    }

    static boolean hasSkuPrefix(Entitlement licence, String... prefixes) {
        if (licence == null || licence.sku == null)
            return false;
        for (String prefix : prefixes) {
            if (licence.sku.startsWith(prefix))
                return true;
        }
        return false;
    }

    public static boolean hasActivePaidLicence() {
        Entitlement licence = getCurrentLicence();
        return isUsable(licence) && !isTrialLicence(licence);
    }

    public static boolean isPremium() {
        return isUsable(getActiveLicence());
    }

    public static boolean hasEverBeenPremium() {
        return isPremium() || prefBoolean(KEY_EVER_PREMIUM, false);
    }

    public static boolean isLicenceExpired() {
        LicenceManager manager = getLicenceManager();
        if (manager == null || isUsable(manager.getCurrentLicence()))
            return false;
        Entitlement last = manager.getLastKnownLicence();
        return last != null && !isTrialLicence(last) && last.isExpired() && !last.isInGrace();
    }

    public static boolean isSubscriptionActive() {
        Entitlement licence = getCurrentLicence();
        return isUsable(licence) && hasSkuPrefix(licence, "activation_subscription");
    }

    public static boolean isPurchaseActive() {
        Entitlement licence = getCurrentLicence();
        return isUsable(licence) && hasSkuPrefix(licence, "one_time_activation_licence", "activation_single_purchase") || isInAppPurchased();
    }

    public static LicenceType getLicenceType() {
        Entitlement licence = getCurrentLicence();
        if (isUsable(licence) && !isTrialLicence(licence)) {
            if (hasSkuPrefix(licence, "activation_subscription"))
                return LicenceType.SUBSCRIPTION_LICENCE;
            if (licence.isLifetime())
                return LicenceType.LIMITLESS_LICENCE;
            return LicenceType.PERIOD_LICENCE;
        }
        if (isPremiumPointsActive())
            return LicenceType.ADS;
        if (isInAppPurchased())
            return LicenceType.PER_FEATURE;
        return null;
    }

    /**
     * 0: nothing, 1: trial, premium points or single features, 2: a paid period licence,
     * 3: a subscription or a limitless licence.
     */
    public static int getLicenceLevel() {
        LicenceType type = getLicenceType();
        if (type == LicenceType.SUBSCRIPTION_LICENCE || type == LicenceType.LIMITLESS_LICENCE)
            return 3;
        if (type == LicenceType.PERIOD_LICENCE)
            return 2;
        if (type != null || isTrialActive())
            return 1;
        return 0;
    }

    public static PrimeMode getPrimeMode() {
        if (hasActivePaidLicence())
            return PrimeMode.LICENCE;
        if (isTrialActive())
            return PrimeMode.TRIAL;
        if (isPremiumPointsActive())
            return PrimeMode.POINTS;
        if (isInAppPurchased())
            return PrimeMode.FEATURES;
        return PrimeMode.STD;
    }

    public static Entitlement readLicence(String raw) {
        if (TextUtils.isEmpty(raw))
            return null;
        try {
            String json = raw.trim().startsWith("{") ? raw : TextCodec.decode(raw);
            return Entitlement.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static Promise registerLicence(String licence, String signature, String account) {
        DefaultPromise promise = new DefaultPromise();
        Entitlement entitlement = readLicence(licence);
        try {
            if (entitlement == null || TextUtils.isEmpty(signature) || !BillingManager.verifySignature(TextCodec.decode(licence), signature))
                throw new LicenceException(entitlement, "licence_signature_invalid");
        } catch (LicenceException e) {
            promise.reject(e);
            return promise;
        } catch (Exception e) {
            promise.reject(new LicenceException(entitlement, e.getMessage()));
            return promise;
        }
        checkedLicences.add(licence);
        return registerLicenceInternal(licence, signature, account, null);
    }

    /**
     * Licences whose origin was checked: a valid signature, or the activation-code registry (and,
     * in the form a retry sends them again, those of them refused for an unmet requirement).
     */
    static final java.util.Set<String> checkedLicences = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    static boolean isSigned(String licence, String signature) {
        try {
            return !TextUtils.isEmpty(signature) && BillingManager.verifySignature(TextCodec.decode(licence), signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores a licence after its checks: its origin must have been checked (or its signature be
     * valid), it must read, target this app when it names one, belong to this account when one is
     * given, be unexpired, and have its requirements (flags) met.
     */
    public static Promise registerLicenceInternal(String licence, String signature, String account, Promise.PromiseCallback onRegistered) {
        DefaultPromise promise = new DefaultPromise();
        Entitlement entitlement = readLicence(licence);
        LicenceManager manager = getLicenceManager();
        if (entitlement == null || manager == null) {
            promise.reject(new LicenceException(entitlement, "licence_unreadable"));
            return promise;
        }
        if (!checkedLicences.contains(licence) && !isSigned(licence, signature)) {
            promise.reject(new LicenceException(entitlement, "licence_signature_invalid"));
            return promise;
        }
        String target = entitlement.getTargetAppPackageName();
        if (target != null && instance != null && !Objects.equals(target, instance.application.getPackageName())) {
            promise.reject(new LicenceException(entitlement, "licence_target_mismatch"));
            return promise;
        }
        if (account != null && instance != null && !Objects.equals(account, instance.baseId)) {
            promise.reject(new LicenceException(entitlement, "licence_account_mismatch"));
            return promise;
        }
        if (entitlement.isExpired() && !entitlement.isInGrace()) {
            promise.reject(new LicenceException(entitlement, "licence_expired"));
            return promise;
        }
        int flags = entitlement.getBundle().getInt("flags", 0);
        int missing = 0;
        if ((flags & 2) == 2 && !isPremiumPointsActive() && !isAdsPlanActive())
            missing |= 2;
        if ((flags & 4) == 4 && !isAdsEnabled())
            missing |= 4;
        if (missing != 0) {
            checkedLicences.add(TextCodec.encode(entitlement.toString()));
            promise.reject(new LicenceRequirementException(entitlement, missing));
            return promise;
        }
        manager.storeLicence(entitlement).onSettled(result -> {
            Promise.PromiseResult settled = (Promise.PromiseResult) result;
            if (settled.getError() != null) {
                promise.reject(settled.getError());
            } else {
                if (onRegistered != null)
                    onRegistered.onPromise(entitlement);
                notifyListeners(EVENT_LICENCE_REGISTERED);
                promise.resolve(entitlement);
            }
        });
        return promise;
    }

    public static void createLicenceDialog(Activity activity) {
        openProductActivity(activity);
    }

    // ---------------------------------------------------------------- trial

    public static TrialStrategy getTrialStrategy() {
        TrialStrategy strategy = configuration != null ? configuration.getTrialStrategy() : null;
        return strategy != null ? strategy : TrialStrategy.UNKNOWN;
    }

    public static boolean isTrialStrategy(TrialStrategy strategy) {
        return getTrialStrategy() == strategy;
    }

    public static boolean hasTrialStrategy(TrialStrategy strategy) {
        return isTrialStrategy(strategy);
    }

    public static boolean isTrialEnabled() {
        TrialStrategy strategy = getTrialStrategy();
        return strategy == TrialStrategy.REQUEST_ON_FEATURE_USAGE || strategy == TrialStrategy.REQUEST_ON_START;
    }

    public static boolean hasStartedTrial() {
        TrialManager trial = getTrialManager();
        return trial != null && trial.hasInfo();
    }

    public static boolean isTrialActive() {
        TrialManager trial = getTrialManager();
        return trial != null && trial.hasInfo() && trial.isTrialValid() && !trial.isStale();
    }

    public static boolean isTrialRunning() {
        return TrialManager.isStarted() && isTrialActive();
    }

    public static boolean isTrialPeriodActive() {
        return isTrialActive();
    }

    public static boolean hasExpiredTrial() {
        return hasStartedTrial() && !isTrialActive();
    }

    public static boolean isTrialConsumed() {
        return hasExpiredTrial();
    }

    public static boolean isTrialAvailable() {
        return !hasStartedTrial();
    }

    public static boolean isTrialEligible() {
        return isTrialEnabled() && isTrialAvailable();
    }

    public static boolean shouldShowTrialNotice() {
        return isTrialEligible();
    }

    /**
     * A running trial while no paid licence exists: premium features are open but limited in time.
     */
    public static boolean isLimitedTrialActive() {
        return isTrialActive() && !hasActivePaidLicence();
    }

    public static boolean isAdsBlockedByTrial() {
        return isTrialActive() && !configuration.isRequireAdsActivationOnTrialPeriod();
    }

    // ---------------------------------------------------------------- purchases

    static List<OwnedPurchase> ownedPurchases(String type) {
        BillingManager billing = getBillingManager();
        if (billing == null)
            return java.util.Collections.emptyList();
        List<OwnedPurchase> owned = billing.getOwnedPurchases(type);
        return owned != null ? owned : java.util.Collections.emptyList();
    }

    public static int getInAppPurchaseCount() {
        int count = 0;
        for (OwnedPurchase purchase : ownedPurchases("inapp")) {
            if (purchase.getSku() != null && purchase.getSku().startsWith(SKU_FEATURE_PREFIX))
                count++;
        }
        return count;
    }

    public static boolean isInAppPurchased() {
        return getInAppPurchaseCount() > 0;
    }

    public static boolean hasAnyPurchaseFeature() {
        return isInAppPurchased();
    }

    public static boolean hasFeatureRights() {
        return hasActivePaidLicence() || isInAppPurchased();
    }

    public static boolean isProductPurchased() {
        for (OwnedPurchase purchase : ownedPurchases("inapp")) {
            if (Objects.equals(purchase.getSku(), SKU_NO_ADS))
                return true;
        }
        return false;
    }

    /**
     * True while a purchase of premium remains to be made: the user holds neither a subscription
     * nor a limitless licence (free, trial, points, single features or a period licence that ends).
     * The welcome gate, the trial fetch and the purchase screen act only then.
     */
    public static boolean hasPendingPurchase() {
        return getLicenceLevel() < 3;
    }

    public static boolean isPurchasable() {
        return BillingManager.isInstanceCreated() && BillingManager.isReady();
    }

    public static boolean isFeaturePurchaseEnabled() {
        return configuration.isUnitaryFeatureMonetizationAvailable();
    }

    public static void startPurchase(Activity activity) {
        openProductActivity(activity);
    }

    public static void openProductActivity(Context context) {
        BillingProductActivity.start(context);
    }

    public static void showOffers(Context context) {
        if (context != null)
            openProductActivity(context);
    }

    public static void showPremiumOffer(Context context) {
        BillingProductActivity.startAtIndex(context, 0);
    }

    // ---------------------------------------------------------------- premium points

    public static boolean isPremiumPointsMonetizationAvailable() {
        return configuration.isPremiumPointsMonetizationAvailable();
    }

    public static boolean isMonetizationAvailable() {
        return Monetizations.isInitialized() && (BillingManager.isInstanceCreated() || AdManager.isInstanceCreated());
    }

    public static boolean isPremiumPointsEnabled() {
        return isPremiumPointsMonetizationAvailable() && isMonetizationAvailable();
    }

    public static boolean isPremiumPointsActive() {
        return isPremiumPointsEnabled() && prefBoolean(KEY_ADS_PLAN_ACTIVE, false) && !hasActivePaidLicence();
    }

    public static boolean isPointsMode() {
        return isPremiumPointsActive();
    }

    public static boolean isCreditModeEnabled() {
        return isPremiumPointsActive();
    }

    public static boolean isPointsPassEnabled() {
        return isPremiumPointsEnabled();
    }

    public static boolean isPremiumPassActive() {
        return isPremiumPointsEnabled() || isFeaturePurchaseEnabled();
    }

    public static boolean isPremiumPointsUserDeactivationAllowed() {
        return configuration.isPremiumPointsUserDeactivationAllowed();
    }

    public static boolean isPremiumPointMonetizationSuggestionEnforced() {
        return configuration.isEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed() && !isPremium() && !isPremiumPointsActive();
    }

    public static double getRemainingPremiumPoints() {
        AccessManager points = getPremiumPointsManager();
        return points != null ? points.getAmount() : 0.0;
    }

    public static boolean isRewardCountingEnabled() {
        return isPremiumPointsActive();
    }

    public static boolean shouldShowRewardCount() {
        return isRewardCountingEnabled() && getRemainingPremiumPoints() > 0;
    }

    public static boolean isMonetizationActive() {
        return isMonetizationAvailable() && (isAdsEnabled() || isPremiumPointsActive());
    }

    public static boolean isRestrictedMode() {
        return configuration.isAllowEditorAccessRestrictionOnNoPlanRunning() && !isPremium() && !isPremiumPointsActive() && !isInAppPurchased();
    }

    public static boolean isQcmChangeFree() {
        return isAdsEnabled() && configuration.getAdsBasedFreeGrantedFeatureNames().contains("qcm_change");
    }

    public static boolean isIntegrityValid() {
        return isInitialized();
    }

    public static long getLastFreeGrantTime() {
        return prefLong(KEY_LAST_FREE_GRANT, 0);
    }

    public static int getUsageCount() {
        SharedPreferences p = prefs();
        return p != null ? p.getInt(KEY_USAGE_COUNT, 0) : 0;
    }

    public static void setAuthorizeJugglingPenalty(boolean authorize) {
        putPref(KEY_JUGGLING_PENALTY, authorize);
    }

    /**
     * Spends 10 premium points for a quiet period without ads; rejected when the balance is short.
     */
    public static Promise requestExchangeAdsFree() {
        DefaultPromise promise = new DefaultPromise();
        AccessManager points = getPremiumPointsManager();
        if (points == null || points.getAmount() < 10) {
            promise.reject(new LicenceRequirementException(null, 2));
            return promise;
        }
        points.observeValue(10).then(result -> {
            putPref(KEY_NO_ADS_REQUESTED, true);
            putPref(KEY_LAST_FREE_GRANT, System.currentTimeMillis());
            notifyListeners(EVENT_STATE_CHANGED);
            promise.resolve((int) getRemainingPremiumPoints());
        }).catchError(error -> promise.reject((Throwable) error));
        return promise;
    }

    public static Promise requestExchangePremiumPass() {
        return TaskPromise.runTask(new PassPurchase());
    }

    public static Promise activateAdsBasedPlan() {
        DefaultPromise promise = new DefaultPromise();
        if (!isAdsPlanEnabled()) {
            promise.reject(new LicenceRequirementException(null, 2));
            return promise;
        }
        putPref(KEY_ADS_PLAN_ACTIVE, true);
        putPref(KEY_ADS_PLAN_PREFERRED, true);
        putPref(KEY_LAST_FREE_GRANT, System.currentTimeMillis());
        notifyListeners(EVENT_ADS_PLAN_CHANGED);
        // The activation credits premium points (FirebaseLoader) and resolves with the points it
        // reports, or null when the credit failed.
        TaskPromise.runTask(new FirebaseLoader()).onSettled(result -> promise.resolve(((Promise.PromiseResult) result).getResult()));
        return promise;
    }

    public static void createSuggestionPromise() {
        setRewardSuggestionEnabled(true, true);
    }

    // ---------------------------------------------------------------- ads

    public static boolean isAdsAllowed() {
        AdManager ads = getAdManager();
        return ads != null && ads.canShowAds();
    }

    public static boolean isNoAdsRequested() {
        return prefBoolean(KEY_NO_ADS_REQUESTED, false);
    }

    public static boolean isAdsFreeDeferred() {
        return prefLong(KEY_ADS_DISABLED_UNTIL, 0) > System.currentTimeMillis();
    }

    public static boolean isAdsEnabled() {
        return isMonetizationAvailable() && !hasActivePaidLicence() && !isProductPurchased() && !isNoAdsRequested()
                && !isAdsFreeDeferred() && !isAdsBlockedByTrial();
    }

    public static boolean isAdsPlanAllowed() {
        return isPremiumPointsMonetizationAvailable() || configuration.isEnforceInterstitialAdsMonetizationEnabled();
    }

    public static boolean isAdsPlanEnabled() {
        return isAdsPlanAllowed() && isMonetizationAvailable();
    }

    public static boolean isAdsBasedPlanEnabled() {
        return isAdsPlanEnabled();
    }

    public static boolean isAdsPlanActive() {
        return isAdsPlanEnabled() && prefBoolean(KEY_ADS_PLAN_ACTIVE, false);
    }

    public static boolean isAdsPlanPreferred() {
        return prefBoolean(KEY_ADS_PLAN_PREFERRED, false);
    }

    public static boolean isFreePlanEnabled() {
        return configuration.isConsiderFreeAppAsMonetizationAlternative();
    }

    public static boolean isFullAdsActive() {
        return isAdsEnabled() && getCurrentRewardConfiguration().isInterstitialAdSuggestionEnabled();
    }

    public static boolean canAutoDisableAds() {
        return configuration.isAdsUserFreeDeactivationAllowed() || getCurrentRewardConfiguration().isAutomatic();
    }

    public static boolean isAdsSuggestionEnabled() {
        return prefBoolean(KEY_SUGGESTION_ENABLED, true) && prefLong(KEY_SUGGESTION_DISABLED_UNTIL, 0) <= System.currentTimeMillis();
    }

    public static boolean isAdsSuggestionActive() {
        return isAdsSuggestionEnabled() && isAdsEnabled() && getCurrentRewardConfiguration().getRewardedAdSuggestionIntervalMillisec() > 0;
    }

    public static boolean isInterstitialSuggestionActive() {
        return isAdsEnabled() && getCurrentRewardConfiguration().isInterstitialAdSuggestionEnabled();
    }

    public static boolean isRewardSuggestionPending() {
        return prefBoolean(KEY_SUGGESTION_PENDING, false);
    }

    public static void setRewardSuggestionEnabled(boolean enabled, boolean pending) {
        putPref(KEY_SUGGESTION_ENABLED, enabled);
        putPref(KEY_SUGGESTION_PENDING, pending);
        notifyListeners(EVENT_REWARD_CONFIGURATION_CHANGED);
    }

    public static boolean refreshAdsSuggestion() {
        if (prefLong(KEY_SUGGESTION_DISABLED_UNTIL, 0) != 0 && prefLong(KEY_SUGGESTION_DISABLED_UNTIL, 0) <= System.currentTimeMillis())
            putPref(KEY_SUGGESTION_DISABLED_UNTIL, null);
        return isAdsSuggestionActive();
    }

    public static void scheduleAdsSuggestionAutoDisabling(long untilMillis) {
        putPref(KEY_SUGGESTION_DISABLED_UNTIL, untilMillis);
        notifyListeners(EVENT_REWARD_CONFIGURATION_CHANGED);
    }

    public static void scheduleAdsSuggestionAutoEnable(long delayMillis, boolean pending) {
        mainHandler.postDelayed(() -> setRewardSuggestionEnabled(true, pending), delayMillis);
    }

    public static void scheduleAdsAutoDisable(String[] events, long durationMillis) {
        putPref(KEY_ADS_DISABLED_UNTIL, System.currentTimeMillis() + durationMillis);
        muteAdTriggers(events, durationMillis);
    }

    public static void muteAdTriggers(String[] events, long durationMillis) {
        long until = System.currentTimeMillis() + durationMillis;
        for (String event : events)
            mutedTriggers.put(event, until);
    }

    public static void requestNoAdsOnEvents(String[] events) {
        for (String event : events)
            mutedTriggers.put(event, Long.MAX_VALUE);
    }

    public static void requestRewardWithEvents(String[] events, long durationMillis, Runnable onStarted) {
        muteAdTriggers(events, durationMillis);
        setRewardSuggestionEnabled(true, true);
        if (onStarted != null)
            onStarted.run();
    }

    static boolean isMuted(String event) {
        long now = System.currentTimeMillis();
        Long all = mutedTriggers.get(ALL_TRIGGERS);
        Long until = event != null ? mutedTriggers.get(event) : null;
        return all != null && all > now || until != null && until > now;
    }

    public static boolean isLastAdDisplayed() {
        long last = prefLong(KEY_LAST_AD_DISPLAYED, 0);
        return last > 0 && System.currentTimeMillis() - last < getCurrentRewardConfiguration().getInterstitialAdSuggestionIntervalMillisec();
    }

    static String adUnit(String name) {
        return configuration.getString(name);
    }

    public static boolean hasRewardedAdLoaded() {
        AdManager ads = getAdManager();
        String unit = adUnit("rewardedAdUnitId");
        return ads != null && unit != null && ads.hasRewarded(unit);
    }

    public static Promise loadRewardedAd() {
        AdManager ads = getAdManager();
        String unit = adUnit("rewardedAdUnitId");
        if (ads == null || unit == null)
            return ResultPromise.newFailedPromise(new AdManager.AdException("ads unavailable", 0, 0));
        return new TaskPromise(ads.loadRewarded(unit));
    }

    public static Promise getRewardedAdRequest() {
        AdManager ads = getAdManager();
        if (ads == null)
            return ResultPromise.newFailedPromise(new AdManager.AdException("ads unavailable", 0, 0));
        return ads.loadRewardItem("rewarded_ad");
    }

    public static AdManager.RewardItem getInterstitialAdRequest() {
        AdManager ads = getAdManager();
        return ads != null ? ads.getRewardItem("interstitial_ad") : null;
    }

    public static Promise showRewardedAd(Activity activity) {
        AdManager ads = getAdManager();
        String unit = adUnit("rewardedAdUnitId");
        if (ads == null || unit == null || activity == null)
            return ResultPromise.newFailedPromise(new AdManager.AdException("ads unavailable", 0, 0));
        putPref(KEY_LAST_AD_DISPLAYED, System.currentTimeMillis());
        return new TaskPromise(ads.showRewarded(activity, unit));
    }

    public static Promise showRewardedAd(Activity activity, AdManager.RewardItem reward) {
        return showRewardedAd(activity);
    }

    public static AdTrigger getInterstitialHandler() {
        return instance != null ? instance.interstitialHandler : new AdTrigger(1, "interstitial");
    }

    public static AdTrigger getRewardedHandler() {
        return instance != null ? instance.rewardedHandler : new AdTrigger(2, "rewarded");
    }

    public static Promise getAdsStateProvider(Context context) {
        return instance != null ? instance.awaitReady() : ResultPromise.newFailedPromise(new IllegalStateException("Monetizer not initialized"));
    }

    /**
     * Holds every ad trigger back for a minute, so that a pending rating invitation is not
     * covered by an ad.
     */
    public static void F3() {
        mutedTriggers.put(ALL_TRIGGERS, System.currentTimeMillis() + 60000L);
    }

    // ---------------------------------------------------------------- reward configuration

    public static RewardConfiguration getRewardConfiguration() {
        SharedPreferences p = prefs();
        String json = p != null ? p.getString(KEY_REWARD_CONFIGURATION, null) : null;
        RewardConfiguration stored = json != null ? RewardConfiguration.fromJson(json) : null;
        if (stored != null)
            return stored;
        RewardConfiguration initial = configuration.getInitialRewardConfiguration();
        return initial != null ? initial : new RewardConfiguration.Builder().build();
    }

    public static RewardConfiguration getCurrentRewardConfiguration() {
        return getRewardConfiguration();
    }

    public static void setRewardConfiguration(RewardConfiguration rewardConfiguration) {
        applyRewardConfiguration(rewardConfiguration);
    }

    public static boolean applyRewardConfiguration(RewardConfiguration rewardConfiguration) {
        if (rewardConfiguration == null || prefs() == null)
            return false;
        putPref(KEY_REWARD_CONFIGURATION, rewardConfiguration.toJson());
        AdManager ads = getAdManager();
        if (ads != null && rewardConfiguration.getExpiration() > 0)
            ads.setRewardedMaxValue(rewardConfiguration.getExpiration());
        notifyListeners(EVENT_REWARD_CONFIGURATION_CHANGED);
        return true;
    }

    // ---------------------------------------------------------------- state

    public static MonetizationState getCurrentState() {
        return new MonetizationState(getActiveLicence(), getLastKnown(), isPremiumPointsActive(), getRemainingPremiumPoints(),
                isInterstitialSuggestionActive(), hasRewardedAdLoaded(), prefLong(KEY_ADS_DISABLED_UNTIL, 0));
    }

    static Entitlement getLastKnown() {
        LicenceManager manager = getLicenceManager();
        return manager != null ? manager.getLastKnownLicence() : null;
    }

    public static Promise<MonetizationState> loadMonetizationState() {
        DefaultPromise promise = new DefaultPromise();
        LicenceManager manager = getLicenceManager();
        if (manager == null) {
            promise.resolve(getCurrentState());
        } else {
            manager.licenceSource().onSettled(result -> promise.resolve(getCurrentState()));
        }
        return promise;
    }

    // ---------------------------------------------------------------- listeners

    public static boolean addListener(MonetizerListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public static boolean removeListener(MonetizerListener listener) {
        return listeners.remove(listener);
    }

    static void notifyListeners(int id, Object... args) {
        Arguments arguments = new Arguments(args);
        for (MonetizerListener listener : listeners)
            mainHandler.post(() -> listener.onEvent(id, arguments));
    }

    public static boolean addActivityFilter(ActivityFilter filter) {
        return filter != null && activityFilters.add(filter);
    }

    public static boolean removeActivityFilter(ActivityFilter filter) {
        return activityFilters.remove(filter);
    }

    public static boolean acceptsActivity(Object activity) {
        for (ActivityFilter filter : activityFilters) {
            if (!filter.accept(activity))
                return false;
        }
        return true;
    }

    class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            foregroundActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (foregroundActivity == activity)
                foregroundActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // ---------------------------------------------------------------- nested types

    /**
     * Fires an ad placement through the MonetizationManager in the foreground activity, unless the
     * trigger is muted, ads are off for this user, or an activity filter refuses the activity.
     */
    public static class AdTrigger {
        final int type;
        final String placement;

        AdTrigger(int type, String placement) {
            this.type = type;
            this.placement = placement;
        }

        public boolean trigger(String tag) {
            if (instance == null || isMuted(tag) || !isAdsEnabled() || !MonetizationManager.isInitialized())
                return false;
            Activity activity = instance.foregroundActivity;
            if (!(activity instanceof FragmentActivity) || !acceptsActivity(activity))
                return false;
            return MonetizationManager.getInstance().dispatchEvent((FragmentActivity) activity, placement, tag, type);
        }
    }

    public enum TrialStrategy {
        NONE, REQUEST_ON_FEATURE_USAGE, REQUEST_ON_START, UNKNOWN
    }

    public enum LicenceType {
        ADS, PER_FEATURE, PERIOD_LICENCE, SUBSCRIPTION_LICENCE, LIMITLESS_LICENCE
    }

    public enum PrimeMode {
        STD, TRIAL, POINTS, FEATURES, LICENCE
    }

    public interface MonetizerListener {
        void onEvent(int id, Arguments args);
    }

    public interface ActivityFilter {
        boolean accept(Object item);
    }

    public static class MonetizationState {
        public final Entitlement licence;
        public final Entitlement lastKnownLicence;
        public final boolean hasLicence;
        public final boolean premiumPointsActive;
        public final double premiumPointCount;
        public final boolean interstitialEnabled;
        public final boolean rewardedLoaded;
        public final Long premiumPointsTimeout;

        public MonetizationState(Entitlement licence, Entitlement lastKnownLicence, boolean premiumPointsActive, double premiumPointCount,
                                 boolean interstitialEnabled, boolean rewardedLoaded, long premiumPointsTimeout) {
            this.licence = licence;
            this.lastKnownLicence = lastKnownLicence;
            this.hasLicence = isUsable(licence);
            this.premiumPointsActive = premiumPointsActive;
            this.premiumPointCount = premiumPointCount;
            this.interstitialEnabled = interstitialEnabled;
            this.rewardedLoaded = rewardedLoaded;
            this.premiumPointsTimeout = premiumPointsTimeout > 0 ? premiumPointsTimeout : null;
        }

        public boolean hasCurrentLicence() {
            return hasLicence && !isTrialLicence(licence);
        }

        public boolean isRewardedAndLoaded() {
            return premiumPointsActive && rewardedLoaded;
        }

        public boolean isLicenceExpired() {
            return !hasLicence && lastKnownLicence != null && !isTrialLicence(lastKnownLicence) && lastKnownLicence.isExpired();
        }
    }

    public static class LicenceException extends Exception {
        public final Entitlement licence;

        public LicenceException(Entitlement licence, String message) {
            super(message);
            this.licence = licence;
        }
    }

    /**
     * The licence is valid but asks for conditions (its flags) that are not met yet, e.g. 2: the
     * ads-based plan must be active.
     */
    public static class LicenceRequirementException extends LicenceException {
        public final int requirements;

        public LicenceRequirementException(Entitlement licence, int requirements) {
            super(licence, "licence_requirement_" + requirements);
            this.requirements = requirements;
        }

        public boolean hasRequirement(int requirement) {
            return (requirements & requirement) == requirement;
        }

        public boolean hasRequiredFlag(int flag) {
            return hasRequirement(flag);
        }

        public <T> T getLicence(Class<T> type) {
            return type.isInstance(licence) ? type.cast(licence) : null;
        }
    }

    public static class RewardConfiguration {
        boolean automatic;
        long duration = -1;
        long expiration = -1;
        boolean rewardForInterstitialAdsSupported = true;
        long interstitialAdSuggestionIntervalMillisec = -1;
        long rewardedAdSuggestionIntervalMillisec = -1;

        public static RewardConfiguration fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new Gson().fromJson(json, RewardConfiguration.class);
            } catch (Exception e) {
                return null;
            }
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        public boolean isAutomatic() {
            return automatic;
        }

        public long getDuration() {
            return duration;
        }

        public long getExpiration() {
            return expiration;
        }

        public boolean isRewardForInterstitialAdsSupported() {
            return rewardForInterstitialAdsSupported;
        }

        public long getInterstitialAdSuggestionIntervalMillisec() {
            return interstitialAdSuggestionIntervalMillisec;
        }

        public long getRewardedAdSuggestionIntervalMillisec() {
            return rewardedAdSuggestionIntervalMillisec;
        }

        public boolean isInterstitialAdSuggestionEnabled() {
            return interstitialAdSuggestionIntervalMillisec > 0;
        }

        public boolean isRewardedAdSuggestionEnabled() {
            return rewardedAdSuggestionIntervalMillisec > 0;
        }

        public RewardConfigurationBuilder toBuilder() {
            return new RewardConfigurationBuilder(this);
        }

        @Override
        public String toString() {
            return toJson();
        }

        public static class Builder {
            final RewardConfiguration configuration = new RewardConfiguration();

            public Builder() {
            }

            Builder(RewardConfiguration from) {
                configuration.automatic = from.automatic;
                configuration.duration = from.duration;
                configuration.expiration = from.expiration;
                configuration.rewardForInterstitialAdsSupported = from.rewardForInterstitialAdsSupported;
                configuration.interstitialAdSuggestionIntervalMillisec = from.interstitialAdSuggestionIntervalMillisec;
                configuration.rewardedAdSuggestionIntervalMillisec = from.rewardedAdSuggestionIntervalMillisec;
            }

            public Builder setAutomatic(boolean automatic) {
                configuration.automatic = automatic;
                return this;
            }

            public Builder setDuration(long duration) {
                configuration.duration = duration;
                return this;
            }

            public Builder setExpiration(long expiration) {
                configuration.expiration = expiration;
                return this;
            }

            public Builder setRewardForInterstitialAdsSupported(boolean supported) {
                configuration.rewardForInterstitialAdsSupported = supported;
                return this;
            }

            public Builder setInterstitialAdSuggestionIntervalMillisec(long interval) {
                configuration.interstitialAdSuggestionIntervalMillisec = interval;
                return this;
            }

            public Builder setRewardedAdSuggestionIntervalMillisec(long interval) {
                configuration.rewardedAdSuggestionIntervalMillisec = interval;
                return this;
            }

            public RewardConfiguration build() {
                return new Builder(configuration).configuration;
            }
        }

        public static class RewardConfigurationBuilder extends Builder {
            public RewardConfigurationBuilder() {
            }

            RewardConfigurationBuilder(RewardConfiguration from) {
                super(from);
            }
        }
    }
}
