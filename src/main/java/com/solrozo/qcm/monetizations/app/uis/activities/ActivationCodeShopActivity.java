/*
 * Lists activation-code packs that can be bought, and starts a purchase when one is confirmed.
 * fetchPacks is also reached through retryLoad from the placeholder. When Monetizer is not yet
 * initialized, it first waits for the component initializer. loadBillingProducts then opens a
 * billing connection and hands off to ProductsLoadHandler, which resolves the load promise and
 * calls scheduleDisplayPacks to fill the adapter. Tapping a pack opens a confirmation dialog whose
 * first button calls purchaseLicence, and LicenceActivator takes over once the purchase succeeds.
 * The recyclerView field is shared with ProductsLoadHandler and is only set in onCreate, which is
 * why loadBillingProducts and handleLoadError check it for null.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import background.BackgroundTask;

import app.util.DefaultPromise;
import app.util.TaskPromise;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ArrayIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import ui.decor.DividerItemDecoration;
import app.dialog.CheckConfirmDialog;
import app.events2.LinkHandler;
import app.store.ui.ProductListAdapter;
import app.util2.StringUtils2;

import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.ActivationCodePack;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.views.PlaceHolderView;

import java.util.List;
import java.util.Objects;

public class ActivationCodeShopActivity extends AppCompatActivity implements View.OnClickListener, ProductListAdapter.OnItemClickListener {


    ImageView backButton;
    /**
     * Set in onCreate and read by ProductsLoadHandler, which makes the list visible once products
     * arrive.
     */
    RecyclerView recyclerView;

    /**
     * Each row's title gets the formatted content count appended in parentheses, the same text
     * that onItemClick uses as the dialog title.
     */
    final ProductListAdapter adapter = new ProductListAdapter(){
        // Computed on the first bind and then reused for as long as this adapter lives, so a later
        // change in the trial or ads-plan state does not affect rows until a new activity builds a
        // new adapter.
        Boolean shouldHighlight = null;
        @Override
        public void bindViewHolder(ProductViewHolder holder, int position) {
            super.bindViewHolder(holder, position);
            ProductDetails product = (ProductDetails) getItem(position);
            holder.titleView.setText(product.getTitle() + " (" + getString(ResourceIds.contentCountFormat, String.valueOf((int)product.getContentLength()))+")");

            if(shouldHighlight == null){
                shouldHighlight = Monetizer.isLimitedTrialActive() && Monetizer.isAdsPlanEnabled();
            }

            // When highlighting, both branches set a background, so a recycled holder that showed
            // the request_no_ads highlight goes back to packBackground. When not highlighting, the
            // background is left as super.bindViewHolder set it.
            if(shouldHighlight){
                holder.actionView.setBackgroundResource(Objects.equals(product.getSku(), "request_no_ads") ? LayoutIds.packBackgroundHighlighted : LayoutIds.packBackground);
            }
        }
    };

    /**
     * Replaces the adapter contents with one ActivationCodePack per entry; every element must be a
     * SkuProduct or the cast in the loop fails. The adapter is notified afterwards by refreshList,
     * not here.
     */
    private void setPacks(List skuList){
        adapter.clearItems(false);
        for(SkuProduct sku : (List<SkuProduct>)skuList){
            adapter.addItem(new ActivationCodePack(sku), false);
        }
    }
    /**
     * If Monetizer is already initialized, this returns the billing-load promise directly.
     * Otherwise it returns a new promise that is bound to a load started after the component
     * initializer settles. loadInto ignores the initializer's result, so a failed initialization
     * still goes on to the load.
     */
    private Promise fetchPacks(){
        if(Monetizer.isInitialized()) {
            return loadBillingProducts();
        }
        DefaultPromise promise = new DefaultPromise();
        QcmMaker.getInstance2().getComponentInitializerDefault().onSettled((promiseResult) -> loadInto(promise, (Promise.PromiseResult) promiseResult));
        return promise;
    }

    private void purchaseLicence(ProductDetails productDetails){
        // LicenceActivator receives the purchase result and turns a successful purchase of this
        // product into activation codes.
        BillingManager.requireInstance().launchPurchaseFlow(this, productDetails.getSku(), new LicenceActivator(this, productDetails), false);
    }

    /**
     * Runs setPacks inside a task started with TaskPromise.runTaskNow, and calls
     * notifyDataSetChanged when that task settles, whether it succeeded or not. The returned
     * promise is the one from onSettled.
     */
    final Promise scheduleDisplayPacks(List skus){
        return TaskPromise.runTaskNow(new BackgroundTask() {
            @Override
            protected Void execute(promise.Promise.TaskContext context) {
                setPacks(skus);
                return null;
            }
        }).onSettled(promiseResult -> refreshList((Promise.PromiseResult) promiseResult));
    }

    private Promise loadBillingProducts(){
        DefaultPromise promise = new DefaultPromise();
        // While nothing is loaded yet, the list is hidden; ProductsLoadHandler makes it visible
        // again when products arrive.
        if(adapter.isEmpty()){
            if(recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
        }
        // The same callback handles a connection failure and, through ProductsLoadHandler, a
        // product-fetch failure, so both reject the returned promise.
        Promise.PromiseCallback errorCallback = (error) -> handleLoadError(promise, (Throwable) error);
        BillingProductManager manager = BillingProductManager.getInstance();
        BillingManager.getOrCreateConnection(this)
                .onResolved(new ProductsLoadHandler(this, manager, promise, errorCallback))
                .onRejected(errorCallback);
        return promise;
    }

    private void loadInto(DefaultPromise promise, Promise.PromiseResult promiseResult){
        promise.bindTo(loadBillingProducts());
    }

    private void refreshList(Promise.PromiseResult promiseResult){
        adapter.notifyDataSetChanged();
    }

    private void handleLoadError(DefaultPromise promise, Throwable error){
        // Once the activity is finishing, the promise is not rejected and the list is not touched.
        if(!isFinishing()) {
            promise.reject(error);
            if(adapter.isEmpty()){
                if(recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Any link in the shop paragraph opens ActivationCodeActivity and closes this shop; the link
     * label, info and URL are not used.
     */
    private void openActivationCode(String linkLabel, LinkHandler.LinkInfo linkInfo, String originalUrl){
        ActivationCodeActivity.start(this);
        this.finish();
    }

    /**
     * Routes terms links through onClick with the terms icon, so the link and the icon open the
     * same document.
     */
    private void onTermsLinkClicked(ImageView icon, String linkLabel, LinkHandler.LinkInfo linkInfo, String originalUrl){
        onClick(icon);
    }


    //region onPurchase
    private void onPurchaseChoice(ProductDetails productDetails, Integer choice){
        // the first dialog button starts the purchase
        if((choice & 1) == 1){
            // Reached only when the lowest bit of choice is set, e.g. 1 or 3; a choice of 0 or 2
            // does nothing.
            purchaseLicence(productDetails);
        }
    }
    //endRegion


    private void updateListVisibility(Promise.PromiseResult promiseResult){
        // An empty settled result hides the list; any other result shows it.
        findViewById(StringIds.recyclerView).setVisibility(promiseResult.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static void start(FragmentActivity activity){
        activity.startActivity(new Intent(activity, ActivationCodeShopActivity.class));
    }

    /**
     * Handed to the placeholder view in onCreate. Each call starts a fresh fetch and then sets the
     * list's visibility from the result.
     */
    public Promise retryLoad(){
        return fetchPacks().onSettled((promiseResult) -> updateListVisibility((Promise.PromiseResult) promiseResult));
    }

    @Override
    public void onClick(View view) {
        // The back button is matched by reference and the terms icon by id; a view that matches
        // neither is ignored.
        if(view == backButton){
            onBackPressed();
        }
        else{
            if(view.getId() == StringIds.termsIcon){
                MarkdownActivity.startWithTitle(this, getString(ResourceIds.termsTitle), "raw://string/" + ArrayIds.termsDocument);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(MenuIds.activityActivationCodeShop);

        backButton = findViewById(StringIds.backButton);
        recyclerView = findViewById(StringIds.recyclerView);

        // The row layout is set before the adapter is attached to the list.
        adapter.setLayoutRes(MenuIds.itemActivationCodePack);

        TextView paragraph = findViewById(StringIds.paragraph);
        TextView termsLabel = findViewById(StringIds.termsLabel);
        ImageView termsIcon = findViewById(StringIds.termsIcon);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        // No divider is drawn after the last pack.
        dividerItemDecoration.setShowLastDivider(false);
        recyclerView.addItemDecoration(dividerItemDecoration);
        termsIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        adapter.setOnItemClickListener(this);

        termsLabel.setText(Html.fromHtml(getString(ResourceIds.termsLabelHtml)));
        paragraph.setText(Html.fromHtml(getString(ResourceIds.shopParagraphHtml)));
        paragraph.setMovementMethod(new LinkHandler(this::openActivationCode, this));
        termsLabel.setMovementMethod(new LinkHandler((label, linkInfo, url) -> onTermsLinkClicked(termsIcon, label, linkInfo, url), this));

        ((PlaceHolderView)findViewById(StringIds.placeHolder)).load(this::retryLoad);

    }

    @Override
    public void onItemClick(View view, ProductDetails entity, int position) {
        // The dialog title repeats the row text. The message joins four strings with HTML line
        // breaks, with the intro using formatTwoDigits for the content length. The callback
        // receives the chosen button as an Integer for onPurchaseChoice.
        CheckConfirmDialog dialog = CheckConfirmDialog.create(
                this,
                entity.getIconUri(),
                entity.getTitle() + " (" + getString(ResourceIds.contentCountFormat, String.valueOf((int)entity.getContentLength()))+")",
                getString(ResourceIds.packDescriptionIntro, entity.getTitle(), StringUtils2.formatTwoDigits((int)entity.getContentLength()))
                        + "<br/><br/>"+
                        getString(ResourceIds.packDescriptionBody)
                        + "<br/><br/>"+
                        getString(ResourceIds.packDescriptionNote)
                        + "<br/><br/>"+
                        getString(ResourceIds.packDescriptionFooter),
                getString(ResourceIds.packDialogAction),
                new String[]{
                        getString(ResourceIds.buy),
                        getString(ResourceIds.cancel)
                },
                (choice) -> onPurchaseChoice(entity, (Integer)choice)
                );

        dialog.enableSecondaryImage();
        dialog.setMessageTextSize(this.getResources().getDimension(DrawableIds.dialogMessageTextSize));
        dialog.clearAction();
        dialog.setExtraViewVisible(true);
        // Justification mode is set only on Android Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setJustificationMode(3);
        }
        dialog.setCheckRequired(this.getString(ResourceIds.packDialogCheckLabel), -1);

    }
}
