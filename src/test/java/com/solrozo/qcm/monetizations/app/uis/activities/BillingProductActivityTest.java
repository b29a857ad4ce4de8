package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.tabs.TabLayout;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.activities.WelcomeGateTest;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.dialog.CheckConfirmDialog;
import app.dialog.MessageDialog;
import app.premium.PremiumDialogs;
import app.store.ui.ProductListAdapter;
import app.zalmerel.GrantedFolderTest;
import app.resid.ResourceIds;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class BillingProductActivityTest {

    static void start() {
        QcmMaker app = (QcmMaker) RuntimeEnvironment.getApplication();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves every test of the run
        }
        // The engine starts as the splash starts it, and hands its configuration to the Monetizer.
        boolean[] started = {false};
        app.getComponentInitializerDefault().onSettled(r -> started[0] = true);
        try {
            idleUntil(() -> started[0]);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!Monetizer.isInitialized())
            Monetizer.init(app, app.getBaseId());
    }

    // The store knows two plans and two code packs, as a test alone may make it.
    static void addProducts() throws Exception {
        String[][] products = {{"activation_subscription_1", "subs"}, {"activation_subscription_monthly_2", "subs"},
                {"activation_code_pack_5", "inapp"}, {"activation_code_pack_10", "inapp"}};
        for (String[] p : products)
            BillingStandIn.addProduct(new SkuDetails("{\"productId\":\"" + p[0] + "\",\"type\":\"" + p[1]
                    + "\",\"price\":\"1,99 EUR\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"" + p[0] + "\"}"));
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static boolean hasTab(TabLayout tabs, String title) {
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.contentEquals(tabs.getTabAt(i).getText()))
                return true;
        return false;
    }

    @Test
    public void thePurchaseScreenListsThePlansOfTheStore() throws Exception {
        start();
        addProducts();
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(ViewIds.TAB_LAYOUT);
        String yearly = activity.getString(com.solrozo.qcm.R.string.annualized_subscription);
        String monthly = activity.getString(com.solrozo.qcm.R.string.monthly_subscription);
        idleUntil(() -> hasTab(tabs, yearly) && hasTab(tabs, monthly));
        assertTrue(hasTab(tabs, yearly) && hasTab(tabs, monthly));
        assertFalse(Monetizer.isPremium());
    }

    @Test
    public void theShopListsTheCodePacksAndABuyingEndsCancelledAndUnpaid() throws Exception {
        start();
        addProducts();
        ActivationCodeShopActivity shop = Robolectric.buildActivity(ActivationCodeShopActivity.class).setup().get();
        idleUntil(() -> shop.adapter.getItemCount() == 2);
        assertEquals(2, shop.adapter.getItemCount());
        ProductDetails pack = (ProductDetails) shop.adapter.getItems().get(0);
        AtomicReference<Object> outcome = new AtomicReference<>();
        BillingManager.requireInstance().launchPurchaseFlow(shop, pack.getSku(), new LicenceActivator(shop, pack), false)
                .onComplete(r -> outcome.set(r));
        idleUntil(() -> outcome.get() != null);
        assertNotNull(outcome.get());
        assertFalse(((promise.Promise.PromiseResult) outcome.get()).isSuccess());
        assertFalse(Monetizer.isPremium() || Monetizer.isInAppPurchased());
    }

    @Test
    public void thePurchaseScreenOpensWithItsTabs() throws Exception {
        start();
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(ViewIds.TAB_LAYOUT);
        idleUntil(() -> tabs.getTabCount() >= 2);

        assertTrue(tabs.getTabCount() >= 2);
        boolean passCode = false;
        for (int i = 0; i < tabs.getTabCount(); i++)
            passCode |= activity.getString(ResourceIds.TITLE_PASS_CODE).contentEquals(tabs.getTabAt(i).getText());
        assertTrue(passCode);
        // Nothing was bought over the billing stand-in.
        assertTrue(!Monetizer.isPremium() && !Monetizer.isInAppPurchased());
    }

    // The features page as the editor and the premium dialogs open it, once it shows the feature the store knows.
    static BillingProductActivity openFeaturesPage() throws Exception {
        start();
        BillingStandIn.addProduct(new SkuDetails("{\"productId\":\"feature_access_qcm_type_open\",\"type\":\"inapp\",\"price\":\"1,99 EUR\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"Open answer\"}"));
        BillingProductActivity.startWithPage(RuntimeEnvironment.getApplication(), "features");
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idleUntil(() -> featureList(activity) != null && featureList(activity).getChildCount() > 0);
        return activity;
    }

    static RecyclerView featureList(BillingProductActivity activity) {
        View page = activity.getCurrentPage() == null ? null : activity.getCurrentPage().getView();
        return page == null ? null : page.findViewById(resources.ViewIds.productList);
    }

    @Test
    public void thePremiumFeaturesPageShowsItsProductRows() throws Exception {
        BillingProductActivity activity = openFeaturesPage();
        View page = activity.getCurrentPage().getView();
        // The row's title lies within the page, not pushed below it by the rest of the row.
        TextView title = featureList(activity).getChildAt(0).findViewById(com.solrozo.qcm.R.id.title);
        Rect rect = new Rect();
        title.getDrawingRect(rect);
        ((ViewGroup) page).offsetDescendantRectToMyCoords(title, rect);
        assertTrue(title.getText().length() > 0 && title.isShown() && rect.top >= 0 && rect.bottom <= page.getHeight());
    }

    @Test
    public void aFeatureRowsDetailsShowItsTitleAndDescription() throws Exception {
        BillingProductActivity activity = openFeaturesPage();
        featureList(activity).getChildAt(0).performClick();
        MessageDialog[] dialog = new MessageDialog[1];
        idleUntil(() -> (dialog[0] = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("message")) != null
                && dialog[0].getTitleView() != null);
        assertTrue(dialog[0].getTitleView().isShown() && dialog[0].getTitleView().getText().toString().contains("Open answer"));
        String description = ((ProductDetails) ((ProductListAdapter) featureList(activity).getAdapter()).getItem(0)).getDescription();
        assertTrue(dialog[0].getMessageView().isShown() && dialog[0].getMessageView().getText().toString().equals(description));
    }

    @Test
    public void aFeatureRowsBuyButtonStartsThePurchaseAtOnce() throws Exception {
        BillingProductActivity activity = openFeaturesPage();
        featureList(activity).getChildAt(0).findViewById(com.solrozo.qcm.R.id.action).performClick();
        String pending = activity.getString(resources.Strings.purchasePending);
        idleUntil(() -> ShadowToast.shownToastCount() > 0 || activity.getSupportFragmentManager().findFragmentByTag("message") != null);
        // The flow starts with its pending note, no details dialog; the billing stand-in cancels it.
        assertEquals(pending, GrantedFolderTest.latestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("message"));
        assertFalse(Monetizer.isPremium() || Monetizer.isInAppPurchased());
    }

    @Test
    public void aCodePacksDialogReadsItsMessageAsHtml() throws Exception {
        start();
        addProducts();
        ActivationCodeShopActivity shop = Robolectric.buildActivity(ActivationCodeShopActivity.class).setup().get();
        idleUntil(() -> shop.recyclerView.getChildCount() == 2);
        shop.recyclerView.getChildAt(0).findViewById(com.solrozo.qcm.R.id.clickable).performClick();
        MessageDialog[] dialog = new MessageDialog[1];
        idleUntil(() -> (dialog[0] = (MessageDialog) shop.getSupportFragmentManager().findFragmentByTag("QDialog")) != null
                && dialog[0].getMessageView() != null);
        String message = dialog[0].getMessageView().getText().toString();
        // The pack's message is written with <br/>: it shows as blank lines, not as tags.
        assertTrue(message.contains("\n\n") && !message.contains("<br/>"));
    }

    @Test
    public void thePremiumDialogsAdsPlanAcceptActivatesThePlanAndCreditsItsPoints() throws Exception {
        start();
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class).setup().get();
        WelcomeGateTest.online((QcmMaker) activity.getApplication());
        AtomicReference<Object> outcome = new AtomicReference<>();
        // As the store's ads page and the welcome open it.
        CheckConfirmDialog dialog = (CheckConfirmDialog) PremiumDialogs.showTrialDialog(activity, outcome::set, false);
        idleUntil(() -> dialog.getCheckBox() != null);
        dialog.getCheckBox().setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> outcome.get() != null);
        promise.Promise.PromiseResult result = (promise.Promise.PromiseResult) outcome.get();
        // The activation credits premium points and reports them (a new user's first credit reports none, so no
        // reward dialog) as the dialog reads them.
        assertTrue(result.getResult() instanceof Double && Monetizer.isAdsPlanActive() && Monetizer.getRemainingPremiumPoints() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog") == null);
    }

    @Test
    public void theAdsPageOptInEndsWithThePlanOn() throws Exception {
        start();
        BillingProductActivity.startWithPage(RuntimeEnvironment.getApplication(), "ads");
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idleUntil(() -> activity.pager != null && "ads".equals(activity.pagerAdapter.getProductAt(activity.pager.getCurrentItem()).sku));
        activity.actionButton.performClick();
        CheckConfirmDialog[] dialog = new CheckConfirmDialog[1];
        idleUntil(() -> (dialog[0] = (CheckConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog")) != null
                && dialog[0].getCheckBox() != null);
        dialog[0].getCheckBox().setChecked(true);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String disable = activity.getString(ResourceIds.ACTION_DISABLE_ADS_PLAN);
        idleUntil(() -> disable.contentEquals(activity.actionButton.getText()));
        assertEquals(disable, activity.actionButton.getText().toString());
    }
}
