/*
 * Premium gatekeeper for the project viewer: it hooks the activity's options menu and, while the
 * activity is started, listens on the shared event bus for ten event types. Each event either adds
 * credit or premium labels to a menu, blocks a premium action by showing a feature dialog, or
 * rewires a dialog so locked items lead to purchase prompts. Attachment happens in onActivityReady
 * and onRestoreState, and subscription in onActivityStart with removal in onActivityStop, so
 * events arrive only between start and stop. The two flags are read by the scoring listeners to
 * choose between charging credits and the premium dialog.
 */
package app.editor.session;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.adapter.MenuAdapter;
import badge.Badge;
import badge.BadgeAttacher;
import badge.BadgePosition;
import promise.Promise;
import callbacks.SoundChangeListener;
import app.dialog.MessageDialog;
import app.dialog.ChoiceDialog;
import app.dialogs.ProjectViewerMoreOptionsDialog;
import app.editor.AudioEditDialog;
import app.editor.RatingPolicyEditDialog;
import app.editor.ScoringPolicyDialog;
import app.editor.SoundPickerDialog;
import app.events2.Arguments;
import app.events2.EventBus;
import app.media.SelectionDialogs;
import app.premium.PremiumDialogs;
import repository.RepositoryListener;
import app.resid.ColorIds;
import app.resid.ResourceIds;
import resid.StringIds;
import app.util.ParcelableHolder;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;

class ProjectMenuController extends ActivityRegistry.PremiumScreen implements EventBus.EventListener, EditorActivity.MenuPreparer {
    /**
     * Read by ScoringPolicyEventListener and ScoringPolicyShowListener: when true, selecting a
     * restricted policy with a nonzero tier count charges credits instead of showing the premium
     * dialog; defaults to off.
     */
    boolean premiumPolicyEnabled = false;
    /**
     * Used when premiumPolicyEnabled is false: selecting a restricted policy then shows the
     * premium editor dialog. Either flag being true also enables the policy badges in the
     * selector.
     */
    boolean primeDialogEnabled = true;

    public ProjectMenuController(ActivityRegistry provider) {
        super(provider);
    }

    /**
     * The hint carries its own leading space and another is added between, e.g. title "Import"
     * with hint "H" becomes "Import  H" with two spaces.
     */
    private void appendFeatureHint(MenuItem item, String feature) {
        String hint = " " + getFeatureHint(feature);
        String title = item.getTitle() + " " + hint;
        item.setTitle(title);
    }

    /**
     * Counts the chargeable settings of a simple policy: each of the three mark values adds 1 when
     * it is positive and not exactly 1, and allowing a negative final score adds 1. E.g. success
     * 2, failure 1, empty 0.5 and negative false give 1+0+1+0 = 2. Any other policy type yields 0,
     * and callers neither charge nor badge on 0.
     */
    public static int countPolicyTiers(RatingPolicyDefinition policy) {
        if (SimpleRatingPolicy.TYPE_NAME.equals(policy.getType())) {
            double success = policy.getData().getDouble("marksToAddPerSuccess");
            double failure = policy.getData().getDouble("marksToDeducePerFailure");
            double noAnswer = policy.getData().getDouble("marksOnEmptyAnswer");
            boolean negative = policy.getData().getBoolean("allowNegativeFinalScore");
            int count = 0;
            count += ((success > 1.) || (success > 0 && success < 1)) ? 1 : 0;
            count += ((failure > 1) || (failure > 0 && failure < 1)) ? 1 : 0;
            count += (noAnswer > 1) || (noAnswer > 0 && noAnswer < 1) ? 1 : 0;
            count += negative ? 1 : 0;
            return count;
        }
        return 0;
    }

