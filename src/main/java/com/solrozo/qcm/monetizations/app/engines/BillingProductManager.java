/*
 * Builds, queries and caches the app's billing catalog: activation subscriptions and single
 * purchases, code packs, and per-feature access products. Each product is first described locally
 * as a SkuProduct.ProductInfo and then sent to BillingManager for store details. One process-wide
 * instance is created by initialize and returned by getInstance. Product lists and the derived
 * feature triplet live in memory and are mirrored to SecureStorage under fixed keys, so a new
 * instance can read them back. QueryTask queries several sku types one after another, sorts the
 * results into the subscription and in-app lists, and reports only the activation products.
 * Feature access results pass through buildProductTriplet, which splits them into all, suggested
 * and owned lists and stores them for loadProductTriplets to read on the next initialize.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import json.JsonMapper;

import promise.BasePromise.TaskContext;

import app.util.DecodingPromise;
import app.util.HtmlUtils;
import app.util.TaskPromise;
import app.util.Triplet;

import background.BackgroundTask;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import tasks.TaskExecutor;

import app.resid.R;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.monetizations.core.OwnedPurchase;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.utils.UriHelper;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import crypto.ExceptionType;

import app.util2.StringUtils;

/**
 * Extends SecureStorage, so getString2, getValue and putValueAsync read and write the store named
 * by CACHE_NAME, which holds every persisted list and triplet used here.
 */
public class BillingProductManager extends SecureStorage {
    /**
     * Store name given to the SecureStorage constructor. Changing it points the instance at a
     * different store, so previously cached products and triplets would no longer be found.
     */
    public static String CACHE_NAME = "billing_product_manager";
    /**
     * Set only by initialize, which replaces any earlier instance on every call; getInstance
     * throws until it is set.
     */
    static  BillingProductManager instance;
    /**
     * subscriptions and inAppProducts are filled by QueryTask.finishQuery, or from storage by
     * loadCachedProducts when empty; loadedProducts holds the latest code pack results from
     * fetchInAppProducts. All three are final, so they are cleared and refilled in place.
     */
    final List<SkuProduct> subscriptions = new ArrayList<>(), inAppProducts = new ArrayList<>(), loadedProducts = new ArrayList<>();
    /**
     * Feature products as (all, suggested, owned). Null until loadProductTriplets or
     * buildProductTriplet sets it, so readers such as getPremiumProduct check for null.
     */
    Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> triplet = null;

    /**
     * Background job that only calls getAllProducts. As a side effect, this pulls cached product
     * lists from storage into the in-memory lists when those are empty.
     */
    static class AllProductsTask extends BackgroundTask<List<SkuProduct>> {
        final BillingProductManager manager;

        AllProductsTask(BillingProductManager manager) {
            this.manager = manager;
        }

        @Override
        protected List<SkuProduct> onExecute(TaskContext taskContext) {
            return manager.getAllProducts();
        }
    }

    private BillingProductManager(Context context) {
        super(context, CACHE_NAME);
    }

    /**
     * Runs a QueryTask on the trial manager's executor. The callable supplies the ProductInfo list
     * that is queried for each given sku type in turn.
     */
    private tasks.Promise<List<SkuProduct>> queryAsync(Callable<List<SkuProduct.ProductInfo>> callable, String ...skuTypes) {
        return Monetizations.getTrialManager().getExecutor().execute(new QueryTask(this, skuTypes, callable));
    }

    /**
     * Searches the subscription list when type is exactly "subs", and the in-app list for any
     * other type, including null. Returns null when the list is null, empty or has no matching
     * sku.
     */
    private SkuProduct findProduct(String type, String productId) {
        List<SkuProduct> products = Objects.equals(type, "subs") ? getSubscriptionProducts() : getInAppProducts();
        if (products != null && !products.isEmpty()) {
            for (SkuProduct availableProduct : products) {
                if (Objects.equals(availableProduct.getSku(), productId)) {
                    return availableProduct;
                }
            }
        }
        return null;
    }

