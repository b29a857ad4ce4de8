/*
 * Reads package entries over URL connections. toURL turns a package URI whose fragment names an
 * entry into a plain URL, and open connects to it with a request method. The read calls then use
 * HEAD for metadata and GET for content, while write, move and delete calls fail or return false,
 * and only READ is reported as supported.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Read-only access to an unpacked package served over http(s): an entry "base/#name" is read at
 * "base/name".
 */
public class SimpleURLIOInterface implements IOInterface {

    protected URL toURL(URI uri) throws IOException {
        String base = uri.getScheme() + ":" + uri.getRawSchemeSpecificPart();
        String fragment = uri.getRawFragment();
        if (fragment != null && !fragment.isEmpty())
            base = (base.endsWith("/") ? base : base + "/") + fragment;
        return new URL(base);
    }

    protected URLConnection open(URI uri, String method) throws IOException {
        URLConnection connection = toURL(uri).openConnection();
        // The method only applies to HTTP(S) connections; other schemes connect with their own
        // default behaviour.
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).setRequestMethod(method);
        return connection;
    }

    @Override
    public boolean delete(String uriString) {
        return false;
    }

    @Override
    public boolean exists(String uriString) {
        try {
            URLConnection connection = open(QFileUtils.createURI(uriString), "HEAD");
            // A connection that is not HTTP counts as existing without any check; for HTTP any
            // status below 400 does, and any IO error means absent.
            return !(connection instanceof HttpURLConnection) || ((HttpURLConnection) connection).getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        // Gives -1 when the server sends no length; each call makes a new HEAD request.
        return open(uri, "HEAD").getContentLengthLong();
    }

    @Override
    public long getLastModifiedAt(URI uri) throws IOException {
        // Gives 0 when the response carries no Last-Modified header.
        return open(uri, "HEAD").getLastModified();
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        return FLAG_READ;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) throws QException {
        throw new QException("Writing is not supported over " + qPackage.getUriString());
    }

    @Override
    @Deprecated
    public boolean isEditable(String uriString) {
        return false;
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return operation == Operation.READ;
    }

    @Override
    public boolean moveTo(String srcUriString, String destUriString) {
        return false;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        try {
            // An HTTP error status makes getInputStream throw, so a missing entry gives null
            // instead of an exception; the caller must close a returned stream.
            return open(uri, "GET").getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
