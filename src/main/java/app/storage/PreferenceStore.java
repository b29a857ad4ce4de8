package app.storage;

import android.content.Context;

/**
 * A PrefsHelper bound to one named preferences file; select gives the store of another file.
 */
public class PreferenceStore extends PrefsHelper {

    public PreferenceStore(Context context) {
        super(context);
    }

    public PreferenceStore(Context context, String name) {
        super(context);
        withName(name);
    }

    public PreferenceStore select(String name) {
        return new PreferenceStore(ctx, name);
    }

    public PreferenceStore withNamespace(String name) {
        return select(name);
    }

    public String getName() {
        return prefsName;
    }

    /**
     * Keeps the entries of this store apart from other stores: they go to the file of that name.
     */
    public PreferenceStore setPrefix(String prefix) {
        withName(prefix);
        return this;
    }

    public boolean contain(String key) {
        return containsKey(key);
    }

    /**
     * The stored text of the key, or null.
     */
    public String get(String key) {
        return getString3(key);
    }

    public void save(String key, int value) {
        putInt(key, value);
    }

    public void save(String key, long value) {
        putLong(key, value);
    }

    public void save(String key, boolean value) {
        putBoolean(key, value);
    }

    public void save(String key, String value) {
        putString(key, value);
    }

    public int loadInt(String key, int defValue) {
        return getInt(key, defValue);
    }

    public long loadLong(String key, long defValue) {
        return getLong(key, defValue);
    }

    public boolean loadBoolean(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public int count() {
        return size();
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    public String getStringOrDefault(String key, String defValue) {
        return getStringOr(key, defValue);
    }
}
