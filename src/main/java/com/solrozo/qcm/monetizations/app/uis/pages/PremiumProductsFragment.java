/*
 * Lists purchasable premium feature products and starts their purchase. Loading waits until
 * Monetizer is initialized, then opens a billing connection and hands off to ProductsLoadCallback,
 * which fetches a triplet of all, excluded and selected products. createApplyTask copies that
 * triplet into the lists and the adapter in a background task, then notifies the adapter. While
 * the adapter is empty, the page shows a loading or failure state with a retry button. Item clicks
 * go to PurchaseRunnable, and PurchaseResultListener moves a purchased item from the adapter into
 * selectedProducts.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import common.ExerciseClickListener;
import promise.Promise;
import common.Refreshable;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.TaskPromise;
import app.util.Triplet;

import background.BackgroundTask;

import tasks.Task;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import resources.Drawables;
import resources.Menus;
import resources.Strings;
import resources.ViewIds;

import istat.android.base.utils.FilterableArrayList;

import app.store.ui.ProductListAdapter;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;

import fragments.ProductPageBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PremiumProductsFragment extends ProductPageBase implements ExerciseClickListener, ProductListAdapter.OnItemClickListener, Refreshable {


    /**
     * Told about each product whose purchase succeeded, after it has been removed from the list.
     */
    public interface ProductSelectionListener {
        void onProductSelected(PremiumFeatureProduct premiumFeatureProduct);
    }

    TextView headerText;
    TextView termsText;
    TextView privacyText;
    TextView currencyText;
    TextView statusText;

    ImageView errorIcon;
    /**
     * Displayed unchanged in the currency view; newInstance replaces this default.
     */
    String currency = "$US";

    RecyclerView productList;
    ProductSelectionListener selectionListener;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    View loadingView;
    View retryView;

    /**
     * The three lists are final and only refilled in place, so the references returned by
     * getProducts and getSelectedProducts stay current.
     */
    final
    FilterableArrayList<PremiumFeatureProduct> products = new FilterableArrayList<>();
    final List<PremiumFeatureProduct> selectedProducts = new ArrayList<>(), excludedProducts = new ArrayList<>();


    /**
     * The adapter only holds products that are neither selected nor excluded.
     */
    final ProductListAdapter productAdapter = new ProductListAdapter() {

        // Computed on the first bind and then cached for the adapter's lifetime, so later changes
        // to the trial or ads plan state do not change the highlighting.
        Boolean highlightEnabled = null;

        @Override
        public void bindViewHolder(ProductViewHolder holder, int position) {
            super.bindViewHolder(holder, position);

            if (highlightEnabled == null) {
                highlightEnabled = Monetizer.isLimitedTrialActive() && Monetizer.isAdsPlanEnabled();
            }

            // When highlighting is off, no background is set here at all. When it is on, the item
            // with SKU "request_no_ads" gets the highlighted background and every other item gets
            // the default one.
            if (highlightEnabled) {
                ProductDetails productDetails = (ProductDetails) getItem(position);

                //highlight the recommend product
                holder.actionView.setBackgroundResource(Objects.equals(productDetails.getSku(), "request_no_ads")
                        ? Drawables.highlightedBackground
                        : Drawables.defaultBackground);
            }
        }
    };


    /**
     * The triplet is read as first all products, second excluded, third selected. For example,
     * products A, B, C with B excluded and C selected leave only A in the adapter.
     */
    private void applyProducts(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> value) {

        products.clear();
        selectedProducts.clear();
        excludedProducts.clear();
        products.addAll(value.first);
        excludedProducts.addAll(value.second);
        selectedProducts.addAll(value.third);
        // The adapter is notified only afterwards, in onProductsRefreshed, once the task
        // completes.
        productAdapter.clearItems(false);
        for (PremiumFeatureProduct feature : products) {
            if (!selectedProducts.contains(feature) && !excludedProducts.contains(feature)) {
                productAdapter.addItem(feature, false);
            }
        }
    }

    final
    Promise createApplyTask(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> t) {
        // Runs applyProducts in doInBackground of a task started right away, and chains
        // onProductsRefreshed to its completion.
        return TaskPromise.runTaskNow(new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground(Task.TaskContext ctx) {
                applyProducts(t);
                return null;
            }
        }).onComplete(result -> onProductsRefreshed((Promise.PromiseResult) result));
    }

    private void loadProducts() {

        // The loading state is shown only when nothing is listed yet and the views exist.
        // productList is still null when onCreate calls this before onViewCreated, and a refresh
        // with products already shown keeps the list visible.
        if (productAdapter.isEmpty() && productList != null) {
            productList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            errorIcon.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            statusText.setText(getString(Strings.loading));

            retryView.setOnClickListener(this::onRetryClick);
        }
        // The same callback handles a failed connection and, through ProductsLoadCallback, a
        // failed product fetch.
        final Promise.PromiseCallback<Throwable> errorCallback = this::showLoadFailure;

        BillingProductManager manager = BillingProductManager.getInstance();
        BillingManager.getOrCreateConnection(requireContext())
                .then(new ProductsLoadCallback(this, manager, errorCallback))
                .onError(errorCallback);

    }

    private void onProductsRefreshed(Promise.PromiseResult aord) {
        productAdapter.notifyDataSetChanged();
    }

    private void onRetryClick(View v) {
        loadProducts();
    }

    private void showLoadFailure(Throwable error) {
        // The error state with retry only replaces an empty list; if products are already listed,
        // a failed reload leaves them on screen.
        if (isAdded() && (productAdapter.isEmpty()) && productList != null) {
            productList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            errorIcon.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.VISIBLE);
            statusText.setText(getString(Strings.loadFailed));
        }
    }

    /**
     * Called once the component initializer completes, for the case where Monetizer was not yet
     * initialized in onCreate.
     */
    private void onSettingsLoaded(Promise.PromiseResult pord) {
        loadProducts();
    }

    public static PremiumProductsFragment newInstance(String c) {
        PremiumProductsFragment f = new PremiumProductsFragment();
        f.currency = c;
        return f;
    }

    @Override
    public boolean showsToolbar() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerText = (TextView) findViewById(ViewIds.title);
        termsText = (TextView) findViewById(ViewIds.description);
        privacyText = (TextView) findViewById(ViewIds.info);
        currencyText = (TextView) findViewById(ViewIds.currency);
        productList = (RecyclerView) findViewById(ViewIds.productList);
        scrollView = (NestedScrollView) findViewById(ViewIds.scrollView);
        errorIcon = (ImageView) findViewById(ViewIds.errorIcon);
        progressBar = (ProgressBar) findViewById(ViewIds.progress);
        loadingView = findViewById(ViewIds.loadingLayout);
        retryView = findViewById(ViewIds.retry);
        statusText = (TextView) findViewById(ViewIds.status);


        termsText.setMovementMethod(new LinkMovementMethod());
        privacyText.setMovementMethod(new LinkMovementMethod());

        termsText.setText(Html.fromHtml(getString(Strings.productsDescription)));
        privacyText.setText(Html.fromHtml(getString(Strings.premiumInfoTrial)));
        currencyText.setText(currency);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(requireContext());
        productList.setLayoutManager(lm);
        productList.setAdapter(productAdapter);

        productList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(requireContext(), 1));
    }

    public List<PremiumFeatureProduct> getSelectedProducts() {
        return selectedProducts;
    }

    public FilterableArrayList<PremiumFeatureProduct> getProducts() {
        return products;
    }

    /**
     * Returns false without loading when Monetizer is not initialized yet.
     */
    @Override
    public boolean refreshContent() {
        if (Monetizer.isInitialized()) {
            loadProducts();
            return true;
        }
        return false;
    }

    public void setSelectionListener(ProductSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(Menus.premiumProducts);
        productAdapter.setOnItemClickListener(this);

        // Before initialization, loading is deferred to the initializer's completion callback
        // instead of running now.
        if (Monetizer.isInitialized()) {
            loadProducts();
        } else {
            QcmMaker.getInstance2().getComponentInitializerDefault().onComplete(result -> onSettingsLoaded((Promise.PromiseResult) result));
        }
    }

    @Override
    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onItemClick(View view, ProductDetails item, int position) {

        // The click position is captured so the purchase result can later remove the item at that
        // index.
        Runnable purchaseAction = new PurchaseRunnable(this, item, position);

        // The buy button purchases straight away; a tap elsewhere on the item opens a details
        // dialog first.
        if (view.getId() == ViewIds.buyButton) {
            purchaseAction.run();
        } else {
            MessageDialog dlg = DialogHelper.buildDialog(
                    requireActivity(),
                    item.getIconUri(),
                    item.getTitle(),
                    item.getDescription(),
                    new String[]{getString(Strings.purchase), getString(Strings.cancel)},
                    new MessageDialog.ButtonListener() {
                        @Override
                        public void onClick(MessageDialog target, int which) {
                            // Only the button reported as -1 starts the purchase.
                            if (which == -1) {
                                purchaseAction.run();
                            }
                        }
                    }
            );
            // With no icon URI, whether null or empty, the dialog's content area is hidden.
            if (TextUtils.isEmpty(item.getIconUri())) {
                dlg.setContentVisible(false);
            }


            //Analytics
            QcmMaker.getAnalytics().trackProductSelection(item);

        }
    }


}
