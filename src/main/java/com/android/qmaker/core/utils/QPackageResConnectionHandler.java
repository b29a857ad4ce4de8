/*
 * Opens image resources for an ImageLoader relative to one fixed package. URIs with a scheme or an
 * absolute path go to the loader's default handler. Any other URI is treated as an entry name
 * inside the package, which is read through the QSystem on every connect. onDisconnect applies the
 * same test, so each stream is closed by the side that opened it.
 */
package com.android.qmaker.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.utils.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class QPackageResConnectionHandler implements ImageLoader.ResourceConnectionHandler {

    QSystem qcmSystem;
    String packageUri;

    public QPackageResConnectionHandler(QPackage qcmPackage) {
        this(qcmPackage.getSystem(), qcmPackage);
    }

    public QPackageResConnectionHandler(QSystem qcmSystem, QPackage qcmPackage) {
        this(qcmSystem, qcmPackage.getUriString());
    }

    public QPackageResConnectionHandler(QSystem qcmSystem, String packageUri) {
        this.qcmSystem = qcmSystem;
        this.packageUri = packageUri;
    }

    /**
     * Looks up the system from the package URI itself through Quasatro.getQSystem.
     */
    public QPackageResConnectionHandler(String packageUri) {
        this(Quasatro.getQSystem(packageUri), packageUri);
    }

    @Override
    public InputStream onConnect(String uri) throws IOException {


        URI u = QFileUtils.createURI(uri);
        if ((u.getScheme() != null) || u.getPath().startsWith("/")) {
            return ImageLoader.DEFAULT_RESOURCE_CONNECTION_HANDLER.onConnect(uri);
        }

        try {
            // The package is read again on each call; nothing is cached in this handler.
            return this.qcmSystem.read(packageUri).getResource().getEntry(uri).openInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a missing entry, surfaces as an IOException naming the
            // entry and the package.
            throw new IOException("File: " + uri + " is not decodable boot package: " + packageUri, e);
        }

    }

    @Override
    public void onDisconnect(String uri, InputStream inputStream) throws IOException {


        URI u = QFileUtils.createURI(uri);
        if ((u.getScheme() != null) || u.getPath().startsWith("/")) {
            ImageLoader.DEFAULT_RESOURCE_CONNECTION_HANDLER.onDisconnect(uri, inputStream);
            return;
        }

        inputStream.close();


    }
}
