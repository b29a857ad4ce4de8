/*
 * Wraps another IOInterface as read-only and caches whole input streams in memory, keyed by URI
 * text. On a miss, the wrapped stream is fully read into a byte array when the optional filter
 * accepts the key, and a stream over that array is returned. Later reads return fresh copies, so
 * each caller gets its own read position. The cache is static, so every instance shares it, and
 * its entries are held weakly by key, so the garbage collector can drop them. Writing is refused.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import functions.Predicate;

import app.util2.StreamUtils;

public class CachedStreamIoInterface extends WrappedIoInterface {
    /**
     * Collections.synchronizedMap locks on the wrapper itself, so the synchronized block in
     * openInputStream and the map's own methods share one lock.
     */
    static Map<String, ByteArrayInputStream> uriStreamMap = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A null filter caches every URI; otherwise only keys it accepts are cached.
     */
    Predicate<String> shouldInCacheFilter;

    public CachedStreamIoInterface(IOInterface wrapped) {
        super(wrapped);
    }

    public CachedStreamIoInterface(Provider<String, IOInterface> wrapped) {
        this(wrapped, null);
    }

    public CachedStreamIoInterface(Provider<String, IOInterface> wrapped, Predicate<String> shouldInCacheFilter) {
        super(wrapped);
        this.shouldInCacheFilter = shouldInCacheFilter;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qp) {
        // Throws the checked IOException unchecked, so any write attempt fails at the moment a
        // writer is requested.
        throw sneakyThrow(new IOException("This io system doesn't support writing"));
    }

    @Override
    public InputStream openInputStream(URI uri) {
        ByteArrayInputStream rawStream;
        String key = uri.toString();
        synchronized (uriStreamMap) {
            if ((rawStream = uriStreamMap.get(key)) == null) {
                InputStream stream = super.openInputStream(uri);
                //filter and decide whether to cache the stream or not
                if (shouldInCacheFilter == null || shouldInCacheFilter.apply(key)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StreamUtils.copyStream(stream, baos);
                    byte[] data = baos.toByteArray();
                    rawStream = new ByteArrayInputStream(data);
                    uriStreamMap.put(key, rawStream);
                    // The cached stream and the returned one share the byte array but keep
                    // separate positions, so the caller's reads leave the cached copy unread.
                    stream = new ByteArrayInputStream(data);
                }
                return stream;
            } else {
                // Resets to the stream's mark, which is position 0 unless someone marked it, and
                // then copies out a private array so concurrent callers never share one position.
                rawStream.reset();
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                StreamUtils.copyStream(rawStream, copy);
                return new ByteArrayInputStream(copy.toByteArray());
            }
        }
    }

    public void clearCache() {
        uriStreamMap.clear();
    }

    public ByteArrayInputStream clearCache(String uri) {
        // The key must match uri.toString() as used in openInputStream, or nothing is removed.
        return uriStreamMap.remove(uri);
    }

    public void putInCache(String uri, ByteArrayInputStream stream) {
        // Preloads the shared cache; later reads of this exact key skip the wrapped interface.
        uriStreamMap.put(uri, stream);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
