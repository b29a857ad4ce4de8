/*
 * Turns a successful persist result into a Triplet for the next callback: the URI, the read and
 * write grant flags, and PERSISTED.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;

import app.callback.Callback2;
import app.engine.WorkspaceStorage;
import app.util.PermissionUtils;
import app.util.Triplet;

import com.quasatro.core.io.QPackage;

class PersistUriCallback implements Callback2 {
    final Callback2 callback;
    final WorkspaceStorage.UriAlternatives alternatives;
    final QPackage pkg;

    PersistUriCallback(Callback2 callback, WorkspaceStorage.UriAlternatives alternatives, QPackage pkg) {
        this.callback = callback;
        this.alternatives = alternatives;
        this.pkg = pkg;
    }

    public void handleResult(Boolean result) {
        // A false result or a null callback makes no call at all, so the caller gets no failure
        // notice.
        if (result) {
            if (callback != null) {
                // The URI prefers the file URI alternative and falls back to the package's URI
                // string.
                callback.onComplete(new Triplet(alternatives.hasFileUri() ? alternatives.getFileUri() : Uri.parse(pkg.getUriString()), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, PermissionUtils.PersistResult.PERSISTED));
            }
        }
    }

    @Override
    public void onComplete(Object result) {
        handleResult((Boolean) result);
    }
}
