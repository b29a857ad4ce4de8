/*
 * Gives the Android-side helpers under one name. Most methods pass their arguments straight to
 * CommonUtils or to the core ToolKits and return the result unchanged. The only logic here is
 * equals, for nullable texts, and Word.parseInt, for loose number reading.
 */
package com.android.quasatro.core.utils;

import android.content.Context;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;

import java.util.List;

import app.util.CommonUtils;

/**
 * The core ToolKits with the helpers that need an Android context.
 */
public final class ToolKits {
    private ToolKits() {
    }

    public static String getDisplayName(Context context, int difficulty) {
        return CommonUtils.getDifficultyLabel(context, difficulty);
    }

    public static String getDisplayName(Context context, KnowledgeLevel level) {
        return CommonUtils.getLevelTitle(context, level);
    }

    public static String getDisplayDate(String date, String format) {
        return com.quasatro.core.utils.ToolKits.getDisplayDate(date, format);
    }

    public static String getDisplayDateTime(String date) {
        return com.quasatro.core.utils.ToolKits.getDisplayDateTime(date);
    }

    public static List questionnaireConfigProperties(Context context, QSummary.Config config) {
        return CommonUtils.getConfigProperties(context, config);
    }

    public static String getShowCorrectionModeHumanReadableValue(Context context, int showCorrectionMode) {
        return CommonUtils.getShowCorrectionLabel(context, showCorrectionMode);
    }

    public static String getApplicationName(Context context) {
        return CommonUtils.getAppName(context);
    }

    public static android.os.Bundle toAndroidBundle(com.quasatro.core.utils.Bundle bundle) {
        return CommonUtils.toAndroidBundle(bundle);
    }

    /**
     * Whether two texts are equal, ignoring case unless caseSensitive; two nulls are equal.
     */
    public static boolean equals(String a, String b, boolean caseSensitive) {
        // When either side is null, reference equality makes two nulls equal and one null unequal
        // to any text. For example, null and "a" give false.
        if (a == null || b == null)
            return a == b;
        // Without case sensitivity, "Yes" and "yes" are equal.
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    public static final class Word {
        private Word() {
        }

        /**
         * The integer the value reads as, 0 when it reads as none.
         */
        public static int parseInt(Object value) {
            // Numbers are truncated by intValue, so 3.9 gives 3.
            if (value instanceof Number)
                return ((Number) value).intValue();
            try {
                // The text is trimmed and read as a double before the cast, so " 3.7 " gives 3 and
                // "1e3" gives 1000. A value beyond int range is clamped to Integer.MAX_VALUE or
                // MIN_VALUE by the cast, and "NaN" gives 0.
                return value != null ? (int) Double.parseDouble(value.toString().trim()) : 0;
            } catch (NumberFormatException e) {
                // Text that is not a number, such as "abc", reads as 0.
                return 0;
            }
        }
    }
}
