/*
 * Static helpers shared by the core model. One Gson instance maps entities to and from JSON and
 * also serves deep copies and change signatures. Other methods make ids, SHA-1 hashes, formatted
 * dates and durations, capitalised sentences and reflective field maps. No state is kept apart
 * from that Gson, and each date method builds its own SimpleDateFormat, which is not thread safe.
 */
package com.quasatro.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quasatro.core.entities.Author;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.events2.StringMatrix;

/**
 * Helpers of the core model: JSON mapping of the entities, ids, hashes, dates and words.
 */
public final class ToolKits {
    public static final String DATE_FORMAT = com.quasatro.core.entities.Entity.DATE_PATTERN;
    /**
     * The display formats are applied with the default locale in getDisplayDate, while DATE_FORMAT
     * is formatted with Locale.US.
     */
    public static final String DATE_DISPLAY_FORMAT = "dd/MM/yyyy";
    public static final String DATE_TIME_DISPLAY_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * HTML escaping is off, so characters such as < > & = are written as they are; a Gson instance
     * can be shared between threads.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ToolKits() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null)
            return null;
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        if (json == null)
            return null;
        return GSON.fromJson(json, type);
    }

    /**
     * A deep copy through the JSON form; transient fields are not copied.
     */
    public static <T> T copy(Object source, Class<T> cls) {
        if (source == null)
            return null;
        // The target class may differ from the source's, so this also converts between types whose
        // JSON fields match.
        return GSON.fromJson(GSON.toJson(source), cls);
    }

    /**
     * A new id: the author's id (when known) joined to a random UUID.
     */
    public static String generateID(Author author) {
        String uuid = UUID.randomUUID().toString();
        // An author with id abc gives abc-<uuid>; a null author or a null or empty id gives the
        // bare UUID.
        return author != null && author.id != null && !author.id.isEmpty() ? author.id + "-" + uuid : uuid;
    }

    public static String generateID(Object seed) {
        // Only an Author seed shapes the id; any other seed, null included, is ignored.
        return seed instanceof Author ? generateID((Author) seed) : UUID.randomUUID().toString();
    }

    public static String generateID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The SHA-1 hex digest of the text (UTF-8).
     */
    public static String hash(String text) {
        if (text == null)
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x prints a byte as its unsigned value in two digits, so the 20-byte digest gives
            // 40 hex characters.
            for (byte b : bytes)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used when SHA-1 is unavailable: the decimal String hashCode, which cannot be
            // compared with a digest.
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * A number that changes when the JSON form of the object changes.
     */
    public static int computeSignature(Object object) {
        // Equal JSON gives equal numbers, but different objects can collide; null gives 0.
        return object == null ? 0 : toJson(object).hashCode();
    }

    public static int parseInt(String text, int def) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; null or non-numeric text gives
            // def.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // --- dates

    public static String dateNowFormatted() {
        return dateTimeFormatted(System.currentTimeMillis());
    }

    public static String dateTimeFormatted(long timeStamp) {
        // Locale.US keeps digits and month names the same whatever the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(timeStamp));
    }

    public static Date parseDate(String date, String format) {
        if (date == null)
            return null;
        try {
            return new SimpleDateFormat(format, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDisplayDate(String date, String format) {
        // A result of 0 from Entity.parse is taken as unparsable, and the input is then returned
        // unchanged.
        long time = com.quasatro.core.entities.Entity.parse(date);
        Date parsed = time != 0 ? new Date(time) : null;
        if (parsed == null)
            return date;
        // A null format falls back to dd/MM/yyyy.
        return new SimpleDateFormat(format != null ? format : DATE_DISPLAY_FORMAT, Locale.getDefault()).format(parsed);
    }

    public static String getDisplayDateTime(String date) {
        return getDisplayDate(date, DATE_TIME_DISPLAY_FORMAT);
    }

    /**
     * "HH:mm:ss" for a duration in milliseconds ("mm:ss" under an hour).
     */
    public static String timeToString(long millis) {
        // Negative durations show as 00:00 and hours are not wrapped at 24: 3,725,000 ms gives
        // 01:02:05, and 65,000 ms gives 01:05.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * A duration in milliseconds split in rows (milliseconds, days, hours, minutes, seconds) of
     * (name, value).
     */
    public static StringMatrix getMatrixFromTime(long millis) {
        long total = Math.max(0, millis);
        long seconds = total / 1000;
        StringMatrix matrix = new StringMatrix(5, 2);
        String[] names = {"milliseconds", "days", "hours", "minutes", "seconds"};
        // For 90,061,500 ms this gives 500 ms, then 90,061 s split into 1 day, 1 hour, 1 minute
        // and 1 second.
        long[] values = {total % 1000, seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60};
        for (int i = 0; i < names.length; i++) {
            matrix.setCell(i, 0, names[i]);
            matrix.setCell(i, 1, String.valueOf(values[i]));
        }
        return matrix;
    }

    // --- words

    public static String beginByUpperCase(String text) {
        return Word.beginByUpperCase(text);
    }

    public static String toSentence(String text, String end) {
        return Word.toSentence(text, end);
    }

    /**
     * The declared, non static fields of the object (and of its super classes), keyed
     * "nameSpace.field" (or "field" without name space).
     */
    public static Map<String, Object> toMap(String nameSpace, Object object) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null)
            return map;
        // Walks from the object's class up to Object, so the subclass's fields come first.
        for (Class<?> cls = object.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                    continue;
                // Needed to read private fields; the map holds the field values themselves, not
                // copies.
                field.setAccessible(true);
                String key = (nameSpace == null || nameSpace.isEmpty() ? "" : nameSpace + ".") + field.getName();
                // When a super class declares a field of the same name, the subclass value is
                // kept.
                if (!map.containsKey(key))
                    map.put(key, field.get(object));
            }
        }
        return map;
    }

    public static final class Word {
        private Word() {
        }

        public static String beginByUpperCase(String text) {
            if (text == null || text.isEmpty())
                return text;
            // Only the first char changes, following the default locale's case rules.
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }

        /**
         * Capitalised, trimmed and ended by the given mark when it does not end with one yet.
         */
        public static String toSentence(String text, String end) {
            if (text == null)
                return null;
            String sentence = beginByUpperCase(text.trim());
            // The end mark is skipped when the sentence already ends with one of . ! ? ; : — "
            // hello " with "." gives "Hello.", while "ok?" stays as it is.
            if (end != null && !end.isEmpty() && !sentence.isEmpty() && ".!?;:".indexOf(sentence.charAt(sentence.length() - 1)) < 0)
                sentence += end;
            return sentence;
        }

        public static String shortWord(String text, int max) {
            if (text == null || text.length() <= max)
                return text;
            // The ellipsis counts toward max: 12 chars with max 10 give the first 7 plus "...".
            return text.substring(0, Math.max(0, max - 3)) + "...";
        }

        public static String adjustNumber(int number, int digits) {
            StringBuilder sb = new StringBuilder(String.valueOf(number));
            // Pads with zeros on the left, so 7 with 3 digits gives 007; longer numbers are kept
            // whole.
            while (sb.length() < digits)
                sb.insert(0, '0');
            return sb.toString();
        }
    }
}
