package app.media;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.adapter.MenuAdapter;
import app.dialog.BaseBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The listeners that a menu sheet and the popups it opens share: item binders (run when an item
 * row is bound) and menu callbacks (asked in order on an item click until one handles it).
 */
public class SelectionDialogs {

    /**
     * Handles a menu item click; true means handled.
     */
    public interface SelectionHost extends BaseBottomSheetDialog.MenuCallback {
    }

    /**
     * Opens a popup menu anchored on a view, or returns null when none can open.
     */
    public interface PopupProvider {
        PopupController createPopup(Context context, View anchor);
    }

    public interface PopupController {
        void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener);

        void show();

        Menu getMenu();
    }

    /**
     * Popups as androidx PopupMenu.
     */
    public static final PopupProvider DEFAULT_POPUP_PROVIDER = (context, anchor) -> {
        final PopupMenu popup = new PopupMenu(context, anchor);
        return new PopupController() {
            @Override
            public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
                popup.setOnMenuItemClickListener(listener);
            }

            @Override
            public void show() {
                popup.show();
            }

            @Override
            public Menu getMenu() {
                return popup.getMenu();
            }
        };
    };

    final ConcurrentLinkedQueue<MenuAdapter.OnMenuItemActionListener> itemActionListeners = new ConcurrentLinkedQueue<>();
    final List<BaseBottomSheetDialog.MenuCallback> menuCallbacks = new ArrayList<>();

    public boolean addItemActionListener(MenuAdapter.OnMenuItemActionListener listener) {
        if (listener == null)
            return false;
        return itemActionListeners.add(listener);
    }

    /**
     * Inserts the callback at the given position; a negative or too large position appends it.
     * Returns false for null or for a callback already present.
     */
    public synchronized boolean addMenuCallback(BaseBottomSheetDialog.MenuCallback callback, int index) {
        return indexOfNew(callback, index) >= 0;
    }

    /**
     * Like addMenuCallback, returning the position taken, or -1 when nothing was added.
     */
    public synchronized int indexOfNew(BaseBottomSheetDialog.MenuCallback callback, int index) {
        if (callback == null || menuCallbacks.contains(callback))
            return -1;
        if (index < 0 || index > menuCallbacks.size())
            index = menuCallbacks.size();
        menuCallbacks.add(index, callback);
        return index;
    }

    public synchronized boolean hasMenuCallback(Object callback) {
        return menuCallbacks.contains(callback);
    }

    public synchronized boolean removeMenuCallback(BaseBottomSheetDialog.MenuCallback callback) {
        return menuCallbacks.remove(callback);
    }

    public synchronized void clear() {
        itemActionListeners.clear();
        menuCallbacks.clear();
    }

    public void bindItem(MenuAdapter.MenuViewHolder holder, MenuItem item, int index) {
        for (MenuAdapter.OnMenuItemActionListener listener : itemActionListeners)
            listener.onMenuItemAction(holder, item, index);
    }

    /**
     * Asks the callbacks in order; the first that returns true ends the walk.
     */
    public boolean dispatch(MenuItem item) {
        List<BaseBottomSheetDialog.MenuCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(menuCallbacks);
        }
        for (BaseBottomSheetDialog.MenuCallback callback : callbacks)
            if (callback.onMenuItemClick(item))
                return true;
        return false;
    }
}
