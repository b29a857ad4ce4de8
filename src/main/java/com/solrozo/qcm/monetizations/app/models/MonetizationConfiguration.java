/*
 * Holds monetization settings as keyed values in a Bundle, read and written through typed
 * accessors that each name one key. A configuration is built from JSON with Gson through fromJson
 * and turned back into JSON by toString. Most getters read a single flag, but some combine flags
 * (ads deactivation on trial, enforcement at starting) or fall back from a specific key to a
 * general one (the internet requirement for editor and exercise). Per-feature point costs and
 * suggested reward points live in nested bundles keyed by feature name.
 */
package com.solrozo.qcm.monetizations.app.models;

import com.google.gson.Gson;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.utils.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Every setting lives in the inherited Bundle storage under a string key, so a getter and its
 * setter agree only if they use the same key text.
 */
public class MonetizationConfiguration extends Bundle {

    /**
     * Key of the nested bundle that maps feature names to premium point costs, shared by the cost
     * bundle getter and setter.
     */
    public static final String FIELD_FEATURE_POINT_COST = "featurePointCost";
    /**
     * The premium point cost of a feature that the configuration does not price, the cost the
     * premium dialogs quote without a configuration.
     */
    public static final double DEFAULT_FEATURE_POINT_COST = 50;
    /**
     * Key of the nested bundle read by getMaxRewardSuggestedPremiumPointBundle; no setter in this
     * class writes it, so it only arrives through the JSON or a direct put.
     */
    public static final String FIELD_FEATURE_MAX_REWARD_SUGGESTED_PREMIUM_POINTS = "maxRewardSuggestedPremiumPoints";

    /**
     * Builds an instance from JSON text with a new Gson each call; it is the counterpart of
     * toString.
     */
    public static MonetizationConfiguration fromJson(String json){
        return (MonetizationConfiguration) new Gson().fromJson(json, MonetizationConfiguration.class);
    }

    /**
     * Uses 0.0 as the fallback, so a feature missing from the cost bundle, or a configuration with
     * no cost bundle, reads as costing nothing rather than DEFAULT_FEATURE_POINT_COST.
     */
    public double getFeatureRequiredPremiumPoint(String featureName){
        return getFeatureRequiredPremiumPoint(featureName, 0.0);
    }

    /**
     * Passes null as the fallback, so callers must handle a missing initial reward profile.
     */
    public Monetizer.RewardConfiguration getInitialRewardConfiguration() {
        return getInitialRewardConfiguration(null);
    }

    /**
     * Passes null as the fallback, so callers must handle a missing product reward profile.
     */
    public Monetizer.RewardConfiguration getProductRewardConfiguration() {
        return getProductRewardConfiguration(null);
    }

    /**
     * Looks up the nested cost bundle first and only then the feature; for costs
     * {"search_q_and_a": 20}, "search_q_and_a" gives 20 and any other name gives defaultValue, as
     * does a configuration with no cost bundle at all.
     */
    public double getFeatureRequiredPremiumPoint(String featureName, double defaultValue) {
        Bundle bundle = getFeatureRequiredPremiumPointBundle();
        if(bundle!=null){
            return bundle.getDouble(featureName, defaultValue);
        }
        return defaultValue;
    }

    public Monetizer.RewardConfiguration getInitialRewardConfiguration(Monetizer.RewardConfiguration def) {
        return get("initialRewardProfile", Monetizer.RewardConfiguration.class, def);
    }

    public Monetizer.RewardConfiguration getProductRewardConfiguration(Monetizer.RewardConfiguration def) {
        return get("productRewardProfile", Monetizer.RewardConfiguration.class, def);
    }

    public String getActivationCodeShopPlaceUrl() {
        return getString("activationCodeShopPlaceUrl");
    }

    /**
     * Any exception from get is swallowed and a stored value that is not a List counts as absent;
     * the cast is unchecked, so the elements are not verified to be strings.
     */
    public List<String> getAdsBasedFreeGrantedFeatureNames() {
        List<String> v = null;
        try {
            Object value = get("adsBasedFreeGrantedFeatureNames");
            v = value instanceof List ? (List<String>) value : null;
        }catch (Exception ignored){
        }finally {
            // fall back to the default feature names when none are configured
            if(v==null){
                v = new ArrayList<>();
            }
            // A missing or empty list gets four built-in feature names and is stored back under
            // the same key, so later calls find them; a configured non-empty list is returned
            // unchanged.
            if(v.isEmpty()){
                v.add("edit_q_entity_picture_layout");
                v.add("reorder_answer_proposal");
                v.add("reorder_q_and_a");
                v.add("search_q_and_a");
                put("adsBasedFreeGrantedFeatureNames", v);
            }
        }
        return v;
    }

