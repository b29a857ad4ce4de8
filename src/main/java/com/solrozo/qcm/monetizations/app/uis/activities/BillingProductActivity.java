/*
 * Shows a tabbed purchase screen and runs the action for each tab. On creation it makes sure a
 * billing connection exists, then queries subscription and in-app products. It turns them, plus
 * fixed pages for premium features, the ads plan, a pass code and a free plan, into ProductItem
 * tabs served by ProductPagerAdapter. refresh keeps the description and action button in step with
 * the current tab, and onPageSelected moves the page enter/leave hooks and selection listeners.
 * The action button buys store products through PurchaseActivity and handles each fixed page
 * itself. The ads-plan path goes through ad initialization, an optional unsaved-editor check, a
 * checkbox confirmation dialog and a points spend, then applies the reward configuration.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import app.callback.Callback2;
import common.ExerciseClickListener;
import promise.Promise;
import common.Refreshable;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.util.DefaultPromise;
import app.util.PromiseWaiter;
import app.util.ResultPromise;
import app.util.TaskPromise;
import app.util.Triplet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import strings.StringIds;

import res.DimenIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import res.ViewIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.pages.MonetizationSettingsFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumInfoFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumPlanFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumProductsFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.SkuProductPage;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.monetizations.core.PriceLabels;
import com.solrozo.qcm.monetizations.core.ProductSource;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.interfaces.Itemizable;

import billing.BillingUpdateListener;

import fragments.ProductPageBase;

import progress.ConfirmationOptions;

import app.store.task.QuestionnaireLoadTask;

import app.premium.PremiumDialogs;
import app.premium.PriceFormatter;

import app.editor.session.ActivityRegistry;

import app.monetization.util.MonetizationRules;


import tasks.AsyncPromise;

import app.util2.StringUtils2;

import app.events2.EventBus;
import istat.android.base.utils.FilterableArrayList;

import app.dialogs.AlertMessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class BillingProductActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, Refreshable, View.OnLongClickListener
{

    /**
     * Error handler for the points spend in handleOptOutPoints; it shows the generic error toast.
     */
    private void showErrorToast(Throwable throwable)
    {
        ToastHelper.makeToastFromResource(this, ResourceIds.ERROR_OCCURRED,0).show();
    }

    /**
     * Result handler for the opt-out dialog. When the low bit of the dialog result i is set, it
     * spends `points` from the ads-suggestion store and, on success, continues through
     * runAndGrant. Otherwise it logs a hesitation event and shows a cancelled toast. Example: i =
     * 3 gives 3 & 1 == 1, so the spend runs; i = 2 gives 0, so the cancel branch runs.
     */
    private void handleOptOutPoints(int points, Runnable onDone, Entitlement nmClientReward, Integer i)
    {

        if ((i & 1) == 1)
        {
            // The resolved value of the spend is cast to Double. A failed spend only shows the
            // error toast, so onDone is not reached.
            Monetizer.getAdsSuggestionStore().spendPoints(points, true, "opt_out_premium_points")
                    .then($ -> runAndGrant(onDone, nmClientReward, (Double) $))
                    .error($ -> showErrorToast((Throwable) $));
        }
        else
        {
            QcmMaker.getAnalytics().logEvent("opt_out_ads_plan_hesitate");
            ToastHelper.makeToastFromResource(this, ResourceIds.MSG_CHOICE_CANCELLED,0).show();
        }
    }

    /**
     * Runs the caller's continuation first. Then, if the entitlement captured when the dialog was
     * built counts as a premium-points reward under MonetizationRules, it sets the provider's
     * entitlement to TYPE_ACTIVATION.
     */
    private static void runAndGrant(Runnable onDone, Entitlement nmServerReward, Double points)
    {
        onDone.run();
        if (MonetizationRules.isPremiumPointsReward(nmServerReward))
        {
            Monetizations.getProvider().setEntitlement(Entitlement.TYPE_ACTIVATION);
        }
    }

    /**
     * Continuation after a successful opt-in spend; it only runs onDone.
     */
    private static void runAfterPoints(Runnable onDone, Double points)
    {
        onDone.run();
    }

    /**
     * Error handler for the opt-in spend; it shows the same generic error toast as showErrorToast.
     */
    private void showErrorMessage(Throwable throwable)
    {
        ToastHelper.makeToastFromResource(this, ResourceIds.ERROR_OCCURRED,0).show();
    }

    /**
     * Result handler for the opt-in dialog. It uses the same low-bit test as handleOptOutPoints,
     * but spends a fixed 1.0 under the "opt_out_premium_points" tag before running onDone. When
     * the bit is clear it logs "opt_in_ads_plan_hesitate" and shows the cancelled toast.
     */
    private void confirmOptInAds(Runnable onDone, Integer i)
    {
        if ((i & 1) == 1)
        {
            Monetizer.getAdsSuggestionStore().spendPoints(1.0, true, "opt_out_premium_points")
                    .then($ -> runAfterPoints(onDone, (Double) $))
                    .error($ -> showErrorMessage((Throwable) $));
        }
        else
        {
            QcmMaker.getAnalytics().logEvent("opt_in_ads_plan_hesitate");
            ToastHelper.makeToastFromResource(this, ResourceIds.MSG_CHOICE_CANCELLED,0).show();
        }
    }

    /**
     * Installed after a refused confirm, so that any toggle of the checkbox removes the error
     * shown on the note view.
     */
    private static void clearErrorOnCheck(CheckConfirmDialog dialog, CompoundButton b, boolean checked)
    {
        dialog.getNoteView().setError(null);
    }

    /**
     * Replaces the positive button's behaviour. The dialog closes with result BUTTON_POSITIVE only
     * when the checkbox is ticked. Otherwise the note view shows errorMessage, takes focus and
     * waits for a checkbox change to clear the error.
     */
    private static void validateAcceptance(CheckConfirmDialog dialog, String errorMessage, View btn)
    {
        // The note view is made focusable so that requestFocus below can move focus onto the
        // error.
        dialog.getNoteView().setFocusable(true);
        dialog.getNoteView().setFocusableInTouchMode(true);
        if (dialog.getCheckBox().isChecked())
        {
            dialog.dismissWithResult(DialogInterface.BUTTON_POSITIVE, true);
        }
        else
        {
            dialog.getNoteView().setError(errorMessage);
            dialog.getNoteView().requestFocus();
            // This line runs again on every refused click and sets the listener each time; the
            // listener only clears the error.
            dialog.setOnCheckedChangeListener((b, checked) -> clearErrorOnCheck(dialog, b, checked));
        }
    }

    /**
     * Runs from the dialog's show listener. It rewires the positive button to validateAcceptance,
     * so a press checks the checkbox instead of confirming straight away.
     */
    private static void bindConfirmButton(CheckConfirmDialog dialog, String errorMessage, DialogInterface dlg)
    {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> validateAcceptance(dialog, errorMessage, v));
    }

    /**
     * Asks the user to confirm an ads-plan change, or skips the question. Premium-points users get
     * an opt-out dialog that costs pointsRequired points. Everyone else gets an opt-in dialog
     * whose wording depends on whether full ads are active. With the dialog shown, onDone is
     * reached only through the result handlers, after a successful points spend.
     */
    private void showPremiumDialog(Runnable onDone)
    {
        // Skip case: for example, no pending reward suggestion with the ads suggestion active runs
        // onDone at once, and so does a no-ads request. A pending suggestion without a no-ads
        // request shows the dialog.
        if ((!Monetizer.isRewardSuggestionPending() && Monetizer.isAdsSuggestionActive()) || Monetizer.isNoAdsRequested())
        {
            onDone.run();
            return;
        }

        // Each of these is assigned in both branches and then passed to the single
        // CheckConfirmDialog.create call below.
        int layoutId;
        String title;
        String msg;
        String positiveText;
        String errorMessage;
        Callback2<Integer> onDialogDone;

        if (Monetizer.isPremiumPointsActive())
        {
            layoutId = DrawableIds.ICON_PREMIUM_POINTS;
            title = getString(ResourceIds.TITLE_PREMIUM_POINTS_OPT_OUT);
            // The message is built as markup: "<br/>" line breaks, plus a coloured font tag around
            // the warning.
            msg = getString(ResourceIds.MSG_OPT_OUT_INTRO) + "<br/><br/>";
            msg += getString(ResourceIds.MSG_OPT_OUT_DETAILS);
            Entitlement entitlement = Monetizations.getProvider().getEntitlement();
            // The warning appears only when the current entitlement is a premium-points reward.
            // The same entitlement object is captured for runAndGrant, so the check and the grant
            // use one value.
            if (MonetizationRules.isPremiumPointsReward(entitlement))
            {
                msg += " <font color='#E53935'>" + getString(ResourceIds.MSG_OPT_OUT_WARNING) + "</font> ";
            }

            // This count is both shown in the message and spent when the user confirms.
            int pointsRequired = 15;

            msg += getString(ResourceIds.MSG_OPT_OUT_POINTS_COST, pointsRequired);
            // A missing points manager is treated like a balance that is too low: the
            // not-enough-points note is appended. The dialog is still shown and the spend is still
            // attempted on confirm.
            if (Monetizer.getPremiumPointsManager() == null || Monetizer.getPremiumPointsManager().getBalance() < pointsRequired)
            {
                msg += getString(ResourceIds.MSG_NOT_ENOUGH_POINTS);
            }

            positiveText = getString(ResourceIds.LABEL_OPT_OUT_CHECKBOX);
            errorMessage = getString(ResourceIds.ERROR_OPT_OUT_UNCHECKED);
            // The lambda captures pointsRequired, onDone and entitlement, so the handler works
            // with the values used to build the message.
            onDialogDone = $i -> handleOptOutPoints(pointsRequired, onDone, entitlement, $i);
        }
        else
        {
            layoutId = DrawableIds.ICON_ADS;
            title = getString(ResourceIds.TITLE_ADS_OPT_IN);
            msg = getString(ResourceIds.MSG_OPT_IN_INTRO) + " ";
            String prodLabel = "";
            // The full-ads branch changes both the explanatory sentence and the plan label that
            // goes into the confirm line.
            if (Monetizer.isFullAdsActive())
            {
                msg += getString(ResourceIds.MSG_OPT_IN_FULL_ADS);
                prodLabel = getString(ResourceIds.LABEL_FULL_ADS_PLAN);
            }
            else
            {
                msg += getString(ResourceIds.MSG_OPT_IN_ADS);
                prodLabel = getString(ResourceIds.LABEL_ADS_PLAN);
            }
            msg += "<br/><br/>";
            msg += getString(ResourceIds.MSG_OPT_IN_CONFIRM, prodLabel);
            positiveText = getString(ResourceIds.LABEL_OPT_IN_CHECKBOX);
            errorMessage = getString(ResourceIds.ERROR_OPT_IN_UNCHECKED);
            onDialogDone = $ -> confirmOptInAds(onDone, $);
        }

        // Two button labels, confirm then cancel, are passed in. The dialog's integer result is
        // delivered to onDialogDone.
        CheckConfirmDialog dialog = CheckConfirmDialog
                .create(
                        this,
                        layoutId,
                        title,
                        msg
                        , positiveText,
                        new String[]{getString(ResourceIds.ACTION_CONFIRM), getString(ResourceIds.ACTION_CANCEL)},
                        onDialogDone
                );

        dialog.clearAction()
                .setMessageTextSize(getResources().getDimension(DimenIds.MESSAGE_TEXT_SIZE))
                .setJustificationMode(1)
                .setForceStackButtons(true);

        // errorMessage is passed in because it differs between the opt-out and opt-in branches.
        dialog.addShowListener(dlg -> bindConfirmButton(dialog, errorMessage, dlg));
    }

    ViewPager pager;
    Button actionButton;
    TextView descriptionView;
    TabLayout tabLayout;
    ProductPagerAdapter pagerAdapter;
    /**
     * The page that last received onPageEnter. onPageSelected calls onPageLeave on it before
     * switching, and the "features" action reads it.
     */
    ExerciseClickListener currentPage;
    /**
     * indexNavigationDone is set once selectInitialPage has applied an intent target. It is saved
     * in onSaveInstanceState and read back in onCreate, so a recreated activity does not jump
     * again. paused is set by onStart and onPause.
     */
    boolean indexNavigationDone = false, paused = true;
    /**
     * Set by showProductsError from the billing error code. While it is false, buildPages leaves
     * out the premium features page.
     */
    boolean canRetry = true;

    /**
     * Added to BillingManager after onCreate's fetchProducts completes, and removed in onDestroy.
     */
    private final BillingUpdateListener billingListener = new BillingUpdateListener()
    {
        @Override
        public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult)
        {

        }

        @Override
        public void onBillingServiceDisconnected()
        {
            // Reconnects after a service disconnect unless the activity is already finishing.
            if (!isFinishing())
            {
                BillingManager.requireInstance().connect();
            }
        }
    };

    /**
     * Looks up the fragment at the pager's current position through getPageAt, so it yields null
     * instead of throwing on a failed lookup.
     */
    public Fragment getCurrentPage()
    {
        return getPageAt(pager.getCurrentItem());
    }

    /**
     * Updates the description and action button from the ProductItem at the current position,
     * after refreshing the page itself if it is Refreshable. With pager or adapter still unset it
     * shows an error and finishes the activity. Every path returns false.
     */
    @Override
    public boolean refresh()
    {
        if (pager != null && pagerAdapter != null)
        {
            int index = pager.getCurrentItem();
            // After its first creation, getItem returns the cached fragment, so this is the same
            // instance the pager shows.
            Fragment page = pagerAdapter.getItem(index);
            if (page instanceof Refreshable)
            {
                ((Refreshable) page).refresh();
            }
            // getProductAt prefers the product the page itself reports, so the text can follow a
            // product chosen inside the page.
            ProductItem item = pagerAdapter.getProductAt(index);
            descriptionView.setText(item.getDescription());
            actionButton.setText(item.getPriceText());

            // For the features tab, once an in-app purchase exists and at least one feature is
            // selected, the label gets a count. For example, 2 of 5 features selected gives the
            // buy-features label followed by " (2/5)".
            if (Objects.equals(item.getSku(), "features") && Monetizer.isInAppPurchased())
            {
                if (page instanceof PremiumProductsFragment)
                {
                    PremiumProductsFragment premiumProductsFragment = (PremiumProductsFragment) page;
                    int selected = premiumProductsFragment.getSelectedProducts().size();
                    int total = premiumProductsFragment.getProducts().size();
                    if (selected > 0)
                    {
                        // Kept to one line so that the longer label with its count does not wrap.
                        actionButton.setMaxLines(1);
                        actionButton.setText(getString(ResourceIds.ACTION_BUY_FEATURES) + " (" + selected + "/" + total + ")");
                    }
                }
            }
            else if (Objects.equals(item.getSku(), "ads") && !Monetizer.isPremiumPointsUserDeactivationAllowed())
            {
                // Asks for a rewarded ad asynchronously; the button label is updated only when a
                // reward item arrives.
                Monetizer.getRewardedAdRequest().then(new Promise.PromiseCallback()
                {
                    public void onRewardReady(AdManager.RewardItem reward)
                    {
                        // index was captured when refresh ran. A result that arrives after the
                        // user moved to another tab must not overwrite that tab's label.
                        if (pager.getCurrentItem() == index)
                        {
                            // The amount is truncated by the int cast, so a reward of 2.7 is shown
                            // as "(+2pts)".
                            actionButton.setText(getString(ResourceIds.ACTION_WATCH_AD) + " (+" + (int) reward.amount + "pts)");
                        }
                    }

                    @Override
                    public void onPromise(Object o)
                    {
                        onRewardReady((AdManager.RewardItem) o);
                    }
                });
            }
        }
        else
        {
            // Reached when refresh runs before buildPages has created the adapter, for example
            // from onClick. The screen cannot work, so it closes.
            ToastHelper.makeToastFromResource(this, ResourceIds.ERROR_OCCURRED,0).show();
            finish();
            return false;
        }
        return false;
    }

    /**
     * Any exception from the adapter yields null: a position outside its tab list, or a null
     * pagerAdapter before pages are built.
     */
    public Fragment getPageAt(int index)
    {
        try
        {
            return pagerAdapter.getItem(index);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.LAYOUT_BILLING_PRODUCT);

        pager = findViewById(ViewIds.VIEW_PAGER);
        actionButton = findViewById(ViewIds.ACTION_BUTTON);
        descriptionView = findViewById(ViewIds.DESCRIPTION_VIEW);
        tabLayout = findViewById(ViewIds.TAB_LAYOUT);

        actionButton.setOnClickListener(this);
        actionButton.setOnLongClickListener(this);
        pager.addOnPageChangeListener(this);
        findViewById(ViewIds.BACK_BUTTON).setOnClickListener(this);

        // Restores the navigation flag so that a recreated activity does not re-apply the intent's
        // start page.
        indexNavigationDone = savedInstanceState != null && savedInstanceState.getBoolean("wasIndexNavigationDone", false);

        try
        {
            // Pages are built asynchronously inside loadProducts' callbacks, so pagerAdapter stays
            // null until the query settles. The billing listener is added when the returned
            // promise completes; the result is not inspected.
            fetchProducts().onComplete($ -> registerBillingListener((Promise.PromiseResult) $));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            QcmMaker.getAnalytics().logFailure("fail_init_products");
            ToastHelper.makeToastFromResource(this, ResourceIds.ERROR_OCCURRED,0).show();
            finish();
        }
    }

    /**
     * When billing is not ready, returns a DefaultPromise that fillResult ties to loadProducts
     * once the connection attempt completes; the connection result is not checked first. When
     * billing is ready, it loads directly. The retry button calls this again.
     */
    public Promise fetchProducts()
    {
        if (!BillingManager.isReady())
        {
            final DefaultPromise promise = new DefaultPromise();
            BillingManager.getOrCreateConnection(this)
                    .onComplete($ -> fillResult(promise, (Promise.PromiseResult) $));
            return promise;
        }
        else
        {
            return loadProducts();
        }
    }

    /**
     * Fallback after the product query fails or returns nothing. Without the dual app it builds
     * pages at once from the cached activation products, with no dialog. Otherwise it shows a
     * non-cancelable dialog whose three choices retry, show the cached offers, or close.
     */
    private void showProductsError(Throwable e)
    {
        if (e != null)
        {
            e.printStackTrace();
        }
        final List<SkuProduct> products = BillingProductManager.getInstance().getActivationProducts();
        if (!QcmMaker.isDualAppInstalled())
        {
            buildPages(products, 7);
            return;
        }

        String title = getString(ResourceIds.MSG_PRODUCTS_LOAD_FAILED);
        // The click handler maps BUTTON_POSITIVE to retry and BUTTON_NEGATIVE to showing offers,
        // so the order of these labels must match. The middle label is null when there are no
        // activation products.
        String[] buttons = {getString(ResourceIds.ACTION_RETRY), products.isEmpty() ? null : getString(ResourceIds.ACTION_SHOW_OFFERS), getString(ResourceIds.ACTION_CLOSE)};
        String errorCode = "";

        if (e instanceof BillingManager.BillingException)
        {
            int code = ((BillingManager.BillingException) e).getCode();
            // Only ERROR_BILLING_UNAVAILABLE and ERROR_UNKNOWN clear canRetry. For those codes the
            // title gets " #(code)" appended and the message says billing is unavailable.
            canRetry = code != BillingManager.BillingException.ERROR_BILLING_UNAVAILABLE && code != BillingManager.BillingException.ERROR_UNKNOWN;
            if (!canRetry)
            {
                errorCode = " #(" + code + ")";
                title = getString(ResourceIds.MSG_BILLING_UNAVAILABLE);
                buttons = new String[]{
                        getString(ResourceIds.ACTION_RETRY),
                        !products.isEmpty() ? getString(ResourceIds.ACTION_SHOW_OFFERS) : getString(ResourceIds.ACTION_CONTINUE_ANYWAY),
                        getString(ResourceIds.ACTION_CLOSE)
                };
            }
        }
        else
        {
            // Any other failure, including the IllegalStateException for an empty list, sets
            // canRetry back to true.
            canRetry = true;
        }

        DialogHelper.buildDialog(
                this, DrawableIds.ICON_BILLING,
                getString(ResourceIds.TITLE_BILLING_ERROR) + errorCode, title,
                buttons
                , ($, $$) -> {
                    if ($$ == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Retrying starts a new fetch, with its own loading dialog from
                        // loadProducts; the returned promise is not kept.
                        fetchProducts();
                    }
                    else if ($$ == DialogInterface.BUTTON_NEGATIVE)
                    {
                        // Builds the pages with the activation products cached by
                        // BillingProductManager, using the full page mask.
                        buildPages(products, 7);
                    }
                    else
                    {
                        exitActivity();
                    }
                }).disableCancelable().setAutoStackButtons(true);
    }

    /**
     * Shows a progress dialog that touches outside cannot dismiss, then queries "subs" and "inapp"
     * products. A non-empty list builds the pages, while a null or empty list and a query failure
     * both go to showProductsError. The always handler closes the dialog in every case.
     */
    private Promise loadProducts()
    {
        final ProgressDialog d = new ProgressDialog(BillingProductActivity.this);
        d.setMessage(getString(ResourceIds.MSG_LOADING_PRODUCTS));
        d.setCanceledOnTouchOutside(false);
        d.show();

        AsyncPromise promise = BillingProductManager.getInstance()
                .queryProducts("subs", "inapp")
                .then(new AsyncPromise.Callback()
                {
                    public void onProductsLoaded(List products)
                    {
                        if (products != null && !products.isEmpty())
                        {
                            processProducts(products);
                        }
                        else
                        {
                            showProductsError(new IllegalStateException("No products currently available"));
                        }
                    }

                    @Override
                    public void onPromise(Object o)
                    {
                        onProductsLoaded((List) o);
                    }
                }) //next
                .error($ -> showProductsError((Throwable) $)) //onError
                .always($ -> dismissLoading(d, (AsyncPromise) $));

        // The cancel listener is attached after the chain is built because it needs the promise.
        // Backing out of the loading dialog stops the query and closes the screen.
        d.setOnCancelListener(dialog -> onLoadingCancelled(promise, dialog));
        return (Promise) promise;
    }

    /**
     * Finishes even when the query has already ended; it only cancels the promise while it is
     * still running.
     */
    private void onLoadingCancelled(AsyncPromise promise, DialogInterface dialog)
    {
        if (promise != null && promise.isRunning())
        {
            promise.cancel();
        }
        finish();
    }

    public static void start(Context context)
    {
        // Opens the first tab.
        startAtIndex(context, 0);
    }

    /**
     * Opens the screen at a tab position with CLEAR_TOP and CLEAR_TASK. Index 0 is not written
     * into the intent, and selectInitialPage treats a missing index and 0 the same way.
     */
    public static void startAtIndex(Context context, int index)
    {
        Intent i = new Intent(context, BillingProductActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
        {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (index != 0)
        {
            // Stored as an int extra, which selectInitialPage reads through getIntExtra once no
            // string index is present.
            i.putExtra(Intent.EXTRA_INDEX, index);
        }

        context.startActivity(i);
    }

    /**
     * Same as startWithSku. The value is matched against ProductItem skus such as "ads", "free",
     * "pass_code" or "features", or the special "costless".
     */
    public static void startWithPage(Context context, String page)
    {
        startWithSku(context, page);
    }

    public static void startWithSku(Context context, String skuFilter)
    {
        Intent i = new Intent(context, BillingProductActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!(context instanceof Activity))
        {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // A null or empty filter is not stored, so the screen opens at its default tab.
        if (!TextUtils.isEmpty(skuFilter))
        {
            i.putExtra("page_sku", skuFilter);
        }

        context.startActivity(i);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it after recreation.
        outState.putBoolean("wasIndexNavigationDone", indexNavigationDone);
    }

    /**
     * Builds every page kind: mask 7 has both bit 2 and bit 4 set.
     */
    private List processProducts(List<SkuProduct> products)
    {
        return buildPages(products, 7);
    }

    /**
     * Refreshes the ads suggestion and returns the result, which restorePurchases uses as
     * hasAdsPlan. When the refresh reports it inactive while isAdsSuggestionActive is still true,
     * and the current configuration has interstitial suggestions off, it applies a configuration
     * derived from the initial one.
     */
    private boolean ensureRewardConfig()
    {

        boolean adsOptionActive = Monetizer.refreshAdsSuggestion();

        if (!adsOptionActive && Monetizer.isAdsSuggestionActive())
        {
            if (!Monetizer.getCurrentRewardConfiguration().isInterstitialAdSuggestionEnabled())
            {
                // The builder passed in marks rewards for interstitial ads as unsupported and sets
                // a 60000 ms suggestion interval.
                Monetizer.applyRewardConfiguration(QcmMaker.getInstance2().getMonetizationConfiguration()
                        .getInitialRewardConfiguration
                                (
                                        new Monetizer.RewardConfiguration.RewardConfigurationBuilder()
                                                .setRewardForInterstitialAdsSupported(false)
                                                .setInterstitialAdSuggestionIntervalMillisec(60000L)
                                                .build()
                                )

                        .toBuilder().build());

            }
        }

        return adsOptionActive;


    }

    /**
     * Runs once ads are initialized. onDone opens the premium dialog, and its continuation is
     * restorePurchases. For premium-points users who have an active editor screen, it first asks
     * the editor whether there are unsaved changes; otherwise onDone runs at once.
     */
    private void startPurchaseFlow()
    {
        Runnable showPremiumPlanView = this::restorePurchases;

        Runnable onDone = () -> showPremiumDialog(showPremiumPlanView);

        if (Monetizer.isPremiumPointsActive())
        {
            final ActivityRegistry registry = Monetizer.getAdsSuggestionStore();
            ActivityRegistry.PremiumScreen premiumScreen;
            // The assignment inside the condition relies on short-circuiting: findScreen runs only
            // with a registry, and isActive runs only when a screen was found.
            if (registry != null
                    &&
                    (premiumScreen =
                            registry.findScreen(EditorActivity.class)
                    ) != null && premiumScreen.isActive())
            {
                EditorActivity editor = (EditorActivity) premiumScreen.getActivity();
                Promise.PromiseCallback<Void> callback = this::showSuccessMessage;
                // Shows a cancelable, orientation-locked waiting dialog with the loading message
                // while the has-changes request runs. Cancelling only shows the done toast.
                PromiseWaiter.waitForPromiseChecked
                        (
                                BillingProductActivity.this,
                                editor.createHasChangesRequest()
                                        .then($ -> showWatchAdsDialog(onDone, editor, callback, (Boolean) $))
                                        .onCancel(callback),
                                new Triplet<>(new ConfirmationOptions(DialogHelper.createBaseDialog()
                                        .setCanceledOnTouchOutside2(false)
                                        .setLockOrientation(true)
                                ).setCancelable(true), getString(StringIds.LOADING_MESSAGE), 1000L),
                                null,
                                null,
                                true
                        );
                // Returns so that onDone does not also run below; from here the editor check
                // decides whether to continue.
                return;
            }
        }

        onDone.run();

    }

    /**
     * With no unsaved changes it continues at once. Otherwise it offers "save and continue" or
     * "no".
     */
    private void showWatchAdsDialog(Runnable onDone, EditorActivity editor, Promise.PromiseCallback<Void> callback, Boolean hasChanges)
    {
        if (!hasChanges)
        {
            onDone.run();
            return;
        }
        DialogHelper.buildDialog(BillingProductActivity.this, DrawableIds.ICON_SAVE,
                getString(ResourceIds.TITLE_UNSAVED_CHANGES),
                getString(ResourceIds.MSG_SAVE_BEFORE_CONTINUE),
                new String[]{
                        getString(ResourceIds.ACTION_SAVE) + " " + getString(ResourceIds.WORD_AND) + " " + getString(ResourceIds.ACTION_CONTINUE),
                        getString(ResourceIds.ACTION_NO)
                },
                (dialog, which) -> onWatchAdsChoice(editor, onDone, callback, dialog, which)
        ).setForceStackButtons(true);
    }

    /**
     * The positive choice saves the editor, then continues; a save failure opens showRetryDialog.
     * Declining, or cancelling the save, only shows the done toast and does not run onDone.
     */
    private void onWatchAdsChoice(EditorActivity editor, Runnable onDone, Promise.PromiseCallback<Void> callback, MessageDialog dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            editor.saveNow()
                    .then(result -> onAdRewarded(onDone, (QuestionnaireLoadTask.LoadResult) result))
                    .error(error -> showRetryDialog(callback, (Throwable) error))
                    .onCancel(callback);
        }
        else
        {
            callback.onPromise(null);
        }
    }

    /**
     * Runs after the editor saved successfully; it shows the done toast and then continues with
     * onDone.
     */
    private void onAdRewarded(Runnable onDone, QuestionnaireLoadTask.LoadResult result)
    {
        ToastHelper.makeToastFromResource(BillingProductActivity.this, ResourceIds.MSG_DONE, 0).show();
        onDone.run();
    }

    /**
     * Shared decline and cancel callback for the editor check; it only shows the done toast.
     */
    private void showSuccessMessage(Void unused)
    {
        ToastHelper.makeToastFromResource(BillingProductActivity.this, ResourceIds.MSG_DONE, 0).show();
    }

    /**
     * Shown when saving the editor failed. Quit goes through onBackPressed, and the other choice
     * falls back to the callback.
     */
    private void showRetryDialog(Promise.PromiseCallback<Void> callback, Throwable error)
    {
        DialogHelper.buildDialog(BillingProductActivity.this, DrawableIds.ICON_ERROR,
                getString(ResourceIds.ERROR_OCCURRED),
                getString(ResourceIds.MSG_SAVE_FAILED),
                new String[]{
                        getString(ResourceIds.ACTION_QUIT),
                        getString(ResourceIds.ACTION_NO)
                },
                (dialog, which) -> onExitDialogResult(callback, dialog, which)
        );
    }

    private void onExitDialogResult(Promise.PromiseCallback<Void> callback, MessageDialog dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            onBackPressed();
        }
        else
        {
            callback.onPromise(null);
        }
    }

    /**
     * Always handler for the rewarded ad; it closes the wait dialog whatever the ad outcome.
     */
    private static void dismissDialog(ProgressDialogFragment dialog, AsyncPromise promise)
    {
        dialog.dismiss();
    }

    /**
     * Runs from onCreate's onComplete handler, so the listener is added after the first fetch
     * whatever its outcome.
     */
    private void registerBillingListener(Promise.PromiseResult result)
    {
        BillingManager.requireInstance().addConnectionListener(billingListener);
    }

    /**
     * Result handler of the trial dialog. Only state 255, with a pending purchase and no active
     * trial, publishes "close_self" for WelcomeActivity, launches home and finishes.
     */
    private void closeIfUnavailable(Promise.PromiseResult result)
    {
        if (result.getState() == 255 && Monetizer.hasPendingPurchase() && !Monetizer.isTrialPeriodActive())
        {
            EventBus.getInstance().publish("close_self", WelcomeActivity.class);
            QcmMaker.launchHome(BillingProductActivity.this);
            finish();
        }

    }

    /**
     * Selection listener for SkuProductPage. refresh re-reads the product the page reports, then
     * the page view is logged.
     */
    private void showPageFragment(Fragment page, SkuProduct p)
    {
        refresh();
        QcmMaker.getAnalytics().logPageView(BillingProductActivity.this, page);
    }

    /**
     * Selection listener for the features page; refresh recomputes the "(selected/total)" label.
     */
    private void onFeatureProductSelected(PremiumFeatureProduct p)
    {
        refresh();
    }

    /**
     * Completion handler for the reconnect in onStart. It closes the wait dialog, casts the result
     * value to BillingManager and shows a toast if it is not connected.
     */
    private void checkBillingAvailable(ProgressDialogFragment dialog, Promise.PromiseResult result)
    {
        dialog.dismiss();
        if (!((BillingManager) result.getValue()).isConnected())
        {
            ToastHelper.makeToast(BillingProductActivity.this,"Billing service unavailable, please try again later",0).show();
        }
    }

    /**
     * Ignores the connection outcome and ties the outer promise from fetchProducts to a fresh
     * loadProducts.
     */
    private void fillResult(DefaultPromise promise, Promise.PromiseResult result)
    {
        promise.follow(loadProducts());
    }

    /**
     * One offering. Store-backed items carry their SkuProduct. The fixed pages "features", "ads",
     * "pass_code" and "free" carry null and are told apart by sku. priceText is the only mutable
     * field, because the ads action rewrites it.
     */
    public static final class ProductItem implements Itemizable
    {
        final String sku;
        final String title;
        final String description;
        String priceText;
        final String currency;
        final SkuProduct product;

        /**
         * Parameter order puts currency before priceText, which differs from the field order;
         * calls must follow this order.
         */
        ProductItem(String id, String title, String description, String currency, String priceText, SkuProduct product)
        {
            this.sku = id;
            this.title = title;
            this.description = description;
            this.currency = currency;
            this.priceText = priceText;
            this.product = product;
        }

        public String getPriceText()
        {
            return priceText;
        }

        public SkuProduct getStoreProduct()
        {
            return product;
        }

        public void setPriceText(String priceText)
        {
            this.priceText = priceText;
        }

        @Override
        public String getDescription()
        {
            return description;
        }

        public String getSku()
        {
            return sku;
        }

        @Override
        public String getTitle()
        {
            return title;
        }
    }


    // pages is a bit mask: 2 = features page, 4 = ads page, 2 or 4 = free page
    private List buildPages(final List<SkuProduct> products,
                            int pages
    )
    {
        // subsOfferings becomes the final tab order: subscriptions first, then the fixed pages,
        // then the in-app items gathered in productItems.
        List<ProductItem> productItems = new ArrayList<>();
        List<ProductItem> subsOfferings = new ArrayList<>();
        List<SkuProduct> subsProducts = new ArrayList<>();
        // Taken from the first product and handed to the fixed pages; it stays null when the list
        // is empty.
        String currency = null;
        for (SkuProduct product : products)
        {
            String description;
            if (currency == null)
            {
                currency = product.getCurrency();
            }

            // The subscription test here reads skuDetails.getType(), while the pager adapter reads
            // getSkuType().
            if (Objects.equals(product.skuDetails.getType(), "subs"))
            {

                description = getString(ResourceIds.LABEL_SUBSCRIPTION);
                subsOfferings.add(new ProductItem(
                        product.getSku(),
                        product.info.title,
                        description,
                        product.getCurrency(),
                        formatPeriod(product),
                        product
                ));
            }
            else
            {
                description = getString(ResourceIds.LABEL_IN_APP_PRODUCT);
                subsProducts.add(product);
                productItems.add(new ProductItem(
                        product.getSku(),
                        product.info.title,
                        description,
                        product.getCurrency(),
                        formatPeriod(product),
                        product
                ));
            }
        }

        // With mask 7, 7 & 2 = 2, so the features page is considered. It is added only while
        // canRetry holds and the premium pass is active.
        if (canRetry && Monetizer.isPremiumPassActive() && (pages & 2) != 0)
        {
            subsOfferings.add(new ProductItem("features", getString(ResourceIds.TITLE_PREMIUM_FEATURES), getString(ResourceIds.DESC_PREMIUM_FEATURES), currency, getString(ResourceIds.ACTION_BUY_FEATURES), null));
        }

        // With mask 7, 7 & 4 = 4, so the ads page depends only on monetization being available.
        if (Monetizer.isMonetizationAvailable() && (pages & 4) != 0)
        {
            subsOfferings.add(new ProductItem("ads", getString(ResourceIds.TITLE_ADS_PLAN), getString(ResourceIds.DESC_ADS_PLAN), currency,
                    !Monetizer.isPremiumPointsActive()
                            ? getString(ResourceIds.ACTION_ENABLE_ADS_PLAN)
                            : Monetizer.isPremiumPointsUserDeactivationAllowed() ? getString(ResourceIds.ACTION_DISABLE_ADS_PLAN) : getString(ResourceIds.ACTION_WATCH_AD), null));
        }

        // The pass-code page is added whatever the mask or the product list.
        subsOfferings.add(new ProductItem("pass_code", getString(ResourceIds.TITLE_PASS_CODE), getString(ResourceIds.DESC_PASS_CODE), currency, getString(ResourceIds.ACTION_SUBMIT_CODE), null));

        // Mask 6 covers both bits, so masks 2, 4 and 7 all allow the free page; 7 & 6 = 6.
        if (Monetizer.isAdsPlanAllowed() && (pages & 6) != 0)
        {
            subsOfferings.add(new ProductItem("free", getString(ResourceIds.TITLE_FREE_PLAN), getString(ResourceIds.DESC_FREE_PLAN), currency,
                    getString(QcmMaker.isStdSignedWithPro() ? ResourceIds.ACTION_FREE_WITH_PRO : ResourceIds.ACTION_GET_FREE), null));
        }


        subsOfferings.addAll(productItems);

        // With no store products the first two tabs trade places. For example, [ads, pass_code,
        // free] becomes [pass_code, ads, free].
        if (products.isEmpty())
        {
            Collections.swap(subsOfferings, 0, 1);
        }

        // The adapter keeps in-app store items off the tab list and pairs them with subscriptions.
        // Tab positions can therefore differ from positions in subsOfferings when in-app items
        // exist.
        pagerAdapter = new ProductPagerAdapter(this.getSupportFragmentManager(), subsOfferings);
        pager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so their state survives
        // swipes.
        pager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(pager);

        // Called directly so that the first tab gets refresh, onPageEnter, its listeners and
        // logging without a swipe.
        onPageSelected(0);
        // Runs after the first-page setup so that an intent target can move the pager afterwards.
        selectInitialPage(subsOfferings);
        return subsOfferings;
    }

    /**
     * Action of the free tab: it opens the store page and logs the free-plan action only if that
     * succeeded.
     */
    private static void refreshAfterFree()
    {
        if (QcmMaker.openStorePage())
        {
            QcmMaker.getAnalytics().logFreePlanAction();
        }
    }

    /**
     * Applies the start tab from the intent, at most once per activity. A non-zero index wins over
     * "page_sku". Negative indexes count from the end. An unmatched sku leaves the target at 0,
     * which is still applied and marks navigation done.
     */
    private void selectInitialPage(List<ProductItem> pages)
    {
        if (!indexNavigationDone)
        {
            String indexStr = getIntent().getStringExtra(Intent.EXTRA_INDEX);
            String pageSku = getIntent().getStringExtra("page_sku");
            if (TextUtils.isEmpty(indexStr))
            {
                indexStr = getIntent().getStringExtra("page_index");
            }

            // The string extras (EXTRA_INDEX, then "page_index") are tried first. If they are
            // missing or parse to 0, the int extras are read in the same order, defaulting to 0.
            // startAtIndex stores an int, so that path is the one read here.
            int indexTarget = indexStr != null && StringUtils2.stringToInt(indexStr) != 0 ? StringUtils2.stringToInt(indexStr) : getIntent().getIntExtra(Intent.EXTRA_INDEX, getIntent().getIntExtra("page_index", 0));
            if (indexTarget != 0 || !TextUtils.isEmpty(pageSku))
            {


                if (indexTarget == 0 && !TextUtils.isEmpty(pageSku))
                {

                    if ("costless".equals(pageSku))
                    {
                        // "costless" resolves to "ads" when monetization is available or the ads
                        // plan is not allowed, and to "free" otherwise.
                        pageSku = Monetizer.isMonetizationAvailable() || !Monetizer.isAdsPlanAllowed() ? "ads" : "free";
                    }

                    for (int i = 0; i < pages.size(); i++)
                    {
                        ProductItem page = pages.get(i);
                        if (pageSku.equals(page.getSku()))
                        {
                            indexTarget = i;
                            break;
                        }
                    }
                }

                if (indexTarget < 0)
                {
                    // Adds the tab count until the index is non-negative. With 5 tabs, -1 becomes
                    // 4 and -7 becomes 3.
                    while (indexTarget < 0)
                    {
                        indexTarget += pagerAdapter.getCount();
                    }

                    indexTarget = indexTarget >= 0 ? indexTarget : 0;
                }

                pager.setCurrentItem(indexTarget);
                QcmMaker.getAnalytics().logPageNavigation(pages, indexTarget);
                // Set only when a target was applied, so an intent without a target leaves the
                // flag false.
                indexNavigationDone = true;
            }
        }
    }

    /**
     * Close action of the product-error dialog.
     */
    private void exitActivity()
    {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Reloads products with a loading dialog; buildPages then installs a new adapter.
        // indexNavigationDone is not reset here, so a start tab is applied only if none was
        // applied before.
        loadProducts();
    }

    /**
     * Turns the product's name, read as an ISO 8601 period, into a price label. null or any other
     * code gives the one-time label. "P1M" gives the monthly label for subscriptions and a
     * per-period label otherwise. "P1Y" always gives the per-period label. Example: "P1W" gives
     * the one-time label.
     */
    private String formatPeriod(SkuProduct product)
    {
        String period = product.getName();


        if (period == null)
        {
            return getString(ResourceIds.LABEL_ONE_TIME_PAYMENT);
        }


        switch (period)
        {
            case "P1M":
                return "subs".equals(product.getSkuType()) ?
                        getString(ResourceIds.LABEL_MONTHLY)
                        :
                        getString(ResourceIds.LABEL_PRICE_PER_PERIOD, PriceLabels.getPeriodLabel(this, product));

            case "P1Y":
                return getString(ResourceIds.LABEL_PRICE_PER_PERIOD, PriceLabels.getPeriodLabel(this, product));
            default:
                return getString(ResourceIds.LABEL_ONE_TIME_PAYMENT);
        }
    }

    /**
     * The tab list `products` holds subscription items and fixed pages in offering order. In-app
     * store items are kept only in inAppByKey, keyed by product name, and in productsByKey, keyed
     * by sku. getItem pairs a subscription with the in-app item of the same name, and fragments
     * caches each created page by position.
     */
    class ProductPagerAdapter extends FragmentPagerAdapter
    {
        private final List<ProductItem> products = new ArrayList<>();
        /**
         * Declared as HashMap but built as LinkedHashMap, so iteration follows insertion order.
         */
        private final HashMap<String, ProductItem> productsByKey = new LinkedHashMap<>();
        private final HashMap<String, ProductItem> subscriptionsByKey = new LinkedHashMap<>();
        private final HashMap<String, ProductItem> inAppByKey = new LinkedHashMap<>();
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        public ProductPagerAdapter(FragmentManager supportFragmentManager, List<ProductItem> offerings)
        {
            super(supportFragmentManager);
            for (ProductItem item : offerings)
            {
                SkuProduct product = item.getStoreProduct();
                if (product != null)
                {
                    if (Objects.equals(product.getSkuType(), "subs"))
                    {
                        products.add(item);
                        subscriptionsByKey.put(product.getName(), item);
                    }
                    else
                    {
                        inAppByKey.put(product.getName(), item);
                    }
                    // Only store-backed items go in here, keyed by their sku; getProductAt looks
                    // products up through it.
                    productsByKey.put(item.sku, item);
                }
                else
                {
                    // Fixed pages have no store product and always become tabs.
                    products.add(item);
                }
            }
        }

        @Override
        public int getCount()
        {
            return products.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return products.get(position).getTitle();
        }

        /**
         * Returns the cached fragment when there is one. A subscription whose name matches an
         * in-app item gets a SkuProductPage with both products, and an unmatched subscription gets
         * a PremiumPlanFragment. Fixed pages map by sku. An unknown sku returns null and is not
         * cached, and a position past the list throws.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment frag = this.fragments.get(position);
            if (frag != null)
            {
                return frag;
            }

            ProductItem item = products.get(position);

            SkuProduct product = item.getStoreProduct();
            if (product != null)
            {
                // Pairing works through product names. For example, a subscription and an in-app
                // item both named "X" share one page.
                ProductItem inAppItem = inAppByKey.get(product.getName());
                SkuProduct inAppProduct = inAppItem != null ? inAppItem.getStoreProduct() : null;

                ProductPageBase pageFragment = inAppProduct != null
                        ? SkuProductPage.create(product, inAppProduct) :
                        PremiumPlanFragment.newInstance(product);

                this.fragments.put(position, pageFragment);
                return pageFragment;
            }
            else
            {
                switch (item.sku)
                {
                    case "pass_code":
                        frag = PassCodeProductPage.newInstance(item.currency);
                        break;
                    case "free":
                        frag = PremiumInfoFragment.newInstance(item.currency);
                        break;
                    case "features":
                        frag = PremiumProductsFragment.newInstance(item.currency);
                        break;
                    case "ads":
                        frag = MonetizationSettingsFragment.newInstance(item.currency);
                        break;
                }

                if (frag != null)
                {
                    this.fragments.put(position, frag);
                    return frag;
                }
            }

            return null;
        }

        /**
         * When the page reports a product through ProductSource, the item is looked up by that
         * product's sku in productsByKey; both type branches use the same map. Without a match it
         * falls back to the tab at index, or null when the index is out of range.
         */
        public ProductItem getProductAt(int index)
        {
            Fragment page = getItem(index);
            ProductItem found = null;
            if (page instanceof ProductSource)
            {
                SkuProduct toFind = ((ProductSource) page).getProduct();
                if ("subs".equals(toFind.getSkuType()))
                {
                    found = productsByKey.get(toFind.getSku());
                }
                else if ("inapp".equals(toFind.getSkuType()))
                {
                    found = productsByKey.get(toFind.getSku());
                }
            }

            if (found == null)
            {
                found = products.size() > index ? products.get(index) : null;
            }
            return found;
        }
    }


    @Override
    public void onBackPressed()
    {
        // While a reward suggestion is pending and the ads suggestion is enabled, back goes to
        // WelcomeActivity with no history, and finishAffinity closes every activity in this
        // affinity. Otherwise back behaves as usual.
        if (Monetizer.isRewardSuggestionPending() && Monetizer.isAdsSuggestionEnabled())
        {
            Intent i = new Intent(this, WelcomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
            finishAffinity();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Called after a purchase. It launches home first when no main activity exists, so closing
     * this screen does not leave the app without one.
     */
    private void finishAfterLogin()
    {

        if (!QcmMaker.getInstance2().hasMainActivity())
        {
            QcmMaker.launchHome(this);
        }
        finish();
    }

    /**
     * Continuation after a pass code is accepted; it closes the screen.
     */
    private void finishAfterPass(Entitlement entitlement)
    {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // The back button is handled first, because it must work even before any pages exist.
        if (view.getId() == ViewIds.BACK_BUTTON)
        {
            onBackPressed();
            return;
        }

        // Before pages are built, refresh is called to show the error and finish the screen.
        if (pager == null || pagerAdapter == null)
        {
            // makeText with an int resolves it as a string resource.
            Toast.makeText(this, ResourceIds.ERROR_OCCURRED, Toast.LENGTH_LONG).show();
            refresh();
            return;
        }

        if (view == actionButton)
        {
            int index = pager.getCurrentItem();
            final ProductItem item = pagerAdapter.getProductAt(index);
            SkuProduct productDetails = item.getStoreProduct();
            // A store product is bought through PurchaseActivity, and success closes the screen
            // after a short delay.
            if (productDetails != null)
            {
                PurchaseActivity.purchaseForResult(BillingProductActivity.this, productDetails.getSku(), productDetails.getSkuType())
                        .then($ -> startAtIndexInfo((BillingManager.PurchaseInfo) $));
            }
            else
            {
                switch (item.sku)
                {
                    // The cast relies on getItem creating a PassCodeProductPage for "pass_code".
                    case "pass_code":
                        ((PassCodeProductPage) getCurrentPage())
                                .retrySubmission()
                                .then($ -> finishAfterPass((Entitlement) $));
                        break;
                    case "features":
                        // Uses currentPage as set by onPageSelected, not a fresh lookup. Analytics
                        // is logged whether or not features were selected.
                        if (currentPage instanceof PremiumProductsFragment)
                        {
                            PremiumProductsFragment fragment = (PremiumProductsFragment) currentPage;
                            List<PremiumFeatureProduct> selectedProducts = fragment.getSelectedProducts();
                            FilterableArrayList<PremiumFeatureProduct> allFeatures = fragment.getProducts();
                            if (selectedProducts.isEmpty())
                            {
                                AlertMessageDialog.create
                                        (
                                                this,
                                                DrawableIds.ICON_EMPTY,
                                                getString(ResourceIds.TITLE_NO_FEATURE_SELECTED),
                                                getString(ResourceIds.MSG_SELECT_FEATURES),
                                                new String[]{getString(ResourceIds.ACTION_OK)}
                                                ,
                                                null
                                        )
                                        .setForceStackButtons(true);
                            }
                            else
                            {
                                PremiumDialogs.buildPurchaseDialog(this, allFeatures, selectedProducts);
                            }
                            QcmMaker.getAnalytics().logFeaturesCheckout(allFeatures, selectedProducts);
                        }
                        break;
                    case "ads":
                        ProgressDialogFragment promise = null;
                        String newLabel = null;
                        // Rewarded-ad path: premium points active, no user deactivation and no
                        // limited trial. When a reward is already known the label shows "(+N
                        // pts)". Otherwise a wait dialog appears, closed after a delay or when the
                        // ad promise settles.
                        if (Monetizer.isPremiumPointsActive() && !Monetizer.isPremiumPointsUserDeactivationAllowed() && !Monetizer.isLimitedTrialActive())
                        {
                            AdManager.RewardItem reward = Monetizer.getInterstitialAdRequest();
                            newLabel = getString(ResourceIds.ACTION_WATCH_AD);
                            if (reward != null)
                            {
                                newLabel += " (+" + (int) reward.amount + "pts)";
                            }
                            else
                            {
                                promise = ProgressDialogFragment.show(this, getString(ResourceIds.MSG_PLEASE_WAIT));
                                promise.dismissDelayed(3000);
                            }

                            Promise promise2 = Monetizer.showRewardedAd(this);
                            if (promise != null)
                            {
                                final ProgressDialogFragment promiseF = promise;
                                promise2.always($ -> dismissDialog(promiseF, (AsyncPromise) $));
                            }

                        }
                        else if (Monetizer.isAdsAllowed() && !Monetizer.isLimitedTrialActive() || Monetizer.isPremiumPointsActive())
                        {
                            startPremiumFlow();
                        }
                        else
                        {
                            // A purchased product opens the trial dialog, whose result goes to
                            // closeIfUnavailable. Otherwise an info dialog is shown and the method
                            // returns early, so no label is changed.
                            if (Monetizer.isProductPurchased())
                            {
                                PremiumDialogs.showTrialDialog(BillingProductActivity.this, $ -> closeIfUnavailable((Promise.PromiseResult) $), false);
                            }
                            else
                            {
                                String pricePart = PriceFormatter.format(this, Monetizer.getRewardStore().getExpirationTime(), 21);
                                QcmMaker.getAnalytics().logEvent("trial_try_opt_ads_plan");
                                DialogHelper.buildDialog(BillingProductActivity.this, DrawableIds.ICON_TRIAL, getString(ResourceIds.TITLE_TRIAL), getString(ResourceIds.MSG_TRIAL_ADS_PLAN, pricePart), new String[]{getString(ResourceIds.ACTION_OK)}, null)
                                        .setJustificationMode(1)
                                        .setForceStackButtons(true);
                                return;
                            }
                        }
                        // Only the rewarded-ad path sets newLabel. It is stored in the item so
                        // that a later refresh shows the same text.
                        if (newLabel != null)
                        {
                            item.setPriceText(newLabel);
                            actionButton.setText(newLabel);
                        }
                        break;
                    case "free":
                        final Runnable showEditorAdFree = BillingProductActivity::refreshAfterFree;
                        showEditorAdFree.run();
                        break;
                    default:
                        // Any sku not handled above only shows a placeholder toast.
                        ToastHelper.makeToast(this, "Not yet implemented...",0).show();
                }
            }
        }
    }

    /**
     * Purchase success handler; it posts finishAfterLogin to the main thread with a delay of 500.
     */
    private void startAtIndexInfo(BillingManager.PurchaseInfo purchaseInfo)
    {
        QcmMaker.postOnMainThreadDelayed(this::finishAfterLogin, 500);
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Returns false, so the long press is not consumed.
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // refresh runs first, so the button and description are updated before the page hooks
        // fire.
        refresh();
        Fragment page = pagerAdapter.getItem(position);
        if (currentPage != null)
        {
            currentPage.onPageLeave();
        }

        // currentPage changes only when the new page implements ExerciseClickListener.
        if (page instanceof ExerciseClickListener)
        {
            currentPage = (ExerciseClickListener) page;
            currentPage.onPageEnter();
        }
        // The selection listeners are set again on every selection, so each points back to this
        // activity.
        if (page instanceof SkuProductPage)
        {
            ((SkuProductPage) page).setSelectionListener($ -> showPageFragment(page, $));
        }
        else if (page instanceof PremiumProductsFragment)
        {
            ((PremiumProductsFragment) page).setSelectionListener($ -> onFeatureProductSelected($));
        }

        QcmMaker.getAnalytics().logPageView(BillingProductActivity.this, page);

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Makes sure the AdManager is initialized before the purchase flow. If initialization fails,
     * the error is printed and a toast is shown.
     */
    private void startPremiumFlow()
    {
        AdManager adManager = AdManager.getInstance();

        if (adManager.isInitialized())
        {
            startPurchaseFlow();
        }
        else
        {
            // The initializer is given a supplier that returns an already successful promise
            // holding this activity.
            adManager.initialize(() -> ResultPromise.newSuccessPromise(BillingProductActivity.this))
                    .then($ -> onAdsReady($))
                    .error($ -> printAndShowError((Throwable) $));
        }
    }

    private void onAdsReady(Object result)
    {
        startPurchaseFlow();
    }

    private void printAndShowError(Throwable error)
    {
        error.printStackTrace();
        ToastHelper.makeToastFromResource(BillingProductActivity.this, ResourceIds.ERROR_OCCURRED,0).show();
    }

    /**
     * Closes the loading dialog only while the activity is not finishing and the dialog is still
     * showing, for example when it has not been cancelled.
     */
    private void dismissLoading(ProgressDialog dialog, AsyncPromise promise)
    {

        if (!isFinishing())
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }

        }
    }


    /**
     * Runs when the monetization state has loaded. refresh would reset the button from the item's
     * priceText, so the label is set after it. The toast shows the enabled or disabled message
     * held in errorMessage.
     */
    private void showStatus(String actionTitle, String errorMessage, Monetizer.MonetizationState s)
    {
        refresh();
        actionButton.setText(actionTitle);
        ToastHelper.makeToast(BillingProductActivity.this, errorMessage,Toast.LENGTH_LONG).show();
    }

    /**
     * Continuation after the premium dialog. Points users get the result of ensureRewardConfig,
     * and others get the result of applying PremiumDialogs' reward configuration. From that it
     * picks the new button label and message, then reloads the monetization state behind a waiting
     * dialog that cannot be cancelled.
     */
    private void restorePurchases()
    {
        boolean hasAdsPlan = Monetizer.isPremiumPointsActive() ? ensureRewardConfig() : Monetizer.applyRewardConfiguration(PremiumDialogs.getRewardConfiguration());

        QcmMaker.getAnalytics().logAdsPlanChoice(hasAdsPlan);
        final String actionTitle;
        final String errorMessage;


        if (hasAdsPlan)
        {
            actionTitle = getString(ResourceIds.ACTION_DISABLE_ADS_PLAN);
            errorMessage = getString(ResourceIds.MSG_ADS_PLAN_ENABLED);
        }
        else
        {
            errorMessage = getString(ResourceIds.MSG_ADS_PLAN_DISABLED);
            actionTitle = getString(ResourceIds.ACTION_ENABLE_ADS_PLAN);
        }

        Promise monetizationPromise = Monetizer.loadMonetizationState().then($ -> showStatus(actionTitle, errorMessage, $));

        PromiseWaiter.waitForPromiseChecked
                (
                        BillingProductActivity.this,
                        monetizationPromise,
                        new Triplet<>(new ConfirmationOptions(DialogHelper.createBaseDialog()
                                .setCanceledOnTouchOutside2(false)
                                .setLockOrientation(true)
                        ).setCancelable(false), null, 1000L),
                        null,
                        null,
                        true
                );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared again in onStart.
        paused = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Checked first so that requireInstance is only reached when an instance exists.
        if (BillingManager.isInstanceCreated())
        {
            BillingManager.requireInstance().removeConnectionListener(billingListener);
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        paused = false;
        // On the first start pagerAdapter is still null, because onCreate's fetch handles the
        // connection. On later starts with tabs built, a lost billing connection is re-established
        // behind a wait dialog.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0 && !BillingManager.isReady())
        {
            final ProgressDialogFragment progress = ProgressDialogFragment.show(BillingProductActivity.this, getString(ResourceIds.MSG_PLEASE_WAIT));
            BillingManager
                    .getOrCreateConnection(BillingProductActivity.this)
                    .onComplete($ -> checkBillingAvailable(progress, (Promise.PromiseResult) $));
        }

    }
}
