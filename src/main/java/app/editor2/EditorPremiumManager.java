/*
 * Gates premium-only editor features: when the licence is invalid and monetization is inactive, it
 * locks question text, swaps media-bearing comment text for help prompts, and answers media and
 * soundtrack edit requests with upgrade dialogs or a reduced popup menu. One instance, created by
 * initialize, registers for activity lifecycle callbacks to hook editor page changes, and
 * subscribes to five event-bus names once the component initializer completes. Both page selection
 * and bus events funnel into refreshPage. The nested import handler attaches to a Q&A import
 * dialog, collects certificate violations per QCM and turns them into an unlock prompt.
 */
package app.editor2;

import errors.InitializationException;

import app.callback.Callback2;
import promise.Promise;
import callbacks.SoundChangeListener;

import app.core.QuasatroApp;
import app.dialog.ContentDialog;
import app.dialog.DialogHelper;
import app.dialog.ImageViewer;
import app.dialog.MessageDialog;
import app.editor.QaImportDialog;
import app.events2.Arguments;
import app.events2.EventBus;
import app.qcm.editor.QcmEditorFragment;
import res.R;
import app.util.QcmValidator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Among the lifecycle callbacks only onActivityCreated does any work; the bus side is handled in
 * onEvent.
 */
public class EditorPremiumManager implements EventBus.EventListener, Application.ActivityLifecycleCallbacks {
    /**
     * Set once by initialize; a second initialize call throws instead of replacing it.
     */
    static EditorPremiumManager instance;

    /**
     * Images open in the image viewer loading from the editor's QCM file; any other media is
     * treated as sound and opened in a content dialog. Returning false leaves the click
     * unconsumed.
     */
    private static boolean onMediaMenuItem(boolean image, final EditorActivity activity, final Qcm.Proposition proposition, MenuItem menuItem) {
        if (image) {

            ImageViewer.show(activity, QuasatroApp.createFileImageLoader(activity.getQcmFile()), proposition.getImageUri());
        } else {
            ContentDialog.show(activity, activity, proposition.getSoundUri());
        }
        return false;
    }

    /**
     * The edit item does not edit anything; it only shows the premium explanation dialog.
     */
    private static boolean onHelpMenuItem(EditorActivity activity, MenuItem menuItem) {
        showMessageDialog(activity.getString(R.string.premium_media_feature), null);
        return false;
    }

    /**
     * A null proposition makes this a no-op; otherwise the image flag picks whether the image or
     * the sound is removed from the page.
     */
    private static boolean onRemoveMenuItem(Qcm.Proposition proposition, boolean image, QcmEditorFragment page, MenuItem menuItem) {
        if (proposition != null) {
            if (image) {
                page.removeImage(proposition);
            } else {
                page.removeSound(proposition);
            }
        }
        return false;
    }

    /**
     * Application context, used for strings and drawables so no activity is held.
     */
    Context context;

    /**
     * Lifecycle callbacks are registered at once, but bus subscription waits for the component
     * initializer, so no events arrive before it completes.
     */
    private EditorPremiumManager(Application application) {
        context = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        QcmMaker.getComponentInitializer().onComplete(result -> subscribeEvents((Promise.PromiseResult) result));
    }

    /**
     * Argument slots: 0 component name, 1 proposition, 2 anchor view, 3 editor page. Nothing is
     * shown when no live EditorActivity is found.
     */
    private void showPropositionMenu(Arguments args) {
        EditorActivity activity = (EditorActivity) QcmMaker.getInstance2().getActivityOfType(EditorActivity.class);


        if (activity == null || activity.isFinishing()) return;
        final String component = args.getStringVariable(0);
        Qcm.Proposition proposition = (Qcm.Proposition) args.getVariable(1);
        View componentView = (View) args.getVariable(2);
        QcmEditorFragment page = (QcmEditorFragment) args.getVariable(3);


        PopupMenu popupMenu = new PopupMenu(activity, componentView);
        // Any component other than "images" counts as sound, e.g. "sounds" or null yields the
        // play_sound and edit_sound labels.
        final boolean image = "images".equals(component);
        MenuItem item;
        item = popupMenu.getMenu().add(activity.getString(image ? R.string.view_image : R.string.play_sound));
        item.setOnMenuItemClickListener((item1) -> onMediaMenuItem(image, activity, proposition, item1));

        item = popupMenu.getMenu().add(activity.getString(image ? R.string.edit_image : R.string.edit_sound));
        item.setOnMenuItemClickListener((item1) -> onHelpMenuItem(activity, item1));

        item = popupMenu.getMenu().add(activity.getString(R.string.remove));
        item.setOnMenuItemClickListener((item1) -> onRemoveMenuItem(proposition, image, page, item1));
        popupMenu.show();

    }