    public Bundle getFeatureRequiredPremiumPointBundle() {
        return getBundle(FIELD_FEATURE_POINT_COST );
    }

    public Bundle getMaxRewardSuggestedPremiumPointBundle() {
        return getBundle(FIELD_FEATURE_MAX_REWARD_SUGGESTED_PREMIUM_POINTS);
    }

    public Monetizer.TrialStrategy getTrialStrategy() {
        return get("trialStrategy", Monetizer.TrialStrategy.class);
    }

    public boolean isActivationCodeShopEnabled() {
        // Passes true as the default, so the activation code shop stays on unless the key is set
        // to false.
        return getBoolean("activationCodeShopEnabled", true);
    }

    public boolean isActivationCodeShopPlaceUrlDefined() {
        // Tests only that the key is present, without looking at the URL stored under it.
        return containsKey("activationCodeShopPlaceUrl");
    }

    public boolean isAdsUserFreeDeactivationAllowed(){
        boolean predicate = getBoolean("adsUserFreeDeactivationAllowed" );
        return predicate;
    }

    public boolean isAllowAdsDeactivationOnTrialPeriod() {
        boolean predicate = getBoolean("allowAdsDeactivationOnTrialPeriod" );
        // Requiring ads on trial overrides the allow flag: with allow true and require true the
        // result is false, and it is true only for allow true with require false.
        return predicate && !isRequireAdsActivationOnTrialPeriod();
    }

    public boolean isAllowAppliedRewardProfileDynamization() {
        boolean predicate = getBoolean( "allowAppliedRewardProductDynamization" );
        return predicate;
    }

    public boolean isAllowAutomaticRewardSuggestionOptOutOption(){
        return getBoolean("allowAutoRewardSuggestionOptOutOption" );
    }

    public boolean isAllowEditorAccessRestrictionOnNoPlanRunning() {
        return getBoolean("allowEditorAccessRestrictionOnNoPlanRunning" );
    }

    public boolean isAllowFreeAppDistributionPromotion() {
        return getBoolean("allowFreeAppDistributionPromotion" );
    }

    public boolean isAllowIgnoreAppDistributionJugglingPenalty() {
        return getBoolean("allowIgnoreAppDistributionJugglingPenalty" );
    }

    public boolean isAllowInterstitialAdsReward() {
        return getBoolean( "allowInterstitialAdsReward" );
    }

    public boolean isAllowPremiumPointMonetizationEnforcementAtStarting() {
        // Either flag suffices, so keeping enforcement at starting implies it is allowed even if
        // the allow key itself reads false.
        return getBoolean( "allowPremiumPointMonetizationEnforcementAtStarting" ) || shouldKeepPremiumPointMonetizationEnforcedAtStarting();
    }

    public boolean isAuthorizeAppDistributionJugglingPenalty() {
        return getBoolean("authorizeAppDistributionJugglingPenalty" );
    }

    public boolean isConsiderFreeAppAsMonetizationAlternative(){
        return getBoolean("considerFreeAppAsMonetizationAlternative" );
    }

    public boolean isEnforceInterstitialAdsMonetizationEnabled(){
        return getBoolean("enforceInterstitialAdsMonetizationEnabled" );
    }

    public boolean isEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed() {
        return getBoolean("enforcePremiumPointMonetizationSuggestionOnNoPlanAllowed" );
    }

    public boolean isPremiumPointsMonetizationAvailable() {
        return getBoolean("premiumPointsMonetizationAvailable" );
    }

    public boolean isPremiumPointsUserDeactivationAllowed(){
        boolean predicate = getBoolean( "premiumPointsUserDeactivationAllowed" );
        return predicate;
    }

    public boolean isRequireAdsActivationOnTrialPeriod() {
        return getBoolean( "requireAdsActivationOnTrialPeriod" );
    }

    public boolean isUnitaryFeatureMonetizationAvailable() {
        return getBoolean( "unitaryFeatureMonetizationAvailable" );
    }

    public Object setActivationCodeMarketPlaceUrl(String url) {
        return put("activationCodeMarketPlaceUrl", url);
    }

    /**
     * Each setter stores one value under its key and returns whatever Bundle.put returns.
     */
    public Object setAdsUserFreeDeactivationAllowed(boolean flag){
        return put("adsUserFreeDeactivationAllowed", flag);
    }

    public Object setAllowAdsDeactivationOnTrialPeriod(boolean flag) {
        return put("allowAdsDeactivationOnTrialPeriod", flag);
    }

    public Object setAllowAppliedRewardProfileDynamization(boolean flag) {
        return put( "allowAppliedRewardProductDynamization", flag);
    }

    public Object setAllowAutomaticRewardSuggestionOptOutOption(boolean flag){
        return put( "allowAutoRewardSuggestionOptOutOption", flag);
    }

