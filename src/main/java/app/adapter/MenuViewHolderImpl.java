/*
 * Supplies the four MenuAdapter row views by looking each one up by id in the root view on first
 * request and caching it in a field.
 */
package app.adapter;

import app.res.ViewIds;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class  MenuViewHolderImpl extends MenuAdapter.MenuViewHolder{
    final View rootView;
    ImageView actionView, iconView;
    TextView titleView;
    View overflowView;

    MenuViewHolderImpl(View itemView, View rootView) {
        super(itemView);
        this.rootView = rootView;
    }

    @Override
    public View getOverflowView() {
        // findViewById returns null when the id is absent, and a null cache entry is looked up
        // again on every call.
        return  overflowView == null? (overflowView = rootView.findViewById(ViewIds.menuOverflow)) : overflowView;
    }

    @Override
    public ImageView getIconView() {
        return iconView == null?(iconView = rootView.findViewById(ViewIds.menuIcon)) : iconView;
    }

    @Override
    public ImageView getActionView() {
        return actionView == null?(actionView = rootView.findViewById(ViewIds.menuAction)) : actionView;
    }

    @Override
    public TextView getTitleView() {
        return titleView == null?   (titleView = rootView.findViewById(ViewIds.menuTitle)): titleView;
    }
}
