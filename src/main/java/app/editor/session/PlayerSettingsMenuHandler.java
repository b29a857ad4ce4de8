/*
 * Runs the premium and trial menu item and the gating prompts on the player settings page of a
 * SettingActivity. On attach, registerListeners resolves the colors and subscribes to fragment and
 * menu events. onFragmentChanged then rebuilds the menu and, for a PlayerSettingPage, installs the
 * preference listener and may open a premium dialog. onPrepareMenu creates or hides one item with
 * a generated id, takes its icon from getMenuIconRes, sets a click handler for the current
 * monetization state, and draws badges through setMenuItemBadge. menuItemId, the color fields and
 * iconCache are shared across these calls, and the colors must be resolved before any badge is
 * drawn, because they are unboxed into int parameters.
 */
package app.editor.session;

import badge.BadgeHelper;
import badge.MenuBadge;

import callbacks.MenuListener;

import app.storage.PreferenceStore;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.premium.PriceFormatter;
import app.premium.PremiumDialogs;

import app.resid.ColorIds;
import res.DrawableIds;
import app.resid.StringIds;
import res.TextIds;

import app.util.ParcelableHolder;
import app.util2.StringUtils2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.android.quasatro.core.uis.views.ToastHelper;

import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.page.settings.PlayerSettingPage;
import com.solrozo.qcm.page.settings.SettingPage;
import com.solrozo.qcm.utils.BadgeUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PlayerSettingsMenuHandler extends ActivityRegistry.PremiumScreen
        implements SettingActivity.FragmentListener, MenuListener {
    int menuIdBound = 1000;
    Integer defaultColor, accentColor;
    Integer trialColor;
    /**
     * Chosen once, on first need, and then reused so every menu rebuild finds the same item again.
     */
    Integer menuItemId;
    /**
     * Maps a menu item id to the last icon resource set on it, so an unchanged icon is not
     * reapplied under a badge.
     */
    private final HashMap iconCache = new HashMap();
    /**
     * Held in a field so the same listener instance is handed to each attached page.
     */
    private final SettingPage.OnPreferenceChangeListener preferenceChangeListener = this::onPreferenceChange;

    protected PlayerSettingsMenuHandler(ActivityRegistry controller) {
        super(controller);
    }

    // Picks a random item id that is not yet used in the menu.
    private int findFreeMenuId(Menu menu) {
        int id;
        do {
            // Draws ids from 0 to 999, and the loop only ends once it draws an id the menu does
            // not yet hold.
            id = new Random().nextInt(1000);
        } while (menu.findItem(id) != null);
        return id;
    }

    private double getValue() {
        return getCurrentAmount();
    }

    /**
     * Returns null when no premium icon should show, and onPrepareMenu then neither adds the item
     * nor changes its icon.
     */
    private Integer getMenuIconRes() {
        final LicenceManager licenceManager = LicenceManager.getInstance();
        // A missing manager is treated the same as having no licence.
        final Entitlement currentLicence = licenceManager != null ? licenceManager.getCurrentLicence() : null;
        final int rewardStore;
        if (currentLicence != null) {
            rewardStore = DrawableIds.renewIcon;
            final long remaining = currentLicence.getRemaining(TimeUnit.DAYS);
            final long duration = currentLicence.getDuration(TimeUnit.DAYS);
            // A licence of at least 3 days with at most 1 left shows the expiring icon; for
            // example, duration 30 and remaining 1.
            if (duration >= 3 && remaining <= 1) {
                return DrawableIds.expiringIcon;
            }
            // A short licence that does not renew, such as duration 5 with 3 days left, shows the
            // renew icon, while a 30-day licence with 10 days left falls through to null.
            if (!currentLicence.autoRenewal && duration < 7)
                return rewardStore;
            return null;
        }
        // With no licence the icon starts as locked and is replaced only for an active limited
        // trial or for premium points.
        int iconRes = DrawableIds.lockedIcon;
        if (Monetizer.isLimitedTrialActive()) {
            iconRes = DrawableIds.trialIcon;
        } else if (Monetizer.isPremiumPointsActive()) {
            if (isPremiumMode())
                iconRes = DrawableIds.pointsIcon;
            else
                iconRes = DrawableIds.renewIcon;
        }
        return iconRes;
    }

    private void attachPreferenceListener(SettingPage fragment) {
        SettingActivity settingActivity = (SettingActivity) getActivity();
        fragment.addOnPreferenceChangeListener(preferenceChangeListener);
        boolean trialActive = false;
        // Because of short-circuit evaluation, trialActive is only assigned when premium mode is
        // off, so in premium mode the dialog is always shown in its non-trial form.
        if (isPremiumMode() || (trialActive = Monetizer.isLimitedTrialActive())) {
            if (!isPageSeen("player_settings")) {
                showTrialDialog(settingActivity, trialActive);
            }
        }
    }

    private void showTrialDialog(SettingActivity settingActivity, boolean trialActive) {
        Monetizer.LicenceType licenceType = Monetizer.getLicenceType();
        PreferenceStore store = getPreferenceStore();
        // The message is HTML, and the break tags separate the feature text from the trial or
        // upgrade line added below.
        String message = settingActivity.getString(TextIds.premiumFeatureMessage) + "<br/><br/>";
        if (trialActive) {
            message += settingActivity.getString(
                    TextIds.trialRemainingMessage,
                    PriceFormatter.formatRemaining(settingActivity, Monetizations.getProvider().getTrialInfo(), 24)
            );
        } else {
            if (Monetizer.isMonetizationAvailable()) {
                message += settingActivity.getString(TextIds.upgradeMessage);
            } else {
                message += settingActivity.getString(TextIds.premiumRequiredMessage);
            }
        }
        CheckConfirmDialog dlg = DialogHelper.showCheckableDialogInternal(
                false,
                DialogHelper.createExpiringCheckboxStore(store, 180000L),
                "premium_player_settings" + (trialActive ? "_trial" : licenceType != null ? "_" + licenceType.name().toLowerCase() : ""),
                new int[]{-1},
                settingActivity,
                trialActive ? DrawableIds.trialIcon : DrawableIds.lockedIcon,
                settingActivity.getString(TextIds.premiumDialogTitle),
                message,
                settingActivity.getString(TextIds.premiumDialogButton),
                new String[]{settingActivity.getString(TextIds.premiumDialogOption)},
                this::recordAccessAttempt
        );
        // When no dialog comes back, the access attempt is still stamped, the same as
        // recordAccessAttempt does on a response.
        if (dlg != null) {
            dlg.setCheckRequired(settingActivity.getString(TextIds.checkRequiredMessage), -1)
                    .setRequiredIds(-1)
                    .setForceStackButtons(true)
                    .setCanceledOnTouchOutside2(false)
                    .setAction(MessageDialog.ClickAction.DISMISS)
                    .addCancelListener((DialogInterface dialogInterface) -> {
                        finishActivity(settingActivity, dialogInterface);
                    });
        } else {
            getPreferenceStore().putLong("p_settings_access_last_attempt", System.currentTimeMillis());
        }
    }

    private boolean onPreferenceChange(Preference preference, Object newValue) {
        // Changes to the preview quiz and the default play mode are neither gated nor tracked.
        if (!(Objects.equals(preference.getKey(), "player_quiz_to_use_for_preview") || Objects.equals(preference.getKey(), "player_default_play_mode"))) {
            if (isPremiumMode()
                    && !isPageSeen("player_settings")) {
                final FragmentActivity a = (FragmentActivity) getActivity();
                PremiumDialogs.showPremiumFeatureDialogAt(a, "player_settings",
                        ParcelableHolder.EMPTY,
                        "<font color='red'>" + a.getString(TextIds.premiumFeatureMessage) + "</font>",
                        PremiumDialogs.LinkPosition.BEFORE);
                // Returns true only on the gated path, where a premium dialog is shown instead of
                // tracking the change.
                return true;
            }
            QcmMaker.getAnalytics().trackEvent("set_player_settings");
        }
        return false;
    }

    /**
     * Installed on the login item by onPrepareMenu while the page is still unseen in premium mode,
     * and it shows the premium dialog with its link after the text.
     */
    private boolean showAfterLoginMessage(MenuItem menuItem) {
        FragmentActivity a = (FragmentActivity) getActivity();
        PremiumDialogs.showPremiumFeatureDialogAt(a, "player_settings",
                ParcelableHolder.EMPTY,
                "<font color='red'>" + a.getString(TextIds.afterLoginMessage) + "</font>",
                PremiumDialogs.LinkPosition.AFTER);
        return false;
    }

    private boolean openBillingMenu(SettingActivity a, MenuItem menuItem) {
        // Opens with the points spent so far; the click result is always false.
        PremiumDialogs.showPointsSpentDialog(a, getPointsSpent());
        return false;
    }

    /**
     * Error callback of loadPurchaseItems, which falls back to opening the billing screen on the
     * "features" product.
     */
    private static void openBilling(SettingActivity a, Throwable error) {
        BillingProductActivity.startWithSku(a, "features");
    }

    private static boolean onFeaturesMenuClick(SettingActivity a, MenuItem menuItem) {
        ToastHelper.makeToastFromResource(a, TextIds.loadingMessage, 0).show();
        PremiumDialogs.loadPurchaseItems(a).onError(error -> openBilling(a, (Throwable) error));
        return false;
    }

    private static boolean showPurchaseScreen(SettingActivity a, MenuItem menuItem) {
        PremiumDialogs.showTrialOverview(a);
        return false;
    }

    private void onTrialIndicatorChanged(SettingActivity a, CompoundButton buttonView, boolean isChecked) {
        // The stored flag is read by onPrepareMenu, and invalidating the menu makes it add or drop
        // the remaining-days badge at once.
        getPreferenceStore().putBoolean("always_show_trial_indicator", isChecked);
        a.invalidateOptionsMenu();
    }

    private void onTrialDialogShown(MessageDialog dlg, SettingActivity a, DialogInterface dialog) {
        // The box is set from the stored value before its listener is attached, so this initial
        // check does not write the preference back.
        dlg.getCheckBox().setChecked(getPreferenceStore().getBoolean("always_show_trial_indicator", false));
        dlg.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> {
            onTrialIndicatorChanged(a, buttonView, isChecked);
        });
    }

    private boolean onUpgradeMenuClick(SettingActivity a, MenuItem menuItem) {
        if (Monetizer.isLimitedTrialActive()) {
            // During a limited trial, the overview dialog gets the trial-indicator checkbox once
            // it is shown; otherwise the licence dialog opens.
            final MessageDialog msg = PremiumDialogs.showPremiumOverviewDialog(a);
            msg.addShowListener((dialog) -> {
                onTrialDialogShown(msg, a, dialog);
            });
        } else
            Monetizer.createLicenceDialog(a);
        return false;
    }


    private synchronized boolean updateMenuItem(MenuItem menuItem, Object message) {
        // Uses the badge defaults shared with onPrepareMenu: text size 0.55, trialColor as
        // background, accentColor as text, and no forced icon reset.
        return updateMenuItemWithDefaults(menuItem, message, 0.55f, trialColor, accentColor, false);
    }

    private synchronized boolean updateMenuItemWithDefaults(MenuItem menuItem, Object message, float textSize, int backgroundColor, int colorOnPrimary, boolean fixed) {
        // The icon is recomputed from the licence state on every call, so a badge update also
        // picks up an icon change.
        final Integer iconRes = getMenuIconRes();
        return setMenuItemBadge(menuItem, message, textSize, backgroundColor, colorOnPrimary, fixed, iconRes);
    }

    private synchronized boolean setMenuItemBadge(MenuItem menuItem, Object msg, float textSize, int backgroundColor, int colorOnPrimary, boolean fixed, Integer resId) {
        if (menuItem == null)
            return false;
        // put returns the icon cached before, and the cache is left untouched when resId is null.
        Integer previousIcon = resId == null ? null : (Integer) iconCache.put(menuItem.getItemId(), resId);
        if (resId != null) {
            // The icon is reapplied when forced, when it differs from the cached one, or when
            // there is no badge; for example, a second call with the same icon and message "X"
            // skips setIcon.
            if (fixed || (!resId.equals(previousIcon)) || msg == null) {
                menuItem.setIcon(resId);
            }
        }
        // The item is made visible even if onPrepareMenu hid it on another page.
        menuItem.setVisible(true);
        if (msg != null) {
            MenuBadge.BadgeStyle badgeStyle = BadgeUtils.createBadge(msg, textSize, backgroundColor, colorOnPrimary);
            // Numbers go through setBadgeNumber as an int, and any other object is shown through
            // its toString text.
            if (msg instanceof Number) {
                ((MenuBadge) BadgeHelper.attach(menuItem, badgeStyle)).setBadgeNumber(StringUtils2.toInt(msg));
            } else
                ((MenuBadge) BadgeHelper.attach(menuItem, badgeStyle)).setBadgeText(msg.toString());
        }
        return true;
    }

    /**
     * Returns false when the activity has no top menu, or when the item is missing and
     * createIfnull is false.
     */
    public synchronized boolean updateMenuBadge(Object msg, float textSize, int backgroundColor, int colorOnPrimary, boolean fixed, int resId, boolean createIfnull) {
        SettingActivity a = (SettingActivity) getActivity();
        Menu menu = a.findTopMenu();
        if (menu == null)
            return false;
        MenuItem menuItem;
        if (menuItemId == null) {
            // Shares menuItemId with onPrepareMenu, so both work on the same item.
            menuItemId = findFreeMenuId(menu);
        }
        menuItem = menu.findItem(menuItemId);
        if (menuItem == null && createIfnull) {
            menuItem = menu.add(0, menuItemId.intValue(), 0, a.getString(TextIds.premiumMenuTitle));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (menuItem != null) {
            return setMenuItemBadge(menuItem, msg, textSize, backgroundColor, colorOnPrimary, fixed, resId);
        }
        return false;
    }

    @Override
    void onActivityAttached(Activity activity) {
        registerListeners((SettingActivity) activity);
    }

    @Override
    void onActivityDetached(Activity activity) {
        unregisterListeners((SettingActivity) activity);
    }

    @Override
    protected void onEntitlementChanged(Entitlement entitlement) {
        ((SettingActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        if (menu == null)
            return;
        SettingActivity a = (SettingActivity) getActivity();
        // On any other settings page the premium item is hidden and nothing else is touched.
        if (!(a.getCurrentFragment() instanceof PlayerSettingPage)) {
            MenuItem menuItem;
            if (menuItemId != null && (menuItem = menu.findItem(menuItemId)) != null)
                menuItem.setVisible(false);
            return;
        }
        MenuItem menuItem = null;
        // Locks on the activity so id allocation and item creation do not interleave with other
        // menu updates.
        synchronized (a) {
            if (menuItemId == null) {
                menuItemId = findFreeMenuId(menu);
            }
            menuItem = menu.findItem(menuItemId);
            final Integer resId = getMenuIconRes();
            // The item is only created when there is an icon to show; otherwise menuItem may stay
            // null and the branches below are skipped.
            if (menuItem == null && resId != null) {
                menuItem = menu.add(0, menuItemId.intValue(), 0, a.getString(TextIds.premiumMenuTitle));
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (resId != null)
                menuItem.setIcon(resId);
        }
        if (menuItem != null) {
            if (isPremiumMode()) {
                synchronized (a) {
                    if (Monetizer.isPremiumPointsActive()) {
                        menuItem.setOnMenuItemClickListener((mItem) -> openBillingMenu(a, mItem));
                        // The badge shows the current amount, or "X" when it is zero or negative.
                        final double value = getValue();
                        if (value > 0)
                            updateMenuItem(menuItem, value);
                        else
                            updateMenuItem(menuItem, "X");
                    } else if (Monetizer.isInAppPurchased()) {
                        menuItem.setOnMenuItemClickListener((mItem) -> onFeaturesMenuClick(a, mItem));
                    } else {
                        menuItem.setOnMenuItemClickListener((mItem) -> showPurchaseScreen(a, mItem));
                    }
                }
            } else {
                TrialManager trial = Monetizer.getRewardStore();
                final int remaining = trial.getRemainingDays();
                final int elapsed = trial.getElapsedDays();
                menuItem.setOnMenuItemClickListener((mItem) -> onUpgradeMenuClick(a, mItem));
                // A trial badge needs a trial that is not stale and more than 1 elapsed day: with
                // elapsed 3 and remaining 1 the badge is "!", with remaining 5 it shows 5 only
                // when the indicator preference is on, and with elapsed 1 there is no badge.
                if (!trial.isStale() && elapsed > 1) {
                    if (remaining <= 1) {
                        updateMenuBadge("!", 0.55f, trialColor, accentColor, false, DrawableIds.trialIcon, true);
                    } else {
                        if (getPreferenceStore().getBoolean("always_show_trial_indicator", false)) {
                            updateMenuBadge(remaining, 0.55f, trialColor, accentColor, false, DrawableIds.trialIcon, true);
                        }
                    }
                }
            }
        }
        // Until the player settings page is marked seen in premium mode, the features and upgrade
        // items are hidden and login shows the premium message.
        if (isPremiumMode() && !isPageSeen("player_settings")) {
            MenuItem login = menu.findItem(StringIds.loginItemId);
            MenuItem features = menu.findItem(StringIds.featuresItemId);
            MenuItem upgrade = menu.findItem(StringIds.upgradeItemId);
            if (features != null)
                features.setVisible(false);
            if (upgrade != null)
                upgrade.setVisible(false);
            if (login != null) {
                login.setOnMenuItemClickListener(this::showAfterLoginMessage);
            }
        }
    }

    @Override
    public void onFragmentChanged(Fragment f) {
        ((SettingActivity) getActivity()).invalidateOptionsMenu();
        // The menu is rebuilt on every page change; only the player settings page gets the
        // preference listener.
        if (f instanceof PlayerSettingPage) {
            attachPreferenceListener((SettingPage) f);
        }
    }

    @Override
    public void onValueChanged(double oldValue, double newValue, int fiesta) {
    }

    void registerListeners(SettingActivity a) {
        // Colors are resolved only on the first attach; trialColor reads the same color resource
        // as defaultColor.
        if (defaultColor == null)
            defaultColor = a.getResources().getColor(ColorIds.defaultColorRes);
        if (trialColor == null)
            trialColor = a.getResources().getColor(ColorIds.defaultColorRes);
        if (accentColor == null)
            accentColor = a.getResources().getColor(ColorIds.accentColorRes);
        a.addFragmentListener(this);
        a.addMenuListener(this);
        // Replays the page already on screen, because the fragment listener only hears later
        // changes.
        Fragment f = a.getCurrentFragment();
        if (f != null)
            onFragmentChanged(f);
    }

    void unregisterListeners(SettingActivity a) {
        a.removeFragmentListener(this);
        a.removeMenuListener(this);
    }

    private void recordAccessAttempt(Object response) {
        // The dialog response is ignored; only the time of the attempt is stored.
        getPreferenceStore().putLong("p_settings_access_last_attempt", System.currentTimeMillis());
    }

    private static void finishActivity(SettingActivity a, DialogInterface dialog) {
        a.finish();
    }
}