    /**
     * Adapts a sound picker to the premium scheme. While restricted and the ambiance feature is
     * not unlocked, the pick button and sound icon open the sound menu, whose non-free items are
     * labelled and raise the feature dialog when clicked. The interceptor registered at 0 also
     * blocks resource selection in that state, and otherwise only logs the chosen type.
     */
    private void configureAmbianceMenu(final SoundPickerDialog dialog) {
        // Holds whether the ambiance soundtrack feature is unlocked; the restriction branches
        // below act only when it is false.
        final boolean locked = isFeatureUnlocked("edit_ambiance_soundtrack");
        if (isRestricted()) {
            final boolean premium = Monetizer.isCreditModeEnabled();
            if (!locked) {
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu helper = dialog.showSoundMenu(dialog.getPickButton());
                        Menu menu = helper.getMenu();
                        for (int i = 0; i < menu.size(); i++) {
                            final MenuItem item = menu.getItem(i);
                            // The two free items keep their own title and click handling, because
                            // continue skips both the relabel and the listener set below.
                            if (item.getItemId() == StringIds.item_free_primary || item.getItemId() == StringIds.item_free_secondary)
                                continue;
                            else {
                                // The credits label is used in credit mode and the premium label
                                // otherwise, wrapped in parentheses after the item text.
                                String title = item.toString() + " (" + ((ProjectViewerActivity) getActivity()).getString(premium ? ResourceIds.label_credits : ResourceIds.label_premium) + ")";
                                item.setTitle(title);
                            }
                            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem o) {
                                    MessageDialog messageDialog = PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "edit_ambiance_soundtrack");
                                    // Any button of the feature dialog closes the picker, but only
                                    // while the picker is still added to its activity.
                                    messageDialog.addClickListener((dialog2, i) -> {
                                        if (dialog != null && dialog.isAdded())
                                            dialog.dismiss();
                                    });
                                    return true;
                                }
                            });
                        }
                    }
                };
                // On each show, attachMarkBadge installs the shared click listener and puts a
                // badge on the sound icon.
                dialog.setOnShowListener(dialog1 -> attachMarkBadge(dialog, listener, dialog1));
            }
        }

        dialog.registerInterceptor(new SoundPickerDialog.ResourceInterceptor() {
            @Override
            public boolean intercept(QcmFile qcmFile, String type, ParcelableHolder result) {
                if (isRestricted()) {
                    if (!locked) {
                        PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "edit_ambiance_soundtrack");
                        return true;
                    }
                }
                QcmMaker.getAnalytics().logAction("ambiance_edit_" + type);
                return false;
            }
        }, 0);
    }

    /**
     * Applies the same gating to the more-options dialog, keyed on the ambiance feature flag. When
     * restricted and locked, it badges the premium submenu row and routes locked items to the
     * feature dialog. It also labels non-free items in the submenu and in audio editor popups. The
     * block-or-log filter used for the sound picker is registered at 0 in every case.
     */
    private void configureMoreOptionsMenu(final ProjectViewerMoreOptionsDialog dialog) {
        final boolean locked = isFeatureUnlocked("edit_ambiance_soundtrack");
        if (isRestricted()) {
            final boolean premium = Monetizer.isCreditModeEnabled();
            if (!locked) {
                dialog.setOnItemBindListener((holder, item, position) -> showBadgeOnItem(holder, item, position));

                // One selection host serves both this dialog and every audio edit dialog, so
                // locked items are handled identically in both.
                final SelectionDialogs.SelectionHost selectionHost = item -> handleMenuItemClick(dialog, item);

                // Shared decorator that appends the credits or premium label, used by the premium
                // submenu and by audio editor popups.
                final SoundChangeListener decorator = menu -> decorateMenuTitles(premium, (Menu) menu);

                dialog.addOnShowListener(dialogInterface -> addScoringSubmenu(dialog, decorator, dialogInterface));

                dialog.addListener(audio -> bindRatingEditorMenu(selectionHost, decorator, (AudioEditDialog) audio));

                dialog.onBindSelection(selectionHost);
            }
        }

        // The filter is added whether or not the gating branch ran; it checks the restriction
        // again at call time, but the unlocked flag is the value captured when the dialog was
        // configured.
        dialog.addFilter((qcmFile, key, result) -> handleEditAmbianceEvent(locked, qcmFile, key, result), 0);
    }

    /**
     * Installs the click listener on both the pick button and the sound icon, then marks the icon
     * with an "X" badge at its top end corner using the badge colour resources.
     */
    private void attachMarkBadge(SoundPickerDialog dialog, View.OnClickListener listener, DialogInterface dialogInterface) {
        dialog.getPickButton().setOnClickListener(listener);
        dialog.getSoundIcon().setOnClickListener(listener);
        final ProjectViewerActivity activity = (ProjectViewerActivity) getActivity();
        Badge.BadgeStyle style = new Badge.BadgeStyle(BadgePosition.of(0.5f, Gravity.TOP | Gravity.END), activity.getResources().getColor(ColorIds.badge_background), activity.getResources().getColor(ColorIds.badge_text));
        Badge badge = (Badge) BadgeAttacher.attach(dialog.getSoundIcon(), style);
        badge.setText("X");
    }

    /**
     * Only the premium submenu row receives the badge; every other bound row is left as it is.
     */
    private void showBadgeOnItem(MenuAdapter.MenuViewHolder holder, MenuItem item, int position) {
        if (item.getItemId() == StringIds.item_premium_submenu) {
            final ProjectViewerActivity activity = (ProjectViewerActivity) getActivity();
            Badge.BadgeStyle style = new Badge.BadgeStyle(BadgePosition.of(0.5f, Gravity.TOP | Gravity.END), activity.getResources().getColor(ColorIds.badge_background), activity.getResources().getColor(ColorIds.badge_text));
            Badge badge = (Badge) BadgeAttacher.attach(holder.getIconView(), style);
            badge.setText("X");
        }
    }

    /**
     * Returns true when the click is taken over: any of the eight locked item ids opens the
     * feature dialog instead of running the item's action. Crypt items are only logged and still
     * return false, e.g. the change item logs "show_change_crypt_qfile".
     */
    private boolean handleMenuItemClick(final ProjectViewerMoreOptionsDialog dialog, MenuItem item) {
        if (item.getItemId() == StringIds.item_change_crypt || item.getItemId() == StringIds.item_apply_crypt) {
            QcmMaker.getAnalytics().logEvent("show_" + ((item.getItemId() == StringIds.item_change_crypt) ? "change" : "apply") + "_crypt_qfile");
        }
        if (item.getItemId() == StringIds.item_locked_first
                || item.getItemId() == StringIds.item_locked_second
                || item.getItemId() == StringIds.item_locked_third
                || item.getItemId() == StringIds.item_locked_fourth
                || item.getItemId() == StringIds.item_locked_fifth
                || item.getItemId() == StringIds.item_locked_sixth
                || item.getItemId() == StringIds.item_locked_seventh
                || item.getItemId() == StringIds.item_locked_eighth) {
            MessageDialog dialog1 = PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "edit_ambiance_soundtrack");
            dialog1.addClickListener((dialog2, which) -> {
                // Any button of the feature dialog closes the options dialog if it is still
                // visible.
                if (dialog.isShowing())
                    dialog.dismiss();
            });
            return true;
        }
        return false;
    }

    /**
     * Appends the label to every item except the four free or basic ids, changing titles in place;
     * a null menu is returned as null.
     */
    private Menu decorateMenuTitles(boolean premium, Menu menu) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (item.getItemId() == StringIds.item_option_free || item.getItemId() == StringIds.item_option_basic || item.getItemId() == StringIds.item_free_secondary || item.getItemId() == StringIds.item_free_primary)
                    continue;
                else {
                    String title = item.toString() + " (" + ((ProjectViewerActivity) getActivity()).getString(premium ? ResourceIds.label_credits : ResourceIds.label_premium) + ")";
                    item.setTitle(title);
                }
            }
        }
        return menu;
    }

    /**
     * Labels the premium submenu when the options dialog shows; a missing item or one without a
     * submenu is left alone.
     */
    private static void addScoringSubmenu(final ProjectViewerMoreOptionsDialog dialog, SoundChangeListener decorator, DialogInterface dialogInterface) {
        MenuItem item = dialog.findMenuItem(StringIds.item_premium_submenu);
        if (item != null && item.hasSubMenu()) {
            decorator.apply(item.getSubMenu());
        }
    }

    private static PopupMenu fillMenuFrom(SoundChangeListener decorator, PopupMenu menu) {
        decorator.apply(menu.getMenu());
        return menu;
    }

    /**
     * Sends the audio edit dialog's item clicks to the shared selection host, decorates every
     * popup it contributes, and returns the same dialog.
     */
    private static AudioEditDialog bindRatingEditorMenu(SelectionDialogs.SelectionHost selectionHost, SoundChangeListener decorator, AudioEditDialog audio) {
        audio.addMenuItemListener(selectionHost::onMenuItemClick);
        audio.addMenuContributor(menu -> fillMenuFrom(decorator, (PopupMenu) menu));
        return audio;
    }

    /**
     * Returns true after showing the feature dialog when restricted and the feature was locked at
     * configuration time; otherwise it logs the edit type and returns false.
     */
    private boolean handleEditAmbianceEvent(boolean locked, QcmFile qcmFile, String type, ParcelableHolder result) {
        if (isRestricted()) {
            if (!locked) {
                PremiumDialogs.showFeatureDialog((FragmentActivity) getActivity(), "edit_ambiance_soundtrack");
                return true;
            }
        }
        QcmMaker.getAnalytics().logAction("ambiance_edit_" + type);
        return false;
    }

    @Override
    protected void onActivityReady(Activity activity, Bundle state) {
        attachToActivity((ProjectViewerActivity) activity, state);
    }

    @Override
    void onActivityStart(Activity activity) {
        registerEvents((ProjectViewerActivity) activity);
    }

    @Override
    void onActivityStop(Activity activity) {
        unregisterEvents((ProjectViewerActivity) activity);
    }

    @Override
    public synchronized void onPrepareMenu(Menu menu) {
        if (isRestricted()) {
            if (menu != null) {
                final ProjectViewerActivity activity = (ProjectViewerActivity) getActivity();
                if (!isFeatureUnlocked("q_and_a_import")) {
                    final MenuItem importQuestions = menu.findItem(StringIds.item_import_questions);
                    if (importQuestions != null) {
                        String hint = getFeatureHint("q_and_a_import");
                        importQuestions.setTitle(activity.getString(ResourceIds.import_questions) + " " + hint);
                    }
                }
            }
        }
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        attachToActivity((ProjectViewerActivity) getActivity(), bundle);
    }

    @Override
    public void onValueChanged(double maxValue, double modifiedValue, int valueType) {
    }

    @Override
    public boolean onEvent(String type, Arguments arguments) {
        if (isRestricted()) {
            if (isActive()) {
                if (QcmMaker.getInstance().getCurrentActivity() != getActivity()) { // Not this activity
                    ToastHelper.makeToastFromResource(getActivity(), ResourceIds.feature_unavailable, 0).show();
                    return false;
                }
            } else {
                ToastHelper.makeToastFromResource(getActivity(), ResourceIds.feature_unavailable, 0).show();
                return false;
            }
        }

        boolean consumed = false;
        if ("open_questions_menu".equals(type)) {
            /**
             * The questions menu is about to be opened
             *
             * @param ((PopupMenu)args[0]) : the popup menu of the questions menu*/
            if (isRestricted()) {
                // The hint is appended to the popup item's current title, unlike onPrepareMenu,
                // which rebuilds the title from its base string.
                if (!isFeatureUnlocked("q_and_a_import")) {
                    Menu menu = ((PopupMenu) arguments.getVariable(0)).getMenu();
                    MenuItem item = menu.findItem(StringIds.item_import_questions);
                    if (item != null) {
                        appendFeatureHint(item, "q_and_a_import");
                    }
                }
            }
        } else if ("scoring_policy_on_created".equals(type) || "scoring_policy_on_updated".equals(type)) {
            // Logged before the gate, so created and updated events are counted even when the
            // editor feature is locked.
            QcmMaker.getAnalytics().logAction(type);
            if (isRestricted()) {
                if (!isFeatureUnlocked("scoring_policy_editor")) {
                    return true;
                }
            }
        } else if ("start_rating_policy_editor".equals(type)) {
            /**
             * Request to show the rating policy editor
             *
             * @param ((RatingPolicyDefinition)args[0]) null if a new policy will be created, nonnull
             *                                               if an existing policy will be updated
             * @param ((RatingPolicyEditDialog)args[1]) the editor dialog
             * @param ((ScoringPolicyDialog)args[2]) parent {@link ScoringPolicyDialog} */
            RatingPolicyDefinition policy = arguments.getVariable(0, RatingPolicyDefinition.class, null);
            final RatingPolicyEditDialog editDialog = arguments.getVariable(1);
            final ScoringPolicyDialog dialog = arguments.getVariable(2);
            final FragmentActivity activity = (FragmentActivity) getActivity();
            // The event suffix is "new" when no policy is passed, "duplicate" when the policy has
            // no title, and otherwise "modify"; e.g. a titled policy logs "scoring_editor_modify".
            String type2 = "scoring_editor_";
            type2 += policy == null ? "new" : (policy.getTitle() == null ? "duplicate" : "modify");
            QcmMaker.getAnalytics().logEvent(type2);
            if (isRestricted()) {
                if (!isFeatureUnlocked("scoring_policy_editor")) {
                    // The editor is closed first and the feature dialog is shown in its place.
                    if (editDialog != null) {
                        editDialog.dismiss();
                    }
                    MessageDialog dialog2 = PremiumDialogs.showFeatureDialog(activity, "scoring_policy_editor");
                    dialog2.addClickListener(new MessageDialog.ButtonListener() {
                        @Override
                        public void onClick(MessageDialog clickedDialog, int which) {
                            // The negative button reopens the policy selector only outside credit
                            // mode; cancelling the feature dialog always reopens it.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                if (!Monetizer.isCreditModeEnabled()) {
                                    dialog.showIn(activity);
                                }
                            }
                        }
                    }).addCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface cancelledDialog) {
                            dialog.showIn(activity);
                        }
                    });
                    return true;
                }
            }
        } else if ("show_rating_policy_popup_menu".equals(type)) {
            /**
             * The contextual menu of a rating policy item is about to be shown
             *
             * @param ((RatingPolicyDefinition)args[0]) the policy that represent the clicked item
             * @param ((RepositoryListener)args[2]) repository listener checked against the clicked policy
             * @param ((PopupMenu)args[3]) the popup menu of the clicked item */
            if (isRestricted()) {
                if (!isFeatureUnlocked("scoring_policy_editor")) {
                    RatingPolicyDefinition policy = (RatingPolicyDefinition) arguments.getVariable(0);
                    // Argument 1 is not read. When argument 2 is absent, or the policy is not in
                    // that repository, no titles change.
                    RepositoryListener scorable = arguments.getVariable(2, RepositoryListener.class, null);
                    if (scorable != null && policy != null && scorable.contains(policy)) {
                        final PopupMenu menu = (PopupMenu) arguments.getVariable(3);
                        final MenuItem remove = menu.getMenu().findItem(StringIds.item_policy_remove);
                        final MenuItem edit = menu.getMenu().findItem(StringIds.item_policy_edit);
                        // Both items get the credits label in parentheses after the action text,
                        // e.g. "Edit (label)".
                        String title = ((ProjectViewerActivity) getActivity()).getString(ResourceIds.label_credits);
                        if (remove != null) {
                            remove.setTitle(((ProjectViewerActivity) getActivity()).getString(ResourceIds.action_remove) + " (" + title + ")");
                        }
                        if (edit != null) {
                            edit.setTitle(((ProjectViewerActivity) getActivity()).getString(ResourceIds.action_edit) + " (" + title + ")");
                        }
                    }
                }
            }
        } else if ("show_scoring_policy_selector".equals(type)) {
            /**
             * The scoring policy dialog is about to be shown
             * @param ((ScoringPolicyDialog)args[0]) the {@link ScoringPolicyDialog} to attach listener at
             * */
            ScoringPolicyDialog dialog = arguments.getVariable(0, ScoringPolicyDialog.class, null);
            // The show listener is attached only when restricted; it subscribes the selection
            // listener and badges items once the dialog appears.
            if (isRestricted() && dialog != null) {
                final FragmentActivity activity = (FragmentActivity) getActivity();
                dialog.addShowListener(new ScoringPolicyShowListener(this, dialog, activity));
                return true;
            }
        } else if ("edit_ambiance_soundtrack".equals(type)) {
            /**
             * Request to change the listeners of a {@link SoundPickerDialog} to fit premium scheme
             *
             * @param ((SoundPickerDialog)args[0]) the {@link SoundPickerDialog} */
            final SoundPickerDialog dialog = arguments.getVariable(0);
            configureAmbianceMenu(dialog);
        } else if ("edit_more_options".equals(type)) {
            /**
             * Request to change the listeners of a {@link ProjectViewerMoreOptionsDialog} to fit premium scheme
             *
             * @param ((ProjectViewerMoreOptionsDialog)args[0]) the {@link ProjectViewerMoreOptionsDialog} */
            final ProjectViewerMoreOptionsDialog dialog = arguments.getVariable(0);
            configureMoreOptionsMenu(dialog);
        } else if ("q_and_a_import_completed".equals(type) || "q_and_a_import_forced".equals(type)) {
            /**
             * @param ((ImportResult)args[0]) the import result
             * @param ((QcmValidator.ValidationException)args[1]) the validation error of the import
             *                                              */
            //Q&A import has completed or was forced
            if (isRestricted()) {
                if (!isFeatureUnlocked("q_and_a_import")) {
                    // Import charging: the importer spends 15 credits from the wallet and toasts
                    // the amount once the spend resolves. In credit mode the user confirms through
                    // a choice dialog whose callback checks the balance again and runs the
                    // importer after the import. Otherwise the premium dialog is shown in place of
                    // the import.
                    final ProjectViewerActivity activity = (ProjectViewerActivity) getActivity();
                    Runnable importer = new Runnable() {
                        @Override
                        public void run() {
                            getWallet().spend(15.0).then(new Promise.PromiseCallback() {
                                public void showConsumedToast(Double result) {
                                    ToastHelper.makeToast(activity, activity.getString(ResourceIds.credits_consumed, 15), 0).show();
                                }

                                @Override
                                public void onPromise(Object result) {
                                    showConsumedToast((Double) result);
                                }
                            });
                        }
                    };
                    if (Monetizer.isCreditModeEnabled()) {
                        ChoiceDialog.show(activity, activity.getString(ResourceIds.consume_credits_title, 15), activity.getString(ResourceIds.import_cost_message, 15), new String[]{activity.getString(ResourceIds.button_accept), activity.getString(ResourceIds.button_decline)}, new ImportCompletionCallback(this, arguments, activity, importer));
                    } else {
                        PremiumDialogs.showEditorDialog(activity, null, activity.getString(ResourceIds.import_requires_premium), true);
                    }
                    // Returns true in both modes, so the completed or forced import is reported as
                    // handled here.
                    return true;
                }
            }
        }
        return consumed;
    }

    /**
     * Registers this controller as a menu hook and labels the current options menu at once; a null
     * activity is skipped.
     */
    protected void attachToActivity(final ProjectViewerActivity activity, Bundle state) {
        if (activity != null) {
            activity.addMenuHook(this);
            onPrepareMenu(activity.getOptionsMenu());
        }
    }

    /**
     * Subscribes to exactly the ten event types that onEvent branches on; keep this list and those
     * branches in step.
     */
    void registerEvents(ProjectViewerActivity activity) {
        EventBus.getInstance()
                .subscribe(this,
                        "edit_ambiance_soundtrack",
                        "q_and_a_import_completed",
                        "q_and_a_import_forced",
                        "edit_more_options",
                        "open_questions_menu",
                        "show_scoring_policy_selector",
                        "scoring_policy_on_created",
                        "scoring_policy_on_updated",
                        "start_rating_policy_editor",
                        "show_rating_policy_popup_menu");
    }

    void unregisterEvents(ProjectViewerActivity activity) {
        // Removes this controller from the bus, so no events are delivered until the next start
        // subscribes it again.
        EventBus.getInstance().removeListener(this);
    }
}
