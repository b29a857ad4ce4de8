package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers of the database stand-in for its JSON tree: nodes are Strings, Longs, Doubles, Booleans and
 * TreeMaps of nodes; empty maps are never kept.
 */
final class Tree {
    private static final Gson gson = new Gson();

    private Tree() {
    }

    /**
     * Empty segments are dropped and no character is rejected, unlike Firebase, which throws on
     * paths containing '.', '#', '$', '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Puts value at path under root, removing maps left empty; returns the new root. */
    @SuppressWarnings("unchecked")
    static Object set(Object root, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        TreeMap<String, Object> map = root instanceof TreeMap ? (TreeMap<String, Object>) root : new TreeMap<>();
        String key = path.get(0);
        Object child = set(map.get(key), path.subList(1, path.size()), value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** A node made from a value the app writes: numbers, texts, booleans, maps, lists, arrays or plain objects. */
    static Object fromUser(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                List<String> keyPath = split(String.valueOf(e.getKey()));
                Object child = fromUser(e.getValue());
                if (!keyPath.isEmpty()) {
                    Object merged = set(map, keyPath, child);
                    map = merged instanceof TreeMap ? castMap(merged) : new TreeMap<>();
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) return fromList(new ArrayList<>((Collection<?>) value));
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            return fromList(list);
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        // Plain objects are converted through Gson from their fields, unlike Firebase, which maps
        // them through its own class mapper using public getters and fields.
        return fromJson(gson.toJsonTree(value));
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> castMap(Object o) {
        return (TreeMap<String, Object>) o;
    }

    private static Object fromList(List<?> list) {
        TreeMap<String, Object> map = new TreeMap<>();
        for (int i = 0; i < list.size(); i++) {
            Object child = fromUser(list.get(i));
            if (child != null) map.put(String.valueOf(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object number(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) return (long) d;
            return d;
        }
        return n.longValue();
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return number(p.getAsNumber().doubleValue());
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement c : e.getAsJsonArray()) list.add(fromJson(c));
            return fromList(list);
        }
        JsonObject o = e.getAsJsonObject();
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> c : o.entrySet()) {
            Object child = fromJson(c.getValue());
            if (child != null) map.put(c.getKey(), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A copy for the app: HashMaps, or ArrayLists when the keys are the indexes 0..n (with few gaps). */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexed = true;
        for (Object k : map.keySet()) {
            String key = k.toString();
            if (key.isEmpty() || key.length() > 9 || !key.chars().allMatch(Character::isDigit) || (key.length() > 1 && key.charAt(0) == '0')) {
                indexed = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        if (indexed && max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put(e.getKey().toString(), toPlain(e.getValue()));
        return out;
    }

    static String toJson(Object node) {
        try {
            return node instanceof Map ? toJsonObject((Map<?, ?>) node).toString() : "null";
        } catch (JSONException e) {
            return "null";
        }
    }

    private static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            o.put(e.getKey().toString(), v instanceof Map ? toJsonObject((Map<?, ?>) v) : v);
        }
        return o;
    }

    static Object parseJson(String text) {
        try {
            String t = text == null ? "" : text.trim();
            if (t.isEmpty() || t.equals("null")) return null;
            return fromJsonObject(new JSONObject(t));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object fromJsonObject(JSONObject o) throws JSONException {
        TreeMap<String, Object> map = new TreeMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = o.get(k);
            Object child;
            if (v instanceof JSONObject) child = fromJsonObject((JSONObject) v);
            else if (v instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) list.add(a.get(i) instanceof JSONObject ? Tree.toPlain(fromJsonObject(a.getJSONObject(i))) : a.get(i));
                child = fromList(list);
            } else if (v == JSONObject.NULL) child = null;
            else child = fromUser(v);
            if (child != null) map.put(k, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Orders values the way queries sort them: absent, false, true, numbers, texts, then maps. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof String) return 3;
        return 4;
    }
}
