/*
 * Base page that shares a QPackage once storage write access is granted, and shows a status panel
 * with an icon and an HTML message. openPackage stores the package and listener as pending, then
 * either runs processPackage at once or requests permission with code 12.
 * onRequestPermissionsResult resumes from that pending pair on a grant, or offers a retry snackbar
 * on a denial. processPackage shows a non-cancelable progress dialog and locks orientation while
 * ShareUtils.shareWithOptions runs, passes its callbacks on to the caller's listener, and undoes
 * both when the promise settles or is cancelled. Links in messages are handled by the LinkHandler
 * created in onAttach.
 */
package app.zalmerel;

import app.callbacks.LoadListener;
import promise.Promise;

import app.events2.LinkHandler;
import app.contracts.LinkHost;
import fragments.ProductPageBase;
import app.resid.StringIds;
import app.resid.Texts;
import app.util.PermissionUtils;
import app.util2.OrientationLock;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrozo.qcm.utils.ShareUtils;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

/**
 * Subclasses call openPackage or openPackageWithoutCallback to share, and showMessage or
 * hideMessage to drive the status panel found in onViewCreated.
 */
abstract class PackageLoadFragment extends ProductPageBase implements LinkHandler.LinkClickListener {
    /**
     * Set only when the attaching context implements LinkHost; while it is null, link clicks are
     * ignored.
     */
    LinkHost linkHost;
    protected LinkHandler linkMovementMethod;
    ImageView iconView;
    TextView messageView;
    View statusView;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; showMessage and hideMessage route their view changes through it.
     */
    protected Handler handler = new Handler();
    /**
     * Held so that a package asked for before permission was granted can still be processed once
     * onRequestPermissionsResult reports a grant.
     */
    private QPackage pendingPackage;
    private LoadListener pendingCallback;
    /**
     * Passed to ShareUtils.shareWithOptions on each processPackage call and changed only through
     * setForceUpdate.
     */
    boolean forceUpdate = false;

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        if (linkHost != null) {
            linkHost.handleLink(url);
        }
    }

    /**
     * Long presses on links do nothing.
     */
    @Override
    public void onLongClick(String url) {

    }

    private void processPackage(QPackage qp, LoadListener callback) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(Texts.progress_message));
        // Not cancelable, so the user can't close it while the share runs; only the cleanup
        // runnable cancels it.
        dialog.setCancelable(false);
        dialog.show();

        // Keeps the screen from rotating while the dialog is open; restoreOrientation in the
        // cleanup undoes it.
        if (getActivity() != null) {
            OrientationLock.lockOrientation(getActivity());
        }
        // Cleanup shared by both promise outcomes. It is skipped when getActivity() is null or finishing,
        // so in that case the dialog and orientation are left as they are.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Activity a = getActivity();
                if (a == null || a.isFinishing()) {
                    return;
                }
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                OrientationLock.restoreOrientation(getActivity());
            }
        };
        // Every callback is dropped once getActivity() is null or finishing, so the caller's listener never
        // runs for a finished page.
        ShareUtils.shareWithOptions(qp, new LoadListener<QPackage>() {

            @Override
            public void onCompleted(boolean result) {
                Activity a = getActivity();
                if (a == null || a.isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onSuccess(QPackage result) {
                Activity a = getActivity();
                if (a == null || a.isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable error) {

                Activity a = getActivity();
                if (a == null || a.isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onError(error);
                } else {
                    // With no listener, the error is only printed.
                    error.printStackTrace();
                }

            }
        }, forceUpdate)
                .then(new Promise.PromiseCallback<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult result) {
                        runnable.run();
                    }
                })
                .onCancel(new Promise.PromiseCallback<Void>() {
                    @Override
                    public void onPromise(Void result) {
                        runnable.run();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 12 is the storage permission request issued by openPackage
        if (requestCode == 12) {
            // An empty grantResults array counts as a denial, as does any result other than
            // granted for the first permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // QMService is launched first, then the package and listener stored by openPackage
                // are processed.
                QMService.launch(getActivity());
                processPackage(pendingPackage, pendingCallback);
            } else {
                // On denial, the retry action asks for the same permission with code 12 again,
                // which routes back into this method.
                Snackbar.make(statusView, Texts.permission_denied, Snackbar.LENGTH_LONG)
                        .setAction(Texts.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                            }
                        }).show();
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The three views are nullable by contract: showMessage and hideMessage check each one
        // before use.
        iconView = (ImageView) findView(StringIds.status_icon);
        messageView = (TextView) findView(StringIds.status_message);
        statusView = findView(StringIds.status_layout);
    }


    protected View getStatusView() {
        return statusView;
    }


    /**
     * The string is resolved only while an activity is attached, because getString needs
     * resources; otherwise nothing is shown.
     */
    protected void showMessageResource(final int iconId, final int htmlResId) {
        if (!isDetached() && getActivity() != null) {
            showMessage(iconId, getString(htmlResId));
        }
    }

    protected void showMessage(final int iconId, final String buff) {

        if (isDetached()) return;

        // Posted through the handler rather than applied directly. isDetached() is checked again inside
        // because it can change before the post runs.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isDetached()) return;
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                    if (iconView != null)
                        iconView.setImageResource(iconId);
                    if (messageView != null) {
                        // Parsed as compact HTML; link taps go through linkMovementMethod to
                        // onLinkClicked and on to linkHost.
                        messageView.setText(Html.fromHtml(buff, Html.FROM_HTML_MODE_COMPACT));
                        messageView.setLinksClickable(true);
                        messageView.setLinkTextColor(0xFF222299);
                        messageView.setMovementMethod(linkMovementMethod);
                    }
                }
            }
        });

    }

    protected void hideMessage(final Object tag) {

        if (isDetached()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) return;

                if (statusView != null)
                    statusView.setVisibility(View.GONE);


            }
        });
    }


    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    protected void openPackageWithoutCallback(QPackage qp) {
        openPackage(qp, null);
    }

    /**
     * Both values are stored before the permission check so that a later grant can use them; each
     * call replaces any earlier pending pair.
     */
    protected void openPackage(QPackage qp, LoadListener callback) {

        pendingPackage = qp;
        pendingCallback = callback;

        if (PermissionUtils.hasStorageAccess(getActivity())) {
            processPackage(qp, callback);
        } else {
            // Request code 12 is the one onRequestPermissionsResult handles.
            PermissionUtils.requestWriteAccessDirect(this, 12);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LinkHost) {
            linkHost = (LinkHost) context;
        }
        // A new LinkHandler is made on each attach, bound to this listener and the new context.
        linkMovementMethod = new LinkHandler(this, context);
    }


}