    /**
     * Does nothing unless isFeatureAvailable is true. Text locking runs first and independently;
     * the early returns below only skip the comment help prompt.
     */
    private void refreshPage(QcmEditorFragment page) {
        if (page != null && isFeatureAvailable()) {
            lockTextEditing(page);

            Qcm qcm = page.getQcm();
            if (qcm == null) return;
            Qcm.QcmEntity questionEntity = qcm.getFirstComment();
            // Example: a first comment with an empty URI map keeps its text, so only comments
            // carrying media get the locked prompt.
            if (questionEntity == null || questionEntity.getUriMap().isEmpty()) return;
            attachTextWatcher(page);
        }

    }

    /**
     * Replaces the proposal text with the locked-media prompt at once, and once more on the first
     * later text change.
     */
    private void attachTextWatcher(QcmEditorFragment page) {

        final TextView textView = (TextView) page.findViewById(R.id.proposalText);
        if (textView != null) {

            Runnable updater =  (() -> setupHelpText(textView));
            updater.run();
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher removes itself before re-running the updater, because setText
                    // inside setupHelpText would otherwise fire onTextChanged again and recurse;
                    // edits after that first change are not overwritten.
                    textView.removeTextChangedListener(this);
                    updater.run();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Questions whose "quasatro_text_engine" extra is missing or "default" stay editable. Any other
     * engine value makes the field read-only and replaces its text with a help prompt.
     */
    private void lockTextEditing(QcmEditorFragment page) {
        // getOrCreateQuestion may give null, which leaves the field untouched.
        Qcm.QcmEntity question = page.getOrCreateQuestion();
        if (question == null || Objects.equals(question.getExtras().getString("quasatro_text_engine", "default"), "default"))
            return;

        EditText questionText = page.getQuestionInput();

        // TYPE_NULL plus removing focusability stops the keyboard and touch focus, so the field
        // only reacts to the click listener set in setupHelpField.
        questionText.setInputType(InputType.TYPE_NULL);
        questionText.setSingleLine(false);
        questionText.setFocusableInTouchMode(false);
        questionText.setFocusable(false);

        // The prompt text and icon are applied 500 ms later through the view's message queue, not
        // in this call.
        questionText.postDelayed(() -> setupHelpField(questionText), 500);

    }

    /**
     * Must run once before the manager does anything; calling it again throws
     * InitializationException.
     */
    public static EditorPremiumManager initialize(Application application) {
        if (instance != null)
            throw new InitializationException("The component is already initialized, please use ProUpgradeInviteManager.getInstance() to get the initialized instance");
        instance = new EditorPremiumManager(application);
        return instance;
    }

    /**
     * Click handler for the locked comment text: feature name followed by the media details.
     */
    private void onHelpLinkClick(View view) {
        showMessageDialog(context.getString(R.string.premium_media_feature) + "\n\n" + context.getString(R.string.premium_question_media_details), null);
    }

    /**
     * The HTML resource is rendered to styled text, the help icon is placed at the end, and
     * clicking anywhere on the view opens the explanation dialog.
     */
    private void setupHelpText(TextView textView) {
        textView.setGravity(Gravity.LEFT);
        Spanned question = Html.fromHtml(textView.getContext().getString(R.string.comment_media_locked));
        textView.setText(question);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.helpIcon), null);
        textView.setOnClickListener(this::onHelpLinkClick);
    }

    /**
     * Click handler for the locked question field; it explains the text engine restriction.
     */
    private void onMediaHelpClick(View view) {
        showMessageDialog(context.getString(R.string.premium_media_feature) + "\n\n" + context.getString(R.string.premium_text_engine_details), null);
    }

