/*
 * A bottom-sheet menu dialog that keeps a SelectionDialogs helper in step with its own item-action
 * listeners and menu callbacks, and hands that helper to every popup it creates. The popups are
 * built on demand by the PopupProvider given to setMenu, and each one is wrapped in a
 * PopupController so the helper can bind, show and query it. When clickable is false,
 * onCreateDialog adds a listener that turns off clicking and focus on each row's action view, so
 * setClickable must be called before the dialog is created.
 */
package app.dialogs;

import app.adapter.MenuAdapter;
import app.dialog.BaseBottomSheetDialog;

import app.media.SelectionDialogs;

import popup.MenuPopupWindow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.app.R;
import com.quasatro.core.interfaces.Provider;

public class MenuPopupDialog extends BaseBottomSheetDialog {
    /**
     * Each listener and callback registered through the overrides below is also passed here, and
     * the same instance goes to each MenuPopupWindow, so popups see the same listeners as the
     * sheet.
     */
    SelectionDialogs popupHelper = new SelectionDialogs();
    /**
     * Read only in onCreateDialog, so changing it after the dialog exists has no effect.
     */
    boolean clickable = true;

    public MenuPopupDialog() {
        setMenuLayout(R.layout.third_party_dialog_menu);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Turns off clicking and focus on the row's action view, so taps and key focus pass over it.
     */
    private static void disableItemInteraction(MenuAdapter.MenuViewHolder menuViewHolder, MenuItem menuItem, int i) {
        menuViewHolder.getActionView().setClickable(false);
        menuViewHolder.getActionView().setFocusable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Added before super creates the dialog, so it is already registered when the base dialog
        // is built.
        if (!this.clickable) {
            super.addMenuItemActionListener((holder, item, position) -> disableItemInteraction(holder, item, position));
        }
        return super.onCreateDialog(bundle);
    }

    @Override
    public boolean addMenuItemActionListener(MenuAdapter.OnMenuItemActionListener onMenuItemActionListener) {

        // The helper gets the listener first; the return value is whatever the base registration
        // reports.
        popupHelper.addItemActionListener(onMenuItemActionListener);
        return super.addMenuItemActionListener(onMenuItemActionListener);
    }

    @Override
    public boolean registerMenuCallback(BaseBottomSheetDialog.MenuCallback callback, int i) {
        popupHelper.addMenuCallback(callback, i);
        return super.registerMenuCallback(callback, i);
    }

    @Override
    public void clearMenuListeners() {
        // Clearing both sides keeps the helper and the base dialog holding the same set of
        // listeners.
        popupHelper.clear();
        super.clearMenuListeners();
    }

    public void setMenuLayout(Integer num) {
        // A null resource falls back to the same default layout the constructor passes.
        setMenu(num != null ? num.intValue() : R.layout.third_party_dialog_menu, MenuAdapter.DEFAULT_VIEW_HOLDER_FACTORY, new SelectionDialogs.PopupProvider() {
            // Filled lazily on the first popup request and then reused.
            FragmentActivity activity;

            @Override
            public SelectionDialogs.PopupController createPopup(Context context, final View view) {
                final MenuPopupWindow popup;
                if (this.activity == null) {
                    this.activity = MenuPopupDialog.this.getActivity();
                }
                // The fragment has no activity when it is not attached, so no popup can be
                // inflated and null is returned.
                if (this.activity == null) {
                    return null;
                }
                final View inflate = this.activity.getLayoutInflater().inflate(R.layout.menu_simple, null);
                // Measuring with UNSPECIFIED gives the content's natural size, which show() reads
                // to place the popup.
                inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                popup = new MenuPopupWindow(this.activity, inflate, (Provider<View, RecyclerView>) root -> findRecyclerView(root), MenuPopupDialog.this.popupHelper);
                popup.setAutoDismiss(false);
                // A click on any view except btn_save dismisses the popup; the handler returns
                // false either way.
                popup.setOnItemViewClickListener((itemView, menuItem, i) -> handleMenuItem(popup, itemView, menuItem, i));
                return new SelectionDialogs.PopupController() {
                    @Override
                    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {


                        popup.setOnMenuItemClickListener(listener::onMenuItemClick);
                    }

                    @Override
                    public void show() {
                        Menu menuPopupHelper = popup.getMenu();
                        // The menu is bound before the popup is placed, so its items are in the
                        // window when it appears.
                        popup.bindMenu(menuPopupHelper);
                        int[] iArr = new int[2];

                        // For example, an anchor at (100, 500) that is 80 px wide, with content
                        // 200×120, gives x = 100 - (200 - 80) / 2 = 40 and y = 500 - 120 = 380.
                        view.getLocationOnScreen(iArr);
                        int width = inflate.getMeasuredWidth();
                        int height = inflate.getMeasuredHeight();
                        // Centered horizontally above the anchor view
                        popup.showAtLocation(view, 8388659, iArr[0] - ((width - view.getWidth()) / 2), iArr[1] - height);
                    }

                    @Override
                    public Menu getMenu() {
                        return popup.getMenu();
                    }
                };
            }

            private static RecyclerView findRecyclerView(View view) {
                return view.findViewById(R.id.rv);
            }

            private static boolean handleMenuItem(MenuPopupWindow popup, View view, MenuItem menuItem, int i) {
                if (view.getId() != R.id.btn_save) {
                    popup.dismiss();
                    return false;
                }
                return false;
            }
        });
    }
}