    /**
     * Builds the local description of an activation product from its sku prefix, with texts varied
     * by whether the limited trial is active. Returns null for a null sku, an unmatched prefix, or
     * a code pack sku without a positive trailing count.
     */
    private SkuProduct.ProductInfo createActivationProduct(String sku) {
        SkuProduct.ProductInfo product = null;

        if (sku == null) {
            return null;
        }

        // Read once, so every text below reflects the same trial state.
        boolean limitedTrialActive = Monetizer.isLimitedTrialActive();

        // Shared how-it-works text for the subscription and single purchase branches. While the
        // trial is active it embeds the auto disable ads text or the reactivate trial text,
        // depending on Monetizer.canAutoDisableAds.
        final String howItWorks = limitedTrialActive ?
                getContext().getString(R.string.notice_limited_trial_active, getContext().getString(Monetizer.canAutoDisableAds() ? R.string.auto_disable_ads : R.string.reactivate_trial)) :
                getContext().getString(R.string.notice_limited_trial_ended);


        // Exact match for the first sku, prefix match for yearly or annual variants; this branch
        // is tested before the monthly one.
        if ("activation_subscription_1".equals(sku) || sku.startsWith("activation_subscription_yearly") || sku.startsWith("activation_subscription_annual")) {
            product = new SkuProduct.ProductInfo(
                    sku,
                    "acknowledge",
                    getContext().getString(R.string.annualized_subscription),
                    getContext().getString(R.string.follow_up_app_activities),
                    getContext().getString(limitedTrialActive ? R.string.price_description_annual_promo_query : R.string.price_description_annual_default_query),
                    StringUtils.replaceTrailingPunctuation(getContext().getString(R.string.feature_access_subscription),
                            " " + getContext().getString(limitedTrialActive ? R.string.immediate_expiration : R.string.in_trial_period).toLowerCase()),
                    howItWorks,
                    getContext().getString(R.string.available_anytime) + "."
            );
        } else if ("activation_subscription_monthly_2".equals(sku) || sku.startsWith("activation_subscription_monthly")) {
            // The monthly prefix test also catches skus such as activation_subscription_monthly1
            // from getSubscriptionActivationProducts, not only monthly_2. Here the purchase text
            // is joined with a comma, where the annual branch uses a space.
            product = new SkuProduct.ProductInfo(
                    sku,
                    "acknowledge",
                    getContext().getString(R.string.monthly_subscription),
                    getContext().getString(R.string.follow_up_app_activities_monthly),
                    getContext().getString(limitedTrialActive ? R.string.price_description_month_promo_query : R.string.price_description_month_default_query),
                    StringUtils.replaceTrailingPunctuation(getContext().getString(R.string.purchase_process),
                            ", " + getContext().getString(limitedTrialActive ? R.string.immediate_expiration : R.string.in_trial_period).toLowerCase()
                    ),
                    howItWorks,
                    getContext().getString(R.string.available_anytime) + "."
            );

        } else if (sku.startsWith("activation_single_purchase_")) {
            // The period token is the part between the prefix and the next underscore,
            // upper-cased: activation_single_purchase_p1y_1 gives "p1y_1", then "p1y", then "P1Y".
            String period = sku.replaceFirst("activation_single_purchase_", "").split("_")[0].toUpperCase();
            // Parsed with (0,0,0) given as the default triplet.
            Triplet<Integer, Integer, Integer> periodParts = UriHelper.parsePeriodOrDefault(period, new Triplet<>(0, 0, 0));
            // Uses the yearly title when the first parsed component is at least 1, otherwise the
            // monthly title, so the default (0,0,0) selects single_purchase_1m.
            String title = getContext().getString(periodParts.first >= 1 ? R.string.single_purchase_1y : R.string.single_purchase_1m);

            // Unlike the subscription variants, this one also passes a null image and the period
            // token, and its price line is an orange-tinted HTML fragment.
            product = new SkuProduct.ProductInfo(
                    sku,
                    "acknowledge",
                    title,
                    title,
                    "<font color ='#ffa726'>"+getContext().getString(R.string.one_time_cost)+"</font>",
                    getContext().getString(R.string.unique_purchase) + "<br/><br/>"
                            + StringUtils.replaceTrailingPunctuation(getContext().getString(R.string.purchase_process),
                            ", " + getContext().getString(limitedTrialActive ? R.string.immediate_expiration : R.string.in_trial_period).toLowerCase()
                    ), howItWorks,
                    getContext().getString(R.string.available_anytime) + ".",
                    null,
                    period
            );
        } else if (sku.startsWith("activation_code_pack")) {
            // The count is the last underscore-separated part: activation_code_pack_10 splits into
            // activation, code, pack and 10, giving count 10.
            String[] parts = sku.replaceFirst("activation_single_purchase_", "").split("_");
            if (parts.length > 1) {
                // The count must be positive for a product to be built; otherwise product stays
                // null.
                int count = StringUtils.stringToInt(parts[parts.length - 1]);
                if (count > 0) {

                    String title = "", sub = "";
                    Integer resId = null;
                    // Only 5, 10 and 20 have texts and images. Any other positive count still
                    // yields a product, but with an empty title and subtitle and a null image id.
                    switch (count) {
                        case 5:
                            title = getContext().getString(R.string.pack_5_codes);
                            sub = getContext().getString(R.string.description_5_patck_code);
                            resId = R.drawable.group_53875;
                            break;
                        case 10:
                            title = getContext().getString(R.string.pack_10_codes);
                            sub = getContext().getString(R.string.description_10_patck_code);
                            resId = R.drawable.group_53876;
                            break;
                        case 20:
                            title = getContext().getString(R.string.pack_20_codes);
                            sub = getContext().getString(R.string.description_20_patck_code);
                            resId = R.drawable.group_53877;
                            break;
                    }

                    // The code pack variant passes the image resource id and the count.
                    product = new SkuProduct.ProductInfo(
                            sku, "acknowledge",
                            title,
                            "productTag",
                            sub,
                            "bidDescription",
                            "subDescription",
                            getContext().getString(R.string.available_anytime) + ".",
                            resId,
                            null,
                            count
                    );
                }
            }
        }

        return product;
    }



