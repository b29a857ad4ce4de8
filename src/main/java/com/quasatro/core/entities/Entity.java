/*
 * Base for model items: it stamps creation and update times as text in DATE_PATTERN and keeps an
 * extras bundle that is created on first write. Dates are stored as strings; each timestamp getter
 * turns them into epoch milliseconds through parse, and format and now go the other way. Both
 * constructors set the two dates from a single now call. The id constructor runs the no-argument
 * one first, so it is stamped too.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.utils.Bundle;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Common part of the model items: an id, creation and update dates (ISO 8601 text, as
 * "2018-03-19T14:10:11.904+0000") and free extras.
 */
public abstract class Entity implements IDHolder, Serializable, Cloneable {
    /**
     * SSS is the milliseconds and Z the numeric offset, so formatted text always ends with a sign
     * and four digits, as in "+0000".
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * These are tried in this order, and only after DATE_PATTERN fails. They carry no offset, so
     * SimpleDateFormat reads them in the JVM default time zone.
     */
    static final String[] LEGACY_DATE_PATTERNS = {"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.US);
    public String id;
    String createdAt;
    String updatedAt;
    Bundle extras;

    protected Entity() {
        // One now call feeds both fields, so a new entity starts with createdAt equal to
        // updatedAt.
        createdAt = updatedAt = now();
    }

    protected Entity(String id) {
        this();
        this.id = id;
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    public static String format(long timeStamp) {
        // A fresh formatter on each call writes DATE_PATTERN in the JVM default time zone, which
        // parse reads back on its first attempt.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(timeStamp));
    }

    /**
     * The time of a date written by format (or in a former "yyyy/MM/dd HH:mm:ss" form, or as
     * milliseconds), 0 when it reads as none.
     */
    public static long parse(String date) {
        // A null or empty date reads as none and gives 0, the same value unreadable text ends
        // with, so callers cannot tell the two apart.
        if (date == null || date.isEmpty())
            return 0;
        try {
            // DateFormat.parse(String) throws ParseException when the start of the text does not
            // match, which sends the text on to the fallbacks below.
            Date parsed = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
            return parsed != null ? parsed.getTime() : 0;
        } catch (ParseException e) {
            // For example, "2018/03/19 14:10:11" fails the main pattern on the '/' and is read by
            // the first legacy pattern.
            for (String pattern : LEGACY_DATE_PATTERNS) {
                try {
                    Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(date);
                    if (parsed != null)
                        return parsed.getTime();
                } catch (ParseException ignored) {
                }
            }
            try {
                // Last resort: a plain number such as "1521468611904" fails every pattern on its
                // first separator and is taken as epoch milliseconds; any other text gives 0.
                return Long.parseLong(date);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedAtTimeStamp() {
        return parse(createdAt);
    }

    public long getUpdatedAtTimeStamp() {
        return parse(updatedAt);
    }

    public void setCreatedAtTimeStamp(long timeStamp) {
        this.createdAt = format(timeStamp);
    }

    public void setUpdatedAtTimeStamp(long timeStamp) {
        this.updatedAt = format(timeStamp);
    }

    public void notifyUpdated() {
        this.updatedAt = now();
    }

    public Bundle getExtras() {
        // Created lazily, so getExtras never returns null. getExtra, hasExtra and removeExtra only
        // read the field and do not create the bundle.
        if (extras == null)
            extras = new Bundle();
        return extras;
    }

    public Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public String getStringExtra(String key) {
        Object value = getExtra(key);
        // Returns the toString of whatever is stored, so a stored number comes back as its text.
        return value != null ? value.toString() : null;
    }

    public boolean hasExtra(String key) {
        return extras != null && extras.containsKey(key);
    }

    public Object putExtra(String key, Object value) {
        // Goes through getExtras, so the first put creates the bundle.
        return getExtras().put(key, value);
    }

    public void putExtras(Map<String, ?> values) {
        // A null map is ignored and does not create the bundle.
        if (values != null)
            getExtras().putAll(values);
    }

    public Object removeExtra(String key) {
        return extras != null ? extras.remove(key) : null;
    }
}
