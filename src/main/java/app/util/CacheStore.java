/*
 * Keeps objects as strings in a preference store under a fixed prefix. Values are turned into text
 * by the encoder on write and read back with the decoder. put and remove first read the old value
 * through get so they can return it. Each failure is printed and turned into a null result.
 */
package app.util;

import android.content.Context;

import app.storage.PreferenceStore;
import app.storage.Cache;

import com.quasatro.core.interfaces.Decoder;

import java.util.Collection;

public class CacheStore implements Cache {
    final Decoder decoder, encoder;
    final PreferenceStore store;
    private final String prefix;

    public CacheStore(Context context, String prefix, Decoder encoder, Decoder decoder) {
        this.prefix = prefix;

        this.decoder = decoder;
        this.encoder = encoder;
        store = new PreferenceStore(context);
        store.setPrefix(prefix);
    }

    /**
     * Any exception from the store read or the decoder is printed and gives null, so a null return
     * does not tell a missing key from a failed decode.
     */
    @Override
    public Object get(String key) {
        String serialization;
        try {
            serialization = store.getString(key);
            return decoder.decode(serialization);
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    public Object remove(String key) {
        try {
            Object before = get(key);
            store.remove(key);
            return before;
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    public Object put(String key, Object value) {

        try {
            Object before = get(key);
            // The encoder's output must be a String; any other result fails the cast, is caught,
            // and leaves the stored entry unchanged.
            String serialization = (String) encoder.decode(value);
            store.putString(key, serialization);
            return before;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public int clear() {
        // The count is taken before clearing, so the caller learns how many entries were dropped.
        int size=size();
        store.clear();
        return size;
    }

    @Override
    public boolean containsKey(String key) {
        return store.contains(key);
    }

    @Override
    public boolean isEmpty() {
        return store.size() <= 0;
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public Collection values() {
        throw new RuntimeException("Not yet supported");
    }
}
