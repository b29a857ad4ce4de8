/*
 * Shows a dialog with a list of premium feature products and handles two kinds of row clicks. The
 * details view opens the product dialog, and the action view notifies every registered
 * ItemActionListener. The adapter lives as long as the dialog object, while the RecyclerView is
 * built in onDialogReady and dropped in onDismiss. Each showing therefore rebuilds the view around
 * the same items. Subclasses can decorate rows through onBindItem, which runs after the adapter's
 * own binding.
 */
package app.premium;

import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import resources.Ids;

import app.store.ui.ProductListAdapter;

import widgets.ViewIds;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import ui.decor.DividerItemDecoration;

public class ProductPickerDialog extends MessageDialog implements ProductListAdapter.OnItemClickListener {
    /**
     * Created once per dialog object, so items added before showing are kept and bound when the
     * list is built.
     */
    final ProductListAdapter productAdapter = new ProductListAdapter() {
        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            ProductPickerDialog.this.onBindItem(holder, position);
        }
    };
    RecyclerView listView;
    /**
     * Listeners are called in registration order; duplicates are rejected by addItemListener.
     */
    final List itemListeners = new ArrayList();
    /**
     * Null means no explicit choice; the default adds a divider only when the adapter holds
     * exactly one item at build time.
     */
    Boolean showDividers;
    /**
     * When true, the list takes the container's full height instead of wrapping its content.
     */
    boolean expandable;


    private void onDialogAction(final FragmentActivity activity, MessageDialog dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
           showIn(activity);
    }

    private void onDialogCancel(FragmentActivity activity, DialogInterface di) {
        this.showIn(activity);
    }

    /**
     * Configures the new dialog and shows it before returning it. The products list must not be
     * null, since addProducts iterates it.
     */
    public static ProductPickerDialog newInstance(FragmentActivity activity, List products, Object icon, String title,
                                                  String message, String[] buttons, MessageDialog.ButtonListener listener) {
        ProductPickerDialog pickerDialog = new ProductPickerDialog();
        // Do not add a null listener.
        if (listener != null)
            pickerDialog.addClickListener(listener);

        pickerDialog.setIcon(icon);
        pickerDialog.setTitle3(title);
        pickerDialog.setMessage(message);
        pickerDialog.setButtonTexts(buttons);
        pickerDialog.addProducts(products);
        pickerDialog.showIn(activity);
        return pickerDialog;
    }

    /**
     * Returns false, and changes nothing, when an equal listener is already registered.
     */
    public boolean addItemListener(ItemActionListener l) {
        if (!this.itemListeners.contains(l)) {
            this.itemListeners.add(l);
            return true;
        }

        return false;
    }

    public boolean isSelectionEmpty() {
        return this.productAdapter.isEmpty();
    }

    /**
     * Empty by default; it is called for every bound row after the base adapter has bound it.
     */
    protected void onBindItem(final ProductListAdapter.ProductViewHolder holder, int position) {
    }

    public boolean removeProduct(ProductDetails product) {
        // Only PremiumFeatureProduct instances are looked up. Any other product, or one not held
        // by the adapter, returns false and changes nothing.
        int idx = product instanceof PremiumFeatureProduct ? this.productAdapter.indexOfItem(product) : -1;

        if (idx < 0)
            return false;
        else {
            this.productAdapter.removeItem(product);
            return true;
        }
    }

    public ProductPickerDialog setExpandable(boolean expandable) {
        this.expandable = expandable;
        return this;
    }

    /**
     * Each element is cast to PremiumFeatureProduct and added with the current isShown() value.
     */
    public ProductPickerDialog addProducts(List products) {
        for (PremiumFeatureProduct p : (List<PremiumFeatureProduct>) products)
            this.productAdapter.addItem(p, this.isShown());

        return this;
    }

    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        ViewGroup containerView = dialogView.findViewById(ViewIds.content_container);

        // The null check keeps a repeated onDialogReady from adding a second list. onDismiss
        // resets it, so the next showing builds a fresh one.
        if (this.listView == null) {
            this.listView = new RecyclerView(getActivity());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.listView.setLayoutManager(layoutManager);
            this.listView.setScrollBarSize(8);
            this.listView.setPadding(0, 15, 0, getButtons().isEmpty() ? 50 : 0);

            // if explicitly set to true || default hide divider if size is greater than 1
            if ((this.showDividers != null && this.showDividers) || (this.showDividers == null && this.productAdapter.getItemCount() == 1))
                this.listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1).setShowLastDivider(false));

            this.listView.setClipToPadding(false);
            containerView.addView(this.listView, ViewGroup.LayoutParams.MATCH_PARENT, expandable ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            // A list that is empty at build time is hidden.
            if (this.productAdapter.isEmpty())
                this.listView.setVisibility(View.GONE);

            this.productAdapter.setOnItemClickListener(this);
            this.listView.setAdapter(this.productAdapter);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dropping the view makes the next onDialogReady create a new list instead of reusing a
        // detached one.
        this.listView = null;
    }

    @Override
    public void onItemClick(View view, ProductDetails product, int position) {
        if (view.getId() == Ids.product_details) {
            final FragmentActivity activity = this.getActivity();

            // Without an attached activity, the click is ignored.
            if (null == activity)
                return;

            // A non-positive button or a cancel in the product dialog shows this picker again. The
            // picker is dismissed right after opening it.
            PremiumDialogs.showProductDialog(activity, product).addClickListener((dialog, which) -> onDialogAction(activity, dialog, which))
                    .addCancelListener((di) -> onDialogCancel(activity, di));
            this.dismiss();
        } else if (view.getId() == Ids.product_action) {
            // Each listener gets the product and its adapter position. Clicks on views other than
            // details and action are ignored.
            for (Object o : this.itemListeners) {
                ItemActionListener l = (ItemActionListener) o;
                l.onItemAction(product, position);
            }
        }
    }

    public interface ItemActionListener {
        void onItemAction(ProductDetails productDetails, int position);
    }
}
