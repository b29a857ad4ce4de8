/*
 * Gates premium features of the question editor and shows their cost on a premium menu item. The
 * controller attaches to the editor activity as a PremiumScreen and subscribes to the editor
 * events in EVENT_NAMES. For each event it either lets the action run, charges it to the current
 * session through consumeFeature, or blocks it with a premium dialog. The remaining balance is
 * pendingBalance minus the session's spent total, and it drives the badges and the affordability
 * checks. onSessionConnected must run first, because it loads the balance and the badge colours.
 * initSession registers the page, menu and dashboard listeners that onDetached removes, and every
 * page selection calls syncQcmInstance to track that page and charge for it.
 */
package app.editor.session;

import badge.BadgeAttacher;
import badge.BadgeDrawable;
import badge.BadgeGravity;

import app.callback.Callback2;

import app.dialog.MessageDialog;
import app.dialog.ChoiceDialog;
import app.util.ParcelableHolder;

import ui.ViewIds;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import app.storage.PreferenceStore;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.quasatro.creator.pages.EditorDashBoard;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.BadgeUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.Pair;

import app.editor.EditQcmEntityDialog;
import app.editor.ProposalOptionsSheet;

import app.qcm.editor.QcmEditorFragment;

import app.ui.choice.ChoiceListController;

import app.premium.PremiumDialogs;

import app.proposition.ui.PropositionListView;

import com.solrozo.qcm.engines.NetworkState;
import app.util2.StringUtils2;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.EventBus;
import app.events2.LifecycleRegistry;

