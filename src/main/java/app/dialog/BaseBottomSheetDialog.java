package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.adapter.MenuAdapter;
import app.callback.Callback2;
import app.media.SelectionDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet that lists the visible items of a menu. A click on an item row goes to the item
 * view listeners, then (for an item with a sub-menu) opens a popup of the sub-menu, else goes to
 * the menu callbacks in order and finally to onMenuItemClick; with auto-dismiss on, the sheet then
 * closes.
 */
public class BaseBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Handles a click on a menu item; true means handled, and later callbacks are not asked.
     */
    public interface MenuCallback {
        boolean onMenuItemClick(MenuItem item);
    }

    /**
     * Sees the clicked view of an item row first; true consumes the click.
     */
    public interface ItemViewClickListener {
        boolean onItemViewClick(View view, MenuItem item, int index);
    }

    public interface RecyclerViewFinder {
        RecyclerView findRecyclerView(View root);
    }

    public static final String TAG = "BaseBottomSheetDialog";

    protected final SelectionDialogs selection = new SelectionDialogs();
    final List<ItemViewClickListener> itemViewClickListeners = new ArrayList<>();
    final List<DialogInterface.OnShowListener> showListeners = new ArrayList<>();
    DialogInterface.OnDismissListener dismissListener;
    final List<DialogInterface.OnDismissListener> hideListeners = new ArrayList<>();
    androidx.fragment.app.FragmentManager lastManager;
    String lastTag;
    DialogInterface.OnCancelListener cancelListener;
    int layoutRes = 0;
    RecyclerViewFinder recyclerViewFinder;
    int itemLayout = MenuAdapter.DEFAULT_LAYOUT;
    MenuAdapter.ViewHolderFactory viewHolderFactory = MenuAdapter.DEFAULT_VIEW_HOLDER_FACTORY;
    SelectionDialogs.PopupProvider popupProvider = SelectionDialogs.DEFAULT_POPUP_PROVIDER;
    Menu menu;
    MenuAdapter adapter;
    RecyclerView recyclerView;
    boolean autoDismiss = true;

    /**
     * Shows a sheet of the given menu.
     */
    public static BaseBottomSheetDialog createFromMenu(FragmentActivity activity, Menu menu) {
        BaseBottomSheetDialog dialog = new BaseBottomSheetDialog();
        dialog.setMenu(menu);
        if (!activity.getSupportFragmentManager().isStateSaved())
            dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        invalidateMenu();
    }

    public void setMenu(int itemLayout, MenuAdapter.ViewHolderFactory factory, SelectionDialogs.PopupProvider popupProvider) {
        setItemLayout(itemLayout, factory);
        this.popupProvider = popupProvider != null ? popupProvider : SelectionDialogs.DEFAULT_POPUP_PROVIDER;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setItemLayout(int itemLayout, MenuAdapter.ViewHolderFactory factory) {
        this.itemLayout = itemLayout;
        this.viewHolderFactory = factory;
        if (adapter != null)
            adapter.setLayout(itemLayout, factory);
    }

    public void setLayoutWithFactory(int itemLayout, MenuAdapter.ViewHolderFactory factory) {
        setItemLayout(itemLayout, factory);
    }

    /**
     * The sheet's own layout; the finder picks the RecyclerView that lists the items in it.
     */
    public void setLayout(int layoutRes, RecyclerViewFinder finder) {
        this.layoutRes = layoutRes;
        this.recyclerViewFinder = finder;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    public boolean addMenuItemActionListener(MenuAdapter.OnMenuItemActionListener listener) {
        boolean added = selection.addItemActionListener(listener);
        if (added && adapter != null)
            adapter.notifyDataSetChanged();
        return added;
    }

    public boolean setOnItemBindListener(MenuAdapter.OnMenuItemActionListener listener) {
        return addMenuItemActionListener(listener);
    }

    public boolean registerMenuCallback(MenuCallback callback, int index) {
        return selection.addMenuCallback(callback, index);
    }

    public void clearMenuListeners() {
        selection.clear();
    }

    /**
     * Puts a menu callback at the given position, so that it is asked before those after it.
     */
    public boolean addKeyFilter(MenuCallback callback, int index) {
        return registerMenuCallback(callback, index);
    }

    public boolean addDismissListener(MenuCallback callback) {
        return registerMenuCallback(callback, -1);
    }

    public boolean setMenuItemListener(MenuCallback callback) {
        return registerMenuCallback(callback, -1);
    }

    public BaseBottomSheetDialog addClickListener(ItemViewClickListener listener) {
        if (listener != null)
            itemViewClickListeners.add(listener);
        return this;
    }

    /**
     * Runs when the sheet shows; if it is already showing, runs now.
     */
    public BaseBottomSheetDialog addOnShowListener(DialogInterface.OnShowListener listener) {
        if (listener == null)
            return this;
        showListeners.add(listener);
        if (getDialog() != null && getDialog().isShowing())
            listener.onShow(getDialog());
        return this;
    }

    public BaseBottomSheetDialog addPermissionListener(DialogInterface.OnShowListener listener) {
        return addOnShowListener(listener);
    }

    public BaseBottomSheetDialog addShowListener(DialogInterface.OnShowListener listener) {
        return addOnShowListener(listener);
    }

    /**
     * Runs each time the sheet goes away, whether dismissed or cancelled.
     */
    public BaseBottomSheetDialog addHideListener(DialogInterface.OnDismissListener listener) {
        if (listener != null)
            hideListeners.add(listener);
        return this;
    }

    public boolean setMenuItemActionListener(MenuAdapter.OnMenuItemActionListener listener) {
        return addMenuItemActionListener(listener);
    }

    /**
     * Puts an item view listener at the given position among those asked first.
     */
    public BaseBottomSheetDialog setMenuItemClickListener(ItemViewClickListener listener, int index) {
        if (listener == null)
            return this;
        if (index < 0 || index > itemViewClickListeners.size())
            index = itemViewClickListeners.size();
        itemViewClickListeners.add(index, listener);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return getView() != null ? (T) getView().findViewById(id) : null;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public boolean isDisplayed() {
        return isShowing();
    }

    /**
     * Binds the item rows again, so that item binders and menu changes apply.
     */
    public void refreshMenu() {
        invalidateMenu();
    }

    /**
     * Shows the sheet again after it was hidden, through the same fragment manager.
     */
    public boolean reopen() {
        if (lastManager == null || lastManager.isStateSaved() || isAdded())
            return false;
        show(lastManager, lastTag);
        return true;
    }

    @Override
    public void show(@NonNull androidx.fragment.app.FragmentManager manager, @Nullable String tag) {
        lastManager = manager;
        lastTag = tag;
        super.show(manager, tag);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Registers the host among the menu callbacks at the given position and reports the position
     * it took.
     */
    public boolean registerSelectionHost(SelectionDialogs.SelectionHost host, int index, Callback2<Integer> indexCallback) {
        int taken = selection.indexOfNew(host, index);
        if (indexCallback != null && taken >= 0)
            indexCallback.onComplete(taken);
        return taken >= 0;
    }

    public boolean bindSelection(SelectionDialogs.SelectionHost host, int index) {
        return selection.addMenuCallback(host, index);
    }

    /**
     * Adds a host that is asked about item clicks; subclasses choose where it goes.
     */
    public boolean onBindSelection(SelectionDialogs.SelectionHost host) {
        return bindSelection(host, -1);
    }

    /**
     * Called for an item click that no menu callback handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    public MenuItem findMenuItem(int id) {
        return menu != null ? menu.findItem(id) : null;
    }

    /**
     * Re-reads the visible items of the menu.
     */
    public void invalidateMenu() {
        if (adapter == null)
            return;
        adapter.clearItems(false);
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible())
                    adapter.addItem(item, false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        if (focus == null && getDialog() != null && getDialog().getWindow() != null)
            focus = getDialog().getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Called once the dialog exists, before it shows.
     */
    protected void onDialogCreated(FragmentActivity activity, Dialog dialog) {
    }

    /**
     * Called after onDialogCreated, once the sheet is set up.
     */
    protected void onSetupDialog(FragmentActivity activity, Dialog dialog) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(d -> {
            for (DialogInterface.OnShowListener listener : new ArrayList<>(showListeners))
                listener.onShow(d);
        });
        FragmentActivity activity = getActivity();
        onDialogCreated(activity, dialog);
        onSetupDialog(activity, dialog);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root;
        if (layoutRes != 0) {
            root = inflater.inflate(layoutRes, container, false);
            recyclerView = recyclerViewFinder != null ? recyclerViewFinder.findRecyclerView(root) : findRecyclerView(root);
        } else {
            recyclerView = new RecyclerView(inflater.getContext());
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root = recyclerView;
        }
        adapter = new MenuAdapter();
        adapter.setLayout(itemLayout, viewHolderFactory);
        adapter.addMenuItemListener((holder, item, index) -> selection.bindItem(holder, item, index), -1);
        adapter.setListener((holder, view, item, index) -> onItemViewClicked(view, item, index));
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            recyclerView.setAdapter(adapter);
        }
        invalidateMenu();
        return root;
    }

    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    void onItemViewClicked(View view, MenuItem item, int index) {
        for (ItemViewClickListener listener : new ArrayList<>(itemViewClickListeners))
            if (listener.onItemViewClick(view, item, index))
                return;
        if (item.hasSubMenu() && getContext() != null) {
            SelectionDialogs.PopupController popup = popupProvider.createPopup(getContext(), view);
            if (popup != null) {
                SubMenu subMenu = item.getSubMenu();
                for (int i = 0; i < subMenu.size(); i++) {
                    MenuItem sub = subMenu.getItem(i);
                    if (sub.isVisible())
                        popup.getMenu().add(sub.getGroupId(), sub.getItemId(), sub.getOrder(), sub.getTitle()).setIcon(sub.getIcon());
                }
                popup.setOnMenuItemClickListener(clicked -> handleMenuItem(subMenu.findItem(clicked.getItemId()) != null ? subMenu.findItem(clicked.getItemId()) : clicked));
                popup.show();
                return;
            }
        }
        handleMenuItem(item);
    }

    boolean handleMenuItem(MenuItem item) {
        // A sheet registered among its own callbacks was already asked.
        boolean handled = selection.dispatch(item) || !selection.hasMenuCallback(this) && onMenuItemClick(item);
        if (autoDismiss && isAdded())
            dismissAllowingStateLoss();
        return handled;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        for (DialogInterface.OnDismissListener listener : new ArrayList<>(hideListeners))
            listener.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        adapter = null;
    }
}
