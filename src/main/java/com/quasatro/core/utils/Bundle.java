/*
 * Provides a string-keyed map that keeps insertion order, with typed getters that convert stored
 * values on demand. A getter that fails to convert returns the caller's default instead of
 * throwing. Conversion either casts directly or round-trips the value through JsonMapper, which
 * lets loosely typed data such as parsed JSON be read as concrete classes. The whole bundle also
 * serializes to and from JSON text, and the same path backs toString, toJson, from and as.
 */
package com.quasatro.core.utils;

import json.JsonMapper;

import com.quasatro.core.interfaces.JSONable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Bundle extends LinkedHashMap<String, Object> implements JSONable, Serializable {
    public Bundle() {
        super();
    }

    /**
     * Also true when the key is absent and value is null, because get returns null for a missing
     * key.
     */
    public boolean contains(String key, Object value) {
        return Objects.equals(get(key), value);
    }

    public Bundle getBundle(String key) {
        return get(key, Bundle.class);
    }

    public Bundle(Map<String, Object> prefilled) {
        super(prefilled);
    }

    @Override
    public Object put(String key, Object value) {
        // A null value removes the key, so a key set through put is never left holding null; the
        // return value is the previous mapping.
        return value != null ? super.put(key, value) :
                remove(key);
    }

    public <T> T get(String key, Class<T> type) {
        return get(key, type, null);
    }

    /**
     * A missing key returns def, while a key present with null returns null. A value of another
     * class is converted by serializing it with JsonMapper and deserializing into type, for
     * example a nested Map read as a model class. Any conversion failure is logged and def is
     * returned.
     */
    public <T> T get(String key, Class<T> type, T def) {
        if (!containsKey(key))
            return def;
        try {
            Object obj = get(key);
            if (obj == null)
                return null;

            if (type.isAssignableFrom(obj.getClass())) {
                return (T) obj;
            } else {
                JsonMapper mapper = new JsonMapper();
                return mapper.deserialize(mapper.serialize(obj), type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public boolean isAssignableFrom(String key, Class<?> type) {
        Object obj = get(key);
        if (obj == null)
            return false;
        return type.isAssignableFrom(obj.getClass());
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a present
            // value such as "yes" or 1 gives false, not def.
            return !containsKey(key) ? def : Boolean.parseBoolean(get(key).toString());
        } catch (Exception e) {
            return def;
        }
    }

    public double getDouble(String key, double def) {
        try {
            // Numbers and numeric strings both go through their text form. A missing key makes get
            // return null, and the resulting NullPointerException is caught and gives def.
            return Double.parseDouble(get(key).toString());
        } catch (Exception e) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        try {
            return (float) getDouble(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        try {
            // Narrows by casting the double, so "3.9" becomes 3 and out-of-range values saturate
            // at the int limits.
            return (int) getDouble(key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return (long) getDouble(key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public String getString(String key, String def) {
        try {
            return !containsKey(key) ? def : get(key).toString();
        } catch (Exception e) {
            return def;
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public <T> T get(String key, Type type) {
        return get(key, type, null);
    }

    /**
     * Same lookup rules as the Class-based overload, except the value is always round-tripped
     * through JSON, even when it already has the right class, so generic types such as lists of a
     * class can be rebuilt.
     */
    public <T> T get(String key, Type type, T def) {
        if (!containsKey(key))
            return def;
        try {
            Object obj = get(key);
            if (obj == null)
                return null;

            JsonMapper mapper = new JsonMapper();
            return mapper.fromJson(mapper.serialize(obj), type);

        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            // Serializes with JsonMapper, then parses with org.json; returns null if the text does
            // not parse.
            return new JSONObject(toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return new JsonMapper().serialize(this);
    }

    public static Bundle from(String jsonData) {
        return new JsonMapper().deserialize(jsonData, Bundle.class);
    }

    /**
     * Converts the whole bundle into another type through its JSON text, so field names must match
     * the bundle keys.
     */
    public <T> T as(Class<T> intentTypeClass) {
        String data = toString();
        return new JsonMapper().deserialize(data, intentTypeClass);
    }
}
