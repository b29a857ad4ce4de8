/*
 * Shows a focusable, outside-touchable popup whose RecyclerView lists a menu's items through a
 * MenuAdapter. The constructor wires the adapter's click listener to onItemClick, which asks the
 * item-view listener, the menu-item listener and then the helper in turn, stopping at the first
 * that handles the click, and then dismisses the popup when auto-dismiss is on. The list is filled
 * only by bindMenu, so the menu from getMenu shows nothing until it is passed there.
 */
package popup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MenuAdapter;
import app.media.SelectionDialogs;

import com.quasatro.core.interfaces.Provider;

/**
 * A popup window listing the visible items of a menu in a RecyclerView. Item rows are bound by the
 * shared SelectionDialogs listeners; a click goes first to the item view listener, then to the
 * menu item listener, then to the shared menu callbacks.
 */
public class MenuPopupWindow extends PopupWindow {

    public interface OnItemViewClickListener {
        boolean onItemViewClick(View view, MenuItem menuItem, int index);
    }

    /**
     * Created empty as a MenuBuilder in the constructor and never bound to the adapter here; a
     * caller fills it and hands it to bindMenu.
     */
    private final Menu menu;
    private final MenuAdapter adapter = new MenuAdapter();
    private final SelectionDialogs helper;
    /**
     * True by default, so every click dismisses the popup whether or not a listener handled it.
     */
    private boolean autoDismiss = true;
    private OnItemViewClickListener itemViewClickListener;
    private MenuItem.OnMenuItemClickListener menuItemClickListener;

    public MenuPopupWindow(Context context, View contentView, Provider<View, RecyclerView> recyclerViewProvider, SelectionDialogs helper) {
        // The last argument makes the window focusable, so it takes input focus while shown.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.menu = new MenuBuilder(context);
        this.helper = helper;
        setOutsideTouchable(true);
        // Without a helper no row binder is added, and clicks that neither listener handles are
        // dropped.
        if (helper != null)
            adapter.addMenuItemListener(helper::bindItem, -1);
        adapter.setListener((holder, view, menuItem, index) -> onItemClick(view, menuItem, index));
        // When the provider finds no list in the content view the adapter is left unattached and
        // the popup shows no rows.
        RecyclerView recyclerView = recyclerViewProvider.get(contentView);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener listener) {
        this.itemViewClickListener = listener;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    /**
     * Lists the menu's visible items.
     */
    public void bindMenu(Menu menu) {
        adapter.clearItems(false);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped, so the adapter holds visible items only: of three items
            // with the first hidden, it holds two.
            if (item.isVisible())
                adapter.addItem(item, false);
        }
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(View view, MenuItem menuItem, int index) {
        // Each later step runs only when the earlier ones returned false; the dismiss below runs
        // in every case.
        boolean handled = itemViewClickListener != null && itemViewClickListener.onItemViewClick(view, menuItem, index);
        if (!handled && menuItemClickListener != null)
            handled = menuItemClickListener.onMenuItemClick(menuItem);
        if (!handled && helper != null)
            helper.dispatch(menuItem);
        if (autoDismiss)
            dismiss();
    }
}
