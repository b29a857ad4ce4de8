/*
 * Static helpers for an Android app: positioning items in a concurrent queue with a callback for
 * the final slot, rendering drawables to bitmaps, case-optional string comparison, formatting
 * epoch times and reformatting timestamp strings through two shared date patterns, building labels
 * from string resources, sanitizing file names, resolving resource identifiers from dotted names,
 * listing session configuration values as Property rows, and converting between the platform
 * Bundle and the library Bundle. Apart from the two static date formats the methods share no
 * state.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.R;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.callback.Callback2;

import com.android.quasatro.core.entities.Property;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CommonUtils {

    public static boolean addToQueue(ConcurrentLinkedQueue queue, Object item, boolean noRepeat, int index) {
        return addToQueueWithCallback(queue, item, noRepeat, index, null);
    }

    /**
     * Returns false only for a null queue or item, and otherwise true even when nothing moved. A
     * negative index appends, refusing a duplicate when noRepeat is set. Otherwise the queue is
     * copied to a list: a present item is moved to index, and a new one is inserted there or
     * appended when index is past the end. The queue is then rebuilt, and noRepeat is not
     * consulted on this path. The callback gets the item's final position.
     */
    public static boolean addToQueueWithCallback(ConcurrentLinkedQueue queue, Object item,
                                                 boolean noRepeat, int index, Callback2 callback) {
        if (queue == null)
            return false;

        if (item != null) {

            if (index < 0) {
                if (noRepeat && queue.contains(item))
                    return false;

                queue.add(item);

                if (callback != null)
                    callback.onComplete(queue.size() - 1);

                return true;
            }

            // Example: [a, b, c] with c at index 0 gives [c, a, b] and callback(0); new item d at
            // index 5 gives [a, b, c, d] and callback(3).
            List _list = new ArrayList(queue);

            if (queue.contains(item)) {
                // A present item whose index is at or past the size stays put and no callback
                // fires.
                if (index < _list.size()) {
                    // An item already present is moved from its slot to index, shifting the
                    // elements between.
                    if (_list.indexOf(item) != index) {
                        // Removing first shifts later elements, so index is the final position: a
                        // in [a, b, c] moved to 2 gives [b, c, a].
                        _list.remove(item);
                        _list.add(index, item);

                        if (callback != null)
                            callback.onComplete(index);
                    }
                }
            } else {
                if (index < _list.size()) {
                    _list.add(index, item);

                    if (callback != null)
                        callback.onComplete(index);
                } else {
                    _list.add(item);

                    if (callback != null)
                        callback.onComplete(_list.size() - 1);
                }

            }

            // Rebuilt wholesale because ConcurrentLinkedQueue has no positional insert.
            queue.clear();
            queue.addAll(_list);

            return true;
        }

        return false;
    }

    /**
     * Drawables reporting no intrinsic size (-1) get a 1x1 bitmap, since createBitmap rejects
     * non-positive sizes; null is returned when the resource gives no drawable.
     */
    public static Bitmap getDrawableBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);

        if (drawable == null)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Nulls equal only nulls, and case folding uses the default locale's lowercase rules.
     */
    public static boolean equalsMaybeIgnoreCase(String s1, String s2, boolean caseSensitive) {
        if (caseSensitive)
            return Objects.equals(s1, s2);

        return Objects.equals(s1 != null ? s1.toLowerCase() : null,
                s2 != null ? s2.toLowerCase() : null);
    }

    /**
     * Prefers the label string resource, falling back to the literal label when the manifest gives
     * no resource id.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        int labelRes = applicationInfo.labelRes;

        final String appName;

        if (labelRes == 0) {
            appName = applicationInfo.nonLocalizedLabel.toString();
        } else {
            appName = context.getString(labelRes);
        }
        return appName;
    }

    /**
     * Slash-separated year, month and day, with 24-hour time added in dateTimeFormat; every format
     * and reformat helper below uses one of these two instances.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public static String formatDate(long time, String defaultValue) {
        return formatDateWith(dateFormat, time, defaultValue);
    }

    public static String parseDate(String dateString, String defaultValue) {
        return reformatDateString(dateFormat, dateString, defaultValue);
    }

    /**
     * Any exception from formatting returns defaultValue.
     */
    public static String formatDateWith(DateFormat format, long time, 
        String defaultValue) {
        try {
            TimeZone TZ = TimeZone.getDefault();
            DateFormat d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            d.setTimeZone(TZ);
            return format.format(new Date(time));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Parses dateString as yyyy-MM-dd'T'HH:mm:ss.SSSZ, numeric zone offset included, and renders
     * the instant with format; null or unparseable input makes parse throw, and defaultValue is
     * returned.
     */
    public static String reformatDateString(DateFormat format, String dateString, 
        String defaultValue) {
        try {
            TimeZone TZ = TimeZone.getDefault();
            DateFormat d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            d.setTimeZone(TZ);
            return format.format(d.parse(dateString));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String formatDateTime(long time, String defaultValue) {
        return formatDateWith(dateTimeFormat, time, defaultValue);
    }

    /**
     * The input doubles as the default, so an unparseable string is returned unchanged.
     */
    public static String parseDateTime(String dateString) {
        return parseDateTimeWithDefault(dateString, dateString);
    }

    public static String parseDateTimeWithDefault(String dateString, String defaultValue) {
        return reformatDateString(dateTimeFormat, dateString, defaultValue);
    }

    /**
     * Out-of-range or negative indexes return an empty string instead of throwing.
     */
    public static String getDifficultyLabel(Context context, int difficulty) {
        String[] options = context.getResources().getStringArray(R.array.difficulty_levels);
        return difficulty >= 0 && difficulty < options.length ? options[difficulty] : "";
    }

    /**
     * Example: title Algebra at difficulty 1 becomes Algebra plus the second difficulty_levels
     * entry in parentheses; a negative difficulty or an empty label keeps the plain title.
     */
    public static String getLevelTitle(Context context, KnowledgeLevel level) {
        String title = level.getTitle();
        if (level.getDifficulty() >= 0) {
            String difficulty = getDifficultyLabel(context, level.getDifficulty());
            if (!StringUtils.isEmpty(difficulty))
                title += " (" + difficulty + ")";
        }

        return title;
    }

    /**
     * str must be non-null. After trim and lowercase, special characters are swapped, so My/File?%
     * becomes my-file+--; no replacement produces a character that a later one replaces, so their
     * order does not change the result.
     */
    public static String sanitizeFileName(String str) {
        return str.trim()
                .toLowerCase()
                .replace("/", "-")
                .replace("\\", "_")
                .replace("#", "~")
                .replace("?", "+")
                .replace("%", "--")
                .replace("^", "++")
                .replace("[", "(")
                .replace("]", ")")
                .replace("{", "(")
                .replace("}", ")")
                .replace("<", "(")
                .replace(">", ")")
                .replace("`", "\'")
                .replace("\"", "\'");
    }

    /**
     * Splitting com.example.R.drawable.icon on an optional dot plus R. gives package com.example
     * and drawable.icon, then type drawable and name icon. For R.string.yes the leading match
     * leaves an empty package, so the app's own package is used. Input lacking R. or a
     * type-dot-name part throws ArrayIndexOutOfBoundsException.
     */
    public static int getResourceId(Context ctx, String resId) {
        String[] rr = resId.split("\\.?R\\.");
        String packageName = rr[0];
        String[] dt = rr[1].split("\\.");
        String type = dt[0];
        String resName = dt[1];

        return getResourceIdentifier(ctx, TextUtils.isEmpty(packageName) ? ctx.getPackageName() : packageName, type, resName);
    }

    /**
     * getIdentifier returns 0 for an unknown resource; -1 comes only from a swallowed exception.
     */
    public static int getResourceIdentifier(Context context, String pkg, String type, String name) {
        try {
            return context.getResources().getIdentifier(name, type, pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unknown modes read as yes, like mode 0.
     */
    public static String getShowCorrectionLabel(Context context, int showCorrectionMode) {
        switch (showCorrectionMode) {
            case 0:
                return context.getString(R.string.yes);
            case 1:
                return context.getString(R.string.no);
            case 2:
                return context.getString(R.string.partially);
            default:
                return context.getString(R.string.yes);
        }
    }

    /**
     * Empty strings match and null does not; \p{ASCII} also admits ASCII control characters.
     */
    public static boolean isPrintableText(String text) {
        return text != null && text.matches("[\\p{L}\\p{Digit}\\p{P}\\p{S}\\s\\p{ASCII}]*");
    }

    /**
     * Rows come in a fixed order as Property.create(label, display value, key); the maxRandom row
     * is added only when random selection is on, so the list holds 8 or 9 rows.
     */
    public static List getConfigProperties(Context context, QSummary.Config config) {
        String yes = context.getString(R.string.yes);
        String no = context.getString(R.string.no);

        List properties = new ArrayList();
        properties.add(Property.create(context.getString(R.string.total_question_count), config.getTotalQuestionCount() + "", "totalQuestionCount"));
        properties.add(Property.create(context.getString(R.string.random_enabled), config.isRandomEnable() ? yes : no, "randomEnable"));
        if (config.isRandomEnable())
            properties.add(Property.create(context.getString(R.string.max_random_questions), config.getMaxQuestionCountPerSession() + "", "maxRandom"));
        // durations of five hours or more, or negative ones, are shown as unlimited
        properties.add(Property.create(context.getString(R.string.duration), config.getDuration() >= 18000000L || config.getDuration() < 0 ? context.getString(R.string.unlimited) : ToolKits.timeToString(config.getDuration()), "duration"));
        properties.add(Property.create(context.getString(R.string.language), config.getLanguage() + "", "language"));
        properties.add(Property.create(context.getString(R.string.show_correction), getShowCorrectionLabel(context, config.getShowCorrectionMode()), "showCorrectionEnable"));
        properties.add(Property.create(context.getString(R.string.smart_choice), config.isSmartChoiceEnable() ? yes : no, "smartChoiceEnable"));
        properties.add(Property.create(context.getString(R.string.code_version), config.getCodeVersion() + "", "codeVersion"));
        properties.add(Property.create(context.getString(R.string.build_tools_version), "V." + config.getBuildToolsVersion(), "buildToolsVersion"));

        return properties;
    }

    public static android.os.Bundle toAndroidBundle(com.quasatro.core.utils.Bundle bundle) {
        android.os.Bundle result = new android.os.Bundle();
        for (java.util.Map.Entry<String, Object> entry : bundle.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value == null)
                continue;

            if (value instanceof Byte)
                result.putInt(key, (Byte) value);

            else if (value instanceof Number)
                result.putDouble(key, StringUtils2.toDouble(value));

            else if (value instanceof CharSequence) {
                result.putString(key, value.toString());
            }
        }

        return result;
    }

    /**
     * Values are copied as they are, so a round trip through toAndroidBundle leaves numbers as
     * doubles rather than restoring their types.
     */
    public static com.quasatro.core.utils.Bundle toQuasatroBundle(android.os.Bundle bundle) {
        if (bundle == null)
            return null;

        com.quasatro.core.utils.Bundle result = new com.quasatro.core.utils.Bundle();

        for (String key : bundle.keySet()) {
            result.put(key, bundle.get(key));
        }

        return result;
    }
}
