/*
 * Routes URIs with the authority register-licence to licence registration, using up to three path
 * segments as its arguments, once the default component initializer resolves.
 */
package com.solrozo.qcm.engines;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.events2.BatchResult;
import events.UriRouter;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import java.util.List;
import java.util.Objects;

class LicenceUriHandler implements UriRouter.UriHandler {
    final QcmMaker maker;

    LicenceUriHandler(QcmMaker qcmMaker) {
        this.maker = qcmMaker;
    }

    private void checkLicence(String authority, String licence, String account, BatchResult a1) {
        // Failures open the licence error dialog through LicenceErrorHandler.
        Monetizer.registerLicence(authority, licence, account)
                .catchError(new LicenceErrorHandler(this, authority, licence, account));
    }

    @Override
    public boolean handle(
            Context context,
            Uri uri,
            Intent intent) {
        // Any register-licence URI is consumed with true, even when it has no path segments and
        // nothing is registered.
        if (Objects.equals(uri.getAuthority(), "register-licence")) {
            final List<String> segments = uri.getPathSegments();

            if (segments != null && !segments.isEmpty()) {
                // Missing segments become null; for example, a path /a/b gives first a, second b
                // and third null.
                final String first = segments.get(0),
                        second = segments.size() > 1 ? segments.get(1) : null,
                        third = segments.size() > 2 ? segments.get(2) : null;

                maker.getComponentInitializerDefault().then(e -> checkLicence(first, second, third, (BatchResult) e));
            }

            return true;
        }

        return false;
    }
}
