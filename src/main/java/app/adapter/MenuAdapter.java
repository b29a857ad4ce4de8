/*
 * Shows a list of MenuItem objects as RecyclerView rows, inflated from a configurable layout and
 * wrapped by a pluggable ViewHolderFactory. Each bind sets the title and icon and wires the action
 * and overflow views to one click handler. It then runs every registered OnMenuItemActionListener
 * so callers can adjust the row. Clicks go to the single OnMenuItemViewClickListener along with
 * the row's current binding position.
 */
package app.adapter;

import app.res.LayoutIds;

import app.util.CommonUtils;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MenuAdapter extends BaseListAdapter {
    public static final int DEFAULT_LAYOUT = LayoutIds.menuItemRow;
    /**
     * Wraps the inflated view in a MenuViewHolderImpl that uses it as both item view and root
     * view.
     */
    public static ViewHolderFactory DEFAULT_VIEW_HOLDER_FACTORY = v -> {
      return createDefaultViewHolder((v));
    };

    public static interface ViewHolderFactory{
        MenuViewHolder createViewHolder(View v);
    }

    public static interface OnMenuItemViewClickListener {
        void onMenuItemViewClick(MenuViewHolder viewHolder, View v, MenuItem menuItem, int index);
    }

    public static interface OnMenuItemActionListener{
        void onMenuItemAction(MenuViewHolder viewHolder, MenuItem menuItem, int index);
    }

    public static abstract class MenuViewHolder extends RecyclerView.ViewHolder {
        public MenuViewHolder(View itemView) {
            super(itemView);
        }
        public abstract ImageView getActionView();
        public abstract ImageView getIconView();
        public abstract TextView getTitleView();
        public abstract View getOverflowView();
    }

    int layoutRes = DEFAULT_LAYOUT;
    ViewHolderFactory viewHolderFactory = DEFAULT_VIEW_HOLDER_FACTORY;
    /**
     * A ConcurrentLinkedQueue can be iterated without ConcurrentModificationException, so
     * listeners can be added while a bind is looping over them.
     */
    ConcurrentLinkedQueue<MenuAdapter.OnMenuItemActionListener> menuItemListeners = new ConcurrentLinkedQueue<>();
    OnMenuItemViewClickListener listener;

    private static MenuViewHolder createDefaultViewHolder(View view){
       return  new MenuViewHolderImpl(view, view);
    }

    /**
     * Set by onCreateViewHolder; lets setLayout skip the refresh while no rows exist.
     */
    boolean viewHolderCreated;

    {
        viewHolderCreated = false;
    }

    public boolean addMenuItemListener(OnMenuItemActionListener listener, int pos){
       return CommonUtils.addToQueue(menuItemListeners, listener, true, pos);
    }

    public void bindMenuItem(MenuViewHolder menuHolder, int pos){
            // Every item in the list must be a MenuItem or this cast throws.
            MenuItem menuItem = (MenuItem) getItem(pos);
            View.OnClickListener menuClickListener = v -> {
                dispatchClick(menuHolder, menuItem, v);
            };
            menuHolder.getTitleView().setText(menuItem.getTitle());
            Drawable icon = menuItem.getIcon();
            menuHolder.getOverflowView().setOnClickListener(menuClickListener);
            menuHolder.getIconView().setImageDrawable(icon);
            menuHolder.getActionView().setOnClickListener(menuClickListener);
            // Listeners run after the default title, icon and click handlers are set, so they can
            // override any of them.
            for(OnMenuItemActionListener listener: menuItemListeners){
                listener.onMenuItemAction(menuHolder, menuItem, pos);
            }
    }

    private void dispatchClick(MenuViewHolder menuHolder, MenuItem menuItem, View v){
        if(listener != null) {
            // The position is read at click time, so it stays correct if rows moved after binding.
            listener.onMenuItemViewClick(menuHolder, v, menuItem, menuHolder.getBindingAdapterPosition());
        }
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        viewHolderCreated = true;
       return viewHolderFactory.createViewHolder(LayoutInflater.from(parent.getContext())
               .inflate(layoutRes, parent, false));
    }

    public  void setLayout(int res, ViewHolderFactory factory){
        layoutRes = res;
        // A null factory falls back to the default one.
        viewHolderFactory = factory == null ? DEFAULT_VIEW_HOLDER_FACTORY : factory;
        if(viewHolderCreated) notifyDataSetChanged();
    }

    public void setListener(OnMenuItemViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((MenuViewHolder) holder, position);
    }
}
