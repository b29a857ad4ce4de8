/*
 * Deletes files and whole directory trees, recursing through clearDirectory and delete.
 */
package com.quasatro.core.utils;

import java.io.File;

public final class FileUtils {
    public static final String APP_FILE_NAME = "quasatro";

    private FileUtils() {
    }

    /**
     * Deletes what the directory holds, the directory itself stays.
     */
    public static boolean clearDirectory(File directory) {
        if (directory == null || !directory.isDirectory())
            return false;
        boolean cleared = true;
        File[] files = directory.listFiles();
        // listFiles gives null when the directory cannot be listed; nothing is deleted then.
        if (files != null)
            for (File file : files)
                cleared &= delete(file);
        return cleared;
    }

    public static boolean delete(File file) {
        // A directory is emptied first because File.delete fails on a non-empty one; the outcome
        // is then what file.delete returns.
        if (file.isDirectory())
            clearDirectory(file);
        return file.delete();
    }
}