    /**
     * Returns the in-memory list unchanged when it already holds products. Otherwise it parses the
     * JSON stored under list_products_<type> and copies a non-empty result into raw, so later
     * calls skip storage. On any exception it prints the error and returns an empty list. A null
     * parse result is returned as null, which is why callers check for null.
     */
    private List<SkuProduct> loadCachedProducts(String productType, List<SkuProduct> raw) {
        if (!raw.isEmpty()) {
            return raw;
        }

        List<SkuProduct> products = new ArrayList<>();
        JsonMapper mapper = new JsonMapper();
        try {
            // These keys match the ones written by finishQuery and onInAppProductsLoaded.
            String dbJson = getString2("list_products_" + productType);
            products = mapper.fromJson(dbJson, new TypeToken<ArrayList<SkuProduct>>() {
            }.getType());
            if (products != null && !products.isEmpty()) {
                // raw is cleared and refilled rather than replaced because it is one of the
                // manager's final lists, which QueryTask also fills.
                raw.clear();
                raw.addAll(products);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Throws IllegalStateException until initialize, createInstance or init has run.
     */
    public static BillingProductManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("There is not yet any instance of the " + BillingProductManager.class.getSimpleName() + " running. Please call initialize first.");
        }

        return instance;
    }

    /**
     * The four skus treated as activation products by finishQuery and getActivationProducts. The
     * monthly1 sku queried by getSubscriptionActivationProducts is not among them, so it never
     * appears in those results.
     */
    public final List<String> getActivationSkus() {
        return Arrays.asList(
                "activation_subscription_1",
                "activation_subscription_monthly_2",
                "activation_single_purchase_p1y_1",
                "activation_single_purchase_p1m_2"
        );
    }

    /**
     * Descriptions sent with queries from queryProducts. Every sku here matches a branch of
     * createActivationProduct, so no entry is null.
     */
    private List<SkuProduct.ProductInfo> getSubscriptionActivationProducts() {
        List<SkuProduct.ProductInfo> activationProducts = new ArrayList<>();
        activationProducts.add(createActivationProduct("activation_subscription_1"));
        activationProducts.add(createActivationProduct("activation_subscription_monthly_2"));
        activationProducts.add(createActivationProduct("activation_single_purchase_p1y_1"));
        activationProducts.add(createActivationProduct("activation_single_purchase_p1m_2"));
        activationProducts.add(createActivationProduct("activation_subscription_monthly1"));
        return activationProducts;
    }

    /**
     * Code pack descriptions sent by fetchInAppProducts. Each trailing count is one of the three
     * that have dedicated texts.
     */
    private List<SkuProduct.ProductInfo> getCodePackActivationProducts() {
        List<SkuProduct.ProductInfo> activationProducts = new ArrayList<>();
        activationProducts.add(createActivationProduct("activation_code_pack_5"));
        activationProducts.add(createActivationProduct("activation_code_pack_10"));
        activationProducts.add(createActivationProduct("activation_code_pack_20"));
        return activationProducts;
    }

    /**
     * Creates a new instance on every call, discarding any earlier one and its in-memory lists. It
     * then applies a non-empty instanceId before loadProductTriplets starts. A null application
     * throws IllegalArgumentException.
     */
    public static BillingProductManager initialize(Application application, String instanceId) {
        if (application == null) {
            throw new IllegalArgumentException("given context can't be null");
        }

        instance = new BillingProductManager(application);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceId(instanceId, false);
        }
        instance.loadProductTriplets();
        return instance;
    }

    /**
     * Reads, on a background task, the three lists written by buildProductTriplet and stores them
     * as the triplet. On failure it falls back to AllProductsTask, which loads the cached product
     * lists instead.
     */
    private void loadProductTriplets() {
        TaskPromise.runTaskNow(new BackgroundTask<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>>() {
            @Override
            protected Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> onExecute(TaskContext taskContext) {
                Type type = new TypeToken<List<PremiumFeatureProduct>>() {
                }.getType();
                // These keys must stay in step with the three putValueAsync calls in
                // buildProductTriplet; the casts are unchecked.
                return Triplet.of((List<PremiumFeatureProduct>) BillingProductManager.this.getValue("AOP_products_triplet_first", type),
                        (List<PremiumFeatureProduct>) BillingProductManager.this.getValue("AOP_products_triplet_second", type),
                        (List<PremiumFeatureProduct>) BillingProductManager.this.getValue("AOP_products_triplet_third", type));
            }
        }).then((value) -> setTriplet((Triplet) value)).catchFailure(value -> onBillingError(value));
    }