    private void setupHelpField(EditText questionText) {
        QuasatroViewUtils.setTextSizeFromDimen(questionText, R.dimen.textSize);
        questionText.setText(Html.fromHtml(context.getString(R.string.question_text_engine_locked)));
        questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.helpIcon), null);
        questionText.setOnClickListener(this::onMediaHelpClick);
    }

    /**
     * The promise result is ignored, so subscription happens whatever status the initializer
     * finished with.
     */
    private void subscribeEvents(Promise.PromiseResult result) {

        EventBus.getInstance().subscribe(this,
                "most_suitable_view_found",
                "qcm_page_removed",
                "edit_proposition_media",
                "edit_ambiance_soundtrack",
                "editor.signal");

    }

    /**
     * which of -1 (the platform's positive-button code) opens the billing product screen; any
     * other value opens the premium features page. The caller's listener, if any, is notified
     * afterwards with the same arguments.
     */
    private static void onBillingDialogResult(FragmentActivity context, MessageDialog.ButtonListener listener, MessageDialog messageDialog, int which) {
        if (which == -1) {
            BillingProductActivity.start(context);
        } else {
            MarkdownActivity.startWithTitle(context, null, context.getString(R.string.premium_features_title));
        }
        if (listener != null) listener.onClick(messageDialog, which);
    }

    /**
     * True means restrictions apply: licence invalid and monetization inactive. refreshPage and
     * onEvent act only in that case.
     */
    private boolean isFeatureAvailable() {
        return QcmMaker.getInstance2().isLicenceInvalid() && !Monetizer.isMonetizationActive();
    }

    /**
     * Static so nested handlers can call it. Returns null without showing anything when no
     * FragmentActivity is found; otherwise appends the upgrade invitation to the message and
     * offers two buttons routed to onBillingDialogResult.
     */
    public static MessageDialog showMessageDialog(String messageDialog, MessageDialog.ButtonListener buttonListener) {
        FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance2().getActivityOfType(FragmentActivity.class);
        if (activity == null) return null;


        return DialogHelper.buildDialog(activity, R.drawable.dialogIcon, activity.getString(R.string.categoryPremium),
                messageDialog +
                        "\n\n" +
                        activity.getString(R.string.premium_upgrade_invite), new String[]{
                        activity.getString(R.string.restart),
                        activity.getString(R.string.learn_more)
                }, (dialog, which) -> onBillingDialogResult(activity, buttonListener, dialog, which));


    }


    /**
     * Editor activities get a page listener so restrictions are reapplied to each page as it is
     * selected.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof EditorActivity) {
            EditorActivity editor = (EditorActivity) activity;
            editor.addPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    QcmEditorFragment page = (QcmEditorFragment) editor.getPage(position);
                    if (page != null) {
                        refreshPage(page);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns true only for the soundtrack and proposition-media events; all others return false.
     * Nothing runs while restrictions do not apply.
     */
    @Override
    public boolean onEvent(String name, Arguments arguments) {

        if (!isFeatureAvailable()) return false;
        if ("editor.signal".equals(name)) {
            String signal = null;
            // Slot 1 carries the signal name and slot 2 the import dialog; a missing or wrongly
            // typed slot leaves the signal ignored.
            if (arguments.isVariableDefined(1))
                signal = arguments.getStringVariable(1);
            if ("request_q_and_a_import".equals(signal)) {
                QaImportDialog qaImportDialog = null;
                if (arguments.isVarInstanceOf(2, QaImportDialog.class))
                    qaImportDialog = (QaImportDialog) arguments.getVariable(2);

                if (qaImportDialog != null) {
                    // A new handler per import request, so its violation list starts empty for
                    // each import.
                    new QcmImportHandler().attachTo(qaImportDialog);
                }
            }
            return false;
        } else if (Monetizer.isMonetizationActive())
            return false;
        else if ("qcm_page_removed".equals(name)) {
            // Slot 1 is the removed page index, slot 3 the snackbar, slot 4 the editor activity;
            // without a Snackbar in slot 3 nothing is hooked.
            final int page = arguments.getIntVariable(1);

            Object snackbarObject = arguments.getVariable(3);
            final EditorActivity activity = (EditorActivity) arguments.getVariable(4);
            if (snackbarObject instanceof Snackbar) {
                Snackbar snackbar = (Snackbar) snackbarObject;
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback() {
                    @Override
                    public void onDismissed(Object objects2, int event) {

                        onSnackbarDismissed((Snackbar) objects2, event);
                    }

                    public void onSnackbarDismissed(Snackbar transientBottomBar, int event) {
                        // Only dismissal through the snackbar's action button refreshes; timeouts,
                        // swipes and other dismissals do nothing.
                        if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            // The page is looked up again by the index captured at removal time,
                            // since the fragment may differ now.
                            QcmEditorFragment fragment = (QcmEditorFragment) activity.getPage(page);
                            if (fragment != null) {
                                fragment.addCompletionCallback(new Callback2() {
                                    public void handleResult(Boolean aBoolean) {

                                        refreshPage(fragment);
                                        // The callback removes itself so later completions of the
                                        // same fragment don't refresh again.
                                        fragment.removeCompletionCallback(this);
                                    }

                                    @Override
                                    public void onComplete(Object o) {
                                        handleResult((Boolean) o);
                                    }
                                });
                            }
                        }

                    }

                });
            }
            return false;
        } else if ("most_suitable_view_found".equals(name)) {
            final QcmEditorFragment page = (QcmEditorFragment) arguments.getVariable(0);
            arguments.getVariable(1);


            refreshPage(page);

            return false;
        } else if ("edit_ambiance_soundtrack".equals(name)) {
            showMessageDialog(context.getString(R.string.premium_soundtrack_feature) + "\n\n" + context.getString(R.string.premium_soundtrack_details), null);
            return true;
        } else if ("edit_proposition_media".equals(name)) {

            showPropositionMenu(arguments);


            return true;

        } else {

            // Fallback for event names not matched above.
            showMessageDialog(context.getString(R.string.premium_media_feature), null);
            return false;
        }


    }

    /**
     * Import hook: applyImportChecks records certificate violations per QCM, validateZalmeRel
     * rejects the list if any were recorded, and onImportError turns that rejection into an unlock
     * dialog.
     */
    static class QcmImportHandler implements QcmValidator.PropositionListener, QcmCertificateUtils.ViolationHandler {
        boolean premiumChecked = false;
        /**
         * Raw list of QcmViolation objects reported through onViolation; it grows across all QCMs
         * of one import and is never cleared.
         */
        List premiumFeatures = new ArrayList();
        /**
         * Adapters that let the import dialog call this handler's methods through its own hook
         * types.
         */
        QaImportDialog.ErrorHandler errorHandler = (thrown, uri, entity) -> onImportError(thrown, uri, entity);
        SoundChangeListener listFilter = input -> validateZalmeRel((List) input);
        SoundChangeListener qcmFilter = input -> applyImportChecks((Qcm) input);
        /**
         * Set by attachTo; onImportError and ImportDialogListener build dialogs on it, so attachTo
         * must run first.
         */
        FragmentActivity activity;
        QcmImportHandler() {

        }

        // Rejects the imported list when premium-only features were reported
        private List validateZalmeRel(List zalmeRel) {
            // Example: one recorded violation throws with reason "prime_feature_not_supported" and
            // a ValidationException carrying a one-element violation array; with none, the list
            // passes through unchanged.
            if (!premiumFeatures.isEmpty())
                throw new InitializationException("The retrieved QCM list contains premium feature that are not supported", "prime_feature_not_supported", new QcmCertificateUtils.ValidationException(null, (QcmCertificateUtils.QcmViolation[]) premiumFeatures.toArray(new QcmCertificateUtils.QcmViolation[premiumFeatures.size()])));
            return zalmeRel;
        }

        /**
         * Exceptions from validateQcm are printed and swallowed, so the QCM always passes through;
         * violations still reach onViolation and are rejected later by validateZalmeRel.
         */
        private Qcm applyImportChecks(Qcm input) {
            try {

                QcmCertificateUtils.validateQcm(input, this);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return input;
        }

        /**
         * Unwraps the ValidationException from validateZalmeRel's InitializationException. Returns
         * true only when the unlock dialog was shown; other errors are left to other handlers.
         */
        private boolean onImportError(Throwable thrown, Uri uri, int entity) {
            Throwable cause = null;


            // Example: the InitializationException thrown by validateZalmeRel is unwrapped to its
            // ValidationException; a bare ValidationException is used as is; anything else returns
            // false.
            if (thrown instanceof InitializationException && thrown.getCause() instanceof QcmCertificateUtils.ValidationException) {
                cause = thrown.getCause();
            } else
                cause = thrown;

            if (cause instanceof QcmCertificateUtils.ValidationException) {
                QcmMaker.getAnalytics().logError("prime_import", cause);
                final QcmCertificateUtils.ValidationException error = (QcmCertificateUtils.ValidationException) cause;
                // Unlock and cancel buttons, stacked; ImportDialogListener keeps the error so the
                // unlock path can load matching premium items.
                DialogHelper.buildDialog(activity, R.drawable.importIcon, activity.getString(R.string.app_name),
                        activity.getString(R.string.premium_import_message),
                        new String[]{
                                activity.getString(R.string.unlock), activity.getString(R.string.cancel)
                        },
                        new ImportDialogListener(this,  error)
                ).clearAction().setForceStackButtons(true);

                return true;
            } else return false;

        }

        @Override
        public void onViolation(Throwable e) {
            // Assumes every reported throwable is a QcmViolation; another type would fail the
            // cast.
            addPremiumFeature((QcmCertificateUtils.QcmViolation) e);
        }

        @Override
        public void onEntityChecked(Qcm.QcmEntity entity, boolean single) {

            com.quasatro.core.utils.Bundle extras = entity.getExtras();


            // Entities produced by the "qxt-parser" that carry a text engine extra are reset to
            // "default", so lockTextEditing later leaves them editable.
            if (extras != null &&
                    Objects.equals(extras.getString("input_by"), "qxt-parser") &&
                    extras.containsKey("quasatro_text_engine"))
                extras.put("quasatro_text_engine", "default");

        }

        /**
         * Stores the activity before registering hooks, because the error handler's dialog needs
         * it.
         */
        public void attachTo(QaImportDialog qaImportDialog) {
            this.activity = qaImportDialog.getActivity();
            qaImportDialog.addEntityListener(this);
            qaImportDialog.addErrorHandler(errorHandler);
            qaImportDialog.addListFilter(listFilter);
            qaImportDialog.addQcmFilter(qcmFilter);
        }


        public void addPremiumFeature(QcmCertificateUtils.QcmViolation e) {

            premiumFeatures.add(e);
        }
    }

}
