/*
 * Turns a file's length into a value and a unit, either the largest unit that keeps the value at
 * or above 1, or a unit the caller names. Values are rounded and paired in a SizeDescription,
 * whose text drops a zero fraction.
 */
package com.android.quasatro.core.utils;

import java.io.File;
import java.util.Locale;

/**
 * Sizes of files, in the unit that suits them or in a given one.
 */
public final class FileUtils {
    static final String[] UNITS = {"b", "Kb", "Mb", "Gb", "Tb"};

    private FileUtils() {
    }

    public static SizeDescription toSizeDescription(File file) {
        // A null file counts as 0 bytes. File.length also gives 0 for a file that does not exist.
        long length = file != null ? file.length() : 0;
        int unit = 0;
        double value = length;
        // Divides by 1024 while the value is at least 1024 and a larger unit remains. For example,
        // 1536 bytes gives 1.5 Kb, and anything past Tb stays in Tb.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new SizeDescription(round(value, 2), UNITS[unit]);
    }

    public static SizeDescription toSizeDescription(String unit, File file, int decimals) {
        long length = file != null ? file.length() : 0;
        int index = 0;
        // The unit name is matched ignoring case. An unknown unit leaves index 0, so the size is
        // given in bytes.
        for (int i = 0; i < UNITS.length; i++)
            if (UNITS[i].equalsIgnoreCase(unit))
                index = i;
        // For example, "mb" with 3145728 bytes gives 3145728 / 1024² = 3.0 Mb.
        return new SizeDescription(round(length / Math.pow(1024, index), decimals), UNITS[index]);
    }

    static double round(double value, int decimals) {
        // Negative decimals count as 0. With 2 decimals, 1.456 becomes round(145.6) / 100 = 1.46.
        double factor = Math.pow(10, Math.max(0, decimals));
        return Math.round(value * factor) / factor;
    }

    public static class SizeDescription {
        final double value;
        final String unit;

        SizeDescription(double value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        public double getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            // Whole values print without a fraction, so 3.0 shows as "3 Mb", while 1.46 shows as
            // "1.46 Kb".
            return String.format(Locale.getDefault(), "%s %s", value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value), unit);
        }
    }
}
