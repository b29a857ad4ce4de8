/*
 * Shows a dialog that lists premium feature products with a "products/codes" count and lets the
 * user open each product's details. The builder-style setters store products, codes and the
 * divider choice before showing. onCreateDialog builds the text from them, and onDialogReady adds
 * the product list. Clicking an item dismisses this dialog and opens the product dialog. That
 * dialog shows this one again when it is cancelled or closed with a non-positive button.
 */
package app.premium;

import app.dialog.MessageDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import resources.Dimensions;
import resources.Drawables;
import resources.Strings;

import app.store.ui.ProductListAdapter;

import widgets.ViewIds;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.ProductDetails;

import java.util.List;

import ui.decor.DividerItemDecoration;

public class PremiumFeaturesDialog extends MessageDialog implements ProductListAdapter.OnItemClickListener {
    /**
     * Null means no explicit choice, so onDialogReady falls back to a default based on the product
     * count.
     */
    Boolean showDividers;
    List products;
    List codes;


    private void onDialogAction(final FragmentActivity activity, MessageDialog dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
           showIn(activity);
    }

    private void onDialogCancel(FragmentActivity activity, DialogInterface di) {
        this.showIn(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int productCount = 0;

        if (null != this.products)
            productCount = this.products.size();

        // Example: 2 products and 5 codes give "2/5"; a null list counts as 0.
        String productCountStr = "" + productCount + "/" + (null == this.codes ? 0 : this.codes.size());
        setIconResource(Drawables.ic_premium_features);
        setTitle3(getString(Strings.premium_features_title));
        String msg = "";

        // The count and details text appear only when at least one product is set; the footer is
        // always added.
        if (productCount > 0)
            msg += getString(Strings.premium_features_count_message, "<font color='red'>" + productCountStr + "</font>") + " "
                    + getString(Strings.premium_features_details_message);

        msg += getString(Strings.premium_features_footer_message);
        setMessage(msg);
        setMessageTextSize(getResources().getDimension(Dimensions.message_text_size));
        // The product list is not built here; it is added to the content container later, in
        // onDialogReady.
        clearAction();
        setContentVisible(false);
        return super.onCreateDialog(savedInstanceState);
    }

    public PremiumFeaturesDialog setShowDividers(boolean visible) {
        this.showDividers = visible;
        return this;
    }

    public PremiumFeaturesDialog setProducts(List products) {
        this.products = products;
        return this;
    }

    public PremiumFeaturesDialog setCodes(List codes) {
        this.codes = codes;
        return this;
    }

    /**
     * The next three setters are aliases: multi selection sets the divider flag, features set the
     * codes, and selected features set the products.
     */
    public PremiumFeaturesDialog setMultiSelection(boolean multiSelection) {
        return setShowDividers(multiSelection);
    }

    public PremiumFeaturesDialog setFeatures(List features) {
        return setCodes(features);
    }

    public PremiumFeaturesDialog setSelectedFeatures(List selectedFeatures) {
        return setProducts(selectedFeatures);
    }

    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        ViewGroup containerView = dialogView.findViewById(ViewIds.content_container);

        // With no products, the container stays empty and no list is created.
        if (this.products != null && !this.products.isEmpty()) {
            RecyclerView listView = new RecyclerView(getActivity());
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.setScrollBarSize(8);
            // The bottom padding of 50 applies only when the dialog has no buttons, and
            // clipToPadding off lets rows scroll into it. For dividers, true always adds one and
            // false never does. Null adds one only for a single product, so null with 3 products
            // gives none.
            listView.setPadding(0, 15, 0, getButtons().isEmpty() ? 50 : 0);

            // if explicitly set to true || default hide divider if size is greater than 1
            if ((this.showDividers != null && this.showDividers) || (this.showDividers == null && this.products.size() == 1))
                listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1).setShowLastDivider(false));

            listView.setClipToPadding(false);
            // Each bound row loses the click listener on its clickable area, gets the fixed action
            // text and hides its price.
            ProductListAdapter adapter = new ProductListAdapter() {
                @Override
                public void onBindViewHolder(ProductViewHolder holder, int position) {
                    super.onBindViewHolder(holder, position);
                    holder.clickableView.setOnClickListener(null);
                    holder.actionView.setText(getString(Strings.product_action_text));
                    holder.priceView.setVisibility(View.GONE);
                }
            };

            if (null != this.products)
                for (PremiumFeatureProduct p : (List<PremiumFeatureProduct>) this.products)
                    adapter.addItem(p, false);


            // Item clicks come back to onItemClick on this dialog.
            adapter.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            containerView.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onDialogShown(View dialogView) {
    }

    @Override
    public void onItemClick(View view, ProductDetails p, int position) {
        FragmentActivity activity = this.getActivity();
        // The product dialog's positive text is cleared. A non-positive button or a cancel there
        // shows this dialog again in the same activity, while this one is dismissed right away.
        PremiumDialogs.showProductDialog(activity, p).addClickListener((dialog, which) -> onDialogAction(activity, dialog, which))
                .setPositiveText(null).addCancelListener((di) -> onDialogCancel(activity, di));
        this.dismiss();

    }
}
