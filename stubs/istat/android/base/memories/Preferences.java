package istat.android.base.memories;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Stands in for istat.android.base's Preferences: typed save/load over a SharedPreferences file;
 * objects are kept as JSON.
 */
public class Preferences {
    public static final String DEFAULT_FILE = "istat.preferences";
    private final Context context;
    private String fileName;
    private static final Gson gson = new Gson();

    public Preferences(Context context) {
        this(context, DEFAULT_FILE);
    }

    public Preferences(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /** The same kind of Preferences, over another file. */
    public Preferences getFile(String fileName) {
        Preferences other;
        try {
            other = getClass().getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            other = new Preferences(context);
        }
        other.fileName = fileName;
        return other;
    }

    public String getFileName() {
        return fileName;
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public Preferences save(String key, Object value) {
        SharedPreferences.Editor e = prefs().edit();
        if (value == null) e.remove(key);
        else if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else if (value instanceof Double) e.putString(key, value.toString());
        else e.putString(key, gson.toJson(value));
        e.apply();
        return this;
    }

    public String load(String key) {
        return load(key, (String) null);
    }

    public String load(String key, String defaultValue) {
        Object v = prefs().getAll().get(key);
        return v != null ? v.toString() : defaultValue;
    }

    public <T> T load(String key, Class<T> cls) {
        String json = load(key);
        if (json == null) return null;
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public int loadInt(String key, int defaultValue) {
        Object v = prefs().getAll().get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v != null ? Integer.parseInt(v.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long loadLong(String key, long defaultValue) {
        Object v = prefs().getAll().get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v != null ? Long.parseLong(v.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float loadFloat(String key, float defaultValue) {
        Object v = prefs().getAll().get(key);
        if (v instanceof Number) return ((Number) v).floatValue();
        try {
            return v != null ? Float.parseFloat(v.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double loadDouble(String key, double defaultValue) {
        Object v = prefs().getAll().get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v != null ? Double.parseDouble(v.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean loadBoolean(String key, boolean defaultValue) {
        Object v = prefs().getAll().get(key);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null ? Boolean.parseBoolean(v.toString()) : defaultValue;
    }

    public boolean contain(String key) {
        return prefs().contains(key);
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public Map<String, ?> getAll() {
        return prefs().getAll();
    }

    public int length() {
        return prefs().getAll().size();
    }

    public boolean clear(String key) {
        if (!prefs().contains(key)) return false;
        return prefs().edit().remove(key).commit();
    }

    public boolean clear() {
        return prefs().edit().clear().commit();
    }
}
