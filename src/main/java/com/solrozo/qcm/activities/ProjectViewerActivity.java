package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.callback.Callback2;
import app.dialogs.ProjectViewerMoreOptionsDialog;
import app.editor.ScoringPolicyDialog;
import app.core.QEngine;
import app.core.QuasatroApp;
import app.events2.BatchResult;
import app.events2.EventBus;
import app.summary.PackageSummaryHolder;
import app.util.CommonUtils;
import app.util.DefaultPromise;
import promise.Promise;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.R;
import com.solrozo.qcm.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Project viewer and play-settings screen: shows the package summary and lets each play setting of
 * its config be changed in place. Every change is written back to the package at once.
 */
public class ProjectViewerActivity extends AbstractPreviewActivity implements EditorContext {
    static final String TAG = "ProjectViewerActivity";
    AnalyticsTracker analytics;
    Menu optionsMenu;
    final List ownerReferences = new ArrayList(), userReferences = new ArrayList();
    final com.quasatro.core.utils.Bundle extras = new com.quasatro.core.utils.Bundle();
    /**
     * Asked to prepare the options menu each time it is prepared, in the order they were added.
     */
    final ConcurrentLinkedQueue<EditorActivity.MenuPreparer> menuHooks = new ConcurrentLinkedQueue<>();

    public static void start(Context context, QPackage qPackage) {
        start(context, qPackage, false);
    }

