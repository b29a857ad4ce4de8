/*
 * Hosts a paged questionnaire editor in which each Qcm of the questionnaire gets its own
 * EditorPagerAdapter page. The shared static editingFile, the questionnaire and a drawer dashboard
 * are kept in step with the pages. initContent runs QuestionnaireLoadTask, which gets the
 * questionnaire from the intent, a snapshot or saved instance state, fills the pager and picks a
 * start page. Page changes go through onPageSelected, which pauses and resumes editor fragments,
 * saves an editor snapshot and pulls the user back to an incomplete page. Saving runs as
 * DocumentFactory tasks that report progress through a snackbar or a dialog. Signatures
 * (initialSignature, editingSignature) and the lists of pending resource URIs (pendingDeletes,
 * pendingAdds) carry the change state between saves, commits and activity recreation.
 */
package com.android.quasatro.creator.activities;

import core.AudioPlayerFactory;
import app.callback.Callback2;
import async.Dialog2;
import common.PageController;
import promise.Promise;
import app.interfaces.PropositionContainer;

import background.BackgroundTask;

import app.dialog.AlertDialogs;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import editor.DocumentFactory;

import app.events2.EventBus;

import ads.AdConfig;

import app.editor.QaImportDialog;

import app.qcm.ui.MediaUtils;
import app.qcm.ui.QcmSearchAdapter;

import app.storage.MemoryCache;

import editor.adapters.EditorPagerAdapter;

import ui.decor.PopupHelper;
import ui.decor.SearchViewHelper;

import progress.ConfirmationOptions;
import progress.ProgressIndicator;
import progress.SnackbarIndicator;

import app.qcm.editor.QcmEditorFragment;

import res.CommonStringRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import app.store.task.SignatureCheckTask;

import screens.BaseActivity;

import app.pager.scroll.PageScroller;

import app.editing.SelectableEditor;

import tasks.Executor;
import tasks.Task;

