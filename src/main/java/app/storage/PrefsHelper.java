/*
 * Wraps Android SharedPreferences for one preferences file, chosen by prefsName ("DEFAULT" unless
 * withName changes it) in private mode. Most writers store values as text: numbers and text
 * booleans go through putString, putAll stores String.valueOf of each value, other objects are
 * serialized to JSON by JsonMapper, and only putBoolean writes a real boolean. The typed getters
 * therefore try the native getter first and, when it throws because the stored value is text,
 * parse the text instead.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import json.JsonMapper;
import app.util2.NumericUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

public class PrefsHelper   {
    Context ctx;
    String prefsName = "DEFAULT";
    int prefsMode = Context.MODE_PRIVATE;

    /**
     * Static form used by the instance writers; it opens a fresh editor per call, so each value is
     * saved on its own.
     */
    public static void putString(Context ctx, String prefsName, String key, String value, int prefs_mode) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName, prefs_mode).edit();
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * Always checks in MODE_PRIVATE, whatever mode the instance uses.
     */
    public static boolean hasPref(Context ctx, String prefsName, String key) {
        return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * The default is returned only when the key is absent; a key holding a non-string value makes
     * SharedPreferences.getString throw ClassCastException.
     */
    public static String readString(Context ctx, String prefsName, String key, String defaultValue, int prefs_mode) {
        return ctx.getSharedPreferences(prefsName, prefs_mode).getString(key, defaultValue);
    }

    public PrefsHelper(Context context) {
        this.ctx=context;

    }

    /**
     * The stored JSON is read back by getObject with the matching class.
     */
    public void putObject(String key, Object value) {
        String aJson = new JsonMapper().toJson(value);
        putString(ctx,prefsName,key,aJson,prefsMode);
    }

    public void putString(String key, String value) {
        putString(ctx,prefsName,key,value,prefsMode);

    }

    public void putBooleanAsText(String key, boolean val) {
        putString(key,String.valueOf(val));
    }



    /**
     * Each value becomes String.valueOf, so Integer 5 is stored as "5" and a null value as "null";
     * keys must be Strings or the cast throws.
     */
    public void putAll(HashMap settings) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName, prefsMode).edit();
        Iterator i = settings.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry pairs = (Map.Entry) i.next();
            editor.putString((String) pairs.getKey(), String.valueOf(pairs.getValue()));
        }
        editor.commit();
        editor.apply();

    }

    /**
     * Stores a real boolean, which getBoolean reads directly but getString3 cannot.
     */
    public void putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName,prefsMode).edit();
        editor.putBoolean(key, val);
        editor.commit();
        editor.apply();
    }


    /**
     * Returns true whatever commit reports.
     */
    public boolean clear() {
        SharedPreferences.Editor e = edit();
        e.clear();
        e.commit();
        return true;
    }

    /**
     * Returns false without writing when the key is absent.
     */
    public boolean remove(String key) {
        if (containsKey(key)) {
            SharedPreferences.Editor e = edit();
            e.remove(key);
            e.commit();
            return true;
        } else {
            return false;
        }
    }

    public boolean containsKey(String key) {
        return hasPref(ctx,prefsName,key);
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public String getString(String key) {
        return getString3(key);
    }

    public String getStringValue(String key) {
        return getString3(key);
    }

    public Map getAll() {
        return readAll();
    }

    public int size() {
        return countEntries();
    }

    /**
     * Strings, numbers and booleans are stored as text, other values as JSON.
     */
    public void put(String key, Object value) {
        // For example, put("n", 3) stores "3", while any other object is stored as its JSON.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
            putString(key, value == null ? null : String.valueOf(value));
        else
            putObject(key, value);
    }

    public boolean hasKey(String key) {
        return hasPref(ctx,prefsName,key);
    }

    /**
     * return true if stored value equals supplied value
     */
    public boolean matches(String key, Object value) {
        // Compares text, so after put("n", 3) matches("n", 3) is true but matches("n", 3.0) is
        // false because "3" differs from "3.0"; a key written by putBoolean makes getString3
        // throw.
        if(!hasKey(key)){
            return false;
        }
        String val = getString3(key);

        return Objects.equals(val, String.valueOf(value));
    }
    public Map readAll() {
        return ctx.getSharedPreferences(prefsName,prefsMode).getAll();
    }

    public SharedPreferences.Editor edit() {
        return ctx.getSharedPreferences(prefsName,prefsMode).edit();
    }

    /**
     * Changes and returns this same instance, so other references to it also switch to the new
     * file.
     */
    public PrefsHelper withName(String name) {
        prefsName = name;
        return this;
    }

    /**
     * Returns the new value, with no bounds applied.
     */
    public double increment(String key) {
        return addDouble(key, 1.0D);
    }

    public double addDouble(String key, double val) {

        return addClamped(key, val, null, null);
    }

    public double addClamped(String key, double val, Double min, Double max) {
        String currentValue = getString3(key);
        if (currentValue == null || NumericUtils.isDouble(currentValue)) {
            double action = StringUtils2.toDouble(currentValue) + val;
            if ((max == null || !(action > max))) {
                if ((min == null || !(action < min))) {
                    putDouble(key, action);
                    return action;
                } else {
                    return min;
                }
            } else {
                return max;
            }
        }
        return 0;
    }

    /**
     * Counts every entry in the file, whatever its type.
     */
    public int countEntries() {
        Map varmap = readAll();
        return varmap.size();
    }

    public Object getObject(String key, Class c) {
        String aJson = readString(ctx,prefsName, key, null, prefsMode);
        // Null or empty stored text returns null before any JSON parsing.
        if (StringUtils.isEmpty(aJson)) {
            return null;
        }
        return new JsonMapper().fromJson(aJson, c);
    }

    /**
     * defValue is returned only when reading or parsing throws; a missing key still gives null.
     */
    public Object getObjectOr(String key, Class c, Object defValue) {
        try {
            return getObject(key, c);
        } catch (Exception e)
        {
            return defValue;
        }

    }

    public String getString3(String key) {
        return readString(ctx,prefsName,key,null,prefsMode);
    }

    public String getStringOr(String key, String defValue) {

        return readString(ctx,prefsName, key,defValue,prefsMode);
    }

    /**
     * A value from putBoolean is read directly; text from putBooleanAsText makes getBoolean throw
     * ClassCastException, so the text is parsed, where anything but "true" in any case gives
     * false.
     */
    public boolean getBoolean(String key, boolean val) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName,prefsMode);
        try {
            return prefs.contains(key) ? prefs.getBoolean(key, val) : val;
        } catch (Exception ex) {
            try {
                String savedString = readString(ctx,prefsName,key, String.valueOf(val),prefsMode);
                return Boolean.parseBoolean(savedString);
            } catch (Exception ex2) {
                return val;
            }
        }
    }

    /**
     * Works from text only, matching putDouble: an absent key parses String.valueOf(val) back to
     * val, and unparsable or non-string values return val.
     */
    public double getDouble(String key, double val) {
        try {
            String savedString = readString(ctx,prefsName,key, String.valueOf(val),prefsMode);
            return Double.valueOf(savedString).doubleValue();
        } catch (Exception ex2) {
            return val;
        }

    }

    /**
     * putInt stores text, so getInt normally throws and the text is parsed instead; "12" yields
     * 12, while "12.0" fails parseInt and returns val.
     */
    public int getInt(String key, int val) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName,prefsMode);
        try {
            return prefs.contains(key) ? prefs.getInt(key, val) : val;
        } catch (Exception ex) {
            try {
                String savedString = readString(ctx,prefsName,key, String.valueOf(val),prefsMode);
                return Integer.parseInt(savedString);
            } catch (Exception ex2) {
                return val;
            }
        }

    }

    /**
     * Same fallback as getInt: text from putLong is parsed with Long.parseLong, and failure
     * returns val.
     */
    public long getLong(String key, long val) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName,prefsMode);
        try {
            return prefs.contains(key) ? prefs.getLong(key, val) : val;
        } catch (Exception ex) {
            try {
                String savedString = readString(ctx,prefsName,key, String.valueOf(val),prefsMode);
                return Long.parseLong(savedString);
            } catch (Exception ex2) {
                return val;

            }
        }
    }

    public String getStringWithDefault (String key, String val)
    {
        return getStringOr(key, val);
    }

    /**
     * Stored as text such as "2.5", which addClamped and getDouble parse back.
     */
    public void putDouble(String key, double val) {
        putString(key, String.valueOf(val));
    }

    public void putInt(String key, int val) {
        putString(key, String.valueOf(val));
    }

    public void putLong(String key, long val) {
        putString(key, String.valueOf(val));
    }
}
