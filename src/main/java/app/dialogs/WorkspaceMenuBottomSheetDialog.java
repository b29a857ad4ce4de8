/*
 * Shows a bottom sheet menu with three ways to give the app documents: pick a file through the
 * app's editor dialog, open one document with the system picker, or grant access to a whole
 * directory with the tree picker. Each option click replaces pendingCallback with a fresh promise
 * and hands it to the IndexMenuListener. That promise is settled later by onActivityResult for
 * both system pickers, or by the editor and previewer launches. Info buttons dismiss the sheet and
 * show an explanation whose button reopens the menu. The fragment keeps its own cancel, dismiss
 * and show listener lists, which its lifecycle callbacks invoke.
 */
package app.dialogs;

import app.core.QuasatroApp;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.document.DocumentInfo;

import app.engine.FileManager;

import app.events2.LinkHandler;

import progress.ProgressIndicator;

import promise.Promise;

import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import app.storage.PrefsHelper;

import tasks.PromiseTask;

import app.util.DefaultPromise;
import app.util.DocumentFileUtils;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util.PromiseWaiter;
import app.util.TaskPromise;
import app.util.Triplet;

import app.util2.DeviceUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.CPSXReaderActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;

import quasatro.launch.QuasatroLauncher;

import com.android.quasatro.core.uis.views.ToastHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkspaceMenuBottomSheetDialog extends BottomSheetDialogFragment implements DialogInterface {
    public static String TAG = "WorkspaceMenuBottomSheetDialog";
    /**
     * Bit flags for menuFlags, one per option: 1 is pick file, 2 is open document and 4 is the
     * directory option.
     */
    public static int FLAG_OPTION_ONE = 1;
    public static int FLAG_OPTION_TWO = 2;
    public static int FLAG_OPTION_THREE = 4;

    View rootView;
    /**
     * Promise handed to the IndexMenuListener on each option click; it is replaced on every click
     * and after a cancelled picker, so a listener holding an older instance is not settled by
     * later results.
     */
    DefaultPromise pendingCallback = new DefaultPromise();
    IndexMenuListener indexMenuListener;
    private final List cancelListeners = new ArrayList();
    private final List showListeners = new ArrayList();
    private final List dismissListeners = new ArrayList();
    View permissionInfoButton;
    View linkInfoButton;
    View folderInfoButton;
    View directoryOptionButton, openDocumentOptionButton, pickFileOptionButton;
    /**
     * Both are consulted in onResume, and only while the dialog is showing.
     */
    boolean cancelOnPause = false;
    boolean dismissOnPause = false;
    /**
     * Consulted in onStart: dismissOnStart closes the sheet as soon as it starts; otherwise the
     * show listeners run unless skipShowNotify is set.
     */
    boolean skipShowNotify = false;
    private boolean dismissOnStart = false;
    /**
     * Zero or negative shows every option; a positive value hides each option whose bit is not
     * set, as applied in onCreateView.
     */
    int menuFlags;
    /**
     * Holds the listener's answer for the last option click; when true, onActivityResult skips its
     * own toasts and the fallback's path-based .cpsx check.
     */
    private boolean menuItemHandled = false;


    /**
     * Maps the clicked option to type 0, 1 or 2, or -1 for any other view, starts that option's
     * action, and only then tells the listener, passing the promise created at the top of this
     * click.
     */
    View.OnClickListener pickOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The activity is captured now because getActivity returns null once the dismissed
            // fragment is detached, and the dismiss listener below runs after the dismissal.
            final FragmentActivity contextCompat = getActivity();
            pendingCallback = new DefaultPromise();
            int type = -1;
            if (view == pickFileOptionButton) {
                type = 0;
                // A one-shot dismiss listener removes itself and starts the storage check 100 ms
                // after the sheet has gone, with the activity captured above.
                addOnDismissListener(new DialogInterface.OnDismissListener() {
                    private void checkAccess(FragmentActivity contextCompat) {
                        checkStorageAccess(contextCompat);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        removeOnDismissListener(this);
                        final FragmentActivity context = contextCompat;
                        QcmMaker.postOnMainThreadDelayed(() -> checkAccess(context), 100);
                    }

                });
                dismiss();
            } else if (view == openDocumentOptionButton) {
                type = 1;
                launchDocumentPicker();
            } else if (view == directoryOptionButton) {
                type = 2;
                requestDirectoryAccess();
            }


            if (indexMenuListener != null) {
                menuItemHandled = indexMenuListener.onIndexMenuClicked(getDialog(), type, pendingCallback);
            } else {
                menuItemHandled = false;

            }
        }
    };

    /**
     * Each info button captures the activity, queues the matching info dialog on the root view 100
     * ms later and dismisses the sheet. The dialog's click reopens the menu through open, which
     * passes menuFlags 0, so every option is shown again whatever flags the first menu had.
     */
    View.OnClickListener infoButtonListener = new View.OnClickListener() {
        private void openWorkspaceMenu(FragmentActivity context, MessageDialog dialog, int which) {
            open(context, indexMenuListener);
        }


        private void showInfoDialog(View v, FragmentActivity context) {
            MessageDialog messageDialog = null;
            if (v == folderInfoButton) {
                messageDialog = buildFolderInfoDialog(context);
            } else if (v == linkInfoButton) {
                messageDialog = buildLinkInfoDialog(context);
            } else if (v == permissionInfoButton) {
                messageDialog = buildPermissionInfoDialog(context);
            }

            // Only the three known info buttons produce a dialog; any other view leaves
            // messageDialog null and nothing more happens.
            if (messageDialog != null) {
                messageDialog.enableSecondaryImage();
                messageDialog.addClickListener((dialog, which) -> {
                    openWorkspaceMenu(context, dialog, which);


                });
            }
        }

        @Override
        public void onClick(View v) {

            FragmentActivity context = getActivity();
            rootView.postDelayed(() -> {
                showInfoDialog(v, context);

            }, 100);

            dismiss();
        }
    };

    public static WorkspaceMenuBottomSheetDialog open(FragmentActivity activity, IndexMenuListener listener) {
        return createInstance(activity, listener, 0);
    }

    /**
     * Creates and shows the menu. When menuFlags is greater than 0, only the options whose flag is set
     * in menuFlags are shown, so that the caller can hide the options it does not need. <br/>
     * Sample : to show only the add directory option, pass {@link WorkspaceMenuBottomSheetDialog#FLAG_OPTION_THREE}
     * to {@link WorkspaceMenuBottomSheetDialog#createInstance(androidx.fragment.app.FragmentActivity, app.dialogs.WorkspaceMenuBottomSheetDialog.IndexMenuListener, int)}
     */
    public static WorkspaceMenuBottomSheetDialog createInstance(FragmentActivity activity, IndexMenuListener listener, int menuFlags) {
        WorkspaceMenuBottomSheetDialog bottomSheetDialog = new WorkspaceMenuBottomSheetDialog();
        bottomSheetDialog.menuFlags = menuFlags;
        bottomSheetDialog.indexMenuListener = listener;
        bottomSheetDialog.show(activity.getSupportFragmentManager(), TAG);
        return bottomSheetDialog;
    }

    /**
     * Joins message and details with a blank line, then turns every newline into a <br/> tag;
     * links in the dialog open the matching route in SettingActivity.
     */
    private MessageDialog buildPermissionInfoDialog(FragmentActivity context) {
        String fullMessage = context.getString(StringIds.permission_info_message) + "\n" + "\n" + context.getString(StringIds.permission_info_details);
        fullMessage = fullMessage.replace("\n", "<br/>");
        final MessageDialog createMessageDialog = InfoMessageDialog.show(context, LayoutIds.info_icon, context.getString(StringIds.permission_info_title), fullMessage);
        createMessageDialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String title, LinkHandler.LinkInfo linkInfo, String link) {
                SettingActivity.startRoute(context, link);
            }

            @Override
            public void onLongClick(String link) {

            }
        });
        return createMessageDialog;
    }

    /**
     * Same as the permission info dialog, but with a single message string.
     */
    private MessageDialog buildLinkInfoDialog(FragmentActivity context) {
        String fullMessage = context.getString(StringIds.link_info_message);
        fullMessage = fullMessage.replace("\n", "<br/>");
        final MessageDialog createMessageDialog = InfoMessageDialog.show(context, LayoutIds.info_icon, context.getString(StringIds.link_info_title), fullMessage);
        createMessageDialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String title, LinkHandler.LinkInfo linkInfo, String link) {
                SettingActivity.startRoute(context, link);
            }

            @Override
            public void onLongClick(String link) {

            }
        });
        return createMessageDialog;
    }

    /**
     * Unlike the other two info dialogs, newlines are left as they are and no link listener is
     * set.
     */
    private MessageDialog buildFolderInfoDialog(FragmentActivity context) {
        String fullMessage = context.getString(StringIds.folder_info_message);
        return InfoMessageDialog.show(context, LayoutIds.info_icon, context.getString(StringIds.folder_info_title), fullMessage);
    }

    private void openCpsxReader(FragmentActivity context, Uri uri) {
        CPSXReaderActivity.start(context, uri);
        dismiss();
    }

    /**
     * The first call stores a preference flag, launches the tree picker, and only if that launch
     * succeeded shows the explanation through DialogActivity 800 ms later; later calls just launch
     * the picker. Both use request code 24, and the result arrives in onActivityResult.
     */
    private void requestDirectoryAccess() {

        FragmentActivity context = getActivity();
        // Document URI on the external storage documents provider for the primary volume's root,
        // used as the picker's starting location.
        Uri initialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
        PrefsHelper prefsHelper = QcmMaker.getInstance2().getPrefs(TAG);
        if (prefsHelper.getBoolean("has_already_requested_to_add_directory_to_scan", false)) {
            PermissionUtils.launchTreePicker(WorkspaceMenuBottomSheetDialog.this, 24, initialUri);
        } else {
            // The flag is written before the picker is launched, whatever the launch result turns
            // out to be.
            prefsHelper.putBooleanAsText("has_already_requested_to_add_directory_to_scan", true);

            String fullMEssage = context.getString(StringIds.permission_info_message) + "<br/><br/>" + context.getString(StringIds.directory_request_message);
            InfoMessageDialog messageDialog = InfoMessageDialog.build(LayoutIds.directory_icon, context.getString(StringIds.permission_info_title),
                    fullMEssage,
                            new String[]{getString(StringIds.directory_request_button)},
                            null);
            // Any link in the explanation routes to the workspace permissions settings regardless
            // of the link's own target; the dialog cannot be cancelled.
            messageDialog.setContentVisible(false).setLinkListener(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String title, LinkHandler.LinkInfo linkInfo, String link) {
                    SettingActivity.startRoute(context, "/workspace/permissions/");
                }

                @Override
                public void onLongClick(String link) {

                }
            }).setCancelable(false);
            // The explanation is shown over the tree picker once it has been launched
            if(PermissionUtils.launchTreePicker(WorkspaceMenuBottomSheetDialog.this, 24, initialUri)){
            QcmMaker.postOnMainThreadDelayed(() -> openDialogActivity(context, messageDialog),800);}
        }


    }

    private void launchDocumentPicker() {
        Intent requestPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        requestPickerIntent.setType("application/*");
        Intent i = PermissionUtils.createPickerIntent(getActivity(), requestPickerIntent, true);
        startActivityForResult(i, 42);
    }


    /**
     * Launches PreviewerActivity for the URI in previewer mode, shows progress while the launch is
     * pending, dismisses the sheet and returns the runner so the caller can chain more callbacks.
     * A launch resolves pendingCallback with the launcher's package, a runner error rejects it and
     * a cancel cancels it.
     */
    private PromiseTask openPreviewer(FragmentActivity context, Uri uri) {


        PromiseTask runner = QcmMaker.getInstance2()
                .createExerciseBuilder()
                .setMode(QuasatroLauncher.LaunchMode.PREVIEWER)
                .setActivityClass(PreviewerActivity.class)
                .setUriValue(uri)
                .addErrorHandler(new QuasatroLauncher.ErrorHandler() {
                    @Override
                    public boolean onError(QuasatroLauncher.LauncherHandle builder, Throwable e) {
                        e.printStackTrace();

                        String message = context.getString(StringIds.preview_error_message);

                        // The hint is appended unless the URI text contains ".qcm" or the URI is a
                        // document URI whose display name ends with ".qcm": a document named
                        // quiz.qcm gets no hint, notes.pdf gets it.
                        if (!uri.toString().contains(".qcm")) {
                            String name;
                            if (DocumentsContract.isDocumentUri(context, uri)) {
                                name = DocumentFileUtils.getDisplayName(context, uri);
                                if (name != null && name.endsWith(".qcm")) {

                                } else {
                                    message += "\n\n" + context.getString(StringIds.preview_error_hint);
                                }
                            } else {
                                message += "\n\n" + context.getString(StringIds.preview_error_hint);

                            }
                        }

                        DialogHelper.buildMessage(context, LayoutIds.error_icon, context.getString(StringIds.preview_error_title),
                                        message);
                        return false;
                    }
                })

                .addLaunchListener(new QuasatroLauncher.LaunchListener() {

                    @Override
                    public boolean onLaunch(QuasatroLauncher.LaunchRequest launchRequest) {
                        pendingCallback.resolve(launchRequest.getLauncher().getPackage());
                        return false;
                    }
                })
                .getRunner(context).onError(new PromiseTask.PromiseCallback() {
                    public void handleError(Throwable e) {
                        pendingCallback.reject(e);

                    }

                    @Override
                    public void onPromise(Object result) {
                        handleError((Throwable) result);
                    }
                })
                .onCancel(new PromiseTask.PromiseCallback() {
                    public void handleCancel(Void nil) {
                        pendingCallback.cancel();
                    }

                    @Override
                    public void onPromise(Object result) {
                        handleCancel((Void) result);
                    }
                });

        // The progress dialog ignores outside touches and keeps the screen on; cancelling it shows
        // an action-cancelled toast.
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setCancelOnTouchOutside(false);
        progressDialogFragment.keepScreenOn(true);
        progressDialogFragment.addOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastHelper.makeToastFromResource(context, StringIds.action_canceled, Toast.LENGTH_SHORT).show();
                    }
                });

        ProgressIndicator prgrs = new ProgressIndicator(progressDialogFragment);
        Triplet data = new Triplet(prgrs.setCancelable(true), context.getString(StringIds.preview_loading_message), 1000l);
        // Waits on the runner, passing a Triplet of the cancelable progress indicator, the loading
        // message and 1000L.
        PromiseWaiter.waitForPromiseLong(context, (Promise) runner, null, data);
        dismiss();
        return runner;

    }

    private MessageDialog openFileWithDefaultCallback(FragmentActivity context) {
        return openFileWithCallback(context, null);
    }

    private MessageDialog openFileWithCallback(FragmentActivity context, BaseIconDialog.PackageListener listener) {
        return QcmDialogs.createEditorDialogFor(context, createProjectCallback(context, listener));
    }

    /**
     * The returned listener first forwards to the optional caller listener, then 800 ms later
     * opens the package in ProjectViewerActivity through the editor builder. It settles
     * pendingCallback with the resulting intent, the error or a cancel. A failed package is only
     * forwarded, and pendingCallback stays pending.
     */
    private BaseIconDialog.PackageListener createProjectCallback(FragmentActivity context, BaseIconDialog.PackageListener listener) {
        return new BaseIconDialog.PackageListener() {
            @Override
            public void onPackageReady(QPackage aPackage) {
                if (listener != null)
                    listener.onPackageReady(aPackage);

                // new Handler() binds to the looper of the thread calling onPackageReady, so that
                // thread must have one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QcmMaker.getInstance2()
                                .createEditorBuilder()
                                .setActivityClass(ProjectViewerActivity.class)
                                .setPackage(aPackage)
                                .setContext(context).onSuccess(new PromiseTask.PromiseCallback() {
                                    public void handleResult(Intent intent) {
                                        pendingCallback.resolve(intent);
                                    }

                                    @Override
                                    public void onPromise(Object result) {
                                        handleResult((Intent) result);
                                    }
                                }).onError(new PromiseTask.PromiseCallback() {
                                    public void handleError(Throwable e) {
                                        pendingCallback.reject(e);
                                    }

                                    @Override
                                    public void onPromise(Object result) {
                                        handleError((Throwable) result);
                                    }
                                }).onCancel(new PromiseTask.PromiseCallback() {
                                    public void handleCancel(Void arg) {
                                        pendingCallback.cancel();
                                    }

                                    @Override
                                    public void onPromise(Object result) {
                                        handleCancel((Void) result);
                                    }
                                });
                    }
                }, 800);
            }

            @Override
            public void onPackageFailed(String id, Uri data, Throwable error) {
                if (listener != null) listener.onPackageFailed(id, data, error);
            }
        };
    }

    /**
     * With storage access the editor dialog opens at once; without it, Android 11 (R) and later
     * show a message dialog, and older versions request write access directly, both with request
     * code 123.
     */
    private void checkStorageAccess(FragmentActivity contextCompat) {
        boolean hasPermission = PermissionUtils.hasStorageAccess(contextCompat);
        if (hasPermission) {
            openFileWithDefaultCallback(contextCompat);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                QcmDialogs.createMessageDialog(contextCompat, 123);
            } else {
                PermissionUtils.requestWriteAccessDirect(contextCompat, 123);
            }
        }

    }


    /**
     * Cancelling reaches onCancel and the cancel listeners, while dismissing reaches onDismiss;
     * cancelOnPause wins when both flags are set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isDialogShowing()) {

            if (cancelOnPause) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.cancel();
                }
            } else if (dismissOnPause) {
                dismiss();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();


        if (dismissOnStart) {
            dismiss();
        } else if (!skipShowNotify) {
            notifyShow(dialog);
        }
    }


    /**
     * Runs after onCreateView applied menuFlags, so the directory option is hidden when the tree
     * picker is unavailable even if its flag is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        directoryOptionButton.setOnClickListener(pickOptionListener);
        openDocumentOptionButton.setOnClickListener(pickOptionListener);
        pickFileOptionButton.setOnClickListener(pickOptionListener);
        permissionInfoButton.setOnClickListener(infoButtonListener);
        linkInfoButton.setOnClickListener(infoButtonListener);
        folderInfoButton.setOnClickListener(infoButtonListener);

        if (PermissionUtils.isTreePickerUnavailable(getContext())) {
            directoryOptionButton.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels the underlying dialog, which then runs onCancel and the cancel listeners; does
     * nothing while no dialog exists.
     */
    @Override
    public void cancel() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }

    }

    /**
     * Handles both pickers' results by result code alone, without checking requestCode. On
     * RESULT_OK it persists the URI grant, may start a scan, resolves pendingCallback with a
     * DocumentInfo and dismisses. If reading the document throws, it falls back to opening the
     * file in the .cpsx reader or the previewer. A cancelled picker cancels pendingCallback and
     * replaces it, and other result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Context context = getContext();
            boolean persisted = false, scanBound = false;
            if (PermissionUtils.persistUriPermission(getContext(),
                    uri, data.getFlags()) == PermissionUtils.PersistResult.PERSISTED) {

                persisted = true;
            }

            // A scan starts only for a persisted grant with data storage enabled and a Downloads
            // or external URI; each package the scan reports is registered with the user engine.
            if (persisted&&QcmMaker.getDataStorage().isEnabled() && FileUtils2.isDownloadsOrExternalUri(uri)) {
                PromiseTask scanPromise=FileManager.getInstance().scanUris(new Uri[]{uri}, result -> registerPackage((QPackage) result));

                // For a directory tree, a progress dialog is shown and closed once the scan
                // promise settles, whichever way, and pendingCallback is bound to that promise.
                if(DocumentFileUtils.isTreeUri(uri)) {

                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.show(getActivity(), getString(StringIds.directory_scan_message) + "\n" + getString(StringIds.directory_scan_details)).keepScreenOn(true).hideDialog();
                    pendingCallback.bindTo((Promise) scanPromise).onSettled(result -> dismissProgressDialog(progressDialogFragment, (Promise.PromiseResult) result));
                    scanBound = true;
                }}
            try {

                DocumentInfo documentInfo = DocumentInfo.fromUri(context, uri);
                if (documentInfo != null) {
                    if(!menuItemHandled) {
                        String folderPath = FileUtils2.resolvePath(context, documentInfo.getUri());
                        String msg;
                        // A persisted grant reports the resolved folder path; a grant that could
                        // not be persisted only reports that a document was selected.
                        if (persisted) {
                            msg = context.getString(StringIds.directory_added_message, folderPath);
                        } else {
                            msg = context.getString(StringIds.document_selected_message);

                        }
                        ToastHelper.makeToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                    // When a scan was bound above, the pending promise is not resolved here; it
                    // follows that scan.
                    if(!scanBound){
                        pendingCallback.resolve(documentInfo);
                        QcmMaker.getAnalytics().logSafEventDetail("add_working_dir","sheet_dialog");
                    }


                } else {
                    // A null DocumentInfo rejects the promise with FileNotFoundException; the
                    // sheet is dismissed in both branches.
                    pendingCallback.reject(new FileNotFoundException("The selected file path is not a valid local document file: isNULL"));
                }
                dismiss();

            } catch (Exception e) {
                // Any exception while reading the document falls back to opening the URI directly:
                // .cpsx files go to the reader, anything else to the previewer, which dismisses
                // the sheet itself.
                final FragmentActivity activity = getActivity();
                PromiseTask finalRunner;
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentInfo documentInfo = DocumentInfo.fromDocumentUri(context, uri);
                    if(!menuItemHandled) {
                        String folderPath = FileUtils2.resolvePath(context, documentInfo.getUri());

                        if (folderPath != null) {

                            String message = context.getString(StringIds.file_opening_message, folderPath);
                            ToastHelper.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
                            // A .cpsx path opens the reader, which also dismisses the sheet, and
                            // returns before the previewer is tried; pendingCallback is not
                            // settled on this path.
                            if (folderPath.endsWith(".cpsx")) {
                                openCpsxReader(activity, uri);
                                return;
                            }
                        }
                    }



                    // This name check runs whether or not the listener handled the click, so a
                    // .cpsx document still opens in the reader when the path-based check was
                    // skipped.
                    String name = documentInfo.getName();
                    if (name.endsWith(".cpsx")) {
                        openCpsxReader(activity, documentInfo.getUri());
                        return;
                    }
                    finalRunner = openPreviewer(activity, documentInfo.getUri());
                } else {
                    finalRunner = openPreviewer(activity, uri);
                }
                // A successful preview logs the pick; an error releases the persisted grant for
                // the URI again, using the flags the picker returned.
                finalRunner.onSuccess(new PromiseTask.PromiseCallback() {
                            public void handleIntent(Intent intent) {
                                QcmMaker.getAnalytics().logSafEvent("pick_qcm_file");
                            }

                            @Override
                            public void onPromise(Object result) {
                                handleIntent((Intent) result);
                            }
                        })
                        .onError(new PromiseTask.PromiseCallback() {
                            public void handleError(Throwable e) {
                                PermissionUtils.releasePersistedUri(activity, uri, data.getFlags());
                            }

                            @Override
                            public void onPromise(Object result) {
                                handleError((Throwable) result);
                            }
                        });
            }


        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancels the promise the listener received and installs a fresh one before the toast
            // is shown.
            pendingCallback.cancel();
            pendingCallback = new DefaultPromise();
            ToastHelper.makeToastFromResource(getActivity(), StringIds.action_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the scan for each package it finds.
     */
    private static void registerPackage(QPackage qPackage) {
        QuasatroApp.getUserEngine().registerPackage(qPackage);
    }

    private static void dismissProgressDialog(ProgressDialogFragment progressDialogFragment, Promise.PromiseResult o) {
        progressDialogFragment.dismiss();
    }

    private static void openDialogActivity(FragmentActivity context, InfoMessageDialog messageDialog) {
        DialogActivity.showFromContext(context, messageDialog);
    }


    /**
     * Each listener list rejects duplicates by equals, returning false for them and true when the
     * listener was added.
     */
    public boolean addOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (cancelListeners.contains(onCancelListener)) {
            return false;
        } else {
            cancelListeners.add(onCancelListener);
            return true;
        }
    }

    public boolean addOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        if (dismissListeners.contains(onDismissListener)) {
            return false;
        } else {
            dismissListeners.add(onDismissListener);
            return true;
        }
    }

    public boolean addOnShowListener(DialogInterface.OnShowListener onShowListener) {
        if (showListeners.contains(onShowListener)) {
            return false;
        } else {
            showListeners.add(onShowListener);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {


        // The inflated view is kept and reused if the view is created again, while the option
        // buttons are looked up afresh each time.
        if (rootView == null) {
            rootView = layoutInflater.inflate(MenuIds.workspace_menu, parent, false);
        }
        directoryOptionButton = rootView.findViewById(ViewIds.directory_option);
        openDocumentOptionButton = rootView.findViewById(ViewIds.open_document_option);
        pickFileOptionButton = rootView.findViewById(ViewIds.pick_file_option);
        permissionInfoButton = rootView.findViewById(ViewIds.permission_info);
        linkInfoButton = rootView.findViewById(ViewIds.link_info);
        folderInfoButton = rootView.findViewById(ViewIds.folder_info);

        // Example: menuFlags 5 (1 | 4) hides only the open document option, leaving pick file and
        // directory visible.
        if (menuFlags > 0) {
            if ((menuFlags & FLAG_OPTION_ONE) != FLAG_OPTION_ONE) {
                pickFileOptionButton.setVisibility(View.GONE);
            }
            if ((menuFlags & FLAG_OPTION_TWO) != FLAG_OPTION_TWO) {
                openDocumentOptionButton.setVisibility(View.GONE);
            }
            if ((menuFlags & FLAG_OPTION_THREE) != FLAG_OPTION_THREE) {
                directoryOptionButton.setVisibility(View.GONE);
            }
        }
        return rootView;
    }


    public View getRootView() {
        return rootView;
    }


    /**
     * Runs after the base cancel handling; listeners receive the underlying dialog, not this
     * fragment.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!cancelListeners.isEmpty()) {
            Iterator iter = cancelListeners.iterator();
            while (iter.hasNext()) {
                ((OnCancelListener) iter.next()).onCancel(dialog);
            }
        }
    }

    public void onDismiss(DialogInterface dialog) {

        if (!dismissListeners.isEmpty()) {
            // Iterates over a copy so a listener may remove itself during the call, as the pick
            // file listener does; listeners run before the base dismiss handling.
            Iterator iter = new ArrayList(dismissListeners).iterator();
            while (iter.hasNext()) {
                ((OnDismissListener) iter.next()).onDismiss(dialog);
            }
        }
        super.onDismiss(dialog);
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Hides the soft keyboard before the show listeners run; onStart calls this on every start, so
     * the listeners can run more than once for one sheet.
     */
    protected void notifyShow(Dialog dialog) {
        DeviceUtils.hideKeyboard(getActivity());
        if (!showListeners.isEmpty()) {
            Iterator iter;
            iter = showListeners.iterator();
            while (iter.hasNext()) {
                ((OnShowListener) iter.next()).onShow(dialog);
            }
        }
    }

    /**
     * Returns whether the listener was in the list.
     */
    public boolean removeOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return dismissListeners.remove(onDismissListener);
    }



    /**
     * whichMenu is 0 for pick file, 1 for open document, 2 for the directory option and -1 for an
     * unmatched view; promise is the fresh pendingCallback that the later picker or launch results
     * settle.
     */
    public interface IndexMenuListener {
        /**
         * @return true if this listener will handle others behaviors like toasting
         */
        boolean onIndexMenuClicked(DialogInterface dialog, int whichMenu, Promise promise);
    }

    /**
     * The activity that shows the menu, or null once it is detached.
     */
    public FragmentActivity getOwnerActivity() {
        return getActivity();
    }
}
