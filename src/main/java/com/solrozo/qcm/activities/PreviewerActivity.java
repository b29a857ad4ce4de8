/*
 * Shows a quiz package preview and the actions around it. onCreate picks an engine from the
 * intent's scheme, and the base class loads the package through readPackage, which may swap a
 * content URI for a local file URI. handlePackage, onPackageReady and onEditRequested then fill
 * the play configuration, the flag cache, the URI alternatives and the summary views.
 * onCreateOptionsMenu combines URI kind, flags, alternatives and permissions to choose the visible
 * actions, and onOptionsItemSelected routes each one to its flow. onPayloadReceived resets
 * supportedFlags, alternatives and currentUriString when the preview moves to another URI.
 */
package com.solrozo.qcm.activities;

import callback.CompletionCallback;
import com.quasatro.core.interfaces.Callback;
import callbacks.EditorCallbacks;
import app.callbacks.LoadListener;
import callbacks.PendingResult;

import app.adapter.PropertyAdapter;
import com.android.quasatro.core.memories.FileCache;
import commons.CheckupStrings;
import app.core.QEngine;
import app.core.QPackageManager;
import app.core.QuasatroApp;
import app.dialogs.MessageDialog;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.QcmDialogs;
import app.events2.Arguments;
import app.events2.BatchResult;
import app.events2.EventBus;
import app.storage.FileMapper;
import app.util2.OrientationLock;
import app.util2.ScreenUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;
import network.ConnectionInfo;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import progress.ConfirmationOptions;
import promise.Promise;
import app.resid.AttrIds;
import app.resid.BoolIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.engine.FileManager;
import app.engine.PlayModes;
import app.engine.WorkspaceStorage;
import app.summary.PackageSummaryHolder;
import app.util.CommonUtils;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util.PromiseWaiter;
import app.util.Triplet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.entities.Property;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PreviewLauncher;
import com.solrozo.qcm.utils.ProjectImporter;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.solrozo.qcm.utils.ShareUtils;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Objects;

public class PreviewerActivity extends AbstractPreviewActivity implements View.OnClickListener, EditorCallbacks {
    /**
     * Shared static formatter used only to rebuild the "updated on" label in onEditRequested.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    TextView playModeView;
    QPackageConfig packageConfig;
    AnalyticsTracker analytics;
    NestedScrollView scrollView;
    OnBoardingManager onboardingManager;
    /**
     * Resolved in onPackageReady and cleared by onPayloadReceived when the URI changes. While it
     * is null, onCreateOptionsMenu asks PermissionUtils.isPersisted instead and treats the package
     * as having no alternatives and no file URI.
     */
    WorkspaceStorage.UriAlternatives alternatives;
    /**
     * Kept from onCreateOptionsMenu so the scroll listener can toggle the play action. It stays
     * null until the menu has been created, which the listener checks.
     */
    Menu optionsMenu;
    /**
     * Cache for the package's operation flags. 0 means "not computed", so a package whose flags
     * really are 0 is re-read from the controller on every getOperationFlags call.
     */
    int supportedFlags = 0;

    /**
     * Held in a field so that onDestroy can remove the same instance that onCreate subscribed.
     */
    private final EventBus.EventListener closeSelfListener = (id, args) -> onCloseSelfEvent(id, args);

    /**
     * Needs a connection before anything is queued. Online, it enqueues a download of the current
     * URI, shows a toast and logs the event. Offline, it only shows the no-connection dialog.
     */
    private void downloadAndOpen() {
        if (ConnectionInfo.isOnline(this)) {
            DownloadToOpenActivity.enqueueDownload(this, Uri.parse(getUriString()));
            ToastHelper.makeToastFromResource(this, ResourceIds.downloadStarted, Toast.LENGTH_SHORT).show();
            analytics.logWebPreviewDownload(previewController.getPackage());
        } else {
            MessageDialog.show(this, LayoutIds.icNoConnection, getString(ResourceIds.noConnectionTitle), getString(ResourceIds.noConnectionMessage));
        }
    }

    /**
     * Starts an onboarding step that explains external opens. URIs whose authority begins with
     * this app's package name return at once, and URIs without a scheme do nothing.
     */
    private void trackExternalOpen(QPackage qPackage) {
        URI uri = QFileUtils.createURI(qPackage.getUriString());

        if (uri.getScheme() != null) {
            if (uri.getAuthority() != null && uri.getAuthority().startsWith(getPackageName()))
                return;

            // contains("http") matches both http and https. A content URI only triggers the step
            // when FileUtils2 does not recognise its provider.
            if (uri.getScheme().contains("http")) {
                onboardingManager.start(this, "preview", "network_open", false, qPackage);
            } else if (uri.getScheme().equals("content")) {
                if (!FileUtils2.isKnownProviderUri(qPackage.getUriString()))
                    onboardingManager.start(this, "preview", "content_provider_open", false, qPackage);
            }
        }
    }

