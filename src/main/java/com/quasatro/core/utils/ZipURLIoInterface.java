/*
 * Serves the entries of a zip archive reached over a URL. archive downloads the archive part of a
 * URI, without its fragment, once, unpacks it into a map of entry names to bytes and keeps that
 * map for the life of the instance. exists, getContentLength and openInputStream look up the
 * fragment in that map; for the archive itself, getContentLength and openInputStream fall back to
 * the URL reads of SimpleURLIOInterface.
 */
package com.quasatro.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util2.StreamUtils;

/**
 * Read-only access to a zipped package served over http(s): the archive is fetched once and its
 * entries served from memory.
 */
public class ZipURLIoInterface extends SimpleURLIOInterface {
    /**
     * Keyed by scheme and scheme-specific part, so all entries of one archive share one download.
     */
    final Map<String, Map<String, byte[]>> archives = new HashMap<>();

    Map<String, byte[]> archive(URI uri) throws IOException {
        String base = uri.getScheme() + ":" + uri.getRawSchemeSpecificPart();
        // The lock is held through the download, so concurrent callers wait for one fetch instead
        // of starting their own.
        synchronized (archives) {
            Map<String, byte[]> entries = archives.get(base);
            if (entries != null)
                return entries;
            entries = new HashMap<>();
            try (InputStream in = open(URI.create(base), "GET").getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory())
                        continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    StreamUtils.copyStream(zip, out);
                    // Directory entries are skipped, and a repeated name keeps the bytes read
                    // last.
                    entries.put(entry.getName(), out.toByteArray());
                }
            }
            // Only a fully read archive is cached; an IO error leaves the map unchanged, so the
            // next call downloads again.
            archives.put(base, entries);
            return entries;
        }
    }

    @Override
    public boolean exists(String uriString) {
        URI uri = QFileUtils.createURI(uriString);
        try {
            Map<String, byte[]> entries = archive(uri);
            // Without a fragment the answer is true once the archive downloads; otherwise the
            // decoded fragment must match an entry name as stored in the zip.
            return uri.getFragment() == null || entries.containsKey(uri.getFragment());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        if (uri.getFragment() == null)
            return super.getContentLength(uri);
        byte[] bytes = archive(uri).get(uri.getFragment());
        // Gives -1 for a name not in the archive, the same value as an unknown length.
        return bytes != null ? bytes.length : -1;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        if (uri.getFragment() == null)
            return super.openInputStream(uri);
        try {
            byte[] bytes = archive(uri).get(uri.getFragment());
            return bytes != null ? new ByteArrayInputStream(bytes) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
