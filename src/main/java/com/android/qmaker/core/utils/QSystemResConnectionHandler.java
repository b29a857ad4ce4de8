/*
 * Opens image resources for ImageLoader. Http-like URIs and URIs without a fragment go to the
 * library's default handler. Any other URI is read as an entry inside a package loaded through
 * QSystem, with scheme plus path naming the package and the decoded fragment naming the entry.
 */
package com.android.qmaker.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.utils.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

public class QSystemResConnectionHandler implements ImageLoader.ResourceConnectionHandler {

    QSystem qcmSystem;

    public QSystemResConnectionHandler(QSystem qcmSystem) {
        this.qcmSystem = qcmSystem;
    }

    @Override
    public InputStream onConnect(String uri) throws IOException {

        URI u = QFileUtils.createURI(uri);

        // Because && binds tighter than ||, this delegates when the scheme contains "http" or when
        // there is no fragment at all.
        if (u.getScheme() != null && u.getScheme().contains("http") || u.getFragment() == null) {
            return ImageLoader.DEFAULT_RESOURCE_CONNECTION_HANDLER.onConnect(uri);
        }


        // The entry name is the decoded fragment; URIs without "#entry" go to the default handler above.
        String fragment = URLDecoder.decode(u.getFragment());

        try {
            String packageUri = "";
            if (u.getScheme() != null)
                packageUri += u.getScheme() + "://";

            if (u.getPath() != null)
                packageUri += u.getPath();

            return this.qcmSystem.read(packageUri).getResource().getEntry(fragment).openInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from reading the package or opening the entry is rethrown as
            // IOException with the cause attached.
            throw new IOException("File: " + fragment + " is not decodable boot package: " + uri, e);
        }

    }

    @Override
    public void onDisconnect(String uri, InputStream inputStream) throws IOException {
        URI u = QFileUtils.createURI(uri);

        // Only http-like schemes go back to the default handler; every other stream is closed
        // directly here.
        if (u.getScheme() != null && u.getScheme().contains("http")) {
            ImageLoader.DEFAULT_RESOURCE_CONNECTION_HANDLER.onDisconnect(uri,inputStream);
            return;
        }

        inputStream.close();


    }
}
