package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;

import java.net.URI;

/**
 * A file-like item addressed by a URI string: a package, a section of a package or an entry.
 */
public interface QFile {
    String getUriString();

    String getName();

    String getType();

    QSystem getSystem();

    boolean exists();

    boolean delete();

    long length();

    long lastModifiedAt();

    boolean moveTo(String destination);

    int getSupportedOperationFlags();

    @Deprecated
    boolean isEditable();

    @Deprecated
    boolean isOperationSupported(IOInterface.Operation operation);

    default URI getURI() {
        return URI.create(getUriString().replace(" ", "%20").replace("|", "%7C").replace("\n", "%0A"));
    }
}
