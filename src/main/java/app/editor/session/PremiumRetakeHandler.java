/*
 * Charges premium points for the partial-retake options of a test's retake sheet, and shows a
 * forced settings-reset dialog when the exercise activity opens with a reset tag in its intent.
 * When the activity is ready, showResetDialog subscribes to the event bus. Each
 * "test_retake_handler_shown" event then hands the sheet to setupRetakeMenu. That method badges
 * the retake-failures and retake-selected items with their cost, routes item clicks to
 * handleMenuItem and retake results to handlePartialRetake, and attaches Monetizer and trial
 * listeners on show and detaches them on hide. Leaving the activity removes the bus subscription.
 */
package app.editor.session;

import app.badge.BadgeDrawer;
import badge.BadgeHelper;
import app.badge.BadgeIcon;

import app.adapter.MenuAdapter;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.ParcelableHolder;
import app.util.PromiseSource;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.LicenseInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;

import app.dialogs.TestDialogBase;

import app.premium.PremiumDialogs;

import app.events2.Arguments;
import app.events2.EventBus;

import app.util2.StringUtils;

public class PremiumRetakeHandler extends ActivityRegistry.PremiumScreen
        implements EventBus.EventListener, EditorActivity.MenuPreparer {
    /**
     * Intent extra key. When its string value is non-empty, the reset dialog is shown and that
     * value is passed to DialogHelper as the dialog's item id.
     */
    public static String PREMIUM_RESET_TAG = "tag_premium_setting_resetting";

    public PremiumRetakeHandler(ActivityRegistry registry) {
        super(registry);
    }

    /**
     * Result is tested as a bit mask, and bit 1 wins. For example, 3 opens the product page and
     * finishes the activity without resuming. The raw value is logged either way, so 2 logs
     * "player_settings_force_reset_2".
     */
    private static void onResetResult(ExerciseActivity activity, Integer result) {
        if ((result & 1) == 1) { // open the product page
            Monetizer.openProductActivity(activity);
            activity.finish();
        }
        else if ((result & 2) == 2) { // resume the test
            activity.getTestManager2().resume();
            Toast.makeText(activity, activity.getString(StringIds.resetDeclinedMessage), Toast.LENGTH_SHORT).show();
            ToastHelper.makeToastFromResource(activity, StringIds.resetDeclinedHint, Toast.LENGTH_SHORT).show();

        }
        QcmMaker.getAnalytics().logEvent("player_settings_force_reset_" + result);
    }

    /**
     * Cancelling logs code 5, apart from the button results, and closes the activity so the test
     * does not go on without a choice.
     */
    private static void onResetCancelled(ExerciseActivity activity, DialogInterface d) {
        QcmMaker.getAnalytics().logEvent("player_settings_force_reset_" + 5);
        activity.finish();
    }

    public double getBalance() {
        return AccessManager.getInstance().getAmount();
    }

    /**
     * Called once per shown sheet. Badges and the result handler are only installed while
     * monetization is on and the retake feature is still locked. Click handling and the refresh
     * listeners are installed in every case.
     */
    private void setupRetakeMenu(TestDialogBase event) {
        final TestDialogBase d = event;
        FragmentActivity activity = (FragmentActivity) getActivity();

        if (isMonetizationEnabled()) {

            if(!isUnlocked("smart_test_retake_handler")) {
                final boolean isPremium = Monetizer.isPremiumPointsActive();
                // Cost is only looked up when premium points are active. Otherwise it stays 0 and
                // handlePartialRetake returns early on !isPremium anyway.
                final double positionCost = (isPremium) ? getCost("smart_test_retake_handler", ParcelableHolder.EMPTY) : 0;

                d.setMenuItemActionListener(new MenuAdapter.OnMenuItemActionListener() {
                    // Icon and style are built once per listener and reused for every bound menu
                    // row.
                    final BadgeIcon icon = BadgeIcon.create(0.7f, Gravity.TOP|Gravity.END);
                    final BadgeDrawer.BadgeStyle style = new BadgeDrawer.BadgeStyle(icon, ((ExerciseActivity)getActivity()).getResources().getColor(ColorIds.badgeBackground), ((ExerciseActivity)getActivity()).getResources().getColor(ColorIds.badgeText));
                    @Override
                    public void onMenuItemAction(MenuAdapter.MenuViewHolder holder, MenuItem item, int position) {
                        if (item.getItemId() == ResourceIds.retakeFailures || item.getItemId() == ResourceIds.retakeSelected) {
                            ImageView imageView = (ImageView) holder.getActionView();

                            if (isPremium) {
                                BadgeDrawer drawer = (BadgeDrawer) BadgeHelper.attach(imageView, style);
                                // The cast truncates the cost, so 2.9 points shows as a badge of
                                // 2.
                                drawer.setCount((int) positionCost);
                            } else {
                                BadgeDrawer drawer = (BadgeDrawer) BadgeHelper.attach(imageView, style);
                                drawer.setText("X");
                            }
                        }
                    }
                });

                // The handler returns true when it takes over the retake with its own confirmation
                // dialog, and false to let the sheet go on.
                d.addResultHandler((retakeMode, pendingActionCallback)-> handlePartialRetake(isPremium, positionCost, activity, d, retakeMode, pendingActionCallback));
            }
        }

        // Set even when the feature is unlocked, so choosing "retake all" still restores the plain
        // button label.
        d.setMenuItemClickListener((view, menuItem, position) -> handleMenuItem(d, activity, view, menuItem, position), 0);

        TrialManager trialManager = Monetizer.getRewardStore();

        final Monetizer.MonetizerListener monetizerListener = (id, args) -> closeSheet(d, id, args);

        final TrialManager.TrialListener trialListener = trialInfo -> closeIfFinished(d, trialInfo);

        // If the sheet is already on screen, the listeners are attached now rather than waiting
        // for a show callback.
        if(d.isDisplayed()) {
            Monetizer.addListener(monetizerListener);
            if (trialManager != null) {
                trialManager.addListener(trialListener);
            }
        }

        // The same listener instances go to both show and hide, so removal on hide matches what
        // was added.
        d.addShowListener(dialogInterface -> onDialogShown(monetizerListener, trialManager, trialListener, dialogInterface));

        // Unsubscribe when the bottom sheet is hidden
        d.addHideListener(dialogInterface -> onDialogHidden(monetizerListener, trialManager, trialListener, dialogInterface));
    }

    private static void showPointsToast(FragmentActivity activity, double positionCost, Double balance) {
        // The spent cost is shown as an integer, and the resolved balance is not displayed.
        Toast.makeText(activity, activity.getString(StringIds.pointsSpent, (int) positionCost), Toast.LENGTH_SHORT).show();
    }

    private void requestRetake(double positionCost, FragmentActivity activity) {
        // Deducts the cost under the retake feature key. The toast only appears once the returned
        // promise resolves.
        getPointsManager().consume(positionCost, false, "smart_test_retake_handler")
                .then((balance) -> {
                    showPointsToast(activity, positionCost, (Double) balance);
                });
    }

    /**
     * The charge runs before the sheet is dismissed. The boolean result is not inspected.
     */
    private static void runAndDismiss(Runnable runnable, TestDialogBase d, Boolean result) {
        runnable.run();
        d.dismiss();
    }

    /**
     * Positive button: shows an interstitial, resolves the pending retake, then charges and
     * dismisses. Any other button reopens the sheet, which was dismissed when this dialog
     * appeared.
     */
    private static void onResetConfirmed(PromiseSource pendingActionCallback, Runnable runnable, TestDialogBase d, Integer result) {

        if(result == DialogInterface.BUTTON_POSITIVE) {
            Monetizer.getInterstitialHandler().trigger("test_reset");
            pendingActionCallback.proceed().then((res)-> runAndDismiss(runnable, d, (Boolean) res));
        }
        else {
            d.reopen();
        }
    }

    /**
     * Full retakes, a null mode and non-premium users return false with no charge. So does a cost
     * of 0 or less. For a partial mode with points to spare, a confirmation dialog is shown and
     * true is returned.
     */
    private boolean handlePartialRetake(boolean isPremium, double positionCost, FragmentActivity activity, TestDialogBase d, TestDialogBase.RetakeMode retakeMode, PromiseSource pendingActionCallback) {
        Monetizer.getRewardedHandler().trigger("test_reset");
        if (retakeMode == null || retakeMode == TestDialogBase.RetakeMode.ALL || !isPremium) {
            return false;
        } else {
            if (positionCost <= 0) return false;

            Runnable runnable = () -> requestRetake(positionCost, activity);

            if (hasEnoughPoints(positionCost)) {
                // The mode picks the wording. FAILURE_ONLY uses the failures-only text, and any
                // other partial mode uses the selection text.
                int message = (retakeMode == TestDialogBase.RetakeMode.FAILURE_ONLY) ? StringIds.retakeFailuresOnly : StringIds.retakeSelection;

                // The remaining figure is computed before spending. A balance of 50 with a cost of
                // 10 shows 40.
                String text = activity.getString(StringIds.retakeCostMessage, activity.getString(message), (int) positionCost);
                text = text
                        + " " + activity.getString(StringIds.retakeCostNote) + "<br/><br/>"
                        + activity.getString(StringIds.remainingPointsMessage, (int) (getBalance() - positionCost));

                // A null return falls through to the direct charge below, without confirmation.
                MessageDialog alert = DialogHelper.showCheckableDialogInternal(
                        false,
                        DialogHelper.createDefaultCheckboxStore(),
                        "test_partial_retake_premium_v2",
                        new int[]{-1},
                        activity,
                        LayoutIds.premiumDialog,
                        activity.getString(StringIds.partialRetakeTitle, (int) positionCost),
                        text,
                        activity.getString(StringIds.doNotAskAgain),
                        new String[]{activity.getString(StringIds.continueLabel),
                                activity.getString(StringIds.cancelLabel)},
                        (result) -> onResetConfirmed(pendingActionCallback, runnable, d, (Integer) result));

                // The alert is made non-cancelable so a button must be chosen. The sheet is hidden
                // behind it and reopened by onResetConfirmed on decline.
                if (alert != null) {
                    alert.disableCancelable();
                    alert.clearAction();
                    d.dismiss();
                    return true;
                }
            }
            // Reached when points fall short or no alert was returned: the interstitial is
            // triggered, the charge runs at once, and false lets the sheet continue.
            Monetizer.getInterstitialHandler().trigger("test_reset");
            runnable.run();
            return false;
        }
    }

    /**
     * Returning true consumes the click. Taps on the item's info button are let through without
     * any cost check.
     */
    private boolean handleMenuItem(TestDialogBase d, FragmentActivity activity, View view, MenuItem menuItem, int succeedShortClick) {
        Button button = ((Button) d.findView(ResourceIds.retakeButton));

        if (menuItem.getItemId() == ResourceIds.retakeFailures || menuItem.getItemId() == ResourceIds.retakeSelected) {
            if (isMonetizationEnabled() && !isUnlocked("smart_test_retake_handler") && view.getId() != ResourceIds.itemInfoButton) {
                double positionCost = getCost("smart_test_retake_handler", ParcelableHolder.EMPTY);

                // Without premium points, or when the balance is below the cost, the ads panel
                // opens instead of selecting the item.
                if (!Monetizer.isPremiumPointsActive() || !hasEnoughPoints(positionCost)) {
                    PremiumDialogs.showAdsPanel(activity, "smart_test_retake_handler", ParcelableHolder.EMPTY, (int) positionCost, (int) getBalance());
                    return true;
                } else if (button != null) {
                    // Label shows the truncated cost, e.g. "Retake (10 pts)" for a cost of 10.5.
                    button.setText(activity.getString(StringIds.retake) + " (" + (int) positionCost + " pts)");
                }
            }
        } else if (menuItem.getItemId() == ResourceIds.retakeAll) {
            // Drops the cost suffix when switching back to retaking all questions.
            if (button != null)
                button.setText(activity.getString(StringIds.retake));
        }

        return false;
    }

    /**
     * Any Monetizer event, whatever its id or arguments, refreshes the menu so badges and locks
     * match the new state.
     */
    private static void closeSheet(TestDialogBase d, int id, Arguments args) {
        d.refreshMenu();
    }

    private static void closeIfFinished(TestDialogBase d, LicenseInfo trialInfo) {
        // The menu is refreshed only for a null trial info or a trial that started or was
        // recovered.
        if (trialInfo == null || trialInfo.getSource() == LicenseInfo.LicenseSource.STARTED || trialInfo.getSource() == LicenseInfo.LicenseSource.RECOVERED) {
            d.refreshMenu();
        }
    }

    private static void onDialogShown(Monetizer.MonetizerListener monetizerListener, TrialManager trialManager, TrialManager.TrialListener trialListener, DialogInterface dialogInterface) {
        Monetizer.addListener(monetizerListener);
        if (trialManager != null) {
            trialManager.addListener(trialListener);
        }
    }

    private static void onDialogHidden(Monetizer.MonetizerListener monetizerListener, TrialManager trialManager, TrialManager.TrialListener trialListener, DialogInterface dialogInterface) {
        Monetizer.removeListener(monetizerListener);
        if (trialManager != null) {
            trialManager.removeListener(trialListener);
        }
    }

    @Override
    void onActivityReady(Activity activity) {
        // The reset check and the bus subscription both run when the activity becomes ready.
        showResetDialog((ExerciseActivity) activity);
    }

    @Override
    void onActivityLeft(Activity activity) {
        // Paired with onActivityReady so the bus does not keep this handler after the activity
        // leaves.
        unsubscribe((ExerciseActivity) activity);
    }

    @Override
    public void onPrepareMenu(Menu menu) {

    }

    @Override
    public void onPointsChanged(double oldValue, double newValue, int adding) {

    }


    /**
     * Variable 3 of the event's arguments is taken as the retake sheet. Returning false does not
     * consume the event.
     */
    @Override
    public boolean onEvent(String key, Arguments args) {
        switch (key) {
            case "test_retake_handler_shown":
                setupRetakeMenu((TestDialogBase) args.getVariable(3));
                break;
        }
        return false;
    }

    void showResetDialog(ExerciseActivity activity) {
        // The subscription happens even when the intent carries no reset tag, so retake pricing
        // still works.
        EventBus.getInstance().subscribe(this, "test_retake_handler_shown");
        Intent intent = activity.getIntent();

        if (intent != null) {
            final String itemId = intent.getStringExtra(PREMIUM_RESET_TAG);
            if(!StringUtils.isEmpty(itemId)) {
                CheckConfirmDialog alert = DialogHelper.showCheckableDialogWithOptions(
                        false,
                        itemId,
                        new int[]{-2},
                        activity,
                        LayoutIds.premiumDialog,
                        activity.getString(StringIds.settingResetTitle),
                        activity.getString(StringIds.settingResetMessage),
                        activity.getString(StringIds.settingResetCheckLabel),
                        new String[]{activity.getString(StringIds.goPremium),
                                activity.getString(StringIds.continueLabel)
                        },
                        (result) -> onResetResult(activity, (Integer) result));

                if (alert != null) {
                    // The confirmation checkbox must be ticked for button -2, the same value
                    // passed in the options above. Buttons are stacked, outside touches do not
                    // dismiss, and cancelling goes to onResetCancelled, which finishes the
                    // activity.
                    alert.setCheckRequired(activity.getString(StringIds.settingResetConfirmation), -2)
                            .setForceStackButtons(true)
                            .setCanceledOnTouchOutside2(false)
                            .setAction(MessageDialog.ClickAction.CANCEL)
                            .addCancelListener((d) -> onResetCancelled(activity, d));
                }
            }
        }
    }

    void unsubscribe(ExerciseActivity activity) {
        // Removes this handler from every bus key it was subscribed to, not only the retake event.
        EventBus.getInstance().removeListener(this);
    }
}