    /**
     * Alias of initialize; each call replaces the current instance.
     */
    public static BillingProductManager createInstance(Application application, String instanceId) {
        return initialize(application, instanceId);
    }

    /**
     * Another alias of initialize with the same replacing behaviour.
     */
    public static BillingProductManager init(Application application, String instanceId) {
        return initialize(application, instanceId);
    }

    /**
     * True once any initializer has run, so callers can test it before getInstance to avoid that
     * method's exception.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Replaces loadedProducts with the code pack results and persists them under
     * list_products_inapp. That is the same key getInAppProducts reads when inAppProducts is
     * empty.
     */
    private void onInAppProductsLoaded(List<SkuProduct> products) {
        loadedProducts.clear();
        loadedProducts.addAll(products);
        putValueAsync("list_products_inapp", products);
    }

    /**
     * Splits queried feature products into all, suggested and owned lists that share the same
     * PremiumFeatureProduct objects, so one product may appear in several lists. Sets the triplet
     * field directly, so even empty lists replace an earlier triplet, then persists each list for
     * loadProductTriplets.
     */
    private Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> buildProductTriplet(List<SkuProduct> products) {
        List<PremiumFeatureProduct> allProucts, suggestionProducts, ownedProducts;
        List<String> boughtProductIds = new ArrayList<>();

        // Owned in-app skus are collected once, so each product check is a plain list lookup.
        List<OwnedPurchase> ownedPurchases = BillingManager.requireInstance().getOwnedPurchases("inapp");
        for (OwnedPurchase ownedPurchase : ownedPurchases) {
            boughtProductIds.add(ownedPurchase.getSku());
        }

        allProucts = new ArrayList<>();
        suggestionProducts = new ArrayList<>();
        ownedProducts = new ArrayList<>();
        for (SkuProduct product : products) {
            // The suggestion store gets the sku minus its first feature_access_ prefix:
            // feature_access_answer_clue becomes answer_clue. A sku without the prefix passes
            // unchanged, and a null sku stays null.
            String oppositeSku = product.getSku();
            if (oppositeSku != null) {
                oppositeSku = oppositeSku.replaceFirst("feature_access_", "");
            }

            PremiumFeatureProduct premiumProduct = new PremiumFeatureProduct(product);
            allProucts.add(premiumProduct);

            if (Monetizer.getAdsSuggestionStore().shouldSuggest(oppositeSku, true)) {
                suggestionProducts.add(premiumProduct);
            }

            // The ownership test uses the full sku, not the stripped one.
            if (boughtProductIds.contains(product.getSku())) {
                ownedProducts.add(premiumProduct);
            }
        }


        triplet = new Triplet<>(allProucts, suggestionProducts, ownedProducts);


        putValueAsync("AOP_products_triplet_first", allProucts);
        putValueAsync("AOP_products_triplet_second", suggestionProducts);
        putValueAsync("AOP_products_triplet_third", ownedProducts);

        return triplet;
    }

    /**
     * Runs the pair's decoder on the pair's product list as a TripletSourceTask on the
     * BillingManager executor, wrapped in a TaskPromise.
     */
    private Promise<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>> createProductSource(Pair<List<SkuProduct>, Decoder<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>, List<SkuProduct>>> sourceParams) {
        return new TaskPromise(getBillingService().execute(new TripletSourceTask(this, sourceParams)));
    }

    /**
     * Ignores null, so a failed or empty load cannot clear a triplet that is already set.
     */
    private void setTriplet(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> triplet) {
        if (triplet != null) {
            this.triplet = triplet;
        }
    }

    /**
     * Failure handler for loadProductTriplets. The error value is not inspected; the handler only
     * starts AllProductsTask.
     */
    private void onBillingError(Object result) {
        TaskPromise.runTaskNow(new AllProductsTask(this));
    }

    /**
     * Expects a non-empty list; get(0) throws IndexOutOfBoundsException when the query returned
     * nothing.
     */
    private static SkuProduct firstProduct(List<SkuProduct> products) {
        return products.get(0);
    }

    /**
     * Queries store details for the code pack descriptions as in-app products. On success they go
     * to onInAppProductsLoaded; exceptions are only printed.
     */
    public BillingManager.SkuDetailsTask fetchInAppProducts() {
        return (BillingManager.SkuDetailsTask) BillingManager.requireInstance().queryProductDetails("inapp", getCodePackActivationProducts()).onSuccess(nills -> onInAppProductsLoaded(nills)).onException(e -> e.printStackTrace());
    }

    /**
     * Starts a feature access query now. DecodingPromise gets buildProductTriplet as the decoder
     * and createProductSource as the provider that runs a decoder on a fetched list.
     */
    public Promise<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>> getProductSource() {
        TaskPromise productPromise = new TaskPromise(fetchFeatureAccessProducts());
        final BillingProductManager manager = this;
        return new DecodingPromise(productPromise, (Decoder<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>, List<SkuProduct>>) list -> manager.buildProductTriplet(list), (Provider<Pair<List<SkuProduct>, Decoder<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>, List<SkuProduct>>>, Promise<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>>>) stringDecoderPair -> manager.createProductSource(stringDecoderPair));
    }