    /**
     * Edit mode opens the viewer with ACTION_EDIT, as EditorBuilder does, so the play settings can
     * be changed; otherwise it only shows them.
     */
    public static void start(Context context, QPackage qPackage, boolean editMode) {
        Intent intent = new Intent(context, ProjectViewerActivity.class);
        intent.setAction(editMode ? Intent.ACTION_EDIT : Intent.ACTION_VIEW);
        intent.setData(Uri.parse(qPackage.getUriString()));
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isEditMode() {
        String action = getIntent().getAction();
        return Intent.ACTION_EDIT.equals(action) || Intent.ACTION_INSERT_OR_EDIT.equals(action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsTracker.getInstance(this);
        if (getIntent().getData() == null) {
            ToastHelper.makeToastFromResource(this, R.string.title_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initFromIntent(R.layout.activity_project_viewer, QuasatroApp.getUserEngine());
    }

    /**
     * In edit mode each known property row gets its own editing listener.
     */
    @Override
    protected void onControllerCreated(PackageSummaryHolder controller) {
        super.onControllerCreated(controller);
        if (!isEditMode())
            return;
        TypedValue background = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        Drawable countIcon = ContextCompat.getDrawable(this, R.drawable.ic_mode_edit_white_24dp);
        Drawable chevronIcon = ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_black_24dp_accent);
        controller.getAdapter().setOnBindListener(new PropertyBinder(this, background, controller, countIcon, chevronIcon));
    }

    @Override
    protected boolean handlePackage(QPackage qPackage, boolean showAfter) {
        setTitle(qPackage.getSummary().getTitle());
        if (collapsingToolbar != null)
            collapsingToolbar.setTitle(qPackage.getSummary().getTitle());
        return super.handlePackage(qPackage, showAfter);
    }

    /**
     * Writes the summary, config included, back to the package and tells the engine. A failure
     * only shows a toast, and the screen keeps the edited values.
     */
    public void saveEdits() {
        QPackage qPackage = getPackage();
        if (qPackage == null)
            return;
        try {
            qPackage.getSystem().save(qPackage, true);
            if (engine != null)
                engine.notifyPackageChanged(qPackage);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToastFromResource(this, R.string.title_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends the imported questions to the package and saves it. The batch result counts each
     * question added or failed.
     */
    public Promise importFrom(ImportResult result) {
        DefaultPromise promise = new DefaultPromise();
        BatchResult.BatchResultBuilder batch = new BatchResult.BatchResultBuilder();
        QPackage qPackage = getPackage();
        List qcms = result.zalmeRel;
        if (qPackage != null && qcms != null) {
            Questionnaire questionnaire = qPackage.getQuestionnaire();
            for (Object qcm : qcms) {
                try {
                    questionnaire.addQcm((Qcm) qcm);
                    batch.addItem(qcm);
                } catch (Exception e) {
                    batch.addFailure(qcm, e);
                }
            }
            saveEdits();
            refreshViews();
        }
        promise.resolve(batch.build());
        return promise;
    }

    /**
     * In edit mode the card's "more" row opens the project's options (ambiance sound,
     * protection) and its config row the scoring policy chooser; a chosen policy is written back
     * at once.
     */
    @Override
    public boolean onCardClicked(View v, QEngine controller, QPackage item) {
        if (!isEditMode() || item == null)
            return false;
        if (v.getId() == R.id.moreRow) {
            // "edit_more_options" listeners fit the sheet to the premium scheme before it shows.
            EventBus.getInstance().publish("edit_more_options", ProjectViewerMoreOptionsDialog.newInstance(this, this, null));
            return true;
        } else if (v.getId() == R.id.config) {
            ScoringPolicyDialog.newInstanceForPolicy(this, item.getSummary().getConfig().getRatingPolicyDefinition(), policy -> {
                previewController.changeRatingPolicy((com.quasatro.core.entities.RatingPolicyDefinition) policy);
                saveEdits();
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean isPermissionProtected() {
        return getQcmFile() != null && getQcmFile().getSummary().isPermissionProtected();
    }

    @Override
    public EditorSnapshotManager.SnapshotHandle getDescriptor() {
        return null;
    }

    @Override
    public List getOwnerPasswordProviders() {
        return ownerReferences;
    }

    @Override
    public QcmFile getQcmFile() {
        return getPackage() instanceof QcmFile ? (QcmFile) getPackage() : null;
    }

    @Override
    public List getUserPasswordProviders() {
        return userReferences;
    }

    @Override
    public com.quasatro.core.utils.Bundle getExtras() {
        return extras;
    }

    public boolean addMenuHook(EditorActivity.MenuPreparer hook) {
        return CommonUtils.addToQueue(menuHooks, hook, true, -1);
    }

    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * The promise of the package being loaded; it resolves with the package once it is shown.
     */
    public Promise getLoadTask() {
        return getPromise();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (EditorActivity.MenuPreparer hook : menuHooks) {
            hook.onPrepareMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lists the package's questions under the anchor.
     */
    public void showQcmMenu(View anchor, QPackage qPackage) {
        if (qPackage == null)
            return;
        PopupMenu popup = new PopupMenu(this, anchor);
        Questionnaire questionnaire = qPackage.getQuestionnaire();
        if (questionnaire != null) {
            int index = 0;
            for (Qcm qcm : questionnaire.getQcms()) {
                popup.getMenu().add(0, index, index, (index + 1) + ". " + qcm.getLabel());
                index++;
            }
        }
        popup.show();
    }

    public void showYesNoMenu(View anchor, final Callback2<Boolean> callback) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, R.string.yes);
        popup.getMenu().add(0, 0, 1, R.string.no);
        popup.setOnMenuItemClickListener(item -> {
            callback.onComplete(item.getItemId() == 1);
            return true;
        });
        popup.show();
    }

    /**
     * Offers the show-correction modes 0, 1 and 2, each under its CommonUtils label.
     */
    public void showOrderMenu(View anchor, final Callback2<Integer> callback) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int mode = 0; mode <= 2; mode++) {
            popup.getMenu().add(0, mode, mode, CommonUtils.getShowCorrectionLabel(this, mode));
        }
        popup.setOnMenuItemClickListener(item -> {
            callback.onComplete(item.getItemId());
            return true;
        });
        popup.show();
    }

    /**
     * Offers the language codes of the app's supported locales.
     */
    public void showLanguageMenu(View anchor, final Callback2<String> callback) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (String code : getResources().getStringArray(R.array.supported_locales)) {
            popup.getMenu().add(code);
        }
        popup.setOnMenuItemClickListener(item -> {
            callback.onComplete(String.valueOf(item.getTitle()));
            return true;
        });
        popup.show();
    }

    /**
     * Offers the values of the summary's "supports" extra that PlayModes reads.
     */
    public void showTypeFilter(View anchor, final Callback2<String> callback) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (String supports : new String[]{"all", "default", "quiz"}) {
            popup.getMenu().add(supports);
        }
        popup.setOnMenuItemClickListener(item -> {
            callback.onComplete(String.valueOf(item.getTitle()));
            return true;
        });
        popup.show();
    }
}