import app.util2.DeviceUtils;
import app.util2.DialogUtils;
import app.util2.ScreenUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.util.CommonUtils;
import app.util.PackageMediaDataSource;
import utils.ProgressStage;
import app.util.PromiseWaiter;
import app.util.QcmValidator;
import app.util.ResultPromise;
import app.util.TaskPromise;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.app.editor.DraftStorage;
import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.app.editor.EditorRegistry;
import com.android.quasatro.core.app.editor.EditorSession;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.android.quasatro.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.quasatro.creator.pages.EditorDashBoard;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.MockUps;
import com.quasatro.core.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EditorActivity extends BaseActivity implements EditorDashBoard.ItemListener,
        ViewPager.OnPageChangeListener, SelectableEditor, QcmProvider, AudioPlayerFactory, View.OnClickListener,
        PageController, EditorSession {
    /**
     * Static, so it outlives one activity instance: readQuestionnaire and setEditingFile assign
     * it, onDestroy clears it only when finishing, and isStaticEditing compares its URI with the
     * intent data to reuse it after recreation.
     */
    static QcmFile editingFile;
    /**
     * Bundle keys under which onSaveInstanceState stores pendingDeletes and pendingAdds;
     * fetchQuestionnaire reads both back into those lists when restoring.
     */
    public static String RESOURCES_TO_DELETE_KEY = "globalResourceToDelete";
    public static String RESOURCES_TO_APPEND_KEY = "globalResourceToAppend";
    /**
     * Non-null only when the activity is recreated; isRestoring() is derived from it, and
     * fetchQuestionnaire and QuestionnaireLoadTask read their restored values from it.
     */
    private Bundle savedState;
    /**
     * Loaded lazily by getTestRunners from the "test_runner_list" extra; elements are cast to
     * EditorBuilder.PendingLaunch where used.
     */
    List testRunners;
    EditorSnapshotManager.SnapshotHandle snapshotHandle;
    private Menu optionsMenu;
    ViewPager viewPager;
    EditorPagerAdapter pageAdapter;
    PageScroller pageScroller;
    Questionnaire questionnaire;
    EditorDashBoard dashboard;
    FloatingActionButton saveFab;
    Button nextButton, previousButton;
    /**
     * initialSignature is the signature seen when the file was opened or restored, and it goes
     * unchanged into createCommitRequest; editingSignature moves forward after each non-cancel
     * save and is what hasChanges and onSaveResult compare against.
     */
    private String initialSignature;
    private String editingSignature;
    TextView pageNumberView;
    /**
     * onSaveInstanceState parcels the questionnaire only when its toString() length is below this;
     * larger ones are left out and are read again from the file on recreation.
     */
    final int MAX_SAVED_LENGTH = 150000; // length of maximum questionnaire content to save
    /**
     * Listeners registered through addPageChangeListener before viewPager exists wait here until
     * onPostCreate attaches them to the pager and clears the list.
     */
    final List pageListeners = new ArrayList();
    /**
     * Iterated by onPrepareOptionsMenu while other code may add or remove preparers; the
     * concurrent queue's weakly consistent iterator does not throw ConcurrentModificationException
     * in that case.
     */
    final ConcurrentLinkedQueue menuListeners = new ConcurrentLinkedQueue();
    private long savedChangeTime = 0L;
    /**
     * Resource URIs queued for deletion and for addition; both are saved in instance state, and
     * pendingDeletes is handed to the save task by createSaveRequest.
     */
    final List pendingDeletes = new ArrayList(), pendingAdds = new ArrayList();
    /**
     * resultReceived makes the next onStart skip its page repositioning after onActivityResult;
     * lastSavedCommitted records whether the latest save was a commit and decides whether
     * createSaveRequest drops the signature; saveOnExit makes createSaveRequestFor request a
     * commit for every action.
     */
    boolean resultReceived = false, lastSavedCommitted = true, saveOnExit = true, saveRequested = false;
    final com.quasatro.core.utils.Bundle editorMetadata = new com.quasatro.core.utils.Bundle();
    /**
     * Both indices start at -1; onPageSelected treats a negative currentPageIndex as "no previous
     * page" and shifts the old value into previousPageIndex at its end.
     */
    int previousPageIndex = -1;
    /**
     * Counts onStart passes that were not caused by an activity result; it is persisted, and while
     * it is 0 onStart moves to the first page of the trailing run of invalid pages.
     */
    int startCount = 0;
    boolean exitConfirmed = false;
    int currentPageIndex = -1;
    /**
     * One shared instance, so next() can cancel a pending delayed scroll with removeCallbacks
     * before posting a new one; repeated taps therefore scroll once and not several times.
     */
    private Runnable scrollNextRunnable = new Runnable() {
        @Override
        public void run() {
            pageScroller.scrollNext();
        }
    };
    /**
     * -1 means not measured yet; updatePageIndicator records the view's original pixel size on its
     * first run so it can shrink the text by 8 px for four-digit counts and later restore it.
     */
    float pageNumberTextSize = -1;

    /**
     * Delegates to the adapter; onItemDelete checks the result for null before using it.
     */
    @Override
    public QcmEditorFragment getEditorFragment(int position) {
        return pageAdapter.getFragment(position);
    }

    /**
     * Opens the file named by the intent data and builds the questionnaire in a fixed order: open
     * the file, unlock it, record signatures, then apply snapshot content, then saved instance
     * state. With no intent data it returns MockUps.questionnaire7() and leaves editingFile and
     * the signatures untouched.
     */
    final Questionnaire readQuestionnaire() throws QException {
        Intent editingIntent = getIntent();
        if (editingIntent.getData() == null) {
            return MockUps.questionnaire7();
        }

        EditorBuilder.EditorAuthor author;
        // A bad or unreadable "editor_author" parcelable is logged and treated as no author, so
        // the file is still opened.
        if (getIntent().hasExtra("editor_author")) {
            try {
                author = (EditorBuilder.EditorAuthor) getIntent().getParcelableExtra("editor_author");
            } catch (Exception e) {
                e.printStackTrace();
                author = null;
            }
        } else {
            author = null;
        }
        final String uri = editingIntent.getDataString();
        Bundle arguments = editingIntent.getExtras();
        boolean restoredFromSnapshot = false;
        boolean restoreIfSnapshotExists;
        String userPassword;
        String ownerPassword = null;

        // Without extras both passwords stay null and no snapshot restore is attempted.
        if (arguments != null) {
            userPassword = arguments.getString("userPassword");
            ownerPassword = arguments.getString("ownerPassword");
            restoreIfSnapshotExists = arguments.getBoolean("restore_from_snapshot_if_exists");
        } else {
            userPassword = null;
            restoreIfSnapshotExists = false;
        }

        // Replaces the static editingFile; every later use of getEditingFile in this activity
        // works on this instance.
        editingFile = Quasatro.edit(uri, author, ownerPassword, 63);

        // Unlocking is attempted only when a non-empty user password was passed, the file is
        // encryption protected and the protection is still closed, so an opened file is not
        // unlocked twice.
        if (!StringUtils.isEmpty(userPassword)
                && editingFile.isEncryptionProtected()
                && !editingFile.isEncryptionProtectionOpened()) {
            editingFile.openEncryptionProtection(userPassword);
        }

        // Both signatures start from the same value taken from the freshly read questionnaire, and
        // the update time becomes the baseline passed later to createCommitRequest.
        initialSignature = editingSignature = (questionnaire = editingFile.getQuestionnaire()).getLastComputedSignature();
        savedChangeTime = questionnaire.getUpdatedAtTimeStamp();

        // Snapshot content replaces the file's qcms. For example, a snapshot with 5 qcms whose
        // last one is blank has that trailing blank removed from the getZalmeRel list before
        // setQcms, and the snapshot's editing metadata is merged into editorMetadata when
        // non-empty.
        if (restoreIfSnapshotExists) {
            EditorSnapshotManager.SnapshotHandle snapshotHandle = getSnapshotHandle();
            if (snapshotHandle != null) {
                EditorSnapshotManager.EditorSnapshot snapshot = snapshotHandle.getSnapshot(this);
                if (snapshot != null) {
                    int count = snapshot.getQcmCount();
                    if (count > 0) {
                        List zalmeRel = snapshot.getZalmeRel();
                        restoredFromSnapshot = true;
                        if (((Qcm) zalmeRel.get(count - 1)).isBlank()) {
                            zalmeRel.remove(count - 1);
                        }
                        questionnaire.setQcms(snapshot.getZalmeRel());
                        AbstractMap metaDatas = snapshot.getEditingMetaData();
                        if (metaDatas != null && !metaDatas.isEmpty()) {
                            editorMetadata.putAll(metaDatas);
                        }
                    }
                }
            }
        }

        // Saved instance state is consulted only when no snapshot was applied, so a snapshot
        // restore takes precedence over the parceled questionnaire; a saved questionnaire replaces
        // both the field and the file's copy.
        if (isRestoring() && !restoredFromSnapshot && savedState.containsKey("questionnaire")) {
            Questionnaire saved = (Questionnaire) savedState.getParcelable("questionnaire");
            if (saved != null) {
                editingFile.setQuestionnaire(questionnaire = saved);
            }
        }

        return questionnaire;
    }

    /**
     * Removes the current page with an undo snackbar and returns the fragment that was removed or
     * reset, or null when the current index is not backed by a questionnaire entry (such as a
     * trailing blank page). A lone page, or a first page followed by an empty page, is reset in
     * place and keeps a copy of its Qcm for undo. One of the last two pages is recreated after the
     * scroll ends. Any other page is recreated at once.
     */
    private QcmEditorFragment removeCurrentPage() {
        int pageIndex = viewPager.getCurrentItem();
        if (questionnaire != null && pageIndex < questionnaire.getQuestionCount()) {
            boolean reinsert = false;
            QcmEditorFragment removed;
            Qcm qcm;
            // With one page there is nothing to scroll to, so the page is emptied with reset() and
            // a copy of its Qcm is kept for restorePage.
            if (pageAdapter.getCount() <= 1) {
                removed = pageAdapter.getFragment(0);
                qcm = Qcm.copy(questionnaire.getQcm(0));
                if (removed != null) {
                    removed.reset();
                }
            } else {
                removed = pageAdapter.getFragment(pageIndex);
                // Example: with 5 pages, indices 3 and 4 take this branch; the page is rebuilt in
                // onScrollEnded, once the pager has finished moving, through the scroll-end
                // listener.
                if (pageIndex >= pageAdapter.getCount() - 2) {
                    qcm = questionnaire.getQcm(pageIndex);
                    pageScroller.setOnScrollEndListener((pager, state, currentItem, offset) ->
                            onScrollEnded(pageIndex, pager, state, currentItem, offset));
                    reinsert = true;
                } else if (pageIndex == 0) {
                    QcmEditorFragment next = pageAdapter.getFragment(pageIndex + 1);
                    if (next != null && !next.hasContent()) {
                        qcm = Qcm.copy(questionnaire.getQcm(0));
                        pageAdapter.getFragment(0).reset();
                    } else {
                        qcm = questionnaire.getQcm(pageIndex);
                        recreatePage(pageIndex);
                        reinsert = true;
                    }
                } else {
                    qcm = questionnaire.getQcm(pageIndex);
                    recreatePage(pageIndex);
                    reinsert = true;
                }
            }

            // Effectively final copies so the anonymous undo and dismiss callbacks can capture the
            // branch results.
            boolean finalReinsert = reinsert;
            QcmEditorFragment removedPage = removed;
            Qcm removedQcm = qcm;
            Snackbar snackbar = Snackbar.make(nextButton, getString(StringIds.H0), 7000)
                    .setAction(getString(StringIds.o), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reinserted pages go back at their old index through insertPage;
                            // reset pages are refilled with restorePage followed by an explicit
                            // adapter notification. Both then show the page and refresh the
                            // dashboard and indicator.
                            if (finalReinsert) {
                                pageAdapter.insertPage(pageIndex, removedPage, removedQcm);
                            } else {
                                pageAdapter.restorePage(removedPage, removedQcm);
                                pageAdapter.notifyDataSetChanged();
                            }
                            viewPager.setCurrentItem(pageIndex, true);
                            dashboard.refresh();
                            updatePageIndicator();
                        }
                    });

            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar dismissed, int event) {
                    // Resources of the removed Qcm are queued for deletion only on timeout, swipe
                    // or a newer snackbar; tapping undo gives DISMISS_EVENT_ACTION, so the
                    // resources are kept.
                    if (event == DISMISS_EVENT_CONSECUTIVE || event == DISMISS_EVENT_TIMEOUT
                            || event == DISMISS_EVENT_SWIPE) {
                        addResourcesToDelete(removedQcm.getResourceUris());
                        if (event != DISMISS_EVENT_TIMEOUT) {
                            ToastHelper.makeToastFromResource(EditorActivity.this, StringIds.P0, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            snackbar.show();

            // Published on the EventBus with the removed Qcm, its index, the fragment and the
            // snackbar, so subscribers can react to the removal or control the snackbar.
            postSignal("qcm_page_removed", qcm, pageIndex, removed, snackbar, this);
            updatePageIndicator();
            return removed;
        }
        ToastHelper.makeToastFromResource(this, StringIds.m1, Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Runs only when the current page validates; if there is no previous fragment or it has
     * content, the current page is deleted through deleteCurrentPage, otherwise the pager scrolls
     * back to the empty previous page.
     */
    private void navigatePrevious() {
        if (getCurrentPageItem().validate()) {
            QcmEditorFragment previous = getPreviousPage();
            if (previous == null || previous.hasContent())
                deleteCurrentPage();
            else
                pageScroller.scrollPrevious();
        } else {
            showNoPageSnackbar();
        }
    }

    /**
     * Sums the change counts of every page's resource snapshot: live fragments build a fresh
     * snapshot, pages without a fragment use the adapter's stored one, and pages with neither add
     * nothing. Returns 0 before the adapter exists.
     */
    private int countChanges() {
        if (pageAdapter == null)
            return 0;

        int changes = 0;
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            QcmEditorFragment fragment = pageAdapter.getFragment(i);
            if (fragment != null) {
                changes += fragment.createResourceSnapshot().countChanges();
            } else {
                QcmEditorFragment.ResourceSnapshot rs = pageAdapter.getSnapshot(i);
                if (rs == null)
                    continue;

                changes += rs.countChanges();
            }
        }

        return changes;
    }

    /**
     * Mirror of navigatePrevious for the following page: a missing or non-empty next page is
     * deleted through deleteNextPage, an empty one is scrolled to.
     */
    private void navigateNext() {
        if (getCurrentPageItem().validate()) {
            QcmEditorFragment next = getNextPage();
            if (next == null || next.hasContent())
                deleteNextPage();
            else
                pageScroller.scrollNext();
        } else {
            showNoPageSnackbar();
        }
    }

    /**
     * Reloads the page in the adapter and refreshes the dashboard, so the drawer list matches the
     * rebuilt page.
     */
    private QcmEditorFragment recreatePage(int index) {
        QcmEditorFragment created = pageAdapter.reload(viewPager, index);
        dashboard.refresh();
        return created;
    }

    /**
     * Returns the EventBus publish result; onCancellationResult uses it to decide whether to
     * continue leaving the editor.
     */
    private boolean postSignal(String name, Object... args) {
        return EventBus.getInstance().publish(name, args);
    }

    private void showNoPageSnackbar() {
        Snackbar.make(saveFab, getString(StringIds.R), Snackbar.LENGTH_LONG)
                .setAction(getString(StringIds.U2), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .show();
    }

    /**
     * Exit path used by back and home: commits through saveWithProgress(false), then hands the
     * result pair to onCancellationResult. A failure reaches onSaveFailed, which opens the cancel
     * dialog with a save option when the commit detected outside changes.
     */
    private Promise confirmExit() {
        return saveInBackground()
                .then(pair -> onCancellationResult((Pair) pair))
                .catchError(error -> onSaveFailed((Throwable) error));
    }

    private Promise saveInBackground() {
        return saveWithProgress(false);
    }

    /**
     * Returns the positions of qcms that fail quiet validation; for example [valid, blank, valid,
     * blank] gives [1, 3].
     */
    private List<Integer> findBlankQcmIndices() {
        List<Integer> indices = new ArrayList<>();
        int index = 0;
        for (Qcm qcm : questionnaire.getQcms()) {
            if (!QcmValidator.isQcmValidQuietly(qcm))
                indices.add(index);

            index++;
        }

        return indices;
    }

    /**
     * Runs createCommitRequest behind a ProgressIndicator anchored on saveFab. On success
     * onSaveSuccess marks the save committed and flushes the snapshot; errors go to
     * handleCommitError.
     */
    private Promise saveWithProgress(boolean deleteSourceOnly) {
        return DocumentFactory.showTaskWithSnackbar(this,
                new ProgressIndicator(),
                saveFab,
                1000L,
                -1,
                () -> createCommitRequest(deleteSourceOnly),
                getString(StringIds.F),
                getString(StringIds.u1),
                null
        ).then(pair -> onSaveSuccess((Pair) pair))
                .catchError(error -> handleCommitError((Throwable) error));
    }

    /**
     * PLAY saves behind a blocking progress dialog; every other action uses a non-blocking
     * snackbar indicator.
     */
    private Promise saveWithAction(SaveAction action) {
        return startSave(action, action == SaveAction.PLAY);
    }

    /**
     * Starts a save for the action with the chosen progress UI and returns its promise. The
     * snackbar variant offers a details action whose dialog, when closed before the save ends,
     * shows a waiting snackbar that is dismissed when the save completes. A busy executor surfaces
     * as IllegalStateException and gets its own message; both failure paths return an already
     * failed promise instead of throwing.
     */
    private Promise startSave(SaveAction action, boolean blocking) {
        try {
            Dialog2 progress;
            if (blocking) {
                progress = new ProgressIndicator();
            } else {
                Snackbar snackbar = Snackbar.make(saveFab, StringIds.v1, Snackbar.LENGTH_INDEFINITE);
                SnackbarIndicator indicator = new SnackbarIndicator(snackbar);
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onShown(Snackbar shown) {
                        shown.setAction(StringIds.b3, view -> showDetails(indicator, view));
                    }

                    private void showDetails(SnackbarIndicator indicator, View view) {
                        showSavingDialog(false).setOnButtonClickListener((dialog, which) ->
                                onDetailsClosed(indicator, dialog, which));
                    }

                    private void onDetailsClosed(SnackbarIndicator indicator, MessageDialog dialog, int which) {
                        Promise savePromise = indicator.getPromise();
                        if (savePromise != null && !savePromise.isCompleted()) {
                            Snackbar waiting = Snackbar.make(saveFab, StringIds.f1, Snackbar.LENGTH_INDEFINITE);
                            waiting.show();
                            savePromise.whenComplete(result -> {
                                if (waiting.isShown()) {
                                    waiting.dismiss();
                                }
                            });
                        }
                    }
                });
                progress = indicator;
            }

            // resources appended again are no longer to be deleted
            if (!pendingDeletes.isEmpty()) {
                Iterator iterator = getResourcesToAppend().iterator();
                while (iterator.hasNext()) {
                    String uri = (String) iterator.next();
                    pendingDeletes.remove(uri);
                    if (pendingDeletes.isEmpty())
                        break;
                }
            }

            // The save runs createSaveRequestFor(action), and reportSlowSave is passed as a
            // callback to DocumentFactory; results go to onSaveResult and errors to
            // handleSaveError. The "edit_saving" signal carries the promise, whether it is a PLAY
            // save, and the progress UI.
            Promise savePromise = DocumentFactory.showTaskWithSnackbar(this, progress, saveFab, 1000L, 0,
                    () -> createSaveRequestFor(action), getString(StringIds.f1), getString(StringIds.v1),
                    () -> reportSlowSave())
                    .then(pair -> onSaveResult(action, (Pair) pair))
                    .catchError(error -> handleSaveError((Throwable) error));
            postSignal("edit_saving", savePromise, action == SaveAction.PLAY, this, progress);
            return savePromise;
        } catch (IllegalStateException e) {
            ToastHelper.makeToastFromResource(this, StringIds.q1, Toast.LENGTH_SHORT).show();
            return ResultPromise.newFailedPromise(e);
        } catch (Exception e) {
            ToastHelper.makeToastFromResource(this, StringIds.m1, Toast.LENGTH_SHORT).show();
            return ResultPromise.newFailedPromise(e);
        }
    }

    /**
     * Scans from the last page down for a live fragment with a valid Qcm; for example, pages 0–4
     * where page 2 is the highest valid one give 2. With no such page the current index is
     * returned.
     */
    private int lastNonEmptyPageIndex() {
        for (int i = pageAdapter.getCount() - 1; i >= 0; i--)
            if (pageAdapter.getFragment(i) != null && pageAdapter.getFragment(i).isQcmValid())
                return i;
        return viewPager.getCurrentItem();
    }

    /**
     * Sets the shared static file that later instances reuse when isStaticEditing matches its URI
     * with the intent data.
     */
    public static void setEditingFile(QcmFile editingFile) {
        EditorActivity.editingFile = editingFile;
    }

    private QcmEditorFragment getNextPage() {
        return pageAdapter.getFragment(viewPager.getCurrentItem() + 1);
    }

    /**
     * confirmSaving adds a third button and a different message. The neutral choice saves with
     * CANCEL behind a blocking dialog and finishes after success. The negative choice flushes the
     * editor snapshot and finishes whether that succeeds or not. The positive choice only shows a
     * toast and stays in the editor.
     */
    private void showCancelDialog(boolean confirmSaving) {
        String[] buttons = {getString(StringIds.d), getString(StringIds.c3)};
        String[] confirmSavingButtons = {getString(StringIds.d), getString(StringIds.c3), getString(StringIds.e3)};
        String message = getString(confirmSaving ? StringIds.B : StringIds.A);

        AlertDialogs dialog = AlertDialogs.show(
                this,
                CommonStringRes.n,
                getString(StringIds.c3),
                message,
                confirmSaving ? confirmSavingButtons : buttons,
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                startSave(SaveAction.CANCEL, true)
                                        .then(ignored -> finish());
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                ToastHelper.makeToastFromResource(EditorActivity.this, StringIds.w0, Toast.LENGTH_SHORT).show();
                                flushEditorState()
                                        .whenComplete(result -> finish());
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ToastHelper.makeToastFromResource(EditorActivity.this, StringIds.y, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
        );

        // The signal carries the dialog, so subscribers can act on it after it is shown.
        postSignal("edit_cancellation", this, confirmSaving, Boolean.FALSE, dialog);
    }

    /**
     * Shows a checkable dialog whose key includes the editing URI; callers treat a null return as
     * "not shown" and leave immediately. Dismissing a shown dialog calls the superclass
     * onBackPressed directly, because this class's override would start confirmExit and another
     * save.
     */
    private MessageDialog showLongSavingWarning() {
        MessageDialog dialog = DialogHelper.showCheckableDialog(false,
                "long_saving_" + getIntent().getDataString(),
                this,
                CommonStringRes.s,
                getString(StringIds.t1),
                getString(StringIds.E) + " " + getString(StringIds.s1),
                getString(StringIds.O1),
                new String[]{getString(StringIds.j)}, null);

        if (dialog != null) {
            final MessageDialog finalDialog = dialog;
            dialog.setCancelable(false);
            dialog.setAutoDismiss(true);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    finalDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    finalDialog.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    EditorActivity.super.onBackPressed();
                }
            });
        }
        // Published even when no dialog was shown, in which case the dialog argument is null.
        postSignal("editor.signal", "EditorActivity", "warning_check_took_too_long", dialog, getEditingFile());
        return dialog;
    }

    private QcmEditorFragment getPreviousPage() {
        return pageAdapter.getFragment(viewPager.getCurrentItem() - 1);
    }

    private void importQcms() {
        QaImportDialog.newInstance(this, result -> importResult((ImportResult) result));
    }

    /**
     * With longTime the checkable variant is used, keyed per editing URI, and may return null;
     * otherwise a plain dialog is shown. A shown dialog cannot be cancelled, dismisses itself on a
     * button, scrolls, and uses smaller text sizes set when shown.
     */
    private MessageDialog showSavingDialog(boolean longTime) {
        MessageDialog dialog;
        if (longTime) {
            dialog = DialogHelper.showCheckableDialog(false,
                    "long_saving_" + getIntent().getDataString(),
                    this,
                    CommonStringRes.s,
                    getString(StringIds.t1),
                    getString(StringIds.g1) + " " + getString(StringIds.s1),
                    getString(StringIds.O1),
                    new String[]{getString(StringIds.j)},
                    null
            );
        } else {
            dialog = DialogHelper.showDialog(
                    this,
                    CommonStringRes.s,
                    getString(StringIds.t1),
                    getString(StringIds.g1) + " " + getString(StringIds.s1),
                    new String[]{getString(StringIds.j)},
                    null
            );
        }

        if (dialog != null) {
            final MessageDialog finalDialog = dialog;
            dialog.setCancelable(false);
            dialog.setAutoDismiss(true);
            dialog.setScrollable(true);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    finalDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    finalDialog.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
                }
            });
        }

        return dialog;
    }

    /**
     * Starts a copy of the intent of the first configured test runner; without a runner or with a
     * null intent, a toast reports that none was found.
     */
    private void runTest() {
        List pendingLaunchList = getTestRunners();
        if (pendingLaunchList != null && pendingLaunchList.size() > 0) {
            EditorBuilder.PendingLaunch launch = (EditorBuilder.PendingLaunch) getTestRunners().get(0);

            if (launch != null && launch.intent != null) {
                startActivity(new Intent(launch.intent));
                return;
            }
        }

        ToastHelper.makeToast(this, "No test runner found to run your quiz", Toast.LENGTH_LONG).show();
    }

    /**
     * True when the static editingFile already points at the intent's data URI, meaning a file
     * opened by an earlier instance can be reused instead of read again.
     */
    private boolean isStaticEditing() {
        Intent editingIntent = getIntent();
        QPackageImpl file = editingFile;
        if (file != null && editingIntent != null) {
            return Objects.equals(file.getUriString(), editingIntent.getDataString());
        }
        return false;
    }

    /**
     * Counts pages the user can see as real questions. Example: current 2, 5 pages with an invalid
     * last one gives max 4 (not reduced by a question count of 6), firstVisible 3, next label G2
     * and the label "3/4". On that trailing page (current 4) firstVisible 5 exceeds max 4, so next
     * shows b and the label is raised to "5/5".
     */
    private void updatePageIndicator() {
        int current = viewPager != null ? viewPager.getCurrentItem() : 0;
        int max = pageAdapter.getCount();
        int last = max - 1;

        if (last >= 0 && !QcmValidator.isQcmValidQuietly(getQcm(last))) {
            max--;
        }

        int firstVisible = current + 1;

        if (questionnaire != null && questionnaire.getQuestionCount() < max)
            max = questionnaire.getQuestionCount();

        if (max <= firstVisible)
            nextButton.setText(StringIds.b);
        else
            nextButton.setText(StringIds.G2);

        if (firstVisible > 1)
            previousButton.setText(StringIds.H2);
        else
            previousButton.setText(StringIds.I2);

        String label = "---";

        if (max > 0) {
            if (max < firstVisible)
                max = firstVisible;

            label = firstVisible + "/" + max;
        }

        pageNumberView.setText(label);

        if (pageNumberTextSize < 0) {
            pageNumberTextSize = pageNumberView.getTextSize();
        }

        // Four-digit totals shrink the text 8 px below the recorded size; smaller totals restore
        // it when it was changed.
        if (max >= 1000) {
            pageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageNumberTextSize - 8);
        } else if (pageNumberView.getTextSize() != pageNumberTextSize && pageNumberTextSize > 0)
            pageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageNumberTextSize);
    }

    private boolean isRestoring() {
        return savedState != null;
    }

    /**
     * Without saved state it reuses an already read questionnaire or starts the reader. When
     * restoring, it first reloads signatures, save flags, pending resource lists and editor
     * metadata from savedState, then reuses the static file's questionnaire if it was already
     * fetched, and otherwise reads it again. The lambda delays creating the reader task until a
     * branch needs it.
     */
    private Promise fetchQuestionnaire() {
        final AdConfig readQuestionnaireFromIntentDataPromiseGetter = () -> createQuestionnaireReader();

        if (!isRestoring()) {
            Log.d("EditorActivity", "fetch_questionnaire from DEFAULT :" + questionnaire);
            if (questionnaire != null)
                return ResultPromise.newSuccessPromise(questionnaire);
            else
                return (Promise) readQuestionnaireFromIntentDataPromiseGetter.get();
        }
        // Restored values default to the current questionnaire's signature, -1 for the change
        // time, the current initialSignature, and a committed state.
        editingSignature = savedState.getString("editingSignature", questionnaire != null ? questionnaire.getLastComputedSignature() : null);
        savedChangeTime = savedState.getLong("editingSavedChangeTime", -1);
        initialSignature = savedState.getString("initialSignature", initialSignature);
        lastSavedCommitted = savedState.getBoolean("isLastSavedChangeCommitted", true);
        if (savedState.containsKey(RESOURCES_TO_APPEND_KEY)) {
            List<String> toAdd = savedState.getStringArrayList(RESOURCES_TO_APPEND_KEY);

            if (toAdd != null && !toAdd.isEmpty()) {
                pendingAdds.addAll(toAdd);
            }
        }

        if (savedState.containsKey(RESOURCES_TO_DELETE_KEY)) {
            List<String> toDelete = savedState.getStringArrayList(RESOURCES_TO_DELETE_KEY);

            if (toDelete != null && !toDelete.isEmpty()) {
                pendingDeletes.addAll(toDelete);
            }
        }

        if (savedState.containsKey("editor_metadata")) {
            Bundle data = savedState.getBundle("editor_metadata");
            if (data != null && !data.isEmpty()) {
                AbstractMap metadatas = CommonUtils.toQuasatroBundle(data);

                if (metadatas != null && !metadatas.isEmpty())
                    editorMetadata.putAll(metadatas);
            }
        }

        if (isStaticEditing()) {
            Log.d("EditorActivity", "fetch_questionnaire from STATIC : count=" + (questionnaire != null ? (Object) questionnaire.getQuestionCount() : "NULL"));
            if (editingFile.isQuestionnaireFetched())
                return ResultPromise.newSuccessPromise(questionnaire = editingFile.getQuestionnaire());
            else
                return (Promise) readQuestionnaireFromIntentDataPromiseGetter.get();
        }
        return (Promise) readQuestionnaireFromIntentDataPromiseGetter.get();
    }

    /**
     * Runs QuestionnaireLoadTask on the shared registry executor; initContent watches the returned
     * promise.
     */
    private Promise createQuestionnaireLoad() {
        return TaskPromise.runTaskOn(new QuestionnaireLoadTask(), DocumentFactory.getRegistry().getExecutor());
    }

    /**
     * Removes the current page and scrolls back, so the user lands on the page before the removed
     * one.
     */
    private void deleteCurrentPage() {
        pageAdapter.removeAt(viewPager.getCurrentItem());
        pageScroller.scrollPrevious();
        Snackbar.make(saveFab, getString(StringIds.x0), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Removes the page after the current one and scrolls forward onto whatever now follows.
     */
    private void deleteNextPage() {
        pageAdapter.removeAt(viewPager.getCurrentItem() + 1);
        pageScroller.scrollNext();
        Snackbar.make(saveFab, getString(StringIds.x0), Snackbar.LENGTH_SHORT).show();
    }

    private boolean isLastPage() {
        return viewPager.getCurrentItem() == (pageAdapter.getCount() - 1);
    }

    /**
     * Decides whether an incomplete page still blocks leaving it. Indices beyond the questionnaire
     * are never blocking candidates and return false.
     */
    private boolean canLeavePage(int pageIndex) {
        QcmEditorFragment fragment = pageAdapter.getFragment(pageIndex);
        if (pageIndex >= questionnaire.getQuestionCount())
            return false;

        // without a fragment, the stored qcm data decides
        if (fragment == null)
            return QcmValidator.isQcmValidQuietly(questionnaire.getQcm(pageIndex));

        // the last page only has to be valid
        if (pageIndex >= pageAdapter.getCount() - 1)
            return fragment.isQcmValid();

        return fragment.validate();
    }

    /**
     * Stores whether the finished save was a commit; createSaveRequest reads it on the next save.
     */
    private void setLastSavedCommitted(boolean commit, app.store.task.QuestionnaireLoadTask.LoadResult result) {
        lastSavedCommitted = commit;
    }

    /**
     * Builds the editor save task. The signature is dropped (null) when the previous save was not
     * committed and this one commits. Destination URI and strategy come from intent extras. The
     * task id "editor_changes_saving:" plus the editing URI lets saveWithOptions find a running
     * save. A busy executor is rethrown as IllegalStateException with the ExecutorException as
     * cause, which startSave and handleSaveError recognise.
     */
    private Promise createSaveRequest(boolean commit) {
        try {
            String sig = editingSignature;
            final String targetUri = getIntent().getStringExtra("save_as_destination_uri");
            final String strategy = getIntent().getStringExtra("saving_strategy_name");

            if (!lastSavedCommitted && commit)
                sig = null;
            TaskPromise p = new TaskPromise(DocumentFactory.createEditor(this, this, questionnaire, sig,
                    "editor_changes_saving:" + getEditingUri(), false, targetUri, strategy, lastSavedCommitted,
                    pendingDeletes));
            p.then(result -> setLastSavedCommitted(commit, (app.store.task.QuestionnaireLoadTask.LoadResult) result));
            return p;
        } catch (Executor.ExecutorException e) {
            throw new IllegalStateException("A request is already running", e);
        }
    }

    /**
     * Inserts imported qcms after the last valid page, first dropping an empty trailing page
     * without notifying. If the current page is empty it takes the first imported Qcm and the rest
     * follow. Example: pages [A, B, blank], current B with content, import [X, Y]: the blank is
     * removed, X and Y go in at 2, and resource snapshots are stored at 2 and 3. The adapter is
     * notified here only when the trailing page was removed and the current page was empty or
     * missing.
     */
    private void addQcmsToEditor(List qcms) {
        int insertIndex = lastNonEmptyPageIndex() + 1;
        QcmEditorFragment lastPage = pageAdapter.getFragment(pageAdapter.getCount() - 1);
        boolean notify = false;
        boolean lastPageRemoved;
        if (lastPage != null && !lastPage.hasContent()) {
            pageAdapter.removePage(viewPager, pageAdapter.getCount() - 1, false);
            lastPageRemoved = true;
        } else {
            lastPageRemoved = false;
        }
        QcmEditorFragment current = getCurrentPageItem();
        if (current != null) {
            if (current.hasContent()) {
                pageAdapter.insertQcms(viewPager, insertIndex, qcms);
            } else {
                current.applyModel((Qcm) qcms.get(0), true);
                if (qcms.size() > 1) {
                    pageAdapter.insertQcms(viewPager, insertIndex, qcms.subList(1, qcms.size()));
                }
                insertIndex = getCurrentIndex();
                notify = lastPageRemoved;
            }
        } else {
            notify = lastPageRemoved;
        }
        if (insertIndex >= 0 && !qcms.isEmpty()) {
            for (Qcm qcm : (List<Qcm>) qcms) {
                pageAdapter.setSnapshot(insertIndex, QcmEditorFragment.ResourceSnapshot.fromQcm(qcm));
                insertIndex++;
            }
        }
        if (notify) {
            pageAdapter.notifyDataSetChanged();
        }
        updatePageIndicator();
    }

    /**
     * Scroll-end callback set by removeCurrentPage; only the captured page index is used to
     * rebuild that page.
     */
    private void onScrollEnded(int pageIndex, ViewPager pager, int state, int currentItem, int offset) {
        recreatePage(pageIndex);
    }

    /**
     * Runs QuestionnaireReader at once; fetchQuestionnaire uses it whenever the questionnaire has
     * to be read from the intent data.
     */
    private Promise createQuestionnaireReader() {
        return TaskPromise.runTaskNow(new QuestionnaireReader(this));
    }

    private void showLoadError(Throwable error) {
        error.printStackTrace();
        DialogUtils.showFinishingDialog(this, StringIds.M2, StringIds.d0, StringIds.U2);
    }

    /**
     * The load was cancelled on a first start, so the editor closes after a toast.
     */
    private void onLoadCancelled(Void ignored) {
        ToastHelper.makeToastFromResource(this, StringIds.y, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Dismissing the progress dialog closes the editor only on a first start; a restored editor
     * stays open with what it has.
     */
    private void onCancelled(DialogInterface dialog) {
        ToastHelper.makeToastFromResource(this, StringIds.y, Toast.LENGTH_SHORT).show();
        if (!isRestoring())
            finish();
    }

    /**
     * pair.second is a Boolean flag from the save result. If the published signal returns true, a
     * false flag leaves at once; a true flag shows the long-saving warning, and the editor leaves
     * at once only if that warning was not shown. If the signal returns false, the editor stays.
     */
    private void onCancellationResult(Pair pair) {
        if (postSignal("edit_cancellation", this, Boolean.FALSE, pair.second)) {
            ToastHelper.makeToastFromResource(this, StringIds.A0, Toast.LENGTH_SHORT).show();
            if (!(Boolean) pair.second) {
                super.onBackPressed();
            } else if (showLongSavingWarning() == null) {
                super.onBackPressed();
            }
        }
    }

    private void onSaveFailed(Throwable error) {
        if (error instanceof SignatureCheckTask.ChangeDetectedException) {
            showCancelDialog(true);
        }
    }

    /**
     * Creates the commit task with both signatures and the saved change time. A
     * ChangeDetectedException from it leads onSaveFailed to offer the cancel dialog. A busy
     * executor is published as "commit_editor_busy" and turned into
     * ConcurrentModificationException, the type handleCommitError recognises.
     */
    private Promise createCommitRequest(boolean deleteSourceOnly) {
        try {
            return new TaskPromise(DocumentFactory.createDocumentFlagged(
                    getEditingFile(),
                    initialSignature,
                    editingSignature,
                    savedChangeTime,
                    "pid_edition_commit_changes",
                    false,
                    deleteSourceOnly
            ));
        } catch (Executor.ExecutorException e) {
            postSignal("edit_warning", null, null, "commit_editor_busy", e);
            throw new ConcurrentModificationException();
        }
    }

    /**
     * After a successful commit the snapshot is saved as well, so it matches the committed file.
     */
    private void onSaveSuccess(Pair result) {
        lastSavedCommitted = true;
        flushEditorState();
    }

    /**
     * ChangeDetectedException gets no toast here because onSaveFailed answers it with a dialog.
     */
    private void handleCommitError(Throwable error) {
        if (error instanceof ConcurrentModificationException) {
            ToastHelper.makeToastFromResource(this, StringIds.q1, Toast.LENGTH_SHORT).show();
        } else if (!(error instanceof SignatureCheckTask.ChangeDetectedException)) {
            ToastHelper.makeToastFromResource(this, StringIds.m1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests a commit whenever saveOnExit is set or the action is CANCEL or PLAY; otherwise the
     * save is not a commit.
     */
    private Promise createSaveRequestFor(SaveAction option) {
        return createSaveRequest(saveOnExit || Objects.equals(option, SaveAction.CANCEL) || Objects.equals(option, SaveAction.PLAY));
    }

    private void reportSlowSave() {
        postSignal("editor.signal", "EditorActivity", "warning_check_took_too_long", getEditingFile());
    }

    private void onTestDialogResult(MessageDialog dialog, int buttonId) {
        runTest();
    }

    /**
     * p.first carries the new signature: equal to editingSignature selects A0, a different one e1.
     * CANCEL only shows the message. Other actions adopt the signature and the file's update time,
     * and add a blank page when the user sits on a valid last page. For PLAY, a true p.second
     * shows the long-saving dialog and starts the test from its button, or at once if the dialog
     * was not shown.
     */
    private void onSaveResult(SaveAction action, Pair p) {
        String signature = ((app.store.task.QuestionnaireLoadTask.LoadResult) p.first).getSignature();
        String result = getString(Objects.equals(signature, editingSignature) ? StringIds.A0 : StringIds.e1);

        if (action == SaveAction.CANCEL) {
            ToastHelper.makeToast(this, result, Toast.LENGTH_SHORT).show();
        } else {
            editingSignature = signature;

            savedChangeTime = getEditingFile().getLastUpdatedTime();

            int last = pageAdapter.getCount() - 1;

            if (last < questionnaire.getQuestionCount() && QcmValidator.isQcmValidQuietly(questionnaire.getQcm(last)) && isLastPage()) {
                pageAdapter.addBlankPage();
            }

            Snackbar.make(saveFab, result, Snackbar.LENGTH_SHORT).show();
        }

        if (action == SaveAction.PLAY) {
            if ((Boolean) p.second) {
                MessageDialog dialog = showSavingDialog(true);

                if (dialog != null) {
                    dialog.setOnButtonClickListener((shown, which) -> onTestDialogResult(shown, which));
                } else {
                    runTest();
                }
            } else {
                runTest();
            }
        }
    }

    /**
     * Adds each URI at most once; a null or empty list changes nothing.
     */
    private void addResourcesToDelete(List<String> uris) {
        if (uris != null && !uris.isEmpty()) {
            for (String uri : uris) {
                if (!pendingDeletes.contains(uri))
                    pendingDeletes.add(uri);
            }
        }
    }

    /**
     * Errors after the activity started finishing are only logged. A load failure shows a fixed
     * dialog, a busy executor a toast, and any other error a text dialog that includes the
     * exception message.
     */
    private void handleSaveError(Throwable error) {
        error.printStackTrace();

        if (isFinishing())
            return;

        if (error instanceof app.store.task.QuestionnaireLoadTask.LoadException) {
            postSignal("editor.signal", "EditorActivity", "warning_saving_error", getEditingFile());
            DialogUtils.showDialog(this, StringIds.C0, StringIds.Q, StringIds.U2);
        } else if (error instanceof IllegalStateException && error.getCause() instanceof Executor.ExecutorException) {
            ToastHelper.makeToastFromResource(this, StringIds.q1, Toast.LENGTH_SHORT).show();
        } else {
            postSignal("editor.signal", "EditorActivity", "warning_saving_exception", getEditingFile(), this, error);
            String message = getString(StringIds.g0) + "\n\n" + getString(StringIds.K2) + ":\n" + error.getMessage();
            DialogUtils.showTextDialog(this, new String[]{getString(StringIds.h2), message, getString(StringIds.U2)});
        }
    }

    /**
     * Runs hasChanges as a background task and gives the Boolean result through the returned
     * promise.
     */
    public Promise createHasChangesRequest() {
        return TaskPromise.runTaskNow(new BackgroundTask() {
            @Override
            protected Boolean doInBackground(Task.TaskContext ctx) {
                return EditorActivity.this.hasChanges();
            }
        });
    }

    /**
     * Writes the editor snapshot through the handle when one exists; otherwise it returns a fresh
     * promise from ResultPromise.newPromise. Callers chain finishing or cleanup on the returned
     * promise.
     */
    public Promise flushEditorState() {
        countChanges();
        EditorSnapshotManager.SnapshotHandle handle = getSnapshotHandle();
        if (handle != null) {
            return handle.save(this);
        }
        return ResultPromise.newPromise();
    }

    /**
     * Wires the pager and page counter to this activity; the floating button adds a proposition to
     * the current page when that page is a PropositionContainer, and instanceof is also false for
     * a null page.
     */
    @Override
    protected void initListeners() {
        viewPager.addOnPageChangeListener(this);
        pageNumberView.setOnClickListener(this);
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropositionContainer container = pageAdapter.getFragment(viewPager.getCurrentItem());
                if (container instanceof PropositionContainer)
                    container.addProposition();
            }
        });
    }

    /**
     * Returns false before viewPager exists; listeners still waiting in pageListeners stay there.
     */
    public boolean removePageChangeListener(ViewPager.OnPageChangeListener l) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(l);
            return true;
        }
        return false;
    }

    public boolean removeMenuListenerSafely(MenuPreparer l) {
        return menuListeners.remove(l);
    }

    @Override
    public QcmFile getEditingFile() {
        return editingFile;
    }

    public QcmEditorFragment getCurrentPageItem() {
        return pageAdapter.getFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void initViews() {
        viewPager = findViewById(ViewIds.t1);
        saveFab = findViewById(ViewIds.P0);
        nextButton = findViewById(ViewIds.s1);
        previousButton = findViewById(ViewIds.v1);
        pageNumberView = findViewById(ViewIds.j2);
    }

    public EditorDashBoard getDashboard() {
        return dashboard;
    }

    /**
     * Starts the questionnaire load and watches it with two progress stages. On a first start both
     * stages can be cancelled and a cancelled load closes the editor. When restoring they cannot
     * be cancelled, and dismissing the progress dialog goes to onCancelled. Load errors show a
     * finishing dialog.
     */
    @Override
    protected void initContent() {
        final boolean restoring = isRestoring();
        Promise questionnairePromise = createQuestionnaireLoad()
                .catchError(error -> showLoadError((Throwable) error));
        ProgressDialogFragment indeterminateProgress = new ProgressDialogFragment()
                .setDismissible(false)
                .setIndeterminate(true);
        if (!restoring) {
            questionnairePromise.whenCancelled(ignored -> onLoadCancelled((Void) ignored));
        } else {
            indeterminateProgress.setOnDismissListener(di -> onCancelled(di));
        }
        PromiseWaiter.watch(
                this,
                questionnairePromise,
                new ProgressStage(
                        new ConfirmationOptions(
                                DialogHelper.createBaseDialog()
                                        .setAutoDismiss(false)
                                        .setScrollable(false))
                                .setCancelable(!restoring),
                        getString(StringIds.L0),
                        isRestoring() ? 3000L : 0L
                ),
                new ProgressStage(
                        new ProgressIndicator(indeterminateProgress)
                                .setCancelable(!restoring),
                        getString(StringIds.L0),
                        30000L
                ),
                null,
                true
        );
    }

    /**
     * Creates the adapter and scroller before the pager gets its adapter; the scroller wraps the
     * same viewPager used everywhere else.
     */
    @Override
    protected void initComponents() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        pageAdapter = new EditorPagerAdapter(getSupportFragmentManager());
        pageScroller = new PageScroller(viewPager);
        pageScroller.setSettings(new PageScroller.ScrollSettings(10, 25));
        viewPager.setAdapter(pageAdapter);
    }

    public Qcm getFirstQcm() {
        return getQcm(0);
    }

    public Promise saveSilently() {
        return saveWithAction(SaveAction.NONE);
    }

    /**
     * Uses the page count, which can exceed the questionnaire size by a trailing blank page;
     * getQcm then returns null.
     */
    public Qcm getLastQcm() {
        return getQcm(getCount() - 1);
    }

    @Override
    public int getCount() {
        return pageAdapter != null ? pageAdapter.getCount() : 0;
    }

    public String getEditingSignature() {
        return editingSignature;
    }

    public boolean isSaveRequested() {
        return saveRequested;
    }

    /**
     * The dashboard is looked up here, so it stays null until the drawer is set up; several
     * methods check for that.
     */
    @Override
    protected void initDrawer(BaseActivity.DrawerControl drawerControl) {
        drawerControl.setLockMode(0);
        drawerControl.setContainerId(ViewIds.D0);
        drawerControl.setTitle(getTitle());
        drawerControl.setOpenOnStart(false);
        dashboard = (EditorDashBoard) getSupportFragmentManager().findFragmentById(ViewIds.C1);
    }

    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    public MenuItem findMenuItem(int itemId) {
        if (optionsMenu != null) return optionsMenu.findItem(itemId);
        return null;
    }

    /**
     * The number typed is 1-based: "3" opens index 2, and 0 or less opens index 0. A number past
     * the last page still calls goToPage and then shows a toast; empty input shows another toast.
     */
    public void showGoToPageDialog() {
        DialogHelper.showInputDialog(this,
                CommonStringRes.A, getString(StringIds.u2),
                getString(StringIds.G0), null,
                getString(StringIds.v),
                new Callback2<String>() {
                    @Override
                    public void onComplete(String val) {
                        if (!StringUtils.isEmpty(val)) {
                            int pageNum = StringUtils2.stringToInt(val) - 1;
                            goToPage(pageNum > 0 ? pageNum : 0);
                            if (pageNum >= getCount())
                                ToastHelper.makeToastFromResource(EditorActivity.this, StringIds.v0, Toast.LENGTH_SHORT).show();
                        } else {
                            ToastHelper.makeToastFromResource(EditorActivity.this, StringIds.S, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ).setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public int getPreviousPageIndex() {
        return previousPageIndex;
    }

    /**
     * Prefers the open file's URI over the intent data when they differ; with no file it returns
     * the intent's data string, which may be null.
     */
    public String getEditingUri() {
        String uri = null;
        Intent editingIntent = getIntent();
        if (editingIntent != null)
            uri = editingIntent.getDataString();

        QFile qf = getEditingFile();
        if (qf != null) {
            String fileUri = qf.getUriString();
            if (!Objects.equals(fileUri, uri))
                uri = fileUri;
        }

        return uri;
    }

    /**
     * Returns null when there is no draft storage or no editing URI.
     */
    @Override
    public File getDraftFile() {
        DraftStorage drafts = EditorRegistry.getInstance().getDrafts();
        String uri = getEditingUri();
        return drafts != null && uri != null ? drafts.getFile(uri) : null;
    }

    /**
     * A null result is not cached, so the extra is read again on the next call.
     */
    public List getTestRunners() {
        if (testRunners == null)
            testRunners = getIntent().getParcelableArrayListExtra("test_runner_list");

        return testRunners;
    }

    /**
     * Commit save that falls back to an already running save task instead of failing.
     */
    public Promise saveNow() {
        return saveWithOptions(true, true);
    }

    /**
     * When the executor is busy (IllegalStateException) and fallback is allowed, it returns a
     * promise on the running task found by the same "editor_changes_saving:" id; otherwise the
     * error becomes a failed promise.
     */
    public Promise saveWithOptions(boolean save, boolean fallbackToPreviousTask) {
        try {
            return createSaveRequest(save);
        } catch (Exception error) {
            if (fallbackToPreviousTask && error instanceof IllegalStateException) {
                Task runningTask = DocumentFactory.getRegistry().getExecutor().getTask("editor_changes_saving:" + getEditingUri());
                if (runningTask != null) {
                    return new TaskPromise(runningTask);
                }
            }

            return ResultPromise.newFailedPromise(error);
        }
    }

    /**
     * Builds a player for a "res/" path inside the package, or for any other URI parsed as is. A
     * package entry whose URI has a non-file scheme, or whose path does not end in "/", is played
     * through this app's content provider when it is already such a content URI, and through
     * PackageMediaDataSource otherwise. The remaining entries use their URI string with "#"
     * removed. On failure the player is released before the exception is rethrown.
     */
    @Override
    public MediaPlayer createMediaPlayer(String uri) throws IOException {
        Uri parsedUri = Uri.parse(uri);
        MediaPlayer player = new MediaPlayer();
        try {
        if (uri.startsWith("res/")) {
            QPackage.Section.Entry entry = getEditingFile().getResource().getEntry(uri);
            URI entryURI = entry.getURI();

            if (!TextUtils.isEmpty(entryURI.getScheme()) && !"file".equals(entryURI.getScheme()) || !entryURI.getPath().endsWith("/")) {
                if (!entry.getUriString().startsWith("content://" + getPackageName())) {
                    player.setDataSource(new PackageMediaDataSource(entry));
                } else {
                    player.setDataSource(this, QcmFileContentProvider.getEntryUri(this, entry));
                }
            } else {
                player.setDataSource(this, Uri.parse(entry.getUriString().replace("#", "")));
            }
        } else {
            player.setDataSource(this, parsedUri);
        }
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        return player;
    }

    @Override
    public void refresh() {
        pageAdapter.notifyDataSetChanged();
        dashboard.refresh();
    }

    /**
     * Any exception, such as there being no first Qcm, counts as unedited.
     */
    public boolean isFirstQcmUnedited() {
        boolean unedited = true;

        try {
            unedited = !getFirstQcm().hasBeenEdited();
        } catch (Exception e) {
        }

        return unedited;
    }

    @Override
    public void onItemSelected(int position) {
        goToPage(position);
    }

    public boolean isLastSavedCommitted() {
        return lastSavedCommitted;
    }

    @Override
    public void onOrderChanged(List questions) {
        if (pageAdapter != null)
            pageAdapter.notifyDataSetChanged();
    }

    @Override
    public com.quasatro.core.utils.Bundle getEditorMetadata() {
        return editorMetadata;
    }

    public boolean isDrawerOpen() {
        return getDrawer() != null && getDrawer().isOpen();
    }

    /**
     * Drawer callback. action 1 rebuilds the page at pos and shows an undo popup; undo reinserts
     * the old fragment and refreshes the dashboard range from pos to the end. action 0 inserts a
     * new page for q. Other values make the existing fragment show q, either by rebinding it or by
     * asking it to refresh. Returns true in every case.
     */
    @Override
    public boolean onItemDelete(Qcm q, int pos, int action) {
        if (action == 1) {
            final QcmEditorFragment removed = recreatePage(pos);
            PopupHelper popup = PopupHelper.show(
                    this,
                    getString(StringIds.H0),
                    getString(StringIds.o),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageAdapter.insertPage(pos, removed, q);
                            pageAdapter.refreshPage(viewPager, pos);
                            pageAdapter.notifyDataSetChanged();
                            updatePageIndicator();
                            dashboard.getAdapter().notifyRangeChanged(pos, getCount() - 1);
                        }
                    },
                    new PopupHelper.OnPopupDismissListener() {
                        @Override
                        public void onPopupDismissed(PopupWindow pw) {
                            Toast.makeText(EditorActivity.this, StringIds.P0, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            postSignal("qcm_page_removed", q, pos, removed, popup, this);
        } else if (action == 0) {
            QcmEditorFragment created = QcmEditorFragment.newInstance(q);
            pageAdapter.insertPage(pos, created, q);
            updatePageIndicator();
        } else {
            QcmEditorFragment fragment = getEditorFragment(pos);
            if (fragment != null) {
                if (fragment.getQcm() != q)
                    fragment.setQcm(q);
                else
                    fragment.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Collects pending resource URIs from live pages with content. The returned copy redirects its
     * add methods to pendingAdds, so a caller adding to it records URIs in the activity, while
     * iteration and size reflect only the collected URIs.
     */
    @Override
    public List getResourcesToAppend() {
        List allUris = new ArrayList();
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            QcmEditorFragment fragment = pageAdapter.getFragment(i);
            if (fragment != null && fragment.hasContent()) {
                List uris = fragment.getPendingResources();
                if (uris != null && !uris.isEmpty())
                    allUris.addAll(uris);
            }
        }

        return new ArrayList<String>(allUris) {
            @Override
            public void add(int index, String path) {
                pendingAdds.add(index, path);
            }

            @Override
            public boolean addAll(Collection<? extends String> paths) {
                return pendingAdds.addAll(paths);
            }

            @Override
            public boolean add(String path) {
                return pendingAdds.add(path);
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> paths) {
                return pendingAdds.addAll(index, paths);
            }
        };
    }

    /**
     * Returns null for positions past the end of the list instead of throwing.
     */
    @Override
    public Qcm getQcm(int position) {
        List questions = getQcms();
        return position < questions.size() ? (Qcm) questions.get(position) : null;
    }

    /**
     * Takes the questionnaire from editingFile when the field is not set yet, and returns an empty
     * list when neither exists.
     */
    @Override
    public List getQcms() {
        if (questionnaire == null) {
            QcmFile file = editingFile;
            if (file != null) {
                questionnaire = file.getQuestionnaire();
            }
        }
        return questionnaire != null ? questionnaire.getQcms() : new ArrayList<>();
    }

    /**
     * Compares against editingSignature after dropping invalid qcms from a copy whose list is
     * copied too, so the live questionnaire is not altered. For example, adding only a blank page
     * leaves the signature equal and reports no changes.
     */
    @Override
    public boolean hasChanges() {
        Questionnaire ref = questionnaire;
        if (ref == null)
            return false;

        Questionnaire copy = ref.copy();
        copy.setQcms(new ArrayList<>(questionnaire.getQcms()));
        QcmValidator.removeInvalidQcmsOf(copy, false);

        return !Objects.equals(copy.computeSignature(), editingSignature);
    }

    /**
     * Looked up once from the "snapshot_shooter_id" extra; a null handle is not cached and is
     * looked up again on the next call.
     */
    @Override
    public EditorSnapshotManager.SnapshotHandle getSnapshotHandle() {
        if (snapshotHandle != null)
            return snapshotHandle;

        String snapshotId = getIntent().getStringExtra("snapshot_shooter_id");
        return snapshotHandle = EditorSnapshotManager.getInstance().getHandle(snapshotId);
    }

    @Override
    public void removeItemAt(int position) {
        pageAdapter.removeAt(position);
    }

    @Override
    public QcmEditorFragment reloadPage(int position) {
        return pageAdapter.reload(viewPager, position);
    }

    @Override
    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * Blocks leaving an invalid page with a snackbar. On the last page it adds a blank page and
     * scrolls after 500 ms, letting the adapter show it first. Otherwise it scrolls forward.
     */
    public void next(View view) {
        if (pageAdapter != null && viewPager != null) {
            QcmEditorFragment currentFragment = getCurrentPageItem();

            if (currentFragment == null) {
                Toast.makeText(this, StringIds.m1, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!currentFragment.validate()) {
                Snackbar.make(saveFab, getString(StringIds.V), Snackbar.LENGTH_LONG).show();
            } else if ((pageAdapter.getCount() - 1) == viewPager.getCurrentItem()) {
                pageAdapter.addBlankPage();
                Snackbar.make(saveFab, getString(StringIds.x0), Snackbar.LENGTH_SHORT).show();
                saveFab.removeCallbacks(scrollNextRunnable);
                saveFab.postDelayed(scrollNextRunnable, 500L);
            } else {
                pageScroller.scrollNext();
            }
            return;
        }
        Toast.makeText(this, StringIds.m1, Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps the two adapter items; for example, moving 1 to 3 exchanges the items at 1 and 3.
     */
    @Override
    public void onItemMoved(List questions, int fromIndex, int toIndex) {
        if (pageAdapter != null)
            Collections.swap(pageAdapter.getItems(), fromIndex, toIndex);
    }

    /**
     * Makes the following onStart skip repositioning, so returning from another activity keeps the
     * current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultReceived = true;
    }

    /**
     * Back closes an open drawer first; otherwise it starts the saving exit through confirmExit.
     */
    @Override
    public void onBackPressed() {
        if (getDrawer().isOpen())
            getDrawer().close();
        else
            confirmExit();
    }

    @Override
    public void onClick(View view) {
        if (view == pageNumberView) {
            showGoToPageDialog();
        }
    }

    /**
     * savedState is set before super.onCreate, so isRestoring() already answers correctly during
     * it. A failing layout inflation shows a finishing dialog instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        this.savedState = savedState;
        super.onCreate(savedState);
        this.savedState = savedState;

        try {
            Log.d("EditorActivity", "activity ON_CREATE editing=" + editingFile);
            setContentView(LayoutIds.a);
        } catch (Exception error) {
            error.printStackTrace();
            Log.w("EditorActivity", "activity ON_CREATE error creating =" + error + ", editing=" + editingFile);

            DialogUtils.showFinishingDialog(this, StringIds.M2, StringIds.d0, StringIds.U2);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Keeps the menu for findMenuItem. While search is expanded the o0 and d0 items are hidden,
     * and they are shown again when it collapses.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(MenuIds.a, menu);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(ViewIds.p0), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.findItem(ViewIds.o0).setVisible(true);
                menu.findItem(ViewIds.d0).setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(ViewIds.o0).setVisible(false);
                menu.findItem(ViewIds.d0).setVisible(false);
                return true;
            }
        });

        return true;
    }

    /**
     * When finishing, the snapshot handle is released and the static file is cleared; on
     * recreation both are kept for the next instance.
     */
    @Override
    protected void onDestroy() {
        // The current page gets onEditorPause() before teardown.
        QcmEditorFragment currentFragment = getCurrentPageItem();
        if (currentFragment != null)
            currentFragment.onEditorPause();
        super.onDestroy();
        menuListeners.clear();

        EditorSnapshotManager.SnapshotHandle h = getSnapshotHandle();
        if (isFinishing()) {
            if (h != null)
                h.release();

            editingFile = null;
        }

        menuListeners.clear();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Maps menu ids to editor actions, for example m0 saves and runs a test and l0 saves silently.
     * The result of super.onOptionsItemSelected is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.o0) {
            if (pageAdapter != null && viewPager != null) {
                pageAdapter.getFragment(viewPager.getCurrentItem()).validate();
            } else {
                ToastHelper.makeToastFromResource(this, StringIds.n1, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (id == ViewIds.m0) {
            saveWithAction(SaveAction.PLAY);
        } else if (id == ViewIds.l0) {
            saveWithAction(SaveAction.NONE);
        } else if (id == ViewIds.C) {
            removeCurrentPage();
        } else if (id == android.R.id.home) {
            confirmExit();
        } else if (id == ViewIds.d0) {
            if (getDrawer().isOpen())
                getDrawer().close();
            else
                getDrawer().open(8388613);
        } else if (id == ViewIds.a0) {
            navigatePrevious();
        } else if (id == ViewIds.b0) {
            navigateNext();
        } else if (id == ViewIds.Y) {
            importQcms();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_DRAGGING) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 800L);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Runs on each page selection. It validates a selected page that has content, moves pause and
     * resume between fragments when the index changed, saves the snapshot, and checks whether the
     * page left behind is incomplete. Example: leaving an incomplete page 2 for page 3 scrolls
     * back to 2 after 500 ms with a snackbar. A complete departure onto the last page adds a blank
     * page.
     */
    @Override
    public void onPageSelected(final int pageIndex) {
        if (pageAdapter == null || questionnaire == null) {
            return;
        }

        if (dashboard != null)
            dashboard.refreshItem(pageIndex);

        // On the first selection there is no previous page, so the selected page is treated as the
        // old one too.
        int oldPageIndex = currentPageIndex < 0 ? pageIndex : currentPageIndex;
        Qcm selectedQcm = getQcm(pageIndex);
        if (selectedQcm == null)
            return;

        QcmEditorFragment newQcmFragment = pageAdapter.getFragment(pageIndex);
        QcmEditorFragment oldQcmFragment = pageAdapter.getFragment(oldPageIndex);

        if ((selectedQcm.getPropositionCount() > 0 || !selectedQcm.isBlank())
                && newQcmFragment != null && !newQcmFragment.isQcmValid()) {
            newQcmFragment.validate();
        }

        // onEditorPause and onEditorResume run only when the index actually changed.
        if (currentPageIndex != pageIndex) {
            if (oldQcmFragment != null) {
                oldQcmFragment.onEditorPause();
            }
            if (newQcmFragment != null) {
                newQcmFragment.onEditorResume();
            }
        }

        if (getSnapshotHandle() != null) getSnapshotHandle().save(this);

        // A live modified page runs validate(), a live unmodified page uses isQcmValid(), and a page
        // without a fragment checks its stored qcm.
        boolean oldPageIncomplete = oldQcmFragment != null
                ? (oldQcmFragment.hasContent() ? !oldQcmFragment.validate() : !oldQcmFragment.isQcmValid())
                : questionnaire.getQuestionCount() > oldPageIndex && !QcmValidator.isQcmValidQuietly(questionnaire.getQcm(oldPageIndex));
        if (oldPageIncomplete) {
            final int destPageIndex = oldPageIndex;
            // bring the user back to the incomplete page
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentPage = viewPager.getCurrentItem();

                    // Pulling forward happens only when the incomplete page is below the last two
                    // pages; a neighbour is reached by a smooth scroll, a farther page by a direct
                    // jump.
                    if (destPageIndex > currentPage && !canLeavePage(destPageIndex) && destPageIndex < pageAdapter.getCount() - 2) {
                        if (Math.abs(destPageIndex - currentPage) == 1)
                            pageScroller.scrollNext();
                        else
                            viewPager.setCurrentItem(destPageIndex);

                        DeviceUtils.hideKeyboard(EditorActivity.this);
                        Snackbar.make(saveFab, getString(StringIds.W), Snackbar.LENGTH_SHORT).show();
                    } else if (destPageIndex < currentPage && !canLeavePage(destPageIndex)) {
                        if (Math.abs(destPageIndex - currentPage) == 1)
                            pageScroller.scrollPrevious();
                        else
                            viewPager.setCurrentItem(destPageIndex);

                        DeviceUtils.hideKeyboard(EditorActivity.this);
                        Snackbar.make(saveFab, getString(StringIds.W), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }, 500L);
        } else if (isLastPage()) {
            pageAdapter.addBlankPage();
        }

        updatePageIndicator();

        previousPageIndex = currentPageIndex;
        currentPageIndex = pageIndex;
    }

    /**
     * The snapshot is saved on every non-finishing pause; a commit that only deletes the source
     * runs when a save was requested and the latest save was not committed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing() && getSnapshotHandle() != null) {
            getSnapshotHandle().save(this);
        }

        if (isSaveRequested() && !isLastSavedCommitted()) {
            saveWithProgress(true);
        }
    }

    /**
     * Attaches listeners queued before the pager existed. Drawer open and close rebuild the menu,
     * because onPrepareOptionsMenu switches items on the drawer state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!pageListeners.isEmpty()) {
            for (ViewPager.OnPageChangeListener l : (List<ViewPager.OnPageChangeListener>) pageListeners) {
                viewPager.addOnPageChangeListener(l);
            }

            pageListeners.clear();
        }

        if (getDrawer() != null) {
            getDrawer().addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    if (dashboard != null && questionnaire != null && questionnaire.hasQcms())
                        dashboard.refresh();

                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        }
    }

    /**
     * While the drawer is open, the search item is shown and bound to a QcmSearchAdapter that
     * opens the chosen Qcm's page by its index in the questionnaire. In portrait, C and Z are
     * hidden while the drawer is open. Test runners from the intent become submenu entries that
     * save silently, then launch the runner with the file's URI as data. Registered MenuPreparers
     * run last.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (dashboard != null) {
            boolean opened = isDrawerOpen();
            MenuItem searchItem = menu.findItem(ViewIds.p0);

            if (!opened) {
                searchItem.collapseActionView();
            } else if (searchItem != null) {
                SearchView searchView = (SearchView) searchItem.getActionView();

                final QcmFile editingFile = getEditingFile();
                if (editingFile != null) {
                    SearchViewHelper.bind(searchView, new QcmSearchAdapter(this, editingFile) {
                        @Override
                        protected boolean applyResult(Object item, int index) {
                            return selectQcm((Qcm) item, index);
                        }

                        protected boolean selectQcm(Qcm selected, int index) {
                            int position = EditorActivity.this.questionnaire.getQcms().indexOf(selected);
                            EditorActivity.this.goToPage(position);
                            return false;
                        }
                    });
                }
            }

            menu.findItem(ViewIds.p0).setVisible(opened);

            if (!ScreenUtils.isLandscape(this)) {
                menu.findItem(ViewIds.C).setVisible(!opened);
                menu.findItem(ViewIds.Z).setVisible(!opened);
            }
        }

        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("test_runner_list")) {
            List<EditorBuilder.PendingLaunch> pendingLaunchList = getTestRunners();
            MenuItem parent = menu.findItem(ViewIds.n0);

            for (final EditorBuilder.PendingLaunch launch : pendingLaunchList) {
                parent.getSubMenu()
                        .add(launch.key)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                saveSilently().then(new Promise.PromiseCallback<Pair>() {
                                    @Override
                                    public void onPromise(Pair ignored) {
                                        Intent launchIntent = new Intent(launch.intent);
                                        launchIntent.setData(Uri.parse(EditorActivity.this.getEditingFile().getUriString()));
                                        EditorActivity.this.startActivity(launchIntent);
                                    }
                                });
                                return false;
                            }
                        });
            }
        }

        if (!menuListeners.isEmpty()) {
            for (Object preparer : menuListeners) {
                ((MenuPreparer) preparer).onPrepareMenu(menu);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The memory cache is trimmed before parceling. The questionnaire is stored only below
     * MAX_SAVED_LENGTH, and an OutOfMemoryError clears the cache instead of crashing. The other
     * keys are what fetchQuestionnaire and QuestionnaireLoadTask read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        MemoryCache.evictToLimit();
        try {
            int length = questionnaire.toString().length();
            if (length < MAX_SAVED_LENGTH) {
                savedInstanceState.putParcelable("questionnaire", questionnaire);
            } else {
                Log.d("EditorActivity", "questionnaire_byte_too_big=" + length);
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            MemoryCache.clearAll();
        } catch (Exception error) {
            error.printStackTrace();
        }

        if (viewPager != null)
            savedInstanceState.putInt("pageIndex", viewPager.getCurrentItem());

        if (pageAdapter != null)
            savedInstanceState.putInt("maxPage", pageAdapter.getCount());

        if (!StringUtils.isEmpty(editingSignature))
            savedInstanceState.putString("editingSignature", editingSignature);

        if (!StringUtils.isEmptyObject(savedChangeTime))
            savedInstanceState.putLong("editingSavedChangeTime", savedChangeTime);

        if (!StringUtils.isEmpty(initialSignature))
            savedInstanceState.putString("initialSignature", initialSignature);

        if (!editorMetadata.isEmpty())
            savedInstanceState.putParcelable("editor_metadata", CommonUtils.toAndroidBundle(editorMetadata));

        savedInstanceState.putBoolean("isLastSavedChangeCommitted", lastSavedCommitted);
        savedInstanceState.putInt("startCount", startCount);
        savedInstanceState.putStringArrayList(RESOURCES_TO_DELETE_KEY, (ArrayList<String>) pendingDeletes);
        savedInstanceState.putStringArrayList(RESOURCES_TO_APPEND_KEY, (ArrayList<String>) pendingAdds);
    }

    /**
     * Skipped once after an activity result. On the last page it jumps to the first invalid Qcm
     * when some but not all entries are invalid, and otherwise adds a blank page. On the first
     * start elsewhere it goes to the start of the trailing invalid pages: with 5 pages where 3 and
     * 4 are invalid, it opens page 3. onPageSelected is then called directly, so the selection
     * logic also runs when the pager stays on its page.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d("EditorActivity", "activity START editing=" + editingFile);
        if (!resultReceived) {
            // some cases may result in pageAdapter being null at this point
            if (pageAdapter != null) {
                if (isLastPage()) {
                    List<Integer> indexes = findBlankQcmIndices();

                    if (indexes.size() != 0 && pageAdapter.getCount() != indexes.size()) {
                        viewPager.setCurrentItem(indexes.get(0), true);
                        Snackbar.make(saveFab, getString(StringIds.D0), Snackbar.LENGTH_LONG).show();
                    } else {
                        pageAdapter.addBlankPage();
                    }
                } else if (pageAdapter.getCount() >= 1 && startCount <= 0) {
                    int page = pageAdapter.getCount() - 1;
                    for (int i = page; i >= 0 && !QcmValidator.isQcmValidQuietly(pageAdapter.getQcmAt(i)); i--) {
                        page = i;
                    }
                    viewPager.setCurrentItem(page, true);
                }
            }

            startCount++;
            if (viewPager != null && questionnaire != null)
                onPageSelected(viewPager.getCurrentItem());
        }

        resultReceived = false;
    }

    /**
     * On the first page, previous acts like back and starts the exit flow.
     */
    public void previous(View view) {
        if (pageAdapter == null || viewPager == null) {
            Toast.makeText(this, StringIds.m1, Toast.LENGTH_SHORT).show();
            return;
        }

        if (viewPager.getCurrentItem() <= 0) {
            onBackPressed();
        } else {
            pageScroller.scrollPrevious();
        }
    }

    /**
     * Collects deleted resources of live pages with content plus pendingDeletes. The returned copy
     * redirects its add methods to pendingDeletes, so additions reach the field that later save
     * tasks receive.
     */
    @Override
    public List getResourcesToDelete() {
        List allUris = new ArrayList();
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            QcmEditorFragment fragment = pageAdapter.getFragment(i);
            if (fragment != null && fragment.hasContent()) {
                List uris = fragment.getDeletedResources();
                if (uris != null && !uris.isEmpty())
                    allUris.addAll(uris);
            }
        }
        if (!pendingDeletes.isEmpty())
            allUris.addAll(pendingDeletes);

        return new ArrayList<String>(allUris) {
            @Override
            public void add(int index, String path) {
                pendingDeletes.add(index, path);
            }

            @Override
            public boolean addAll(Collection<? extends String> paths) {
                return pendingDeletes.addAll(paths);
            }

            @Override
            public boolean add(String path) {
                return pendingDeletes.add(path);
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> paths) {
                return pendingDeletes.addAll(index, paths);
            }

            @Override
            public int size() {
                return super.size();
            }
        };
    }

    /**
     * Before the pager exists, listeners are queued for onPostCreate; a listener already queued is
     * not added again and returns false.
     */
    public boolean addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            return true;
        }

        if (!pageListeners.contains(listener)) {
            pageListeners.add(listener);
            return true;
        }

        return false;
    }

    public boolean addMenuPreparer(MenuPreparer listener) {
        return addMenuPreparer(listener, -1);
    }

    public boolean addMenuPreparer(MenuPreparer listener, int pos) {
        return CommonUtils.addToQueue(menuListeners, listener, true, pos);
    }

    public Promise importResult(ImportResult result) {
        return importWithResources(result, new ProgressIndicator());
    }

    /**
     * Also closes the drawer, so choosing a page from the dashboard or search shows the page right
     * away.
     */
    public void goToPage(int page) {
        viewPager.setCurrentItem(page, true);
        getDrawer().close();
    }

    /**
     * Loads attached resources into the file with progress and then adds the qcms, whether the
     * loading succeeded or not. The returned promise is created at once and does not follow the
     * import. An empty import or a finishing editor only shows a toast.
     */
    public Promise importWithResources(ImportResult result, Dialog2 d) {
        List qcms = result.zalmeRel;

        if (pageAdapter != null && !isFinishing()) {
            if (qcms != null && !qcms.isEmpty()) {
                final Runnable importNow = () -> addQcmsToEditor(qcms);
                if (result.hasResources()) {
                    MediaUtils.loadPackageWithProgress(this, d, getString(StringIds.o1), result.resourceEntries, getEditingFile())
                            .whenComplete(outcome -> importNow.run());
                } else {
                    importNow.run();
                }
            } else {
                ToastHelper.makeToastFromResource(this, StringIds.P, Toast.LENGTH_LONG).show();
            }
            return ResultPromise.newPromise();
        }

        ToastHelper.makeToastFromResource(this, StringIds.m1, Toast.LENGTH_LONG).show();
        return ResultPromise.newPromise();
    }

    public Qcm getQcmSafely(int pos) {
        try {
            return getQcm(pos);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PLAY saves behind a blocking dialog and starts a test afterwards; CANCEL commits and only
     * shows the result; NONE is an ordinary save that updates the editor state.
     */
    enum SaveAction {
        PLAY,
        CANCEL,
        NONE
    }

    /**
     * Callback run from onPrepareOptionsMenu, in queue order, each time the menu is prepared.
     */
    public interface MenuPreparer {
        void onPrepareMenu(Menu menu);
    }

    /**
     * Load task started by initContent: onRun fetches the questionnaire and applyQuestionnaire
     * fills the pager and dashboard. onCancel cancels the fetch and removes any listener it added,
     * and onFinished resets the orientation.
     */
    public class QuestionnaireLoadTask extends Task {
        Promise loadRequest;
        ViewPager.OnPageChangeListener pageListener;

        /**
         * Sets the adapter data and a title cut to 20 characters. The start page comes from saved
         * state when restoring, otherwise it is the last question: 7 questions give page 6. An
         * empty questionnaire gets two blank pages. Failing to select the page removes the added
         * listener and fails the task.
         */
        private void applyQuestionnaire(Questionnaire loaded) {
            if (loaded != null) {
                pageAdapter.setQuestionnaire(loaded);
                String title = StringUtils2.truncate(loaded.getTitle(), 20);
                EditorActivity.this.setTitle(StringUtils2.orDefault(title, ""));
            } else {
                Log.w("EditorActivity", "onPrepare: questionnaire is NULL");
            }

            int startPage;
            if (isRestoring()) {
                startPage = savedState.getInt("pageIndex");
                startCount = savedState.getInt("startCount", 0);
            } else {
                boolean empty = true;
                if (loaded == null) {
                    startPage = 0;
                } else {
                    int questionCount = loaded.getQuestionCount();
                    startPage = questionCount - 1;
                    empty = questionCount <= 0;
                }

                if (empty) {
                    pageAdapter.addBlankPages(2);
                }
            }

            if (loaded != null)
                dashboard.setData(loaded.getQcms(), EditorActivity.this);

            pageAdapter.notifyDataSetChanged();
            if (startPage > 0) {
                viewPager.addOnPageChangeListener(pageListener = new PageSelectionListener(EditorActivity.this, this));
            }

            try {
                viewPager.setCurrentItem(startPage, false);
                updatePageIndicator();
                if (startPage <= 0)
                    finish();
            } catch (Exception e) {
                if (pageListener != null)
                    viewPager.removeOnPageChangeListener(pageListener);
                fail(e);
            }
        }

        @Override
        protected void onCancel() {
            if (loadRequest != null) loadRequest.cancel();
            if (pageListener != null) viewPager.removeOnPageChangeListener(pageListener);
        }

        /**
         * The success and error handlers are attached to the same loadRequest separately; a
         * cancelled fetch cancels this task too.
         */
        @Override
        protected void onRun(Task.TaskContext ctx) {
            (loadRequest = fetchQuestionnaire()).then(result -> applyQuestionnaire((Questionnaire) result));
            loadRequest.catchError(error -> fail((Throwable) error))
                    .whenCancelled(ignored -> cancel());
        }

        @Override
        protected void onFinished(int state, Object result, Throwable error) {
            restoreOrientation(state, (Questionnaire) result, (Exception) error);
        }

        /**
         * Resets the requested orientation for every final state unless the activity is finishing.
         */
        protected void restoreOrientation(int state, Questionnaire result, Exception error) {
            if (!isFinishing())
                EditorActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