    /**
     * Queries the subscription activation descriptions once per given sku type, in order. The
     * promise yields only products whose sku is in getActivationSkus; with no types,
     * QueryTask.onStart throws.
     */
    public tasks.Promise<List<SkuProduct>> queryProducts(String... skuTypes) {
        return queryAsync(() -> BillingProductManager.this.getSubscriptionActivationProducts(), skuTypes);
    }

    /**
     * Rebuilds the feature list on each call, so conditional entries such as request_no_ads are
     * found only while Monetizer's current state includes them. Returns null when no id matches.
     */
    public final SkuProduct.ProductInfo findFeatureAccessProduct(String productId) {
        for (SkuProduct.ProductInfo product : buildFeatureAccessProducts()) {
            if (java.util.Objects.equals(product.id, productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Subscriptions come first, then in-app products. Each part comes from the in-memory list or,
     * when that is empty, from storage; a null or empty cached result adds nothing.
     */
    public List<SkuProduct> getAllProducts() {
        List<SkuProduct> all = new ArrayList<>();
        if (!subscriptions.isEmpty()) {
            all.addAll(subscriptions);
        } else {
            List<SkuProduct> raws = getSubscriptionProducts();
            if (raws != null && !raws.isEmpty()) {
                all.addAll(raws);
            }
        }

        if (!inAppProducts.isEmpty()) {
            all.addAll(inAppProducts);
        } else {
            List<SkuProduct> raws = getInAppProducts();
            if (raws != null && !raws.isEmpty()) {
                all.addAll(raws);
            }
        }

        return all;
    }

    /**
     * Builds the local description of every feature access product queried by
     * fetchFeatureAccessProducts, each consumable and keyed by its sku. Two entries depend on
     * Monetizer state read at call time; the rest are always present.
     */
    public final List<SkuProduct.ProductInfo> buildFeatureAccessProducts() {
        List<SkuProduct.ProductInfo> products = new ArrayList<>();

        boolean rewardAvailable = Monetizer.hasRewardedAdLoaded();
        boolean inactiveDynamicPoints = !Monetizer.isPremiumPointsActive();

        // Requires premium points to be inactive, the ads plan to be off, and Monetizer to allow
        // auto-disabling ads.
        boolean canAutoDisableAds = inactiveDynamicPoints && !Monetizer.isAdsPlanEnabled() && Monetizer.canAutoDisableAds();
        // && binds before ||, so this reads as (full ads active and no rewarded ad loaded) or
        // no-ads requested. For example, full ads with a rewarded ad loaded and no request gives
        // false.
        boolean disablable = Monetizer.isFullAdsActive() && !rewardAvailable || Monetizer.isNoAdsRequested();

        // When present, this entry is first in the list.
        if (disablable) {
            products.add(new SkuProduct.ProductInfo(
                    "request_no_ads",
                    "consume",
                    getContext().getString(R.string.disable_ads),
                    "request_no_ads",
                    getContext().getString(R.string.description_feature_access_no_ad),
                    null,
                    null, null
            ));
        }

        // The search description is the purchase text plus a mobile note, converted from HTML to
        // plain text; the mobile note is also passed alone as the final argument.
        products.add(new SkuProduct.ProductInfo(
                "feature_access_search_q_and_a",
                "consume",
                getContext().getString(R.string.feature_access_search),
                "feature_access_search_q_and_a",
                HtmlUtils.htmlToText(getContext().getString(R.string.feature_access_format_purchase) + " (" + getContext().getString(R.string.available_on_mobile) + ")"),
                null,
                null,
                getContext().getString(R.string.available_on_mobile)
        ));

        if (canAutoDisableAds) {
            products.add(new SkuProduct.ProductInfo(
                    "feature_access_qcm_change",
                    "consume",
                    getContext().getString(R.string.withdrawn_ads),
                    "feature_access_qcm_change",
                    getContext().getString(R.string.description_feature_access_qcm_change),
                    null,
                    null,
                    null
            ));
        }

        //Open answer
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_open",
                "consume",
                getContext().getString(R.string.open_answer),
                "feature_access_qcm_type_open",
                getContext().getString(R.string.feature_access_description_format, getContext().getString(R.string.open_answer)) + "\n\n" + getContext().getString(R.string.included_in) + " ; " + getContext().getString(R.string.corrections_editing).toLowerCase(),
                null,
                null,
                null
        ));

        //Lettering
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_enumerate_each",
                "consume",
                getContext().getString(R.string.lettering_format),
                "feature_access_qcm_type_enumerate_each",
                getContext().getString(R.string.feature_access_description_format, getContext().getString(R.string.lettering_format)) + "\n\n" + getContext().getString(R.string.included_in) + " ; " + getContext().getString(R.string.dynamic_statistics).toLowerCase(),
                null,
                null,
                null
        ));

        //Fill in each blank
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_fill_in_each_blank",
                "consume",
                getContext().getString(R.string.fill_in_each_blank_format),
                "feature_access_qcm_type_fill_in_each_blank",
                getContext().getString(R.string.feature_access_description_format, getContext().getString(R.string.fill_in_each_blank_format)) + "\n\n" + getContext().getString(R.string.included_in) + " ; " + getContext().getString(R.string.smart_result_analysis).toLowerCase(),
                null,
                null,
                null
        ));

        //Match each column
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_match_each_column",
                "consume",
                getContext().getString(R.string.match_each_column_format),
                "feature_access_qcm_type_match_each_column",
                getContext().getString(R.string.feature_access_description_format, getContext().getString(R.string.match_each_column_format)) + "\n\n" + getContext().getString(R.string.included_in) + " ; " + getContext().getString(R.string.advanced_result_analysis).toLowerCase(),
                null,
                null,
                null
        ));

        //Put in order
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_put_in_order",
                "consume",
                getContext().getString(R.string.put_in_order_format),
                "feature_access_qcm_type_put_in_order",
                getContext().getString(R.string.feature_access_description_format, getContext().getString(R.string.put_in_order_format)) + "\n\n" + getContext().getString(R.string.included_in) + " ; " + getContext().getString(R.string.flexible_encoding_mode).toLowerCase(),
                null,
                null,
                null
        ));


        //Proposal Medias
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_proposal_media_images",
                "consume",
                getContext().getString(R.string.feature_access_images_format),
                "feature_access_qcm_proposal_media_images",
                getContext().getString(R.string.description_image_feature_access),
                null,
                null,
                null
        ));
        // Same shape as the image media entry above; only the sku and texts differ.
        products.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_proposal_media_sounds",
                "consume",
                getContext().getString(R.string.feature_access_sounds_format),
                "feature_access_qcm_proposal_media_sounds",
                getContext().getString(R.string.description_sound_feature_access),
                null,
                null,
                null
        ));

        //Proposals randomization
        products.add(new SkuProduct.ProductInfo(
                "feature_access_proposals_randomization",
                "consume",
                getContext().getString(R.string.feature_access_all),
                "feature_access_proposals_randomization",
                getContext().getString(R.string.feature_access_all_description),
                null,
                null,
                null
        ));

        //Input proposal helper
        products.add(new SkuProduct.ProductInfo(
                "feature_access_proposal_input_help",
                "consume",
                getContext().getString(R.string.input),
                "feature_access_proposal_input_help",
                getContext().getString(R.string.input_help_description) + "\n\n" + getContext().getString(R.string.feature_access_input_description),
                null,
                null,
                null
        ));

        //Add ambiance soundtrack
        products.add(new SkuProduct.ProductInfo(
                "feature_access_edit_ambiance_soundtrack",
                "consume",
                getContext().getString(R.string.background_music),
                "feature_access_edit_ambiance_soundtrack",
                getContext().getString(R.string.description_feature_access_background_music),
                null,
                null,
                null
        ));

        //Answer clue
        products.add(new SkuProduct.ProductInfo(
                "feature_access_answer_clue",
                "consume",
                getContext().getString(R.string.clue),
                "feature_access_answer_clue",
                getContext().getString(R.string.description_feature_clue),
                null,
                null,
                null
        ));

        //Re-order question :::::::::
        products.add(new SkuProduct.ProductInfo(
                "feature_access_reorder_q_and_a",
                "consume",
                getContext().getString(R.string.question_reordering),
                "feature_access_reorder_q_and_a",
                getContext().getString(R.string.description_feature_access_reorder),
                null,
                null,
                null
        ));



        //Question picture position
        products.add(new SkuProduct.ProductInfo(
                "feature_access_edit_q_entity_picture_layout",
                "consume",
                getContext().getString(R.string.picture_position),
                "feature_access_edit_q_entity_picture_layout",
                getContext().getString(R.string.picture_position_disable_description) + " " + getContext().getString(R.string.png_picture_format_restriction) + " (" + HtmlUtils.htmlToText(getContext().getString(R.string.available_on_mobile)) + ")",
                null,
                null,
                null
        ));

        //Answer Case-sensitiveness :::::::::
        products.add(new SkuProduct.ProductInfo(
                "feature_access_proposal_case_sensitiveness",
                "consume",
                getContext().getString(R.string.take_capitalization_into_account),
                "feature_access_proposal_case_sensitiveness",
                getContext().getString(R.string.feature_access_description_case_sensitiveness),
                null,
                null,
                null
        ));




        //Scoring policy manipulation :::::::::
        products.add(new SkuProduct.ProductInfo(
                "feature_access_scoring_policy_editor",
                "consume",
                getContext().getString(R.string.scoring_policy_manipulation),
                "feature_access_scoring_policy_editor",
                getContext().getString(R.string.feature_access_scoring_policy_editing),
                null,
                null,
                null
        ));

        // Like the other feature entries, its sku doubles as the second, tag-like argument.
        products.add(new SkuProduct.ProductInfo(
                "feature_access_player_settings",
                "consume",
                getContext().getString(R.string.advanced_player_settings),
                "feature_access_player_settings",
                getContext().getString(R.string.feature_access_advanced_player_settings),
                null,
                null,
                null
        ));

        // Last entry. All ids in the list are distinct, so the order changes only the sequence
        // sent to the query, not what findFeatureAccessProduct returns.
        products.add(new SkuProduct.ProductInfo(
                "feature_access_smart_test_retake_handler",
                "consume",
                getContext().getString(R.string.advanced_personalized_correction),
                "feature_access_smart_test_retake_handler",
                getContext().getString(R.string.feature_access_smart_test_retake_handler),
                null,
                null,
                null
        ));

        return products;
    }

    /**
     * Returns (all, suggested, owned) as last set, or null before any load or build has finished.
     */
    public Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> getTriplet() {
        return this.triplet;
    }

    /**
     * For single-purchase skus missing from the loaded lists, wraps a locally built description
     * with a null second argument, so a product is still returned. Other unknown skus give null.
     */
    public SkuProduct getProduct(String type, String productSku) {
        SkuProduct product = findProduct(type, productSku);
        if (product == null && productSku.startsWith("activation_single_purchase_")) {
            SkuProduct.ProductInfo productInfo = createActivationProduct(productSku);
            product = new SkuProduct(productInfo, null);
        }

        return product;
    }

    /**
     * Searches only the all-products list of the triplet; returns null when the triplet is unset
     * or that list is empty.
     */
    public PremiumFeatureProduct getPremiumProduct(String sku) {
        if (triplet != null && triplet.first != null && !triplet.first.isEmpty()) {
            for (PremiumFeatureProduct product : triplet.first) {
                if (java.util.Objects.equals(product.getSku(), sku)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Returns the in-app list, loaded from storage when the memory list is empty; it can be null
     * if the stored data parses to null.
     */
    public List<SkuProduct> getInAppProducts() {
        return loadCachedProducts("inapp", inAppProducts);
    }

    /**
     * Filters getAllProducts down to the four activation skus, keeping subscriptions before in-app
     * products.
     */
    public List<SkuProduct> getActivationProducts() {
        List<String> activationSkus = getActivationSkus();
        List<SkuProduct> products = new ArrayList<>();
        for (SkuProduct product : getAllProducts()) {
            if (activationSkus.contains(product.getSku())) {
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Returns the subscription counterpart of getInAppProducts, with the same null and storage
     * behaviour.
     */
    public List<SkuProduct> getSubscriptionProducts() {
        return loadCachedProducts("subs", subscriptions);
    }

    /**
     * Returns BillingManager's executor, which createProductSource uses to run TripletSourceTask.
     */
    public TaskExecutor getBillingService() {
        BillingManager manager = BillingManager.requireInstance();
        if (manager == null) {
            return null;
        }

        return manager.getExecutor();
    }

    /**
     * May read storage through getAllProducts when the in-memory lists are empty.
     */
    public boolean hasProducts() {
        List<SkuProduct> products = getAllProducts();
        return products != null && !products.isEmpty();
    }

    /**
     * pair.first is the product list and pair.second the decoder applied to it. The declared
     * checked exceptions are the ones that decode may throw.
     */
    static class TripletSourceTask extends BackgroundTask<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>> {
        final BillingProductManager manager;
        final Pair<List<SkuProduct>, Decoder<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>, List<SkuProduct>>> pair;

        TripletSourceTask(BillingProductManager manager, Pair<List<SkuProduct>, Decoder<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>, List<SkuProduct>>> pair) {
            this.manager = manager;
            this.pair = pair;
        }

        @Override
        protected Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> onExecute(TaskContext taskContext) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType {
            List<SkuProduct> loadedProducts = this.pair.first;
            return this.pair.second.decode(loadedProducts);
        }
    }

    /**
     * Runs an in-app details query for the feature access descriptions. Exceptions are only
     * printed; the task itself is returned for getProductSource to wrap.
     */
    public BillingManager.SkuDetailsTask fetchFeatureAccessProducts() {
        return (BillingManager.SkuDetailsTask) BillingManager.requireInstance().queryProductDetails("inapp", buildFeatureAccessProducts()).onException(e -> e.printStackTrace());
    }

    /**
     * Queries only the feature access product whose id matches and resolves to the first
     * SkuProduct returned. Any feature access id works, not only the search one.
     */
    public final Promise<SkuProduct> fetchProduct(String feature_access_search) {
        final SkuProduct.ProductInfo product = findFeatureAccessProduct(feature_access_search);
        BillingManager.SkuDetailsTask task = BillingManager.requireInstance().queryProductDetails("inapp", new ArrayList<SkuProduct.ProductInfo>() {{
            add(product);
        }});
        TaskPromise productPromise = new TaskPromise(task);
        return new DecodingPromise(productPromise, (Decoder<SkuProduct, List<SkuProduct>>) products -> firstProduct(products));
    }

    /**
     * Promise that queries the given sku types one after another, using descriptions supplied by
     * the callable, then sorts all results into the manager's lists. collected and index are
     * per-task state, so each instance serves a single query.
     */
    static class QueryTask extends tasks.Promise<List<SkuProduct>> {
        final BillingProductManager manager;
        final String[] skuTypes;
        final Callable<List<SkuProduct.ProductInfo>> callable;
        List<SkuProduct> collected = new ArrayList<>();
        int index = 0;

        QueryTask(BillingProductManager manager, String[] skuTypes, Callable<List<SkuProduct.ProductInfo>> callable) {
            this.manager = manager;
            this.skuTypes = skuTypes;
            this.callable = callable;
        }

        /**
         * Handles success for one type: appends its products and starts the next type, so types
         * complete strictly in sequence.
         */
        private void onPageFetched(List<SkuProduct> products) {
            collected.addAll(products);
            fetchNextSkuType();
        }

        /**
         * An exception for any type fails the whole query, and products already collected are not
         * delivered.
         */
        private static void onFetchError(QueryTask task, Throwable throwable) {
            task.notifyFailure(throwable);
        }

        /**
         * A billing error with code 204 ends the query early as a success with whatever was
         * collected so far. Any other code is reported as an error.
         */
        private void handleResponse(BillingManager.BillingException responseException) {
            if (responseException.getCode() != 204) {
                notifyError(responseException);
            } else {
                finishQuery(collected);
            }
        }

        /**
         * Clears only the lists of the queried types, so a query for "inapp" alone keeps cached
         * subscriptions. Each product is placed by its own sku type, not by the type it was
         * queried under. The promise resolves with just the activation products.
         */
        private void finishQuery(List<SkuProduct> products) {
            List<String> activationSkus = manager.getActivationSkus();
            List<SkuProduct> activationProducts = new ArrayList<>();
            for (String skuType : skuTypes) {
                if ("subs".equals(skuType)) {
                    manager.subscriptions.clear();
                } else if ("inapp".equals(skuType)) {
                    manager.inAppProducts.clear();
                }
            }

            for (SkuProduct product : products) {
                if ("subs".equals(product.getSkuType())) {
                    manager.subscriptions.add(product);
                } else if ("inapp".equals(product.getSkuType())) {
                    manager.inAppProducts.add(product);
                }

                // For example, activation_subscription_monthly1 is stored in a list but not
                // reported, since it is not among the activation skus.
                if (activationSkus.contains(product.getSku())) {
                    activationProducts.add(product);
                }
            }

            // Empty lists are not persisted, so storage keeps the previous data for a type that
            // returned nothing.
            if (!manager.inAppProducts.isEmpty()) {
                manager.putValueAsync("list_products_inapp", manager.inAppProducts);
            }
            if (!manager.subscriptions.isEmpty()) {
                manager.putValueAsync("list_products_subs", manager.subscriptions);
            }

            notifySuccess(activationProducts);
        }

        /**
         * Starts the query for the type at index, or finishes once all types are done. An
         * exception while starting fails the promise instead of leaving it pending.
         */
        void fetchNextSkuType() {
            if (index < skuTypes.length) {
                try {
                    queryType(skuTypes[index]);
                    // Incremented after queryType returns, so the next call picks the following
                    // type.
                    index++;
                } catch (Exception e) {
                    notifyException(e);
                }
            } else {
                finishQuery(collected);
            }
        }

        @Override
        protected void onStart(TaskContext taskContext) {
            // Needs at least one sku type; null or an empty array throws IllegalArgumentException.
            if (skuTypes != null && skuTypes.length > 0) {
                fetchNextSkuType();
            } else {
                throw new IllegalArgumentException("The given sku types to query can not be NULL or empty");
            }
        }

        /**
         * Calls the callable again for each type, so descriptions are rebuilt per query. It then
         * attaches the success, exception and error listeners to the returned BillingManager task.
         */
        BillingManager.SkuDetailsTask queryType(String skuType) throws Exception {
            final List<SkuProduct.ProductInfo> productsInfo = callable.call();
            return (BillingManager.SkuDetailsTask) BillingManager.requireInstance().queryProductDetails(skuType, productsInfo).onSuccess(list -> onPageFetched(list)).addExceptionListener(throwable -> onFetchError(this, throwable)).addErrorListener(responseException -> handleResponse((BillingManager.BillingException) responseException));
        }
    }
}
