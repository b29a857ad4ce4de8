/*
 * Base page for the app's screens. It shows or hides an empty-content placeholder made of an icon
 * and an HTML message with clickable links, and it sends link commands to the host activity when
 * that activity implements UriCommandHandler. It also shares a package only once storage-write
 * permission is held. onAttach builds the movement method that the placeholder text uses, and
 * onViewCreated finds the placeholder views. The package and callback are kept in fields so the
 * permission result can resume the share, which ShareHelper then runs behind a progress dialog.
 */
package com.solrozo.qcm.pages;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.quasatro.core.interfaces.AutoUpdatable;
import com.android.quasatro.core.interfaces.Callback;
import com.android.quasatro.core.interfaces.TitleHolder;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.interfaces.UriCommandHandler;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.FixScreen;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.freedev.pagers.pages.Page;

abstract class AbsPage extends Page implements TitleHolder, AutoUpdatable, LinkMovementMethod.OnTextViewClickMovementListener {
    ImageView imageViewEmptySpace;
    TextView textViewEmptySpace;
    View layoutEmptySpace;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the page, so the
     * placeholder updates posted below run on that thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Lets onRequestPermissionsResult tell the share request apart from any other permission
     * result the page receives.
     */
    private static final int REQUEST_CODE_SHARE_PACKAGE = 12;
    protected LinkMovementMethod movementMethod;
    UriCommandHandler uriCommandHandler;

    @Override
    public void onLongClick(String url) {

    }

    @Override
    @CallSuper
    public void onLinkClicked(String url, LinkMovementMethod.LinkType type, @Nullable String command) {
        // The command is Nullable and is passed on unchanged. When the host activity is not a
        // UriCommandHandler, link clicks do nothing beyond this check.
        if (uriCommandHandler != null) {
            uriCommandHandler.onNewUriCommand(command);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only when the host implements the interface, so it stays null otherwise. A new
        // movement method is built on each attach, with this page as its listener.
        if (context instanceof UriCommandHandler) uriCommandHandler = (UriCommandHandler) context;
        movementMethod = new LinkMovementMethod(this, context);
    }

    protected void notifyEmptyContent(int emptyIcon, int emptyMessage) {
        // getString needs an attached activity, so the message is dropped rather than resolved
        // when the page has none.
        if (!isDetached() && getActivity() != null)
            notifyEmptyContent(emptyIcon, getString(emptyMessage));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass layout may lack these views. Every use below checks them for null, so a
        // missing view only skips that part of the placeholder.
        imageViewEmptySpace = findViewById(R.id.imageViewEmptySpace);
        textViewEmptySpace = findViewById(R.id.textViewEmptySpace);
        layoutEmptySpace = findViewById(R.id.layoutEmptySpace);
    }

    protected void notifyEmptyContent(int emptyIcon, String emptyMessage) {
        // This checks before posting and again inside run, because the page can detach between the
        // post and the moment the runnable executes.
        if (isDetached())
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) return;
                if (layoutEmptySpace != null) {
                    layoutEmptySpace.setVisibility(View.VISIBLE);

                    if (imageViewEmptySpace != null) imageViewEmptySpace.setImageResource(emptyIcon);
                    if (textViewEmptySpace != null) {
                        // From API 24 (N), the overload that takes a mode flag is used. Older
                        // devices get the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            textViewEmptySpace.setText(Html.fromHtml(emptyMessage, Html.FROM_HTML_MODE_COMPACT));
                        else
                            textViewEmptySpace.setText(Html.fromHtml(emptyMessage));
                        textViewEmptySpace.setLinksClickable(true);
                        textViewEmptySpace.setLinkTextColor(0xFF222299);
                        // This is the movement method built in onAttach, so taps on links in the
                        // message reach onLinkClicked.
                        textViewEmptySpace.setMovementMethod(movementMethod);
                    }
                }
            }
        });
    }

    protected void notifyEmptyContent() {
        // The default text still goes through Html.fromHtml, which is harmless for plain text.
        notifyEmptyContent(R.drawable.empty_docs, "Empty content");
    }

    /**
     * data is not read. The method only hides the placeholder.
     */
    protected void notifyHasContent(final Object data) {
        if (isDetached())
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) return;
                if (layoutEmptySpace != null) {
                    layoutEmptySpace.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Holds the latest share request while the permission dialog is open. Calling startShare again
     * before the result arrives overwrites it.
     */
    private QPackage pendingSharePackage;
    private Callback<QPackage> pendingSharePromise;

    protected void startShare(QPackage qPackage) {
        startShare(qPackage, null);
    }

    protected void startShare(QPackage qPackage, Callback<QPackage> socialShareAppPromise) {
        pendingSharePackage = qPackage;
        pendingSharePromise = socialShareAppPromise;
        // getActivity() must be non-null here, so the page has to be attached when sharing starts.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            proceedSharing(qPackage, socialShareAppPromise);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SHARE_PACKAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SHARE_PACKAGE) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // On a grant, QMService is launched before the pending share resumes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QMService.launch(getActivity());
                proceedSharing(pendingSharePackage, pendingSharePromise);
            } else {
                // The snackbar is anchored to the placeholder layout. Its action asks again with
                // the same request code, so the answer comes back to this method.
                Snackbar.make(layoutEmptySpace, R.string.empty_share_qcm_need_permission, Snackbar.LENGTH_LONG).setAction(R.string.action_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SHARE_PACKAGE);
                    }
                }).show();
            }
        }
    }

    private void proceedSharing(QPackage qPackage, Callback<QPackage> shareSocialApp) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_wait));
        // The dialog cannot be cancelled by the user. Only onComplete closes it.
        progressDialog.setCancelable(false);

        progressDialog.show();
        if (getActivity() != null)
            FixScreen.setUpOrientation(getActivity());
        ShareHelper.share(qPackage, new Callback<QPackage>() {
            @Override
            public void onSuccess(QPackage result) {
                Activity activity = getActivity();
                // Callbacks are dropped once the activity is gone or finishing. While it is
                // finishing, onComplete still closes the dialog and restores the orientation.
                if (activity == null || activity.isFinishing()) return;
                if (shareSocialApp != null)
                    shareSocialApp.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                // Without a caller callback, errors are only printed to the stack trace.
                if (shareSocialApp != null)
                    shareSocialApp.onError(error);
                else
                    error.printStackTrace();
            }

            @Override
            public void onComplete(boolean success) {
                Activity activity = getActivity();
                if (activity == null) return;
                if (progressDialog.isShowing())
                    progressDialog.cancel();
                // This runs before the finishing check, so orientation is restored even when the
                // activity is finishing.
                FixScreen.restoreOrientation(getActivity());
                if (activity.isFinishing()) return;

                if (shareSocialApp != null)
                    shareSocialApp.onComplete(success);
            }
        });
    }

    public void startShare(String id) {
        try {
            // Any exception from loading the package, such as an unknown id, shows a toast and no
            // share starts.
            QPackage qPackage = QcmMaker.qpm().load(id);
            startShare(qPackage);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Le packet avec pour id:" + id + " n'a pas été retrouver. veuillez procéder a une redéploiement de votre questionnaire", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean update(Object... params) {
        return false;
    }

    /**
     * Also returns false by default, and subclasses may override it.
     */
    protected boolean cancelUpdate() {
        return false;
    }

}