import ui.decor.PopupHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class EditorSessionController extends ActivityRegistry.PremiumScreen implements ViewPager.OnPageChangeListener, LifecycleRegistry.LifecycleListener, EventBus.EventListener, EditorActivity.MenuPreparer {

    /**
     * Subscribed to as a whole in onSessionConnected. onEvent handles most of these ids by name,
     * and an id with no matching branch ends in the final return false.
     */
    public static final String[] EVENT_NAMES = new String[]{"edit_proposition_media", "edit_ambiance_soundtrack", "open_options_editor", "open_qcm_type_selector", "edit_cancellation", "edit_saving", "show_proposal_option", "edit_proposition_media", "resource_added", "edit_proposal_clue", "open_proposal_clue_editor", "select_proposal_option", "qcm_page_removed", "q_and_a_import_completed", "q_and_a_import_forced", "edit_proposal_eval_type", "edit_qcm_comment", "show_edit_picture_layout_menu", "wildcard"};
    /**
     * Id of the premium menu item, generated at runtime by generateMenuItemId. It stays null until
     * onPrepareMenu or applyBadgeToMenu first needs it, and onDetached clears it so the next menu
     * gets a fresh id. Every badge helper checks it for null before looking up the item.
     */
    Integer menuItemId;
    /**
     * Badge colours are filled from colour resources in onSessionConnected, only where the field
     * is still null, so a value set earlier is kept.
     */
    Integer bannerColor;
    Integer iconColor;
    Integer warningColor;
    Integer accentColor;
    /**
     * Created lazily by getPreferences and reused afterwards.
     */
    private PreferenceStore sessionStore;


    /**
     * Account amount loaded in onSessionConnected and shifted by each onBalanceChanged delta.
     * getRemainingBalance subtracts the session's spent total from it: an amount of 50 with 12
     * spent leaves 38.
     */
    double pendingBalance = 0d;
    /**
     * Delay that showPremiumChange waits before rebuilding the options menu, so the change badge
     * stays visible first. It can be set with setRefreshDelay.
     */
    int refreshDelayMs = 1000;

    /**
     * Maps a menu item id to the icon resource last set on it. applyMenuItemBadge uses it to avoid
     * setting the same icon again.
     */
    private final HashMap iconCache = new HashMap();

    private void resetPage(QcmEditorFragment pageFragment, int pageIndex) {

    }

    /**
     * Marks the locked items of one menu level and routes their clicks to the given listener.
     * Items whose feature is granted get price 0, which adds no tag and keeps their normal click
     * handling. Every other leaf item keeps a null price, gets a premium tag and the interception
     * listener. Items that carry a submenu are skipped here, which is why bindPropositionMenu
     * calls this once for each submenu as well. A null menu does nothing.
     */
    private void applyMenuClickListeners(Menu menu, MenuItem.OnMenuItemClickListener onClickListener) {
        if (menu != null) {

            // Image items count as granted through either the general media grant or the
            // image-only grant. soundsGranted below does the same for sounds.
            int imagesGranted = (isGranted("qcm_proposal_media")
                    || isGranted("qcm_proposal_media_images"))
                    ? 1 : 0;
            int soundsGranted = (isGranted("qcm_proposal_media")
                    || isGranted("qcm_proposal_media_sounds"))
                    ? 1 : 0;

            Integer unlockPrice = null;
            for (int i = 0; i < menu.size(); i++) {
                // Reset for every item so that a 0 set for one item does not carry over to the
                // next.
                unlockPrice = null;
                MenuItem item = menu.getItem(i);
                if (item != null && !item.hasSubMenu()) {

                    // The free, untracked and crop items are never tagged and never intercepted.
                    if (item.getItemId() == StringIds.option_free || item.getItemId() == StringIds.option_free_alt) {
                        continue;
                    }

                    if (item.getItemId() == StringIds.option_untracked) {
                        continue;
                    }

                    if (item.getItemId() == StringIds.crop) {
                        continue;
                    }

                    if ((item.getItemId() == StringIds.camera
                            || item.getItemId() == StringIds.gallery_images
                            || item.getItemId() == StringIds.link_images
                            || item.getItemId() == StringIds.images_other)
                            && imagesGranted > 0) {
                        unlockPrice = 0;
                    } else if (isGranted("answer_clue") && (item.getItemId() == StringIds.clue || item.getItemId() == StringIds.clue_alt)) {
                        unlockPrice = 0;
                    } else if ((item.getItemId() == StringIds.record
                            || item.getItemId() == StringIds.gallery_sounds
                            || item.getItemId() == StringIds.link_sounds
                            || item.getItemId() == StringIds.sounds_other)
                            && soundsGranted > 0) {
                        unlockPrice = 0;
                    } else if (isGranted("answer_eval_type") && (item.getItemId() == StringIds.eval_equals || item.getItemId() == StringIds.eval_other || item.getItemId() == StringIds.eval_regex)) {
                        unlockPrice = 0;
                    }
                    // A null price makes appendPriceTag add the premium label, and 0 leaves the
                    // title as it is.
                    appendPriceTag(item, unlockPrice);
                    // Only locked items get the listener, so granted ones keep their default
                    // action.
                    if (unlockPrice == null) {
                        if (onClickListener != null) {
                            item.setOnMenuItemClickListener(onClickListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the title suffix from the price. Null gives the premium label in parentheses, which
     * reads as points or premium depending on the monetization mode. A non-zero price gives a
     * point count, so a price of 5 turns "Camera" into "Camera  (5pst)". Zero adds nothing.
     */
    final void appendPriceTag(MenuItem item, Integer unlockPrice) {
        String text = "";
        if (unlockPrice == null) {
            boolean premiumMode = Monetizer.isPointsMode();
            text = "(" + ((EditorActivity) getActivity()).getString(premiumMode ? ResourceIds.premium_points : ResourceIds.premium) + ")";
        } else if (unlockPrice != 0) {
            text = "(" + unlockPrice + "pst)";
        }
        // An empty suffix, as for price 0, leaves the title untouched.
        if (item != null && !TextUtils.isEmpty(text)) {
            item.setTitle(item.getTitle() + "  " + text);
        }
    }

    /**
     * Puts a star icon with a badge on the right of an option button. A known price, as passed in
     * points mode, shows as a number, and null shows "X".
     */
    private void setPriceBadge(TextView btn, Integer price) {
        BadgeDrawable badgeDrawable = createBadgeDrawable();
        if (price != null) badgeDrawable.setNumber(price);
        else {
            badgeDrawable.setText("X");
        }
        Drawable starIcon = ((EditorActivity) getActivity()).getDrawable(LayoutIds.ic_premium_star);
        starIcon.setBounds(10, 10, 10, 10);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{starIcon, badgeDrawable});
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, layers, null);
        btn.setCompoundDrawablePadding(100);
    }

    /**
     * Decides whether an option value may be used without a dialog. In points mode, a session
     * record for the same feature and value on the current page means it was already paid, so it
     * is unlocked. Otherwise it needs an affordable price or a granted value. Outside points mode
     * the balance plays no part: the option is unlocked only when the value is granted or costs 0.
     */
    private boolean isOptionUnlocked(String type, ParcelableHolder requestedValue) {
        ActivityRegistry.PremiumRecord lastRequest = getSession().getRecord(((EditorActivity) getActivity()).getCurrentPageIndex(), type);
        if (Monetizer.isPointsMode()) {
            // A missing record, or one whose feature or value differs, counts as a new choice
            // whose price must be checked again.
            if (lastRequest == null || !Objects.equals(type, lastRequest.getFeature()) || !ParcelableHolder.valuesEqual(requestedValue, lastRequest.getValue())) {
                return canAfford(getPrice(type, requestedValue)) || isValueGranted(type, requestedValue);
            }
            return true;
        }

        double reqVal = getPrice(type, requestedValue);
        return isValueGranted(type, requestedValue) || reqVal == 0;
    }

    /**
     * Uses the icon colours and the current premium icon, with animate false, so the icon is only
     * set again when it changed.
     */
    private synchronized boolean setMenuIconWithValue(MenuItem item, Object value) {
        return setMenuItemBadge(item, value, 0.55f, iconColor, accentColor, false);
    }

    /**
     * Builds a fresh badge at 0.6 scale in the primary and secondary badge colours. setPriceBadge
     * calls this for every button.
     */
    private BadgeDrawable createBadgeDrawable() {
        BadgeGravity position = BadgeGravity.of(0.6f, 8388661);
        return new BadgeDrawable.Builder(position, ((EditorActivity) getActivity()).getResources().getColor(ColorIds.badge_primary), ((EditorActivity) getActivity()).getResources().getColor(ColorIds.badge_secondary)).build();
    }

    private synchronized boolean setMenuItemBadge(MenuItem item, Object value, float decorScale, int textColor, int bkgColor, boolean animate) {
        return applyMenuItemBadge(item, value, decorScale, textColor, bkgColor, animate, getPremiumIconRes());
    }

    /**
     * Draws random ids below 1000 until one is not used in this menu. The id is only known to be
     * unique within this menu at the moment it is drawn.
     */
    private int generateMenuItemId(Menu menu) {
        Random rand = new Random();
        int id;
        do {
            id = rand.nextInt(1000);
        } while (menu.findItem(id) != null);
        return id;
    }

    /**
     * Sets the icon and badge on one menu item and returns false only for a null item. The icon is
     * applied when animation is requested, when it differs from the cached one, or when there is
     * no badge value. The item is then made visible. A Number value goes through
     * StringUtils2.toInt to setNumber, and any other value is shown as text.
     */
    private synchronized boolean applyMenuItemBadge(MenuItem menuItem, Object value, float decorScale, int textColor, int bkgColor, boolean animate, Integer window) {
        if (menuItem == null) return false;
        // HashMap.put returns the previous icon for this id, which the next check compares with. A
        // null icon leaves the cache untouched.
        Integer prev = window == null ? null : (Integer) iconCache.put(menuItem.getItemId(), window);
        if(window !=null && (animate || !window.equals(prev) || value==null)) {
            menuItem.setIcon(window);
        }
        menuItem.setVisible(true);

        if (value != null) {
            BadgeDrawable.Builder badge = BadgeUtils.createBadge(value, decorScale, textColor, bkgColor);
            if (value instanceof Number) ((BadgeDrawable) BadgeAttacher.attachToMenuItem(menuItem, badge)).setNumber(StringUtils2.toInt(value));
            else ((BadgeDrawable) BadgeAttacher.attachToMenuItem(menuItem, badge)).setText(value.toString());
        }
        return true;
    }

    /**
     * For example, pendingBalance 20 with 25 spent gives -5. Callers treat 0 or less as no balance
     * left.
     */
    private double getRemainingBalance() {
        return pendingBalance - getSession().getSpent();
    }

    /**
     * Picks the premium menu icon, where null means no icon. With a licence, an expiring icon is
     * used when the licence lasts at least 3 days and has at most 1 day left; a 30-day licence on
     * its last day gets it. A non-renewing licence shorter than 7 days gets the alert icon. Any
     * other licence returns null, so onPrepareMenu does not add the item. Without a licence, a
     * running trial gets the trial icon, and points mode gets the points icon when controlled or
     * the alert icon otherwise.
     */
    private Integer getPremiumIconRes() {
        Entitlement licence = null;
        LicenceManager licenceManager = LicenceManager.getInstance4();
        if (licenceManager != null) licence = licenceManager.getCurrentLicence();
        if (licence != null) {
            int icon = LayoutIds.ic_premium_alert;

            long remaining = licence.getRemaining(TimeUnit.DAYS);
            long duration = licence.getDuration(TimeUnit.DAYS);
            if (duration >= 3 && remaining <= 1) {
                return LayoutIds.ic_premium_expiring;
            }
            if (!licence.autoRenewal && duration < 7) {
                return icon;
            }
            return null;
        }

        int icon = LayoutIds.ic_premium;
        if (Monetizer.isTrialRunning()) {
            icon = LayoutIds.ic_trial;
        } else if (Monetizer.isPointsMode()) {
            icon = isControlled() ? LayoutIds.ic_points : LayoutIds.ic_premium_alert;
        }
        return icon;
    }

    /**
     * Returns false when no premium item id exists yet, or when the item is not in the current
     * menu.
     */
    private synchronized boolean showMenuBadge(Object value, float decorScale, int textColor, int bkgColor, boolean animate) {
        if (menuItemId != null) {
            MenuItem item = ((EditorActivity) getActivity()).findMenuItem(menuItemId);
            return applyMenuItemBadge(item, value, decorScale, textColor, bkgColor, animate, getPremiumIconRes());
        }
        return false;
    }

    /**
     * The binder is installed only for controlled sessions, and it wires the media buttons once
     * the dialog's view is ready.
     */
    private void bindCommentEditor(EditQcmEntityDialog dlg) {
        if (!isControlled()) return;
        dlg.completeListener(new MediaOptionBinder(this, dlg));
    }

    /**
     * Watches answer reordering on one page. A granted move is only logged. An ungranted move is
     * debounced: each new move cancels the pending task, so 800 ms after the last move the premium
     * dialog appears and swapProposals swaps items i and i1 of the list and refreshes it.
     */
    private void bindAnswerReorder(QcmEditorFragment fragment) {
        final FragmentActivity activity = (FragmentActivity) getActivity();
        final PropositionListView listView = (PropositionListView) fragment.getPropositionView(PropositionListView.class);
        if (listView != null) {
            final PropositionListView.MoveListener moveListener = new PropositionListView.MoveListener() {

                Runnable pendingTask;
                MessageDialog dialog;

                private void swapProposals(FragmentActivity activity, PropositionListView listView, int i, int i1) {
                    // A dialog is opened only if none is on screen, so a burst of moves does not
                    // stack dialogs.
                    if (dialog == null || !dialog.isDisplayed()) {
                        final MessageDialog dialog = PremiumDialogs.showPremiumFeatureDialog(activity, "reorder_answer_proposal", ParcelableHolder.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.reorder_proposals_premium) + "</font>");
                        this.dialog = dialog;
                    }

                    Collections.swap(listView.getItems(), i, i1);
                    listView.refresh();
                }

                @Override
                public void onMove(Qcm.Proposition item, int i, int i1) {
                    if (isGranted("reorder_answer_proposal")) {
                        QcmMaker.getAnalytics().logEvent("reorder_proposals");
                    } else {
                        if (pendingTask != null) removeCallbacks(pendingTask);
                        // finalThis is the anonymous listener itself, captured so the lambda can
                        // call its private helper.
                        final var finalThis = this;
                        pendingTask = () -> finalThis.swapProposals(activity, listView, i, i1);
                        postDelayed(pendingTask, 800);
                    }
                }
            };
            // When the page becomes inactive, this state listener removes itself and the move
            // listener. Pages are bound again on every onPageSelected.
            fragment.addStateListener(new QcmEditorFragment.StateListener() {
                @Override
                public void onStateChanged(QcmEditorFragment changedFragment, boolean active) {
                    if (!active) {
                        fragment.removeStateListener(this);
                        listView.removeMoveListener(moveListener);
                    }
                }
            });
            listView.addMoveListener(moveListener);
        }
    }

    /**
     * Applies the same debounced pattern as bindAnswerReorder to moves on the editor dashboard. It
     * is registered in initSession and removed in onDetached.
     */
    private final EditorDashBoard.ItemListener reorderListener = new EditorDashBoard.ItemListenerAdapter() {
        Runnable pendingTask;
        MessageDialog dialog;

        private void swapItems(EditorActivity activity, EditorDashBoard dashBoard, int i, int i1) {
            if (dialog == null || !dialog.isDisplayed()) {
                dialog = PremiumDialogs.showPremiumFeatureDialog(activity,
                        "reorder_q_and_a",
                        ParcelableHolder.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.reorder_q_and_a_premium) + "</font>");
            }
            List zalmeRel = dashBoard.getItems();
            // With an empty list there is nothing to swap, and only the dialog is shown.
            if (!zalmeRel.isEmpty()) {
                Collections.swap(zalmeRel, i, i1);
                dashBoard.refresh();
            }
        }

        @Override
        public void onItemMoved(List zalmeRel, int i, int i1) {
            if (isGranted("reorder_q_and_a")) {
                QcmMaker.getAnalytics().logEvent("reorder_q_and_a");
            } else {
                // The activity can be null if a move arrives after detaching, and then nothing is
                // scheduled.
                EditorActivity activity = (EditorActivity) getActivity();
                if (activity != null) {
                    EditorDashBoard dashBoard = activity.getDashboard();
                    if (pendingTask != null) removeCallbacks(pendingTask);
                    final var finalThis = this;
                    pendingTask = () -> finalThis.swapItems(activity, dashBoard, i, i1);
                    postDelayed(pendingTask, 800L);
                }
            }
        }
    };

    /**
     * Runs when a page is removed in a controlled session. collectPageChanges returns the page's
     * recorded feature names and their total amount. A non-zero total is shown on the badge. When
     * the removal offers a Snackbar, dismissing it with event 1 restores those records and shows
     * the negated amount, so a total of -4 is later shown back as 4.
     */
    private void onPageBulkChanged(Qcm qcm, int pageIndex,
                                   QcmEditorFragment fragment, Object anchor) {
        if (!isControlled()) return;
        Pair<List<String>, Double> feature = getSession().collectPageChanges(pageIndex);
        if (feature.second != 0) {
            showPremiumChange("page_bulk_change_" + pageIndex, feature.second);
            if (anchor instanceof Snackbar) {
                ((Snackbar) anchor).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        onDismissEvent(transientBottomBar, event);
                    }

                    public void onDismissEvent(Snackbar transientBottomBar, int event) {
                        // the user undid the page removal
                        if (event == 1) {
                            getSession().restorePageChanges(pageIndex, feature.first);
                            showPremiumChange("page_bulk_change_" + pageIndex, -feature.second);
                        }
                    }
                });
            } else if (anchor instanceof PopupHelper) {

            }
        }
    }

    /**
     * Restores the session from its saved string, then reports how much it had spent. With 7
     * spent, the toast ends in " (-7)" and the premium item shows a "-7" badge. With nothing spent
     * there is no suffix and no badge.
     */
    private void consumePremiumSession(EditorActivity activity, String Sid) {
        restoreSession(Sid);
        final int usageCount = getSession().getSpent();
        String baseMsg = activity.getString(ResourceIds.premium_session_restored);
        String msg = baseMsg;
        if (usageCount > 0) msg += " (-" + usageCount + ")";
        Toast toast = ToastHelper.makeToast(activity, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.END, 0, 20);
        toast.show();

        if (menuItemId != null && usageCount > 0) {
            MenuItem item = activity.findMenuItem(menuItemId);
            setMenuItemBadge(item, "-" + usageCount, 0.55f, activity.getResources().getColor(ColorIds.badge_secondary), Color.BLACK, true);
        }
    }

    /**
     * Intercepts the comment's media controls when their features are not granted. The image
     * button opens a menu whose media items show the image feature dialog. The add-sound button
     * shows the sound feature dialog directly. Buttons that are granted or absent keep their own
     * handlers.
     */
    private void bindCommentMediaClicks(QcmEditorFragment pageFragment, Qcm.Comment comment) {

        final ImageView imageBtn = (ImageView) pageFragment.findViewById(ViewIds.comment_image);
        final View blocView = pageFragment.findViewById(StringIds.sound_panel);
        if (imageBtn != null) {
            if (!isGranted("qcm_proposal_media_images")) {
                // The method reference is the predicate for which comment menu items get
                // intercepted.
                final Provider<MenuItem, Boolean> p = EditorSessionController::isMediaMenuItem;
                imageBtn.setOnClickListener(v -> showCommentMediaMenu(pageFragment, comment, p, imageBtn, v));
            }
        }

        if (blocView != null) {
            final View btn = blocView.findViewById(StringIds.add_sound);
            if (btn != null && !isGranted("qcm_proposal_media_sounds")) {
                btn.setOnClickListener(EditorSessionController.this::onSoundsMediaClick);
            }
        }
    }

    /**
     * Runs on resume when no saved premium session exists. If changing the question is free or
     * granted, it charges 0 when granted and the feature price otherwise, through chargeChange. In
     * points mode it also shows a toast and a "-N" badge, for example "-3" for a price of 3.
     * Otherwise a non-cancellable package dialog opens, and both its buttons and its dismissal
     * finish the editor.
     */
    private void showChangeQcmDialog(final EditorActivity main) {
        if (Monetizer.isQcmChangeFree() || isGranted("qcm_change")) {
            final int minus = isGranted("qcm_change") ? 0 : (int) getFeaturePrice("qcm_change");
            if (Monetizer.isPointsMode()) {
                String msg = main.getString(ResourceIds.qcm_change_charged);
                if (minus > 0) msg += "(-" + minus + ")";
                Toast toast = ToastHelper.makeToast(main, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 20);
                toast.show();
                if (menuItemId != null && minus > 0) {
                    MenuItem item = main.findMenuItem(menuItemId);
                    setMenuItemBadge(item, "-" + minus, 0.55f, main.getResources().getColor(ColorIds.badge_secondary), Color.BLACK, true);
                }
            }
            chargeChange(minus, main.getEditingUri());
        } else {
            MessageDialog switchMessageDialog = PremiumDialogs.showPackageDialog(main, main.getEditingFile(), (dialog, which) -> finishOnDialogClick(main, dialog, which), null, true);
            switchMessageDialog.cancelable(false);
            switchMessageDialog.setDismissListener((_do) -> finishOnDismiss(main, _do));
        }
    }

    /**
     * Applies the lock markers to each top-level item's submenu, where a null submenu is ignored,
     * and then to the top level. Uncontrolled sessions leave the menu untouched.
     */
    private void bindPropositionMenu(PopupMenu menuHelper, Qcm.Proposition qcmItem) {
        if (!isControlled()) return;
        MenuItem.OnMenuItemClickListener lc = item -> onPropositionMenuItem(item);
        Menu master = menuHelper.getMenu();
        for (int i = 0; i < menuHelper.getMenu().size(); i++) {
            applyMenuClickListeners(menuHelper.getMenu().getItem(i).getSubMenu(), lc);
        }
        applyMenuClickListeners(master, lc);
    }

    /**
     * The activity is captured now, and the check runs 800 ms later.
     */
    private void schedulePremiumCheck() {
        final EditorActivity activity = (EditorActivity) getActivity();
        postDelayed(() -> {
            resumePremiumSession(activity);
        }, 800);
    }

    /**
     * The analytics event is logged before the control check, so uncontrolled editors still report
     * media edits.
     */
    private void showPropositionMediaMenu(PopupMenu menuHelper, Qcm.Proposition q, final String mediaType) {
        QcmMaker.getAnalytics().logEvent("prop_media_edit_" + mediaType);
        if (!isControlled()) return;
        MenuItem.OnMenuItemClickListener lc = item -> onPropositionMediaItem(mediaType, item);
        applyMenuClickListeners(menuHelper.getMenu(), lc);
    }

    /**
     * Decides whether a media resource may be attached. Uncontrolled sessions and granted media
     * types are always allowed. Otherwise a positive remaining balance is required and the charge
     * must succeed, and a balance of 0 or less refuses at once. Allowed adds are logged under a
     * prefix taken from the entity's class name, or "q_entity" for null.
     */
    private boolean allowMediaAdd(Qcm.QcmEntity entity, String mediaType) {

        boolean allow = true;
        if (isControlled()) {
            if (!isGranted("qcm_proposal_media_" + mediaType)) {
                double balance = getRemainingBalance();
                if (balance > 0) {
                    String featureName = "qcm_proposal_media";
                    allow = consumeFeatureByActivity(featureName, mediaType, balance);
                } else allow = false;
            }
        }
        if (allow) {
            String t = entity != null ? StringUtils2.truncateWithSuffix(entity.getClass().getSimpleName().toLowerCase(), 4, null) : "q_entity";
            QcmMaker.getAnalytics().logEvent(t + "_media_" + "added_" + mediaType);
        }

        return allow;
    }

    /**
     * Logs which proposal option was chosen. The event prefix is the first four letters of the
     * entity's class name in lower case, so a Proposition choosing the camera logs
     * "prop_option_select_camera". Items with no matching suffix log nothing.
     */
    private void logMediaOptionSelected(MenuItem item, Qcm.QcmEntity entity, String mediaType) {
        String su = null;
        String t = entity.getClass().getSimpleName();
        t = t.substring(0, 4).toLowerCase();
        if (item.getItemId() == StringIds.camera) su = "camera";
        else if (item.getItemId() == StringIds.gallery_images) su = "gallery_images";
        else if (item.getItemId() == StringIds.link_images) su = "link_images";
        else if (item.getItemId() == StringIds.crop) su = "crop";
        else if (item.getItemId() == StringIds.record) su = "record";
        else if (item.getItemId() == StringIds.gallery_sounds) su = "gallery_sounds";
        else if (item.getItemId() == StringIds.link_sounds) su = "link_sounds";
        else if (mediaType != null) {
            // With a media type, the generic gallery and link items are logged per type, for
            // example "gallery_sounds".
            if (item.getItemId() == StringIds.gallery_media) su = "gallery_" + mediaType;
            else if (item.getItemId() == StringIds.link_media) su = "link_" + mediaType;
        } else if (item.getItemId() == StringIds.clue || item.getItemId() == StringIds.clue_alt) {
            su = "clue";
        } else if (item.getItemId() == StringIds.eval_regex) {
            su = "eval_regex";
        } else if (item.getItemId() == StringIds.eval_equals) {
            su = "eval_equals";
        }

        if (su != null) {
            QcmMaker.getAnalytics().logEvent(t + "_option_select_" + su);
        }
    }

    /**
     * Wires premium checks into the proposal options sheet. The validator goes in at index 0 and
     * returns true when an option is refused, either because it is locked, which opens a dialog
     * that closes the sheet, or because charging it failed. After that, each ungranted option
     * button gets a price badge: a number in points mode and "X" otherwise.
     */
    private void bindOptionsEditor(ProposalOptionsSheet sheet, Qcm qcm) {
        final ProposalOptionsSheet.ProposalValidator v = new ProposalOptionsSheet.ProposalValidator() {
            @Override
            public boolean validate(Qcm q, String opt, ParcelableHolder value) {
                boolean allow = true;
                if (isControlled()) {
                    if (!isOptionUnlocked(opt, value)) {
                        allow = false;
                        double featurePrice = getPrice(opt, value);
                        // Both values are cast to int for display, so a price of 2.5 shows as 2.
                        PremiumDialogs.showFeatureDialogSwitched((FragmentActivity) getActivity(), opt, value, (int) featurePrice, (int) getRemainingBalance(), (dialog, which) -> {
                            if (sheet != null && sheet.isShowing())
                                sheet.dismiss();
                            return false;
                        });
                    }
                }
                if (allow) QcmMaker.getAnalytics().logEvent(opt);
                if (allow && isControlled()) {
                    // The charge goes to the current page. When the session cannot consume, the
                    // option is refused even though it passed the unlock check.
                    allow = consumeFeatureByActivity(opt, value.getValue(), getPrice(opt, value));
                }
                return !allow;
            }
        };
        sheet.addValidator(v, 0);

        // The validator is installed even when uncontrolled, and then it only logs and accepts.
        // The badges below are for controlled sessions only.
        if (!isControlled()) return;

        boolean premium = Monetizer.isPointsMode();
        if (!isGranted("proposal_case_sensitiveness")) {
            Integer price = null;
            if (premium) {
                price = (int) getFeaturePrice("proposal_case_sensitiveness");
            }

            TextView btn = (TextView) sheet.findViewById(StringIds.case_sensitiveness);
            setPriceBadge(btn, price);
        }

        if (!isGranted("proposal_input_help")) {
            Integer price = null;
            if (premium) {
                price = (int) getFeaturePrice("proposal_input_help");
            }

            TextView btn = (TextView) sheet.findViewById(StringIds.input_help);
            setPriceBadge(btn, price);
        }

        if (!isGranted("proposal_randomization_type")) {
            Integer price = null;
            if (premium) {
                price = (int) getFeaturePrice("proposal_randomization_type");
            }

            TextView btn = (TextView) sheet.findViewById(StringIds.randomization_type);
            setPriceBadge(btn, price);
        }

        if (!isGranted("proposal_max_answer")) {
            Integer price = null;
            if (premium) {
                price = (int) getFeaturePrice("proposal_max_answer");
            }

            TextView btn = (TextView) sheet.findViewById(StringIds.max_answer);
            setPriceBadge(btn, price);
        }

        if (!isGranted("proposal_max_true_answer")) {
            Integer price = null;
            if (premium) {
                price = (int) getFeaturePrice("proposal_max_true_answer");
            }

            TextView btn = (TextView) sheet.findViewById(StringIds.max_true_answer);
            setPriceBadge(btn, price);
        }
    }

    /**
     * Hooks the question-type picker. The click listener goes first at index 0, and it is added
     * whatever the session state. Price badges on the rows are added only for controlled sessions.
     */
    private void bindQcmTypeSelector(PopupWindow dialog, ChoiceListController controller, Qcm qcm) {

        ChoiceListController.ItemClickListener listener = (view, type, i) -> onQcmTypeSelected(dialog, view, type, i);
        controller.addClickListener(listener, 0);
        final EditorActivity main = (EditorActivity) getActivity();

        if (!isControlled()) return;

        final boolean premium = Monetizer.isPointsMode();

        controller.addBindListener(new ChoiceListController.BindListener() {
            // The gravity and badge builder are built once in the instance initializer and reused
            // for every row that is bound.
            final BadgeGravity gravity;
            final BadgeDrawable.Builder privateIcon;

        {
            gravity = BadgeGravity.of(0.5f, Gravity.TOP | Gravity.END);
            privateIcon = new BadgeDrawable.Builder(gravity, bannerColor, main.getResources().getColor(ColorIds.badge_secondary));
        }

            @Override
            public void onBind(ChoiceListController.ChoiceViewHolder holder, int position) {
                // Row 0 never gets a badge. Every other row is checked against the grant for its
                // type.
                if (position > 0) {
                    final ParcelableHolder h = new ParcelableHolder(ChoiceListController.CHOICE_TYPES[position]);
                    final String type = (String) h.getValue();

                    if (!isGranted("qcm_type_" + type)) {
                        // Points mode shows the type's price and other modes show "X".
                        if (premium) ((BadgeDrawable) BadgeAttacher.attachToView(holder.iconView, privateIcon)).setNumber(((int) getPrice("qcm_type", h)));
                        else ((BadgeDrawable) BadgeAttacher.attachToView(holder.iconView, privateIcon)).setText("X");
                    }
                }
            }
        });
    }

    /**
     * Registers a question page with the session the first time its index is seen. It tracks the
     * signature and six settings with the weights given. If the question has never been edited, it
     * also charges for a new instance. The result is true only when that charge was recorded.
     * Tracked indices are skipped, so revisiting a page costs nothing. Both onPageSelected and
     * QcmIndexRefresher call this.
     */
    final boolean syncQcmInstance(Qcm qcm, int qcmIndex) {
        boolean consumed = false;
        ActivityRegistry.PremiumSession progress = getSession();

        if (qcm != null && !progress.isTracked(qcmIndex)) {
            String qcmSign = qcm.getSignature();
            progress.track(qcmIndex, "qcm_new_instance", qcmSign, 1);
            progress.track(qcmIndex, "qcm_type", qcm.getType() != null ? qcm.getType() : "auto", 0);
            progress.track(qcmIndex, "proposal_input_help", qcm.getExtra("quasatro_allow_smart_input"), 2);
            progress.track(qcmIndex, "proposal_case_sensitiveness", qcm.isCaseSensitive(), 3);
            progress.track(qcmIndex, "proposal_randomization_type", qcm.getPropositionRandomizationType(), 2);
            progress.track(qcmIndex, "proposal_max_answer", qcm.getExtras().getInt("quasatro_max_suitable_propositions_to_render", 0), 1);
            progress.track(qcmIndex, "proposal_max_true_answer", qcm.getExtras().getInt("quasatro_max_suitable_true_answers_to_render", 0), 1);

            if (!qcm.hasBeenEdited()) {

                // getSession() is compared with the session captured above. If it now returns
                // another object, the charge goes straight into the captured one through
                // storePremiumValue, without the metadata save and event publishing done by
                // consumeFeature.
                if (progress == getSession()) {
                    consumed = consumeFeature(qcmIndex, "qcm_new_instance", qcmSign, getPrice("qcm_new_instance", null));
                } else {
                    consumed = storePremiumValue(progress, qcmIndex, "qcm_new_instance", qcmSign, getPrice("qcm_new_instance", null));
                }
            }
        }
        return consumed;
    }

    private void onSoundsMediaClick(View v) {
        PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "qcm_proposal_media_sounds");
    }

    /**
     * A null item counts as a media item, so the click is intercepted.
     */
    private static Boolean isMediaMenuItem(MenuItem item) {
        if (item == null) return true;
        return item.getItemId() == StringIds.camera
                || item.getItemId() == StringIds.gallery_images
                || item.getItemId() == StringIds.link_images
                || item.getItemId() == StringIds.gallery_media
                || item.getItemId() == StringIds.link_media;
    }

    /**
     * Returns true, consuming the click, for media items. Any other item returns false and keeps
     * its own handling.
     */
    private boolean onImagesMediaItem(Provider<MenuItem, Boolean> p, MenuItem item) {
        if (p.get(item)) {
            PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "qcm_proposal_media_images");
            return true;
        }
        return false;
    }

    /**
     * Only the add-media entry gets the premium label. Clicks on media items go through
     * onImagesMediaItem.
     */
    private void showCommentMediaMenu(QcmEditorFragment pageFragment, Qcm.Comment comment, Provider<MenuItem, Boolean> p, ImageView imageBtn, View v) {
        PopupMenu ppm = pageFragment.showImageMenu(v, comment, true, item -> onImagesMediaItem(p, item), imageBtn);

        MenuItem item = ppm.getMenu().findItem(StringIds.add_media);
        if (item != null) {
            appendPriceTag(item, null);
        }

    }

    /**
     * Maps the clicked proposition option to its feature. Granted features return false so the
     * option runs. Anything else, including an item with no mapped feature, shows the feature
     * dialog with that feature (null when unmapped) and consumes the click.
     */
    private boolean onPropositionMenuItem(MenuItem item) {
        String feat;
        if (item.getItemId() == StringIds.clue_alt || item.getItemId() == StringIds.clue) {
            feat = "answer_clue";
        } else if (item.getItemId() == StringIds.eval_equals || item.getItemId() == StringIds.eval_other || item.getItemId() == StringIds.eval_regex) {
            feat = "answer_eval_type";
        } else if (item.getItemId() == StringIds.crop || item.getItemId() == StringIds.images_other || item.getItemId() == StringIds.link_images || item.getItemId() == StringIds.gallery_images || item.getItemId() == StringIds.camera) {
            feat = "qcm_proposal_media_images";
        } else if (item.getItemId() == StringIds.sounds_other || item.getItemId() == StringIds.link_sounds || item.getItemId() == StringIds.gallery_sounds || item.getItemId() == StringIds.record) {
            feat = "qcm_proposal_media_sounds";
        } else {
            feat = null;
        }

        if (feat == null || !isGranted(feat)) {
            PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), feat);
            return true;
        }
        return false;
    }


    /**
     * The feature name is built from the media type, so "sounds" checks
     * "qcm_proposal_media_sounds".
     */
    private boolean onPropositionMediaItem(final String mediaType, MenuItem item) {
        String fn = "qcm_proposal_media_" + mediaType;
        if (!isGranted(fn)) {
            PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), fn);
            return true;
        }
        return false;
    }

    /**
     * Closes the type picker popup when the feature dialog is answered, and returns false.
     */
    private static boolean dismissPopupOnClose(PopupWindow dialog, MessageDialog view, int which) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        return false;
    }

    /**
     * Handles a click on a question-type row and returns true to keep the type from being applied.
     * A locked type opens a dialog showing price and balance: type price 4 with 2 points left
     * shows 4 and 2. An unlocked type is logged, except "auto", and charged in controlled
     * sessions, and a failed charge also returns true. Clicks on other views return false.
     */
    private boolean onQcmTypeSelected(final PopupWindow dialog, View view, String type, int i) {

        if (view.getId() == ViewIds.choice_item) {

            boolean show = isControlled();
            if (show) {
                ParcelableHolder tmp = new ParcelableHolder(type);
                if (!isOptionUnlocked("qcm_type", tmp)) {

                    double featurePrice = getPrice("qcm_type", tmp);
                    PremiumDialogs.showFeatureDialogSwitched((FragmentActivity) getActivity(), "qcm_type", tmp, (int) featurePrice, (int) getRemainingBalance(), (dialog1, choice) -> dismissPopupOnClose(dialog, dialog1, choice));
                    return true;
                }
            }

            if (!"auto".equals(type)) QcmMaker.getAnalytics().logEvent("qcm_type_selected_" + type);

            if (show) {
                ParcelableHolder tmp = new ParcelableHolder(type);
                return !consumeFeatureByActivity("qcm_type", type, getPrice("qcm_type", tmp));
            }

        }
        return false;
    }

    /**
     * Logs every item except the picture_layout parent, and returns false so the item's own action
     * still runs.
     */
    private static boolean logPictureLayoutOpen(Qcm.QcmEntity entity, MenuItem item) {
        if (item.getItemId() != StringIds.picture_layout) {
            String t = entity != null ? StringUtils2.truncateWithSuffix(entity.getClass().getSimpleName().toLowerCase(), 4, null) : "q_entity";
            QcmMaker.getAnalytics().logEvent(t + "_img_lyt");
        }
        return false;
    }

    /**
     * Variable 4 is a holder that receives the click listener for the layout menu, and variable 0
     * is the entity used in the log prefix. Without variable 4 nothing is installed.
     */
    private static void applyPictureLayoutOption(Arguments args) {
        if (args.isVariableDefined(4)) {
            Qcm.QcmEntity entity = (Qcm.QcmEntity) args.getVariable(0);
            ((ParcelableHolder) args.getVariable(4)).setValue((PopupMenu.OnMenuItemClickListener) item -> logPictureLayoutOpen(entity, item));
        }
    }

    /**
     * Shows the premium dialog and returns true, so the layout menu does not open.
     */
    private static boolean onPictureLayoutMenuItem(EditorActivity activity, MenuItem item) {
        PremiumDialogs.showPremiumFeatureDialog(activity, "edit_q_entity_picture_layout", ParcelableHolder.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.picture_layout_premium) + "</font>");
        return true;
    }

    /**
     * Shows a balance delta on the premium item and rebuilds the menu 800 ms later. An amount of
     * 10 shows "+10" in the positive colour, and -5 shows "-5" in purple. The int cast drops the
     * fraction, so 2.7 shows "+2". A zero amount or a finishing activity does nothing.
     */
    private void applyBalanceChange(EditorActivity main, double amount) {

        if (!main.isFinishing() && amount != 0) {
            showMenuBadge("" + (amount > 0 ? "+" : "") + ((int) amount), 0.55f, amount < 0 ? 0xff9c27b0 : main.getResources().getColor(ColorIds.badge_positive), main.getResources().getColor(ColorIds.badge_secondary), true);
            postDelayed(() -> main.invalidateOptionsMenu(), 800);
        }
    }

    private void refreshMenu() {
        ((EditorActivity) getActivity()).invalidateOptionsMenu();
    }

    /**
     * Shows the points-spent dialog for the session, and returns false.
     */
    private boolean onPremiumMenuItem(EditorActivity main, MenuItem item) {
        PremiumDialogs.showPointsSpentDialog(main, getSession());
        return false;
    }

    private static void onBillingError(EditorActivity main, Throwable e) {
        BillingProductActivity.startWithPage(main, "features");
    }

    /**
     * The toast appears first, then purchasable items are loaded, and a load error opens the
     * billing page on "features".
     */
    private static boolean onTrialMenuItem(EditorActivity main, MenuItem item) {
        ToastHelper.makeToastFromResource(main, ResourceIds.premium_unavailable, Toast.LENGTH_SHORT).show();
        PremiumDialogs.loadPurchaseItems(main).onError(e -> onBillingError(main, (Throwable) e));
        return false;
    }

    private static boolean onLicenseMenuItem(EditorActivity main, MenuItem item) {
        PremiumDialogs.showTrialOverview(main);
        return false;
    }

    /**
     * Saves the choice and rebuilds the menu. onPrepareMenu and onSessionConnected read the same
     * key to decide whether the trial days stay visible.
     */
    private void onTrialIndicatorToggled(EditorActivity main, CompoundButton buttonView, boolean isChecked) {
        getPreferences().putBoolean("always_show_trial_indicator", isChecked);
        main.invalidateOptionsMenu();
    }

    /**
     * The checkbox starts from the saved preference. Toggling it saves the value at once through
     * onTrialIndicatorToggled.
     */
    private void bindTrialIndicatorSwitch(MessageDialog overview, EditorActivity main, DialogInterface dlg) {
        overview.getCheckBox().setChecked(getPreferences().getBoolean("always_show_trial_indicator", false));
        overview.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> onTrialIndicatorToggled(main, buttonView, isChecked));
    }

    /**
     * During a trial this opens the overview dialog with the indicator switch. Otherwise it starts
     * a purchase.
     */
    private boolean onUpgradeMenuItem(EditorActivity main, MenuItem item) {
        if (Monetizer.isTrialRunning()) {
            MessageDialog overview = PremiumDialogs.showPremiumOverviewDialog(main);
            overview.setShowListener((dlg) -> bindTrialIndicatorSwitch(overview, main, dlg));
        } else Monetizer.startPurchase(main);
        return false;
    }

    private static boolean onSearchMenuItem(MenuItem item) {
        QcmMaker.getAnalytics().logEvent("begin_search_q_and_a");
        return false;
    }

    /**
     * Shows the premium dialog, and collapses the search view one second later.
     */
    private boolean onQandASearchClick(EditorActivity main, MenuItem item) {
        PremiumDialogs.showPremiumFeatureDialog(main, "search_q_and_a", ParcelableHolder.EMPTY, "<font color='#ffa726'>" + main.getString(ResourceIds.search_q_and_a_premium) + "</font>");
        postDelayed(item::collapseActionView, 1000);
        return false;
    }

    /**
     * One step of the badge countdown. It resets the item to the plain icon and decrements the
     * shared counter. If any cycles remain, it starts another cycle. With max 1 the first tick
     * brings the count to 0 and stops. With max 3 the badge flashes three times.
     */
    private void onIconCountdownTick(int icon, int[] remainingRef, Object value, float scale, int txtColor, int bkgColor, boolean popup, boolean reset, int minInterval, int interval) {
        if (menuItemId != null) {
            MenuItem item = ((EditorActivity) getActivity()).findMenuItem(menuItemId);
            item.setIcon(icon);
        }
        remainingRef[0]--;
        if (remainingRef[0] > 0) {
            startBadgeCountdown(value, scale, txtColor, bkgColor, popup, icon, reset, minInterval, interval, remainingRef[0]);
        }
    }

    /**
     * Shows the value badge and, only if that worked, schedules the next tick after interval ms. A
     * missing menu ends the countdown.
     */
    private void scheduleCountdown(Object value, float scale, int txtColor, int bkgColor, boolean popup, int icon, boolean reset, int[] remainingRef, int minInterval, int interval) {
        if (applyBadgeToMenu(value, scale, txtColor, bkgColor, popup, icon, reset)) {
            postDelayed(() -> onIconCountdownTick(icon, remainingRef, value, scale, txtColor, bkgColor, popup, reset, minInterval, interval), interval);
        }
    }

    private static boolean finishOnDialogClick(EditorActivity main, MessageDialog view, int which) {
        main.finish();
        return false;
    }

    private static void finishOnDismiss(EditorActivity main, DialogInterface dlg) {
        main.finish();
    }

    /**
     * Records a charge in the given session without saving metadata or publishing an event. The
     * cost becomes 0 when either the feature or feature_value is granted: "qcm_type" with value
     * "multi" checks "qcm_type" and "qcm_type_multi". Uncontrolled sessions return true, and a
     * session that is absent or not ready returns false.
     */
    private boolean storePremiumValue(ActivityRegistry.PremiumSession progress, int qcmIndex, String questionLabel, Object val, double cost) {
        boolean consumed = true;
        if (isControlled()) {
            if (progress != null && progress.isReady()) {
                if (isAnyGranted(questionLabel, (questionLabel + "_" + val))) {
                    cost = 0;
                }
                progress.consume(qcmIndex, questionLabel, val, cost);
            } else {
                consumed = false;
            }
        }
        return consumed;
    }

    /**
     * consumeFeature saves the session string under "premium_session". When it is present it is
     * restored, otherwise the change dialog runs. Either way the menu is rebuilt after one second.
     */
    private void resumePremiumSession(EditorActivity activity) {
        String pre_invokedPremiumFunction = activity.getEditorMetadata().getString("premium_session");
        if (!TextUtils.isEmpty(pre_invokedPremiumFunction)) {
            consumePremiumSession(activity, pre_invokedPremiumFunction);
        } else showChangeQcmDialog(activity);
        postDelayed(() -> activity.invalidateOptionsMenu(), 1000);
    }

    /**
     * Charges a feature to a page. Uncontrolled sessions return true without charging, and a
     * controlled session that cannot consume returns false. A granted feature or value is charged
     * 0. The session string is saved into the editor metadata so resumePremiumSession can restore
     * it. A "premium_feature_used" event is published, and a non-zero amount from consume is shown
     * on the badge.
     */
    private boolean consumeFeature(int qcmIndex, String fn, Object val, double cost) {
        if (isControlled()) {
            if (canConsume()) {
                if (isAnyGranted(fn, (fn + "_" + val))) cost = 0;
                double balanceBefore = getSession().consume(qcmIndex, fn, val, cost);
                ((EditorActivity) getActivity()).getEditorMetadata().put("premium_session", getSession().toString());
                EventBus.getInstance().publish("premium_feature_used", getActivity(), getSession(), fn, val, cost, balanceBefore);
                if (balanceBefore != 0) showPremiumChange(fn, balanceBefore);
                return true;
            } else return false;
        } else return true;
    }

    /**
     * Charges against the page the editor is showing now.
     */
    private boolean consumeFeatureByActivity(String fn, Object val, double cost) {
        int qcmIndex = ((EditorActivity) getActivity()).getCurrentPageIndex();
        return consumeFeature(qcmIndex, fn, val, cost);
    }

    void onActivityDisconnected(EditorActivity activity) {
        Log.d("edt_p_session_control", "disconnect: " + activity);
        EventBus.getInstance().removeListener(this);
    }

    /**
     * Updates the premium menu item badge with the signed amount,
     * then refreshes the options menu.
     */
    protected void showPremiumChange(String feature, double balanceBefore) {
        // When the remaining balance is 0 or less the badge shows "X" instead of the amount.
        // Otherwise a negative amount keeps its own minus sign and a positive one gets "+", so -3
        // shows "-3" and 4 shows "+4".
        if (menuItemId != null) {
            MenuItem item = ((EditorActivity) getActivity()).findMenuItem(menuItemId);
            final EditorActivity main = (EditorActivity) getActivity();
            if (getRemainingBalance() <= 0) {
                setMenuItemBadge(item, "X", 0.55f, balanceBefore < 0 ? 0xff9c27b0 : main.getResources().getColor(ColorIds.badge_positive), main.getResources().getColor(ColorIds.badge_secondary), true);
            } else {
                setMenuItemBadge(item, "" + (balanceBefore < 0 ? "" : "+") + ((int) balanceBefore), 0.55f, balanceBefore < 0 ? 0xff9c27b0 : main.getResources().getColor(ColorIds.badge_positive), main.getResources().getColor(ColorIds.badge_secondary), true);
            }
        }
        postDelayed(this::refreshMenu, refreshDelayMs);
    }

    public void setRefreshDelay(int ms) {
        this.refreshDelayMs = ms;
    }

    /**
     * Shows the premium menu icon, then the badge value after minInterval,
     * and repeats the cycle max times every interval.
     */
    public void startBadgeCountdown(Object objInBadge, float labelScale, int labelColor, int badgeREsColor, boolean pop, int label, boolean countdown, int minInterval, int interval, int max) {
        // The one-element array is the counter that the scheduled ticks decrement. The first call
        // passes a null value so only the icon is shown, and the badge value follows after
        // minInterval ms.
        final int[] remainingRef = {max};
        applyBadgeToMenu(null, labelScale, labelColor, badgeREsColor, pop, label, countdown);
        postDelayed(() -> scheduleCountdown(objInBadge, labelScale, labelColor, badgeREsColor, pop, label, countdown, remainingRef, minInterval, interval), minInterval);
    }

    public Integer getMenuItemId() {
        return menuItemId;
    }

    /**
     * Adds the premium menu item when missing and allowed, then applies the badge to it.
     */
    public synchronized boolean applyBadgeToMenu(Object decorTxtSize, float decorLabelScale, int decorLabelColor, int decorBkgColor, boolean infiniteLoopMode, int _add_menu_icon_res_id, boolean pop) {
        // Returns false until the options menu exists. The item id is generated here too, so
        // onPrepareMenu and this method share it.
        final EditorActivity main = (EditorActivity) getActivity();
        Menu menu = main.getOptionsMenu();
        if (menu == null) return false;
        if (menuItemId == null) {
            menuItemId = generateMenuItemId(menu);
        }
        MenuItem item = menu.findItem(menuItemId);
        // The item is added only when the last argument allows it, and startBadgeCountdown passes
        // its countdown flag in that place.
        if (item == null && pop) {
            item = menu.add(0, menuItemId, 0, main.getString(ResourceIds.premium));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (item != null) {
            return applyMenuItemBadge(item, decorTxtSize, decorLabelScale, decorLabelColor, decorBkgColor, infiniteLoopMode, _add_menu_icon_res_id);
        }
        return false;
    }

    @Override
    protected void onAttached(Activity activity, Bundle state) {
        // Registers the listeners, prepares the menu and handles the current page.
        initSession((EditorActivity) activity, state);
    }

    @Override
    protected void onDetached(boolean finishing) {
        // Cleared so a new menu gets a freshly generated id. The removals match the registrations
        // made in initSession.
        menuItemId = null;
        EditorActivity activity = (EditorActivity) getActivity();
        activity.removePageChangeListener(this);
        activity.removeMenuListenerSafely(this);
        activity.getDashboard().removeListener(reorderListener);
    }

    @Override
    protected void onBalanceRequired(double requiredBalance) {
        // Reports the required balance as an "editor" analytics event.
        Bundle params = new Bundle();
        params.putDouble("value", requiredBalance);
        QcmMaker.getAnalytics().logEventWithContext("editor", params, true);
    }

    @Override
    void onConnected(Activity activity) {
        onSessionConnected((EditorActivity) activity);
    }

    /**
     * True only in points mode, with a configuration that requires internet for these features,
     * while the device is offline. onPrepareMenu and the picture layout menu use it to show a
     * warning instead of a price.
     */
    protected boolean requiresInternetForPremium(){
        if(!Monetizer.isPointsMode()) return false;
        Activity activity = getActivity();
        if(activity!=null){
            MonetizationConfiguration configuration = Monetizer.getConfiguration();
            if(configuration!=null && configuration.shouldEditorFreeGrantedAdsBasedPremiumFeaturesRequireInternet()){
                    return !NetworkState.of(activity).isConnected();
            }
        }
        return false;
    }

    @Override
    void onDisconnected(Activity activity) {
        onActivityDisconnected((EditorActivity) activity);
    }

    @Override
    protected void onLicenceChanged(Entitlement licence) {
        ((EditorActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public synchronized void onPrepareMenu(Menu menu) {
        // Builds the premium item for the menu being prepared. Finding or creating it happens
        // under the activity's lock.
        if (menu == null) return;

        final EditorActivity main = (EditorActivity) getActivity();
        MenuItem item = null;
        synchronized (main) {
            if (menuItemId == null) {
                menuItemId = generateMenuItemId(menu);
            }
            item = menu.findItem(menuItemId);
            Integer iconResId = getPremiumIconRes();
            // The item is added only when an icon exists. A licence with no warning icon leaves
            // the item out, and the blocks below then do nothing.
            if (item == null && iconResId != null) {
                item = menu.add(Menu.NONE, menuItemId, Menu.NONE, main.getString(ResourceIds.premium));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // When the icon is null, an existing item keeps its previous icon.
            if (iconResId != null) {
                item.setIcon(iconResId);
            }
        }

        if (item != null) {
            // In controlled sessions the click action depends on the mode. In points mode the
            // badge shows the remaining balance, for example 38, or "X" when it is 0 or less. The
            // import entry's title is then given a price or premium suffix.
            if (isControlled()) {
                double accountBalance = -1;
                synchronized (main) {
                    if (Monetizer.isPointsMode()) {
                        item.setOnMenuItemClickListener(_item -> onPremiumMenuItem(main, _item));
                        accountBalance = getRemainingBalance();
                        if (accountBalance > 0) {
                            setMenuIconWithValue(item, accountBalance);
                        } else setMenuIconWithValue(item, "X");
                    } else if (Monetizer.isPurchasable()) {
                        item.setOnMenuItemClickListener(_item -> onTrialMenuItem(main, _item));
                    } else {
                        item.setOnMenuItemClickListener(_item -> onLicenseMenuItem(main, _item));
                    }
                }

                // With an import price of 10 in points mode, the title ends in " (10pts)".
                if (!isGranted("q_and_a_import")) {
                    String page_end = "";
                    if (Monetizer.isPointsMode()) {
                        int price = ((int) getFeaturePrice("q_and_a_import"));
                        page_end = " (" + price + "pts)";
                    } else {
                        page_end = " (" + ((EditorActivity) getActivity()).getString(ResourceIds.premium) + ")";
                    }

                    item = menu.findItem(StringIds.import_q_and_a);
                    item.setTitle(main.getString(ResourceIds.import_q_and_a) + page_end);

                }

            } else {
                // In uncontrolled sessions the item opens the upgrade flow. While a trial is
                // running and more than one day has elapsed, the badge shows "!" when at most one
                // day remains. Otherwise it shows the remaining days, but only if the user chose
                // to keep the indicator visible.
                final TrialManager trialManager = Monetizer.getRewardStore();
                int remainingDays = trialManager.getRemainingDays();
                int yetUnused = trialManager.getElapsedDays();

                item.setOnMenuItemClickListener(_item -> onUpgradeMenuItem(main, _item));

                if (!trialManager.isStale() && yetUnused > 1) {
                    if (remainingDays <= 1) {
                        applyBadgeToMenu("!", 0.55f, iconColor, accentColor, false, LayoutIds.ic_trial, true);
                    } else {
                        if (getPreferences().getBoolean("always_show_trial_indicator", false) == true) {
                            applyBadgeToMenu(remainingDays, 0.55f, iconColor, accentColor, false, LayoutIds.ic_trial, true);
                        }
                    }
                }
            }
        }

        // The search item is gated apart from the premium item. When granted, opening the search
        // only logs. When not granted, a visible item gets "!" in the warning colour if internet
        // is required and the device is offline, and "X" otherwise. Its action view is removed,
        // and clicks show the premium dialog.
        MenuItem qAndASearchItem = menu.findItem(StringIds.search_q_and_a);
        if (qAndASearchItem != null) {
            MenuItem.OnMenuItemClickListener qAndALc;
            if (isGranted("search_q_and_a")) {
                qAndALc = EditorSessionController::onSearchMenuItem;
            } else {
                if (qAndASearchItem.isVisible()) {
                    boolean warning = requiresInternetForPremium();
                    String text = warning ? "!" : "X";

                    ((BadgeDrawable) BadgeAttacher.attachToMenuItem(qAndASearchItem, BadgeUtils.createBadge(text, 0.55f, warning ? warningColor : iconColor, accentColor))).setText(text);
                    qAndASearchItem.setActionView(null);
                }
                qAndALc = item1 -> onQandASearchClick(main, item1);
            }
            qAndASearchItem.setOnMenuItemClickListener(qAndALc);
        }

    }

    @Override
    public void onActivityCreated2(Bundle savedInstanceState) {
        super.onActivityCreated2(savedInstanceState);
        // Runs the same registration as onAttached, using the restored state.
        initSession((EditorActivity) getActivity(), savedInstanceState);
    }

    @Override
    public void onActivityStarted2() {
        super.onActivityStarted2();
        // Rebuilds the premium item whenever the activity starts, so the badge matches the current
        // balance.
        onPrepareMenu(((EditorActivity) getActivity()).getOptionsMenu());
    }

    @Override
    public void onBalanceChanged(double balanceBefore, double balanceAfter, int op) {
        final EditorActivity main = (EditorActivity) getActivity();
        if (main != null && !main.isFinishing()) {
            // operation 2 is a withdrawal
            if (op == 2) {
                // balanceAfter is used as a delta from here on. With op 2 and 5, pendingBalance
                // drops by 5 and the badge shows "-5".
                balanceAfter *= -1;
            }
            pendingBalance = pendingBalance + balanceAfter;
            double amount = balanceAfter;
            Runnable task = () -> applyBalanceChange(main, amount);
            // The badge runs at once if the editor is in front. Otherwise it is queued until an
            // EditorActivity resumes.
            if (QcmMaker.getInstance().getCurrentActivity() == main) task.run();
            else {
                ActivityTaskScheduler.schedule(QcmMaker.getInstance(), EditorActivity.class, task, ActivityTaskScheduler.RESUMED);
            }
        }
    }

    @Override
    protected PreferenceStore getPreferences() {
        if (sessionStore == null) {
            // Namespaced store, created from the activity attached at the first call.
            sessionStore = (PreferenceStore) new PreferenceStore(getActivity()).withNamespace("edt_p_session_control");
        }
        return sessionStore;
    }

    /**
     * Registers this controller for page changes, menu preparation and dashboard moves. It then
     * prepares the menu and treats the current page as selected, so that page is tracked and
     * charged right away. A null activity does nothing.
     */
    protected void initSession(EditorActivity activity, Bundle savedState) {
        if (activity != null) {
            activity.addPageChangeListener(this);
            activity.addMenuPreparer(this);
            activity.getDashboard().addListener(reorderListener);

            onPrepareMenu(activity.getOptionsMenu());
            onPageSelected(activity.getCurrentPageIndex());
        }
    }

    void onSessionConnected(EditorActivity activity) {
        Log.d("edt_p_session_control", "connected: " + activity);
        // The account amount is loaded before anything reads the balance.
        pendingBalance = AccessManager.getInstance().getAmount();

        if (bannerColor == null) bannerColor = activity.getResources().getColor(ColorIds.badge_primary);
        if (iconColor == null) iconColor = activity.getResources().getColor(ColorIds.badge_primary);
        if (warningColor == null) warningColor = activity.getResources().getColor(ColorIds.badge_warning);
        if (accentColor == null) accentColor = activity.getResources().getColor(ColorIds.badge_secondary);

        // Subscribed only after the colours are set, because event handlers draw badges with them.
        EventBus.getInstance().subscribe(this, EVENT_NAMES);

        // With the premium configuration enabled, a session that is not ready is restored or
        // charged 800 ms later through schedulePremiumCheck. Otherwise the trial reminder below
        // may run.
        if (getConfig().enabled) {
            if (!getSession().isReady()) {
                schedulePremiumCheck();
            }
        } else {
            final LicenceManager licenceManager = Monetizations.getProvider();
            final TrialManager trial = Monetizer.getRewardStore();

            // The reminder needs a licence manager without a licence, a mode other than points,
            // and a trial that is either started and not stale, or not started yet but eligible.
            if (licenceManager != null && !licenceManager.hasLicence() && !Monetizer.isPointsMode() && trial != null && (trial.isStarted() && !trial.isStale() || (trial.isStarted() ? false : Monetizer.isTrialEligible()))) {
                int remainingDays = trial.getRemainingDays();
                int yetUnused = trial.getElapsedDays();
                // Set only when more than one day remains, and later decides whether the reminder
                // also replays the countdown.
                boolean privateTempSwitch = false;
                if (yetUnused > 1) {
                    if (remainingDays <= 1) {
                        applyBadgeToMenu("!", 0.55f, iconColor, accentColor, false, LayoutIds.ic_trial, true);
                    } else {
                        privateTempSwitch = true;
                        // When the editor is in front and the indicator is not pinned, the days
                        // flash once: 800 ms of icon, then 2000 ms of badge. Otherwise they stay
                        // on the badge.
                        if (QcmMaker.getInstance().getCurrentActivity() == activity && !getPreferences().getBoolean("always_show_trial_indicator", false)) {
                            startBadgeCountdown(remainingDays,
                                    0.55f,
                                    iconColor,
                                    accentColor,
                                    false,
                                    LayoutIds.ic_trial,
                                    true,
                                    800,
                                    2000,
                                    1);
                        } else {
                            applyBadgeToMenu(remainingDays, 0.55f, iconColor, accentColor, false, LayoutIds.ic_trial, true);
                        }
                    }


                }
                Activity focusActivity = QcmMaker.getInstance().getCurrentActivity();
                if (focusActivity != null) {

                    boolean popup = privateTempSwitch;

                    // Cancelling by tag first keeps a single reminder chain alive across
                    // reconnections.
                    ActivityTaskScheduler.cancelByTag("edt_p_session_control:activity_resume");
                    ActivityTaskScheduler.ActivityCallback c = new ActivityTaskScheduler.ActivityCallback() {
                        // Kept per callback, and starting at 0 so the first run can show the
                        // toast.
                        long lastToastTime = 0;


                        @Override
                        public void onRun(Activity activity, int state) {
                            if (!trial.isStale()) {
                                long now = System.currentTimeMillis();
                                // remind at most once a minute
                                if (now - lastToastTime > 60000) {
                                    if (QcmMaker.getInstance().getCurrentActivity() == activity) {
                                        Toast toast = ToastHelper.makeToastFromResource(activity, ResourceIds.trial_reminder, Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.TOP | Gravity.END, 0, 20);
                                        toast.show();
                                        lastToastTime = now;
                                        if (popup)
                                            startBadgeCountdown(remainingDays,
                                                    0.55f,
                                                    iconColor,
                                                    activity.getResources().getColor(ColorIds.badge_secondary),
                                                    false,
                                                    LayoutIds.ic_trial,
                                                    true,
                                                    300,
                                                    2000,
                                                    1);
                                    }
                                }
                            }
                            // Re-schedules itself under the same tag after every run, whether or
                            // not a toast was shown, so the check keeps recurring.
                            ActivityTaskScheduler.scheduleCallbackTagged(activity.getApplication(),
                                    activity.getClass(),
                                    this,
                                    ActivityTaskScheduler.RESUMED,
                                    500,
                                    "edt_p_session_control:activity_resume");
                        }
                    };
                    ActivityTaskScheduler.scheduleCallbackTagged(focusActivity.getApplication(),
                            EditorActivity.class,
                            c,
                            ActivityTaskScheduler.RESUMED,
                            500,
                            "edt_p_session_control:activity_resume");
                }
            }
        }

    }

    @Override
    public boolean onEvent(String id, Arguments callArg) {
        // A controlled session that is not ready answers every event with an unavailability toast
        // and returns true.
        if (isControlled() && !getSession().isReady()) {
            ToastHelper.makeToastFromResource(getActivity(), ResourceIds.premium_unavailable, Toast.LENGTH_SHORT).show();
            return true;
        }

        if ("show_edit_picture_layout_menu".equals(id)) {
            // Installs the logging click listener through the event's holder. This runs when the
            // feature is granted or the session is uncontrolled.
            final Runnable callPictureMode = () -> applyPictureLayoutOption(callArg);
            if (isControlled()) {

                if (isGranted("edit_q_entity_picture_layout")) {
                    callPictureMode.run();
                } else {
                    EditorActivity main = (EditorActivity) getActivity();
                    PopupMenu ppm = (PopupMenu) callArg.getVariable(1);
                    Menu menu = ppm.getMenu();
                    MenuItem item = menu.findItem(StringIds.picture_layout);
                    if (item != null) {
                        // The label shows a warning sign when internet is required but missing,
                        // and the points label otherwise. The layout choices are hidden, and
                        // clicking the entry opens the premium dialog.
                        item.setTitle(main.getString(ResourceIds.picture_layout) + (requiresInternetForPremium() ? "      ⚠️" : (" (" + main.getString(ResourceIds.premium_points) + ")")));
                        Menu pictureMenu = item.getSubMenu();
                        if (pictureMenu != null) {
                            for (int k = 0; k < pictureMenu.size(); k++) {
                                MenuItem _item = pictureMenu.getItem(k);
                                _item.setVisible(false);
                            }
                        }
                        item.setOnMenuItemClickListener(_item -> onPictureLayoutMenuItem(main, _item));
                    }
                }
            } else {
                callPictureMode.run();
            }
            return false;
        } else if ("q_and_a_import_completed".equals(id) || "q_and_a_import_forced".equals(id)) {
            if (isControlled()) {
                EditorActivity activity = (EditorActivity) getActivity();
                if (Monetizer.isPointsMode()) {
                    if (!isGranted("q_and_a_import")) {
                        final int requiredCount = (int) getFeaturePrice("q_and_a_import");
                        String title = activity.getString(ResourceIds.import_cost_title, requiredCount);

                        final Runnable updateBadgeTask = new Runnable() {

                            @Override
                            public void run() {
                                // Shows "-N" on the premium item, debits N from the session, and
                                // rebuilds the menu two seconds later. ImportSavedListener runs
                                // this once the import has been saved.
                                if (menuItemId != null && requiredCount != 0) {
                                    MenuItem item = activity.findMenuItem(menuItemId);
                                    setMenuItemBadge(item, "-" + requiredCount, 0.55f, activity.getResources().getColor(ColorIds.badge_secondary), Color.BLACK, true);
                                }
                                getSession().debit(requiredCount);
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.invalidateOptionsMenu();
                                    }
                                }, 2000);
                            }
                        };
                        ChoiceDialog.showWithChoices(activity, title, activity.getString(ResourceIds.import_cost_message, requiredCount), new String[]{activity.getString(ResourceIds.proceed), activity.getString(ResourceIds.cancel)}, new ImportConfirmListener(this, callArg, requiredCount, activity, updateBadgeTask));
                    } else {
                        return false;
                    }
                } else {
                    PremiumDialogs.showEditorDialog(activity, null, activity.getString(ResourceIds.import_requires_premium), true);
                }
                return true;
            }
        } else if ("open_qcm_type_selector".equals(id)) {

            // The event supplies the picker controller, its popup and the question at indices 0, 1
            // and 2.
            ChoiceListController controller = (ChoiceListController) callArg.getVariable(0);
            PopupWindow popupWindow = (PopupWindow) callArg.getVariable(1);
            Qcm qcm = (Qcm) callArg.getVariable(2);
            bindQcmTypeSelector(popupWindow, controller, qcm);

        } else if ("open_options_editor".equals(id)) {
            ProposalOptionsSheet sheet = (ProposalOptionsSheet) callArg.getVariable(0);
            Qcm qcm = (Qcm) callArg.getVariable(1);
            bindOptionsEditor(sheet, qcm);
        } else if ("show_proposal_option".equals(id)) {
            PopupMenu menuHelper = (PopupMenu) callArg.getVariable(0);
            Qcm.Proposition proposition = (Qcm.Proposition) callArg.getVariable(1);
            bindPropositionMenu(menuHelper, proposition);
        } else if ("edit_proposition_media".equals(id) && callArg.length() >= 3) {
            // At least three arguments are required. When any of them is null, the event falls
            // through to the final false.
            PopupMenu menuHelper = callArg.getVariable(0, null);
            Qcm.Proposition proposition = (Qcm.Proposition) callArg.getVariable(1);
            String type = callArg.getVariable(2, null);
            if (menuHelper != null && type != null && proposition != null) {
                showPropositionMediaMenu(menuHelper, proposition, type);
                return false;
            }
        } else if ("resource_added".equals(id) && callArg.length() >= 3) {
            Qcm.QcmEntity qcmEntity = callArg.getVariable(1, null);
            String mediaType = callArg.getVariable(2, null);
            if (mediaType != null && qcmEntity != null) {
                // Media added to a question is never charged. Media on other entities goes through
                // allowMediaAdd, and a refusal returns true.
                if (qcmEntity instanceof Qcm.Question) {
                    return false;
                } else {
                    return !allowMediaAdd(qcmEntity, mediaType);
                }
            }
        } else if ("select_proposal_option".equals(id) && callArg.length() >= 2) {
            MenuItem item = (MenuItem) callArg.getVariable(0);
            Qcm.QcmEntity entity = (Qcm.QcmEntity) callArg.getVariable(1);
            String mediaType = null;
            if (callArg.length() >= 3) {
                mediaType = callArg.getStringVariable(2);
            }
            if (entity != null && item != null) {
                // Questions and the untracked options return false without logging.
                if (entity instanceof Qcm.Question || item.getItemId() == StringIds.option_untracked || item.getItemId() == StringIds.option_untracked_alt || item.getItemId() == StringIds.option_untracked_extra)
                    return false;
                else {
                    logMediaOptionSelected(item, entity, mediaType);
                }
            }

        } else if ("edit_saving".equals(id)) {
            commit();
        } else if ("edit_cancellation".equals(id)) {

            EditorActivity activity = ((EditorActivity) getActivity());
            boolean canceled = callArg.getBooleanVariable(1);
            // A confirmation is needed only for a controlled session with changes. For the same
            // source it follows the cancel flag. For a different source it is always required.
            if (isControlled() && getSession().hasChanges()) {
                boolean confirmationMandatory = Objects.equals(getSession().getSource(), activity.getEditingUri()) ? canceled : true;
                if (confirmationMandatory) {
                    // With the editor's own dialog at index 3, its message gets the points used
                    // and the points remaining when any were spent. A different source with the
                    // editor not cancelled gains a quit button. Pressing the neutral button, -3,
                    // rolls the session back. The return value is false.
                    if (callArg.length() >= 4) {
                        final MessageDialog dlg = (MessageDialog) callArg.getVariable(3);
                        final int consumedBalance = getSession().getSpent();
                        if (consumedBalance > 0) {
                            String msg = dlg.getMessage();
                            if (confirmationMandatory) {
                                msg += "\n\n" + activity.getString(ResourceIds.points_used, consumedBalance);
                                double balance = getRemainingBalance();
                                if (balance > 0) msg += ". " + activity.getString(ResourceIds.remaining_points, (int) balance);
                                if (!Objects.equals(getSession().getSource(), activity.getEditingUri())) {
                                    dlg.setNeutralButton(!canceled ? activity.getString(ResourceIds.quit) : null);
                                }
                            }
                            dlg.setMessage(msg);
                        }

                        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog _do, int which) {
                                if (which == -3) {
                                    rollback();
                                }
                            }


                        });
                        return false;
                    } else {
                        // Without that dialog, a cancel/quit choice is shown. The negative button
                        // rolls back and closes the editor, and the method returns true.
                        String msg = activity.getString(ResourceIds.points_spent, getSession().getSpent());
                        double balance = getRemainingBalance();

                        if (balance > 0) msg += "\n" + activity.getString(ResourceIds.remaining_points, (int) balance);
                        ChoiceDialog.showWithChoices((FragmentActivity) getActivity(), activity.getString(ResourceIds.cancel_edit_title), msg, new String[]{activity.getString(ResourceIds.cancel), activity.getString(ResourceIds.quit)}, new Callback2() {
                            @Override
                            public void onComplete(Object o) {
                                onChoice((Integer) o);
                            }

                            public void onChoice(Integer param) {
                                if (param == DialogInterface.BUTTON_NEGATIVE) {
                                    rollback();
                                    activity.finish();
                                }
                            }
                        }).setKeepScreenOn3(true);
                        return true;
                    }
                }
            }
        } else if ("qcm_page_removed".equals(id)) {
            // At least four arguments are required: the question, page index, fragment and undo
            // anchor.
            if (callArg.length() >= 4) onPageBulkChanged(callArg.getVariable(0, Qcm.class, null), callArg.getIntVariable(1), callArg.getVariable(2, QcmEditorFragment.class, null), callArg.getVariable(3));
        } else if ("edit_qcm_comment".equals(id)) {
            EditQcmEntityDialog dlg = null;
            if (callArg.isVariableDefined(1)) dlg = (EditQcmEntityDialog) callArg.getVariable(1);
            if (dlg != null) bindCommentEditor(dlg);
        } else if ("open_proposal_clue_editor".equals(id)) {
            // When the clue feature is locked, the clue editor is closed with result 0 and the
            // feature dialog is shown instead.
            if (isControlled()) {
                if (!isGranted("answer_clue")) {
                    MessageDialog dlg = null;
                    if (callArg.isVariableDefined(0)) dlg = (MessageDialog) callArg.getVariable(0);
                    if (dlg != null) {
                        dlg.setResultCode(0);
                        dlg.dismiss();
                        PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "answer_clue");
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs only when the premium configuration is enabled, with position as the newly selected
        // page.
        if (getConfig().enabled) {


            final EditorActivity activity = (EditorActivity) getActivity();
            Qcm qcm = activity.getQcm(position);
            QcmEditorFragment pageFragment = activity.getEditorFragment(position);
            boolean consumed = false;

            int lastPageIndex;
            final boolean allowed;

            // A page with index 0 or more was left. Its modified flag decides whether the new page
            // may be charged, and a missing fragment counts as modified. If the new page is
            // modified but the previous one is not, the previous page's recorded changes are
            // totalled and shown on the badge.
            if (activity.getPreviousPageIndex() >= 0) {
                lastPageIndex = activity.getPreviousPageIndex();
                QcmEditorFragment prevPage = activity.getEditorFragment(lastPageIndex);

                if (prevPage != null) {
                    resetPage(prevPage, lastPageIndex);
                    consumed = prevPage.isModified();
                } else consumed = true;

                if (pageFragment != null && pageFragment.isModified() && !consumed) {
                    ActivityRegistry.PremiumSession prgres = getSession();
                    if (prgres.isReady()) {
                        Pair<List<String>, Double> res = prgres.collectPageChanges(lastPageIndex);
                        if (res.second != 0) showPremiumChange("page_bulk_change_" + lastPageIndex, res.second);
                    }
                }

            } else {
                // On the first selection there is no previous page, so it counts as the current
                // one and charging is allowed.
                lastPageIndex = position;
                consumed = true;
            }


            allowed = consumed;

            if (allowed) {

                // The dialog is skipped when the feature is granted or the balance is below the
                // cost.
                boolean blocked = isGranted("qcm_new_instance");
                double cost = getFeaturePrice("qcm_new_instance");
                if (!blocked) blocked = getRemainingBalance() < cost;

                // syncQcmInstance runs first, so the page is tracked even when the dialog is
                // skipped.
                if (syncQcmInstance(qcm, position) && !blocked) {
                    // The dialog's target page is the previous page when it lies before this one,
                    // and otherwise the page before this one. Moving from 2 to 3 gives 2, moving
                    // from 4 to 3 gives 2, and a first selection of page 0 gives 0.
                    int pageIndex = lastPageIndex < position ? lastPageIndex : position > 0 ? position - 1 : 0;
                    PremiumDialogs.showFeatureDialogSwitched((FragmentActivity) getActivity(), "qcm_new_instance", new ParcelableHolder(qcm), (int) cost, (int) getRemainingBalance(), new PremiumDialogs.ClickListener() {
                        @Override
                        public boolean onClick(MessageDialog dialog, int which) {
                            if (pageIndex >= 0) activity.goToPage(pageIndex);
                            return false;
                        }
                    });
                }
            }

            if (pageFragment != null) {
                // Reorder checks are bound again for the shown page. Comment media are bound only
                // when the first comment has media.
                bindAnswerReorder(pageFragment);
                Qcm.Comment comment = qcm.getFirstComment();
                if (comment != null && !comment.getUriMap().isEmpty())
                    bindCommentMediaClicks(pageFragment, comment);
            }
        }

    }

    public EditorSessionController(ActivityRegistry registry) {
        super(registry);
    }

}
