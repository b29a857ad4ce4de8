/*
 * Binds ProductDetails items into RecyclerView rows that show a title, description, price, action
 * label and icon, and reports taps to an optional listener. onCreateViewHolder inflates the
 * configurable layout and gives the adapter's image loader to each ProductViewHolder, which looks
 * up its views once. Binding fills the text through the holder, wires one click listener to the
 * action and clickable views, and then sets the icon. Items come from getItem and are cast to
 * ProductDetails.
 */
package app.store.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.core.QuasatroApp;
import app.events2.ImageLoader;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util2.NumericUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.solrozo.qcm.monetizations.core.ProductDetails;

public abstract class ProductListAdapter extends BaseListAdapter {
    /**
     * Only holders inflated after a setLayoutRes call use the new value.
     */
    int layoutRes = MenuIds.productListItem;
    ImageLoader imageLoader;
    OnItemClickListener listener;

    /**
     * When no loader has been set, a new one is created through QuasatroApp on each call and is
     * not stored.
     */
    private ImageLoader resolveImageLoader() {
        return imageLoader == null ? QuasatroApp.createImageLoader() : imageLoader;
    }


    private void onItemClicked(ProductDetails item, ProductViewHolder viewHolder, View view) {
        if (listener != null) {
            // The position passed is whatever viewHolder.getAdapterPosition() returns at click time.
            listener.onItemClick(view, item, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast is sound because onCreateViewHolder only ever creates ProductViewHolder
        // instances.
        bindViewHolder((ProductViewHolder) holder, i);
    }

    public void bindViewHolder(ProductViewHolder holder, int i) {
        // This resolves at compile time to the ProductViewHolder overload of onBindViewHolder, not
        // to the RecyclerView.ViewHolder one, so it does not loop back.
        onBindViewHolder(holder, i);
    }

    public void onBindViewHolder(ProductViewHolder viewHolder, int i) {
        ProductDetails productDetails = (ProductDetails) getItem(i);

        viewHolder.bind(productDetails);

        // One listener instance captures this row's item and holder, and serves both the action
        // and clickable views.
        View.OnClickListener clickListener = view -> onItemClicked(productDetails, viewHolder, view);

        if (viewHolder.actionView != null) {
            viewHolder.actionView.setOnClickListener(clickListener);
        }

        if (viewHolder.clickableView != null) {
            viewHolder.clickableView.setOnClickListener(clickListener);
        }

        // The icon can be applied twice: bind has already passed the uri to the holder's loader if
        // one was given, and this block then sets it again. An empty or null uri leaves whatever
        // image the recycled view already shows.
        String iconUri = productDetails.getIconUri();
        if (!StringUtils.isEmpty(iconUri)) {
            // A numeric icon uri is a drawable resource id
            if (NumericUtils.isInteger(iconUri)) {
                viewHolder.iconView.setImageResource(StringUtils2.stringToInt(iconUri));
            } else {
                resolveImageLoader().load(iconUri, viewHolder.iconView);
            }
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);

        // The field is passed as it is and may be null, in which case the holder skips its own
        // icon loading.
        return new ProductViewHolder(imageLoader, v);
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty2() {
        return isEmpty();
    }

    /**
     * Redraws every row from the current items.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ProductDetails productDetails, int position);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        public final Context context;
        public final ImageLoader imageLoader;
        public final View rootView;
        public final TextView titleView;
        public final TextView priceView;
        public final TextView descriptionView;
        public final TextView actionView;
        public final ImageView iconView;
        public final View clickableView;

        public ProductViewHolder(ImageLoader imageLoader, View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.context = itemView.getContext();

            this.imageLoader = imageLoader;

            // Views missing from the layout come back null, and bind checks each one before using
            // it.
            iconView = (ImageView) itemView.findViewById(StringIds.icon);
            titleView = (TextView) itemView.findViewById(StringIds.title);
            priceView = (TextView) itemView.findViewById(StringIds.price);
            descriptionView = (TextView) itemView.findViewById(StringIds.description);
            actionView = (TextView) itemView.findViewById(StringIds.action);
            clickableView = itemView.findViewById(StringIds.clickable);
        }

        void bind(ProductDetails productDetails) {
            // The price is the displayable price followed directly by the currency, so 4.99 and
            // EUR give 4.99EUR.
            String price = productDetails.getDisplayablePrice() + productDetails.getCurrency();
            if (titleView != null) titleView.setText(productDetails.getTitle());
            if (descriptionView != null) descriptionView.setText(productDetails.getShortDescription());
            if (actionView != null) actionView.setText(context.getString(ResourceIds.actionLabel));
            if (priceView != null) priceView.setText(price);

            if (iconView != null) {
                if (imageLoader != null && !StringUtils.isEmpty(productDetails.getIconUri())) {
                    imageLoader.load(productDetails.getIconUri(), iconView);
                }
            }
        }
    }
}
