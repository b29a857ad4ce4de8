/*
 * Keeps packages and written bytes in memory so they can be listed, moved and read back as streams
 * without touching storage. Two maps hold the state: one maps URI strings to packages, the other
 * holds raw bytes captured when a writer's output stream is closed. Reads and length queries check
 * the raw bytes first, by exact URI string, and only then fall back to the package map under a
 * normalized key, serializing the questionnaire with toString. Every capability query answers yes,
 * and one shared default instance is available.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

import app.util2.StringUtils;

public class MemoryIoInterface implements IOInterface {

    /**
     * Keyed by the URI string given to append or moveTo, by getUriString of appended packages, or
     * by uri.toString() when a writer transaction ends.
     */
    final HashMap<String, QPackage> uriPackageMap;
    /**
     * Filled only by writer output streams on close; clear, delete and moveTo leave it untouched.
     */
    final HashMap<String, byte[]> uriContentByteMap = new HashMap<>();

    public MemoryIoInterface() {
        this(new HashMap<>());
    }

    public void append(QPackage... questionnaires) {
        for (QPackage questionnaire : questionnaires) {
            this.uriPackageMap.put(questionnaire.getUriString(), questionnaire);
        }
    }

    /**
     * The map is stored as given, so changes made through this object show up in the caller's map
     * and the other way round.
     */
    public MemoryIoInterface(HashMap<String, QPackage> uriPackageMap) {
        this.uriPackageMap = uriPackageMap;
    }

    public void append(String uri, QPackage qPackage) {
        uriPackageMap.put(uri, qPackage);
    }

    public static MemoryIoInterface getDefault() {
        return defaultInstance;

    }

    /**
     * Shared by every caller of getDefault; it starts with an empty map when the class is
     * initialized.
     */
    static MemoryIoInterface defaultInstance = new MemoryIoInterface();

    public void appendAll(Collection<QPackage> questionnaires) {
        for (QPackage questionnaire : questionnaires) {
            this.uriPackageMap.put(questionnaire.getUriString(), questionnaire);
        }
    }

    public boolean clear() {
        // Reports true only when at least one package was removed; an already empty store yields
        // false.
        boolean clear = !uriPackageMap.isEmpty();
        uriPackageMap.clear();
        return clear;
    }

    @Override
    public boolean delete(String uri) {
        return uriPackageMap.remove(uri) != null;
    }

    @Override
    public boolean exists(String uri) {
        return uriPackageMap.containsKey(uri);
    }

    @Override
    public long getContentLength(URI uri) {
        if (uri.getScheme() != null && uri.getScheme().matches("^https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
            return -1;
        }

        // Raw bytes win over a stored package under the same URI string, and their length is
        // exact.
        if (uriContentByteMap.containsKey(uri.toString())) {
            return uriContentByteMap.get(uri.toString()).length;
        }

        String host = uri.getPath();
        String uriString = uri.toString();

        if (uri.getScheme() != null) {

            uriString = uri.getScheme() + "://" + (StringUtils.isEmpty(uri.getAuthority()) ? "" : uri.getAuthority()) + host;
        }

        if (!uriPackageMap.containsKey(uriString)) {

            return -1;
        }

        // The length is that of the questionnaire's toString bytes in the platform default
        // charset, the same bytes openInputStream returns.
        return uriPackageMap.get(uriString).getQuestionnaire().toString().getBytes().length;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return 0;
    }

    @Override
    public int getSupportedOperationFlags(String uri) {
        return FLAGS_ALL;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            @Override
            protected void onTransactionEnded(QPackage qPackage, URI uri, boolean state) {

                // Registers the package under the full URI string whatever the transaction state.
                MemoryIoInterface.this.uriPackageMap.put(uri.toString(), qPackage);

            }

            @Override
            protected OutputStream openOutputStream(final URI uri) {

                return new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        // The buffered bytes become visible to openInputStream and
                        // getContentLength only once close is called; an unclosed stream stores
                        // nothing.
                        MemoryIoInterface.this.uriContentByteMap.put(uri.toString(), this.toByteArray());

                        super.close();
                    }
                };
            }
        };
    }

    @Override
    public boolean isEditable(String uri) {
        return true;
    }

    @Override
    public boolean isOperationSupported(String uri, IOInterface.Operation operation) {
        return true;
    }

    @Override
    public boolean moveTo(String fromUri, String toUri) {
        // A URI mapped to nothing yields false; only the package entry moves, and any raw bytes
        // stay under the old key.
        QPackage qPackage = uriPackageMap.get(fromUri);
        if (qPackage != null) {
            uriPackageMap.remove(fromUri);
            uriPackageMap.put(toUri, qPackage);

            return true;
        }

        return false;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        if (uriContentByteMap.containsKey(uri.toString())) {

            return new ByteArrayInputStream(uriContentByteMap.get(uri.toString()));

        }
        String host = uri.getPath();
        String uriString = uri.toString();

        if (uri.getScheme() != null) {

            uriString = uri.getScheme() + "://" + (StringUtils.isEmpty(uri.getAuthority()) ? "" : uri.getAuthority()) + host;
        }


        if (!uriPackageMap.containsKey(uriString)) {

            // Unknown URIs give null instead of an exception, so callers must check the result.
            return null;
        }

        final QSummary questionnaire = uriPackageMap.get(uriString).getQuestionnaire();
        return new ByteArrayInputStream(questionnaire.toString().getBytes());
    }
}