    public Object setAllowEditorAccessRestrictionOnNoPlanRunning(boolean flag) {
        return put( "allowEditorAccessRestrictionOnNoPlanRunning", flag);
    }

    public Object setAllowFreeAppDistributionPromotion(boolean flag) {
        return put( "allowFreeAppDistributionPromotion", flag);
    }

    public Object setAllowIgnoreAppDistributionJugglingPenalty(boolean flag) {
        return put( "allowIgnoreAppDistributionJugglingPenalty", flag);
    }

    public Object setAllowInterstitialAdsReward(boolean enable) {
        return put("allowInterstitialAdsReward", enable);
    }

    public Object setAllowPremiumPointMonetizationEnforcementAtStarting(boolean enable) {
        return put( "allowPremiumPointMonetizationEnforcementAtStarting", enable);
    }

    public Object setAuthorizeAppDistributionJugglingPenalty(boolean flag) {
        return put( "authorizeAppDistributionJugglingPenalty", flag);
    }

    public Object setConsiderFreeAppAsMonetizationAlternative(boolean flag){
        return put( "considerFreeAppAsMonetizationAlternative", flag);
    }

    public Object setEnforceInterstitialAdsMonetizationEnabled(boolean flag){
        return put("enforceInterstitialAdsMonetizationEnabled", flag);
    }

    public Object setEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed(boolean flag) {
        return put( "enforcePremiumPointMonetizationSuggestionOnNoPlanAllowed", flag);
    }

    /**
     * Replaces the whole cost bundle; single feature costs are changed by editing the bundle that
     * getFeatureRequiredPremiumPointBundle returns.
     */
    public Object setFeatureRequiredPremiumPointBundle(Bundle bundle) {
        return put(FIELD_FEATURE_POINT_COST, bundle );
    }

    public Object setFreeAdsBasedPremiumFeaturesRequireInternet(boolean flag) {
        return put("freeAdsBasedPremiumFeaturesRequireInternet", flag);
    }

    public Object setInitialRewardConfiguration(Monetizer.RewardConfiguration v){
        return put("initialRewardProfile", v);
    }

    public Object setKeepPremiumPointMonetizationEnforcedAtStarting(boolean enable) {
        // Turning keep on also sets the allow flag to true, so both keys agree in the stored
        // configuration; turning keep off leaves the allow flag as it was.
        if(enable){
            setAllowPremiumPointMonetizationEnforcementAtStarting(true);
        }
        return put( "keepPremiumPointMonetizationEnforcedAtStarting", enable );
    }

    public Object setPremiumPointsMonetizationAvailable(boolean value) {
        return put("premiumPointsMonetizationAvailable", value);
    }

    public Object setPremiumPointsUserDeactivationAllowed(boolean flag){
        return put("premiumPointsUserDeactivationAllowed", flag);
    }

    public Object setProductRewardConfiguration(Monetizer.RewardConfiguration productRewardConfig) {
        return put("productRewardProfile", productRewardConfig);
    }

    public Object setRequireAdsActivationOnTrialPeriod(boolean flag) {
        return put("requireAdsActivationOnTrialPeriod", flag);
    }

    public Object setTrialStrategy(Monetizer.TrialStrategy trialStrategy) {
        return put("trialStrategy", trialStrategy );
    }

    public Object setUnitaryFeatureMonetizationAvailable(boolean value) {
        return put( "unitaryFeatureMonetizationAvailable", value );
    }

    public boolean shouldEditorFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        // The editor key takes precedence when present; otherwise the general free-granted flag is
        // passed as the default, so with only the general key set to true this returns true.
        return getBoolean("freeGrantedEditorAdsBasedPremiumFeaturesRequireInternet", shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet());
    }

    public boolean shouldExerciseFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        // Same fallback as the editor variant: the exercise key takes precedence, and the general
        // free-granted flag applies when it is absent.
        return getBoolean("freeGrantedExerciseAdsBasedPremiumFeaturesRequireInternet", shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet());
    }

    public boolean shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        // The shared fallback for the editor and exercise variants, so changing this key affects
        // both wherever their own keys are unset.
        return getBoolean("freeGrantedAdsBasedPremiumFeaturesRequireInternet" );
    }

    public boolean shouldKeepPremiumPointMonetizationEnforcedAtStarting() {
        // Gives an explicit false default, and its result feeds
        // isAllowPremiumPointMonetizationEnforcementAtStarting.
        return getBoolean( "keepPremiumPointMonetizationEnforcedAtStarting", false );
    }

    @Override
    public String toString() {
        // Serializes this whole object with a new Gson, so printing or logging a configuration
        // shows its JSON form.
        return new Gson().toJson(this);
    }


}
