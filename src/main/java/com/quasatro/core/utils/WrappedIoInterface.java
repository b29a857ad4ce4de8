/*
 * Delegates each IOInterface call to an implementation that a provider picks from the location the
 * call works on. The provider is asked again on every call, so one instance can route different
 * packages to different back-ends. The single-interface constructor wraps a provider that ignores
 * the location.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Passes every call to a wrapped IOInterface, fixed or chosen per location by a provider.
 */
public class WrappedIoInterface implements IOInterface {
    /**
     * Must give a non-null interface for every location passed in, or the delegating call throws
     * NullPointerException.
     */
    final Provider<String, IOInterface> provider;

    public WrappedIoInterface(IOInterface wrapped) {
        this(uri -> wrapped);
    }

    public WrappedIoInterface(Provider<String, IOInterface> provider) {
        this.provider = provider;
    }

    protected IOInterface getWrapped(String uri) {
        return provider.get(uri);
    }

    protected IOInterface getWrapped(URI uri) {
        // URI-based calls are looked up by the URI's string form, so they route the same way as
        // the string-based ones.
        return provider.get(uri.toString());
    }

    @Override
    public boolean delete(String uriString) {
        return getWrapped(uriString).delete(uriString);
    }

    @Override
    public boolean exists(String uriString) {
        return getWrapped(uriString).exists(uriString);
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        return getWrapped(uri).getContentLength(uri);
    }

    @Override
    public long getLastModifiedAt(URI uri) throws IOException {
        return getWrapped(uri).getLastModifiedAt(uri);
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        return getWrapped(uriString).getSupportedOperationFlags(uriString);
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) throws QException {
        // Writing is routed by the package's own location.
        return getWrapped(qPackage.getUriString()).getWriter(qPackage);
    }

    @Override
    @Deprecated
    public boolean isEditable(String uriString) {
        return getWrapped(uriString).isEditable(uriString);
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return getWrapped(uriString).isOperationSupported(uriString, operation);
    }

    @Override
    public boolean moveTo(String srcUriString, String destUriString) {
        // The source location picks the back-end, and the destination is passed to it unchanged.
        return getWrapped(srcUriString).moveTo(srcUriString, destUriString);
    }

    @Override
    public InputStream openInputStream(URI uri) {
        return getWrapped(uri).openInputStream(uri);
    }
}