    /**
     * Posting on scrollView runs the check on the UI thread after delay milliseconds.
     * onEditRequested uses 800 once the overview onboarding has finished.
     */
    private void trackOpenDelayed(QPackage qPackage, int delay) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackExternalOpen(qPackage);
            }
        }, delay);
    }

    private PlayModes.PlaySettings getPlaySettings() {
        return QcmMaker.getPlaySettings(getPlaySettingsConfiguratorName());
    }

    /**
     * A missing or empty extra falls back to the storage-latest configurator name. The same name
     * feeds getPlaySettings and PackagePlayer.playWithMode, so the stored mode and the played mode
     * come from one source.
     */
    private String getPlaySettingsConfiguratorName() {
        String name = getIntent().getStringExtra("play_setting_configurator_name");
        return StringUtils.isEmpty(name) ? "play_settings_configurator_storage_latest" : name;
    }

    /**
     * getLocalVisibleRect returns false when no part of the card's play button is on screen. The
     * scroll listener uses this to show the toolbar play action only after the button has scrolled
     * away.
     */
    private boolean isPlayButtonVisible() {
        Rect rect = new Rect();
        View btn = findViewById(StringIds.playButton);
        btn.getRootView().getHitRect(rect);
        return btn.getLocalVisibleRect(rect);
    }

    /**
     * A descriptor-resolved file is only used when storage permission is held, the file exists and
     * its absolute path ends with "qcm".
     */
    private boolean isLocalQcmFile(File file) {
        return PermissionUtils.hasStoragePermission(this) &&
                file != null && file.exists() && file.getAbsolutePath().endsWith("qcm");
    }

    /**
     * The first event argument must be a Class. Only a value equal to PreviewerActivity.class
     * closes this screen, and an activity that is already finishing is left alone. The method
     * returns false in every case.
     */
    private boolean onCloseSelfEvent(String eventName, Arguments eventArgs) {
        Class<?> source = eventArgs.getVariable(0, Class.class);

        if (source == PreviewerActivity.class && !isFinishing())
            finish();

        return false;
    }

    /**
     * Copies without extracting assets, then opens the copy in the project viewer, which also
     * closes this preview.
     */
    private void copyAndOpen(final QPackage qPackage, String dest) {
        exportPackage(qPackage, dest, false, target -> openProjectViewer(qPackage, (QPackage) target));
    }

    /**
     * Without all-files access a free path is found first and the package is copied and opened
     * there. Otherwise ProjectImporter turns it into a project and confirmOpenProject asks whether
     * to open it.
     */
    private void saveCopy(WorkspaceStorage storage, final QPackage qPackage) {
        if (storage.lacksAllFilesAccess())
            resolveExportPath(qPackage, null, target -> copyAndOpen(qPackage, (String) target));
        else ProjectImporter.importProject(TAG, this, qPackage, target -> confirmOpenProject((QProject) target));
    }


    /**
     * Called by the delete dialog with its batch result. When any error was reported the preview
     * stays open on the package.
     */
    private void finishOnFailure(BatchResult result) {
        if (!result.hasErrors())
            finish(); // Si la suppression reussit
    }


    /**
     * triple.first is taken as the new URI, so onPayloadReceived switches the preview to the
     * workspace copy.
     */
    private void onAddedToWorkspace(Triplet triple) {
        analytics.logSafEvent("add_to_workspace_0");
        onPayloadReceived(triple.first);
    }

    private void addToWorkspace() {
        QcmDialogs.createFilePickerDialog(this, getPackage(), target -> onAddedToWorkspace((Triplet) target));
    }


    /**
     * isPersisted true means the persist-permission dialog succeeded, so the current URI is
     * reloaded with no new argument. Any other answer falls back to onLegacy, the file-picker
     * flow.
     */
    private void runOrAddToWorkspace(Runnable onLegacy, Boolean isPersisted) {
        if (isPersisted) {
            analytics.logSafEvent("add_to_workspace_1");
            onPayloadReceived();
        } else onLegacy.run();
    }

    /**
     * The same callback type serves both entries: with open set it reloads from the moved package,
     * and without it it offers a preview of the import.
     */
    private void relocatePackage(QPackage qPackage, boolean open) {
        QcmDialogs.importQPackage(this, qPackage, open, new PostActionCallback(this, open));
    }



    /**
     * Cancel listener for the launch dialog. It cancels the editor launch and does not use the
     * dialog.
     */
    private static void cancelEditor(EditorBuilder.LaunchTask launchTask, DialogInterface dialog) {
        launchTask.cancel();
    }

    /**
     * Editor interceptor that closes this preview as the project viewer is launched.
     */
    private boolean finishActivity(EditorBuilder.EditorLaunch launch) {
        finish();
        return false;
    }

    private void openProjectViewer(QPackage from, QPackage to) {
        // The last flag is true when the copy got a different name, for example "Quiz" saved as
        // "Quiz(1)" by resolveExportPath.
        analytics.logQPackageImport(TAG, from, !Objects.equals(from.getName(), to.getName()));

        QcmMaker.instance().createEditorBuilder()
            .setEditorClass(ProjectViewerActivity.class)
            .setPackageFile(to)
            .addInterceptor(launch -> finishActivity(launch))
            .launch(this);
    }

    /**
     * The intent is copied with the data replaced by the loaded package's URI and the MIME type
     * kept, so later getIntent calls see the new location.
     */
    private void setIntentData(final QPackage target) {
        final Intent intent = new Intent(getIntent());
        intent.setDataAndType(Uri.parse(target.getUriString()), intent.getType());
        setIntent(intent);
    }

    /**
     * Only the positive button forwards the resolved URI. Any other button, or a null callback,
     * does nothing.
     */
    private static void notifyIfOk(CompletionCallback callback, String resolvedUri, BaseDialog messageDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) callback.onComplete(resolvedUri);
    }

    /**
     * A non-cancelable progress dialog and a locked orientation cover the import task. Success
     * passes the new QPackage to callback, and failure shows an error dialog with the package
     * title. extractAssets is not read here, and newImportTask gets false.
     */
    private void exportPackage(final QPackage qPackage, final String dest, boolean extractAssets, final CompletionCallback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(ResourceIds.pleaseWait));
        progressDialog.setCancelable(false);

        progressDialog.show();
        OrientationLock.lockOrientation(this);

        QuasatroApp.getContentResolverEngine().newImportTask(qPackage, dest, false)
                .then(new Promise.Callback() {
                    public void handleSuccess(QPackage target) {
                        if (callback != null) callback.onComplete(target);
                    }

                    @Override
                    public void onPromise(Object result) {
                        handleSuccess((QPackage) result);
                    }
                })
                .catchError(new Promise.Callback() {
                    public void handleError(Throwable error) {
                        error.printStackTrace();
                        MessageDialog.show(PreviewerActivity.this, LayoutIds.icError, getString(ResourceIds.exportFailedTitle), String.format(getString(ResourceIds.exportFailedMessage), qPackage.getSummary().getTitle()));
                    }

                    @Override
                    public void onPromise(Object error) {
                        handleError((Throwable) error);
                    }
                })
                .always(new Promise.Callback() {
                    // Runs after either outcome, so the dialog is dismissed and the orientation
                    // restored whether the import succeeded or failed.
                    public void handleFinally(Promise promise) {
                        progressDialog.cancel();
                        if (PreviewerActivity.this != null) {
                            OrientationLock.restoreOrientation(PreviewerActivity.this);
                        }
                    }

                    @Override
                    public void onPromise(Object result) {
                        handleFinally((Promise) result);
                    }
                });
    }

    /**
     * The config view is disabled for 2000 (cast to int) while the player starts with the same
     * configurator name the preview uses.
     */
    private void launchPlayer(final QPackage qPackage) {
        final long time = 2000;
        QuasatroViewUtils.disableTemporarily(previewController.configView, (int) time);

        PackagePlayer.playWithMode(this, qPackage, TAG, getPlaySettingsConfiguratorName());
    }

    /**
     * Shown after an import that was not opened. The positive button opens a preview of the
     * imported package and closes this one. Dismiss leaves this preview as it is.
     */
    final void confirmAndRemove(final QPackage a) {
        MessageDialog.create(this, LayoutIds.icSuccess, getString(ResourceIds.packageImportedTitle), getString(ResourceIds.packageImportedMessage), new String[]{getString(ResourceIds.buttonPreview), getString(ResourceIds.buttonDismiss)}, new Callback() {
            public void handleChoice(Integer which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    PreviewLauncher.launch(PreviewerActivity.this, a);
                    PreviewerActivity.this.finish();
                }
            }

            @Override
            public void onComplete(Object result) {
                handleChoice((Integer) result);
            }
        });
    }

    /**
     * The positive button launches the project viewer on the new project and closes this preview.
     * Dismiss keeps the preview open.
     */
    private void confirmOpenProject(final QProject p) {
        MessageDialog.create(this, LayoutIds.icSuccess, getString(ResourceIds.projectCreatedTitle), getString(ResourceIds.projectCreatedMessage), new String[]{getString(ResourceIds.buttonOpenProject), getString(ResourceIds.buttonDismiss)}, new Callback() {
            public void handleChoice(Integer which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    QcmMaker.instance().createEditorBuilder()
                            .setEditorClass(ProjectViewerActivity.class)
                            .setPackageFile(p)
                            .launch(PreviewerActivity.this);
                    PreviewerActivity.this.finish();
                }
            }

            @Override
            public void onComplete(Object result) {
                handleChoice((Integer) result);
            }
        });
    }

    private PopupMenu showPopupMenu() {
        return createPopupMenu(playModeView);
    }


    /**
     * A null or empty uri is ignored. asNewTask sets FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when context is not an activity.
     */
    public final static void startPreview(final Context context, String uri, boolean asNewTask) {
        if (TextUtils.isEmpty(uri)) return;

        final Intent intent = new Intent(context, PreviewerActivity.class);
        intent.setData(Uri.parse(uri));
        if (asNewTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Finds a free destination path for a copy of the package, optionally confirmed
     * through the dialog supplied by the provider.
     */
    private void resolveExportPath(final QPackage qPackage, final Provider callbackMsg, final CompletionCallback callback) {
        // Candidates are built from the package title, not from its file name: "Quiz.qcm", then
        // "Quiz(1).qcm", "Quiz(2).qcm" and so on until the user engine reports no package at that
        // path.
        final QPackageManager manager = QuasatroApp.getUserEngine();
        final WorkspaceStorage storage = QcmMaker.getDataStorage();
        final String name = qPackage.getSummary().getTitle();

        String resolveName = null;
        // Without all-files access the candidates are URIs in the workspace storage. Otherwise
        // they are absolute paths in the "imports" cache directory.
        if (storage.lacksAllFilesAccess()) {
            resolveName = storage.getChildUriPath(name + ".qcm").toString();

            for (int i = 1; manager.existsPackage(resolveName); i++) {
                resolveName = storage.getChildUriPath(name + "(" + i + ").qcm").toString();
            }
        } else {
            final FileMapper mapper = FileCache.getCacheDir(PreviewerActivity.this, "imports");
            resolveName = mapper.resolveChild(name + ".qcm").getAbsolutePath();

            for (int i = 1; manager.existsPackage(resolveName); i++) {
                resolveName = mapper.resolveChild(name + "(" + i + ").qcm").getAbsolutePath();
            }
        }

        // With a provider, a dialog is built from the (package, path) pair, and callback only
        // receives the path when the positive button is clicked. Without a provider, callback gets
        // the path at once.
        if (callbackMsg != null) {
            final String finalConfirmedUri = resolveName;

            ((BaseDialog) callbackMsg.get(Pair.create(qPackage, resolveName)))
                    .addClickListener((dialog, which) -> notifyIfOk(callback, finalConfirmedUri, dialog, which));
        } else callback.onComplete(resolveName);
    }

    /**
     * 0 shows the free label and 1 the timed label, and any other value also shows the free label.
     * apply is false when the stored mode is only being displayed (onEditRequested) and true when
     * the popup changes it.
     */
    private void setPlayMode(int playmode, boolean apply) {
        final String title;
        if (playmode == 0) {
            title = getString(ResourceIds.playModeFree);
            playModeView.setText(ResourceIds.playModeFree);
        } else if (playmode == 1)
            title = getString(ResourceIds.playModeTimed);
        else title = getString(ResourceIds.playModeFree);

        if (playmode != packageConfig.getPlayMode()) {
            QuasatroApp.getUserEngine().readPackageOrNull(getUriString());
        }

        playModeView.setText(title);
        // The trailing icon follows the mode: timed only for 1, free for every other value.
        Drawable arrow = getResources().getDrawable(playmode == 1 ? LayoutIds.icModeTimed : LayoutIds.icModeFree);
        playModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        updateDurationProperty(playmode);

        // Only a requested change with a non-negative mode is written into packageConfig and saved
        // under the current package.
        if (apply && playmode >= 0) {
            packageConfig.setPlayMode(playmode);
            getPlaySettings().saveConfig(previewController.getPackage(), packageConfig);
        }

    }

    /**
     * Rewrites the "duration" row for the chosen mode and refreshes only that adapter row. Nothing
     * happens when the row or the summary config is missing.
     */
    private void updateDurationProperty(int playMode) {
        final PropertyAdapter adapter = previewController.getAdapter();
        Property duration = adapter.findPropertyByExtra("duration");
        QSummary.Config config = previewController.getConfig();
        if (duration == null || config == null) return;

        // Timed mode shows time per question. Example: total 600000 with at most 20 questions
        // gives 600000 / 20 = 30000. A quotient of 0 is raised to 1.
        if (playMode == 1) {
            duration.name = getString(ResourceIds.durationPerQuestion);
            long time = config.getDuration();

            // The total must be above 0 and below 5*3600*1000 = 18,000,000, or the row shows
            // "undefined". A max question count of 0 or less leaves the row's value as it was.
            if (time > 0 && time < 5 * 3600 * 1000) {
                if (config.getMaxQuestionCountPerSession() > 0) {
                    time /= config.getMaxQuestionCountPerSession();

                    if (time <= 0) time = 1;
                    duration.value = ToolKits.timeToString(time);
                }
            } else duration.value = getString(ResourceIds.durationUndefined);
        } else {
            // Free mode shows the total when 0 <= duration < 18,000,000. Any other value shows the
            // unlimited label.
            duration.value = config.getDuration() < 5 * 3600 * 1000 && config.getDuration() >= 0 ? ToolKits.timeToString(config.getDuration()) : getString(CheckupStrings.unlimited);
            duration.name = getString(CheckupStrings.duration);
        }

        adapter.notifyItemChanged(adapter.indexOfItem(duration));
    }

    /**
     * Used as the log tag and as the source name passed to analytics, the importer and the player.
     */
    private static final String TAG = "PreviewerActivity";

    public int getOperationFlags() {
        return resolveOperationFlags(true);
    }

    /**
     * useCache only returns a non-zero cached value, so a 0 result is recomputed from the
     * controller's package each time. With no controller or package the cache is set to 0.
     */
    public int resolveOperationFlags(boolean useCache) {
        if (useCache && supportedFlags != 0) return supportedFlags;

        if (previewController != null && previewController.getPackage() != null)
            supportedFlags = previewController.getPackage().getSupportedOperationFlags();
        else supportedFlags = 0;

        return supportedFlags;
    }


    public boolean isLiveEditionAllowed() {
        // && binds tighter than ||, so the default is true for (single-workspace mode with flag
        // bit 2 set) or any external URI. An "allows_live_edition" intent extra overrides this
        // default.
        boolean fallback = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE &&
                (getOperationFlags() & 2) != 0 ||
                FileUtils2.isExternalUri(this, getUri());

        return getIntent().getBooleanExtra("allows_live_edition", fallback);
    }

    /**
     * Every bit of op must be set. op = 6 needs both 2 and 4, and op = 0 is always true.
     */
    public boolean hasOperationFlag(int op) {
        return (getOperationFlags() & op) == op;
    }

    /***** Lifecycle *****/

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        scrollView = findViewById(StringIds.scrollView);
        // Runs on every scroll so the toolbar play action appears exactly while the card's play
        // button is out of view.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (optionsMenu != null) {
                    optionsMenu.findItem(StringIds.actionPlay).setVisible(!PreviewerActivity.this.isPlayButtonVisible());
                }
            }
        });

        (playModeView = findViewById(StringIds.playModeText)).setOnClickListener(this);
    }

    @Override
    protected boolean handlePackage(QPackage qPackage, boolean showAfter) {
        // The package is added to history and its play config is loaded before any view reads
        // packageConfig.
        QcmMaker.getHistoryTracker().track(qPackage);
        packageConfig = getPlaySettings().getConfig(qPackage);

        // The highlight animation only runs when no onboarding is showing and no play settings
        // have ever been saved.
        if (!onboardingManager.isRunning(this) && previewController != null && !getPlaySettings().hasEntries()) {
            playModeView.setAnimation(AnimationUtils.loadAnimation(this, AttrIds.highlight));
        }

        // A callback with code 2 closes the preview, and statuses -3 and 6 show the
        // certificate-invalid toast first. The returned status gates the file sync below.
        int status = QcmCertificateUtils.checkCertificate(qPackage, this, new QcmCertificateUtils.ResultCallback() {
            @Override
            public void onResult(int status, int code) {
                if (code == 2) {
                    if (status == -3 || status == 6) {
                        ToastHelper.makeToastFromResource(PreviewerActivity.this, ResourceIds.certificateInvalid, Toast.LENGTH_SHORT).show();
                    }
                    PreviewerActivity.this.finish();
                }
            }
        });

        refreshViews();

        // Sync only runs when the certificate status is not 2, the package is a QcmFile and
        // showAfter is set. A true sync result reloads the package and refreshes the views.
        if (status != 2 && qPackage instanceof QcmFile && showAfter) {
            FileManager.getInstance().syncFile((QcmFile) qPackage).then(new Promise.Callback() {
                public void handleSynced(Boolean isSynced) {
                    if (isSynced) {
                        PreviewerActivity.this.reload();
                        PreviewerActivity.this.refreshViews();
                    }
                }

                @Override
                public void onPromise(Object result) {
                    handleSynced((Boolean) result);
                }
            });
        }

        Uri uri = Uri.parse(qPackage.getUriString());
        // For content URIs, only the app's own ".provider.file" authority or a shortcut intent
        // counts as a file shortcut open.
        if (Objects.equals(uri.getScheme(), "content")) {
            final String packageName = getPackageName();
            String authority = uri.getAuthority();
            if (authority != null && authority.equals(packageName + ".provider.file")) {
                analytics.logShortcutOpened("file");
            } else if (!getIntent() .getBooleanExtra("from_shortcut", false)) {
                // Other content URIs are logged as provider views only without all-files access
                // and when the alternatives are not authorized. External-storage documents also
                // need getParent() to be null.
                boolean track = QcmMaker.getDataStorage().lacksAllFilesAccess();

                if (track) {
                    boolean authorized = alternatives != null && alternatives.isAuthorized();

                    if (FileUtils2.isExternalStorageDocument(uri)) {
                        track = !authorized && getParent() == null;
                    } else track = !authorized;
                }

                if (track) analytics.logContentProviderView(uri);
            } else analytics.logShortcutOpened("file");
        }

        return super.handlePackage(qPackage, showAfter);
    }


    @Override
    protected void onPackageReady(QPackage qPackage) {
        // Both values are read by onCreateOptionsMenu, so they are refreshed each time a package
        // finishes loading.
        supportedFlags = qPackage.getSupportedOperationFlags();
        alternatives = QcmMaker.getDataStorage().resolveUriAlternatives(Uri.parse(qPackage.getUriString()));

        Log.d(TAG, "target=" + qPackage + ", supportedFlags=" + supportedFlags);
        Log.d(TAG, "alternatives=" + alternatives);
    }

    @Override
    protected void showErrorDialog(String uri, Throwable e) {
        super.showErrorDialog(uri, e);
        // After the error dialog, the cached package for the URI is dropped and the path is
        // unregistered from the user engine.
        AbstractPreviewActivity.takeCachedPackage(uri);
        QuasatroApp.getUserEngine().unregisterPath(uri);
    }


    @Override
    public void onEditRequested(View v, QEngine engine, final QPackage qPackage) {
        // Fills the summary header when the card is bound. Empty description, subject and level
        // containers are hidden, and the date label is only rewritten in portrait.
        final QSummary summary = qPackage.getSummary();
        final String title = summary.getTitle();

        setTitle(StringUtils2.capitalize(title));
        collapsingToolbar.setTitle(title);
        previewController.configView.setText(getString(ResourceIds.labelPlay).toUpperCase());

        if (ScreenUtils.isPortrait(this))
            previewController.updatedView.setText(getString(ResourceIds.labelUpdatedOn) + " " + CommonUtils.reformatDateString(dateFormat, summary.getUpdatedAt(), summary.getUpdatedAt()));

        if (StringUtils.isEmpty(summary.getDescription()))
            v.findViewById(StringIds.descriptionContainer).setVisibility(View.GONE);

        // Without a rating policy definition, auto-correction is shown when enabled and the
        // correction container is hidden otherwise. With a definition, the container is left as
        // laid out.
        if (summary.getConfig().getRatingPolicyDefinition() == null) {
            if (summary.getConfig().isAutoCorrectionEnable()) {
                previewController.policyView.setText(ResourceIds.autoCorrection);
                previewController.policyIconView.setImageResource(LayoutIds.icAutoCorrection);
            } else v.findViewById(StringIds.correctionContainer).setVisibility(View.GONE);
        }

        if (summary.getSubject() == null || StringUtils.isEmpty(summary.getSubject().getTitle()))
            v.findViewById(StringIds.subjectContainer).setVisibility(View.GONE);

        if (summary.getLevel() == null || StringUtils.isEmpty(summary.getLevel().getTitle()))
            v.findViewById(StringIds.levelContainer).setVisibility(View.GONE);

        // Shows the stored mode without saving it again, which also updates the duration row.
        if (packageConfig != null)
            setPlayMode(packageConfig.getPlayMode(), false);

        // Without an onboarding manager, neither the overview onboarding nor the external-open
        // check runs.
        if (onboardingManager == null) return;

        // If the overview onboarding does not start, the external-open check runs at once. If it
        // starts, the check runs 800 after the onboarding finishes.
        if (!onboardingManager.startOnBoarding(this, "preview", "overview", false, new Object[]{qPackage}, new OnboardingStep.OnboardingListener() {
            @Override
            public void onOnboardingFinished(OnboardingStep onboard, int whichClicked, PayLoad results) {
                PreviewerActivity.this.trackOpenDelayed(qPackage, 800);
            }

            @Override
            public void onOnboardingStarted(OnboardingStep onboard) {
            }

            @Override
            public void onPrepare(OnboardingStep onboard) {
            }

            @Override
            public void onPrepared(OnboardingStep onboard) {
            }
        }))

            trackExternalOpen(qPackage);
    }

    @Override
    protected Promise readPackage(String uri) {
        Uri u = Uri.parse(uri);

        // Chercher à utiliser des fichiers physiques si la permission est déjà accordée
        if (PermissionUtils.hasStoragePermission(this) && !QcmMaker.getDataStorage().hasManageStorage()) {
            if (QuasatroApp.isOwnUri(u)) {
                File f = QuasatroApp.toFile(u);
                if (f != null && f.exists()) {
                    u = Uri.parse("file://" + f.getAbsolutePath());
                }
            } else if (u != null && "content".equals(u.getScheme())) {
                // A foreign content URI is only replaced when its descriptor resolves to an
                // existing path ending in "qcm". Any exception is printed and the original URI is
                // kept.
                try {
                    File f = FileUtils2.getFileFromDescriptorUri(this, u);
                    if (isLocalQcmFile(f)) {
                        u = Uri.parse("file://" + f.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return super.readPackage(u.toString());
    }

    @Override
    protected void onControllerCreated(PackageSummaryHolder controller) {
        // Clicks on the updated date go to onClick, which opens the dates dialog.
        controller.updatedView.setOnClickListener(this);
        controller.descriptionView.setLinksClickable(true);
        super.onControllerCreated(controller);
    }

    public PopupMenu createPopupMenu(View view) {
        final QPackage qPackage = previewController.getPackage();
        // Only packages whose mode has bit 8 get the full menu. Mode exactly 8 forces mode 0 and
        // hides the timed item. A mode with bit 1, such as 9, forces 1 and hides the free item. A
        // mode like 12 keeps both items and forces nothing.
        final int mode = PlayModes.getPackageMode(qPackage);

        final PopupMenu popup = new PopupMenu(this, view);

        if ((mode & 8) == 8) {
            popup.inflate(BoolIds.menuPlayModesAll);
            if (mode == 8) {
                getPlaySettings().setPlayMode(qPackage, 0);
                popup.getMenu().findItem(StringIds.modeTimed).setVisible(false);
            } else if ((mode & 1) == 1) {
                getPlaySettings().setPlayMode(qPackage, 1);
                popup.getMenu().findItem(StringIds.modeFree).setVisible(false);
            }
        } else popup.inflate(BoolIds.menuPlayModes);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than the timed one maps to 0. The choice is logged and then saved
                // through setPlayMode with apply set.
                int modeValue = item.getItemId() == StringIds.modeTimed ? 1 : 0;
                analytics.logPlayMode(getPackage(), "preview", modeValue);
                setPlayMode(modeValue, true);
                return false;
            }
        });

        return popup;
    }

    /**
     * Shares the package file behind a non-cancelable progress dialog with a locked orientation.
     * onSuccess casts the result to QPackage for the share log, and onError logs the failure and
     * shows a snackbar on configView.
     */
    protected void exportPackageFile(final QPackage qPackage) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(ResourceIds.pleaseWait));
        progressDialog.setCancelable(false);

        progressDialog.show();
        OrientationLock.lockOrientation(this);

        ShareUtils.share(qPackage, new LoadListener() {
            @Override
            public void onFinished(boolean success) {
                // The dialog is only cancelled while this activity is not finishing and the dialog
                // is still showing. The orientation is restored in either case.
                if (!PreviewerActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                OrientationLock.restoreOrientation(PreviewerActivity.this);
            }

            public void onSharedPackage(QPackage qPackage) {
                analytics.logQPackageShare(TAG, qPackage);
            }

            @Override
            public void onError(Throwable e) {
                analytics.logQPackageShareFailed(TAG);
                Snackbar.make(previewController.configView, ResourceIds.shareFailed, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

            @Override
            public void onSuccess(Object result) {
                onSharedPackage((QPackage) result);
            }
        });
    }

    @Override
    public boolean onPropertyClicked(View v, Property p, int position) {
        // In timed mode the duration row opens an explanation dialog and consumes the click by
        // returning true. Every other click is logged when analytics exists and returns false.
        if (packageConfig != null && packageConfig.getPlayMode() == 1 && "duration".equals(p.getExtra())) {
            final String message = getString(ResourceIds.durationPerQuestion) + ": " + p.value;
            final String moreInfo = getString(ResourceIds.durationPerQuestionInfo);
            MessageDialog.create(this, LayoutIds.icInfo, message, moreInfo, new String[]{getString(ResourceIds.buttonOk)}, null);
            return true;
        }
        if (analytics != null) analytics.logConfDetails("preview", p.getExtra());
        return false;
    }

    @Override
    public boolean onCardClicked(View v, QEngine engine, QPackage qPackage) {

        // The play button starts the player. The contributors view logs author info when the
        // summary has contributors and contributor info when it has none. False is returned in
        // every case.
        if (v.getId() == StringIds.playButton)
            launchPlayer(qPackage);
        else if (v.getId() == StringIds.contributorsView) {
            if (qPackage.getSummary().getContributorCount() > 0)
                analytics.logAuthorInfo("preview", qPackage);
            else analytics.logContribInfo(qPackage);
        }

        return false;
    }

    /***** Event listeners *****/

    @Override
    public void onClick(View v) {
        // Only the play-mode label and the controller's updated-date view react. Other views
        // passed here are ignored.
        if (v == playModeView)
            showPopupMenu();
        else if (previewController != null && previewController.updatedView == v)
            QcmDialogs.createDatesDialog(this, previewController.getPackage());
    }

    /***** Override Activity ******/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed first, so an instance that finishes early below still reaches onDestroy,
        // which removes the listener.
        EventBus.getInstance().subscribe(closeSelfListener, "close_self");
        analytics = AnalyticsTracker.getInstance(this);
        onboardingManager = OnBoardingManager.getInstance();
        final Intent intent = getIntent();
        // Precedence makes this "no action, or neither VIEW nor SEND", so any other action goes
        // through initFromIntent.
        if (intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_VIEW) && !intent.getAction().equals(Intent.ACTION_SEND)) {
            initFromIntent(MenuIds.activityPreviewer, QuasatroApp.getUserEngine());
            return;
        }

        final Uri data = intent.getData();
        // VIEW or SEND without data or a scheme shows an invalid-link toast and closes.
        if (data == null || data.getScheme() == null) {
            ToastHelper.makeToastFromResource(PreviewerActivity.this, ResourceIds.invalidLink, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String scheme = data.getScheme();
        switch (scheme) {
            case "file":
                File file = FileUtils2.getFileFromUri(this, data);
                QcmMaker.getHistoryTracker().trackFile(file);
                initLayout(MenuIds.activityPreviewer, QuasatroApp.getUserEngine(), "file://" + file.getAbsolutePath() + (file.isDirectory() ? "/" : ""));
                break;
            case "content":
                initLayout(MenuIds.activityPreviewer, QuasatroApp.getProviderEngine(), data.toString());
                break;
            // Other schemes, http(s) among them, go through initFromIntent and are logged as a
            // shortcut open or a web link view.
            default:
                initFromIntent(MenuIds.activityPreviewer, QuasatroApp.getUserEngine());
                if (getIntent().getBooleanExtra("from_shortcut", false)) {
                    analytics.logShortcutOpened("http");
                } else if (data.getScheme() != null && data.getScheme().startsWith("http")) {
                    analytics.logWebLinkView(data);
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(BoolIds.menuPreviewer, menu);
        this.optionsMenu = menu;
        // Menu visibility is recomputed from the current URI each time the menu is built. Values
        // such as alternatives, flags and packageConfig must already be loaded for the result to
        // reflect the package.
        String u = getUriString();

        if (!StringUtils.isEmpty(u)) {
            Uri uri = Uri.parse((u));
            int operationFlags = getOperationFlags();
            // isRemote is true for any scheme other than file, content included. isRemoteUri is
            // true only for http(s) strings.
            boolean isRemote = uri.getScheme() != null && !uri.getScheme().equals("file");
            boolean isOwnUri = uri.getAuthority() != null && uri.getAuthority().startsWith(getPackageName());
            boolean isRemoteUri = u.startsWith("http://") || u.startsWith("https://");
            boolean allowLiveEdition = isLiveEditionAllowed();
            boolean legacyPerm = PermissionUtils.hasStoragePermission(this);
            boolean hasWrite = false;
            boolean hasDelete = false;

            // Write and delete rights come from the flags only for a loaded package, and only when
            // legacy storage permission is missing or the URI is a plain file or has no scheme.
            if (getPackage() != null && (!legacyPerm || !isRemote && !isRemoteUri)) {
                hasDelete = (operationFlags & 4) != 0;
                hasWrite = (operationFlags & 2) != 0;
            }

            boolean persisted = false;
            boolean hasAlternatives = false;
            boolean hasFileRealUri = false;

            if (alternatives != null) {
                persisted = alternatives.isAuthorized();
                hasAlternatives = alternatives.hasAlternatives();
                hasFileRealUri = alternatives.hasFileUri();

            } else {
                persisted = PermissionUtils.isPersisted(this, uri);
            }

            // live requires both the live-edition rule and the write flag.
            boolean live = allowLiveEdition && hasWrite;
            boolean doc = DocumentsContract.isDocumentUri(this, uri);
            // A document URI counts as resolvable when a file URI is known or FileUtils2 can
            // resolve it. isSystemProvider narrows that to downloads and external storage.
            boolean docResolvable = doc && (hasFileRealUri || FileUtils2.isResolvableUri(this, uri));
            boolean isSystemProvider = docResolvable && FileUtils2.isDownloadsOrExternalUri(uri);

            boolean isOpeningFromShortcut = false;

            if (getIntent() != null) {
                isOpeningFromShortcut = getIntent().getBooleanExtra("from_shortcut", false);
            }

            // containerOnly is a document URI that can neither be resolved nor has a persisted
            // grant. It hides the add-shortcut action.
            boolean containerOnly = doc && !docResolvable && !persisted;
            boolean details = !(live && !isRemoteUri && (!isRemote || isOwnUri || docResolvable) && persisted);

            menu.findItem(StringIds.actionShare).setVisible(!isRemoteUri);
            menu.findItem(StringIds.actionDetails).setVisible(details);
            // Delete shows with the delete flag or for any non-remote URI. Remote URIs that cannot
            // be resolved get it promoted to the toolbar when there is room.
            menu.findItem(StringIds.actionDelete).setVisible(hasDelete || !isRemote && !isRemoteUri);
            if (isRemote && !docResolvable) {
                menu.findItem(StringIds.actionDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            menu.findItem(StringIds.actionDownload).setVisible(isRemoteUri);
            menu.findItem(StringIds.actionImport).setVisible(!isRemoteUri);
            // Save copy is offered only when live edition is off and the source is not http(s).
            menu.findItem(StringIds.actionSaveCopy).setVisible(!allowLiveEdition && !isRemoteUri);

            // Add shortcut needs a usable URI, a non-shortcut open and a foreign authority. It
            // also needs the document to be unresolvable, or to lack delete rights, or to be
            // http(s).
            menu.findItem(StringIds.actionAddShortcut).setVisible(!containerOnly && !isOpeningFromShortcut && !isOwnUri && (!docResolvable || !hasDelete || isRemoteUri));
            menu.findItem(StringIds.actionEdit).setVisible(allowLiveEdition);
            menu.findItem(StringIds.actionEdit).setIcon(hasWrite ? LayoutIds.icEdit : LayoutIds.icEditLocked);
            menu.findItem(StringIds.actionOpenEditor).setVisible(live);
            menu.findItem(StringIds.actionOpenProject).setVisible(live);
            boolean lacksAllFiles = QcmMaker.getDataStorage().lacksAllFilesAccess();

            // addFile requires Details to be visible. It also needs either live write access, or
            // alternatives while all-files access is missing.
            boolean addFile = details && (live && hasWrite || hasAlternatives && lacksAllFiles);

            if (addFile && QcmMaker.getDataStorage().canWriteWorkspace()) {
                // isDefaultAlt is true when the current URI is not the best alternative. Then
                // Import is hidden, as it is when a file URI is already known.
                boolean isDefaultAlt = alternatives != null && !Objects.equals(getUriString(), alternatives.getBestUri().toString());
                menu.findItem(StringIds.actionImport).setVisible(!isDefaultAlt && !hasFileRealUri);
                // Add to workspace needs a file URI or a system provider and no legacy permission.
                // Import-and-reload needs the same source and write access.
                menu.findItem(StringIds.actionAddToWorkspace).setVisible(lacksAllFiles && (hasFileRealUri || isSystemProvider) && !legacyPerm);
                menu.findItem(StringIds.actionImportAndReload).setVisible(lacksAllFiles && (hasFileRealUri || isSystemProvider) && hasWrite);
            } else {
                menu.findItem(StringIds.actionAddToWorkspace).setVisible(false);
                menu.findItem(StringIds.actionImportAndReload).setVisible(false);
            }

        } else {
            // Without a URI these four actions are hidden and the rest keep the menu resource's
            // defaults.
            menu.findItem(StringIds.actionShare).setVisible(false);
            menu.findItem(StringIds.actionDelete).setVisible(false);
            menu.findItem(StringIds.actionAddShortcut).setVisible(false);
            menu.findItem(StringIds.actionDownload).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance that onCreate subscribed, so a finished preview no
        // longer reacts to "close_self".
        EventBus.getInstance().removeListener(closeSelfListener);
        if (onboardingManager != null)
            onboardingManager.stopIfRunning(this);
        // The controller may not exist if onCreate finished early on an invalid link.
        if(previewController != null)
            previewController.clearImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == StringIds.actionDelete) {
            // The dialog's batch result decides through finishOnFailure whether the preview
            // closes.
            PackageDeleteDialog.newInstanceWithCallback(this, previewController.getPackage(), target -> finishOnFailure((BatchResult) target));

        } else if (item.getItemId() == StringIds.actionShare) {
            exportPackageFile(previewController.getPackage());

        } else if (item.getItemId() == StringIds.actionAddToWorkspace) {
            // The persist-permission dialog only appears when the package has flag 2 and the
            // opening intent granted read, write and persistable permission. Otherwise the file
            // picker opens directly.
            final int intentFlags = getIntent().getFlags();
            final boolean canRead = (intentFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == Intent.FLAG_GRANT_READ_URI_PERMISSION;
            final boolean canWrite = (intentFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            final boolean allowPersist = (intentFlags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            final boolean required = hasOperationFlag(2);
            final Runnable onFinish = () -> addToWorkspace();

            if (required && canRead && canWrite && allowPersist)
                QcmDialogs.createPersistPermissionDialog(this, getPackage(), target -> runOrAddToWorkspace(onFinish, (Boolean) target));
            else onFinish.run();

        } else if (item.getItemId() == StringIds.actionImport || item.getItemId() == StringIds.actionImportAndReload) {
            final QPackage qPackage = previewController.getPackage();
            final WorkspaceStorage storage = QcmMaker.getDataStorage();
            // Both import items share this flow, and only import-and-reload reopens the moved
            // package. In single-workspace mode without write access, storage access is requested
            // first and the relocation runs afterwards.
            final boolean open = item.getItemId() == StringIds.actionImportAndReload;
            final Runnable onFinish = () -> relocatePackage(qPackage, open);

            if (storage.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE && !storage.canWriteWorkspace())
                QcmDialogs.requestStorageAccess(this, onFinish);
            else onFinish.run();

        } else if ((item.getItemId() == StringIds.actionOpenProject || item.getItemId() == StringIds.actionOpenEditor) ||
                ((getOperationFlags() & 2) == 0 && item.getItemId() == StringIds.actionEdit)) {
            final QPackage qPackage = previewController.getPackage();
            EditorBuilder laucher = QcmMaker.instance().createEditorBuilder().setPackageFile(qPackage);

            if (item.getItemId() == StringIds.actionOpenEditor)
                laucher.setEditorClass(EditorActivity.class);
            else laucher.setEditorClass(ProjectViewerActivity.class);

            // The launch is wrapped in a non-cancelable waiting dialog whose cancel listener
            // cancels the task. 500L is passed as the third Triplet value to PromiseWaiter.
            EditorBuilder.LaunchTask launchTask = laucher.launch(this);
            app.dialog.MessageDialog dialog = DialogHelper.createBaseDialog().cancelable(false);
            dialog.addCancelListener(cancelDialog -> cancelEditor(launchTask, cancelDialog));

            PromiseWaiter.runTask(this, launchTask, new Triplet(new ConfirmationOptions(dialog), null, 500L));

        } else if (item.getItemId() == StringIds.actionSaveCopy) {
            final QPackage qPackage = previewController.getPackage();
            final WorkspaceStorage storage = QcmMaker.getDataStorage();
            // Save copy uses the same storage-access gate as import before saveCopy runs.
            final Runnable onFinish = () -> saveCopy(storage, qPackage);

            if (storage.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE && !storage.canWriteWorkspace())
                QcmDialogs.requestStorageAccess(this, onFinish);
            else onFinish.run();

        } else if (item.getItemId() == StringIds.actionPlay) {
            launchPlayer(previewController.getPackage());
        } else if (item.getItemId() == StringIds.actionDownload) {
            // The download only starts when the current URI parses with a scheme containing
            // "http".
            final URI uri = QFileUtils.createURI(getUriString());
            if (uri != null && uri.getScheme() != null && uri.getScheme().contains("http"))
                downloadAndOpen();

        } else if (item.getItemId() == StringIds.actionAddShortcut)
            QcmDialogs.createShortcut("previewer", this, previewController.createWidthIconRequest(), previewController.configView, previewController.getPackage());

        // super is called and its result returned for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this activity re-syncs the package so edits made elsewhere are shown.
        if (previewController != null)
            previewController.syncAndRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public PendingResult onPayloadReceived(Object... s) {
        // Clears the flag cache and evicts the cached package so the next load reads fresh data
        // even for the same URI.
        supportedFlags = 0;
        AbstractPreviewActivity.takeCachedPackage(currentUriString);
        Arguments arguments = new PayLoad(s);

        if (arguments.length() > 0) {
            String uri = arguments.getStringVariable(0);

            // A new, different URI string clears the alternatives and becomes currentUriString,
            // and its cache entry is evicted too. No argument, or the same URI, reloads the
            // current one.
            if (uri != null && !uri.equals(currentUriString)) {
                alternatives = null;
                currentUriString = uri;
                AbstractPreviewActivity.takeCachedPackage(uri);
            }
        }

        // Once the package loads, the intent data is rewritten to its URI through setIntentData.
        return getPromise().onResult(target -> setIntentData((QPackage) target));
    }
}
