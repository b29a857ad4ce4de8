/*
 * Recursive directory work on java.io.File (clear, size, copy, delete, move and filtered delete)
 * plus text writing, extension parsing and MediaStore file queries. The directory methods walk
 * listFiles() and call themselves for each subdirectory, so a non-directory or unreadable path
 * yields a null listing and the method does nothing. copyDirectory copies each file through
 * StreamUtils.copyFile, and moveDirectory runs copyDirectory and then deleteDirectory.
 * queryMediaFiles passes a null sort order to queryMediaFilesSorted, which builds one
 * parameterised selection from extension, word and directory filters and maps each matching path
 * through the caller's decoder.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import codec.ValueDecoder;

/**
 * The Class that provide util method to work with files.
 * 
 */
public abstract class FileUtils2 {

    /**
     * Enum PathFilterMode.
     */
    public enum PathFilterMode {

        /** Exclude the listed paths. */
        IGNORE,
        /** Only include the listed paths. */
        TARGET;

    }

    /**
     * Delete the content of a directory.
     * 
     * @param folder
     *            the folder
     */
    public final static void clearDirectory(final File folder) {
        // listFiles() returns null when folder is not a directory or cannot be read, and then
        // nothing is removed; folder itself is always kept.
        final File[] list = folder.listFiles();
        if (list != null) {
            for (final File file : list) {
                // File.delete fails on a non-empty directory, so the subdirectory's contents are
                // removed first; deleteDirectory already removes the subdirectory itself, which
                // makes the following delete a no-op for it.
                if (file.isDirectory()) {
                    deleteDirectory(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Directory size.
     * 
     * @param resource
     *            the resource
     * @return the long
     */
    public final static long directorySize(final File resource) {
        // A plain file has a null listing and so reports 0, not its own length.
        long result = 0;
        final File[] list = resource.listFiles();
        if (list != null) {
            for (final File file : list) {
                if (file.isDirectory()) {
                    result += directorySize(file);
                } else {
                    result += file.length();
                }
            }
            // The directory entry's own length is added once per listed directory, e.g. files of
            // 10 and 20 bytes give 30 plus that value.
            result += resource.length();
        }
        return result;
    }

    /**
     * Copy the content of a directory.
     * 
     * @param sourceLocation
     *            the source directory
     * @param targetLocation
     *            the target directory
     * @return the number of handled entries
     * @throws IOException
     */
    public final static int copyDirectory(final File sourceLocation, final File targetLocation) throws IOException {
        // The count covers only this level's entries plus one for sourceLocation; counts from
        // recursive calls are discarded, so 2 files and a subdirectory holding 5 files return 4.
        int counter = 0;
        final File[] list = sourceLocation.listFiles();
        if (list != null) {
            for (final File source : list) {
                final File target = new File(targetLocation, source.getName());
                if (source.isDirectory()) {
                    copyDirectory(source, target);
                }
                counter++;

                // A subdirectory whose recursive copy created a directory at target is skipped
                // here; only plain files reach copyFile.
                if (!target.isDirectory()) {
                    // Parents are created on demand, so targetLocation need not exist before the
                    // call.
                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdirs();
                    }
                    StreamUtils.copyFile(source, target);
                }
            }
            counter++;
        }
        return counter;
    }

    /**
     * Delete directory.
     * 
     * @param sourceLocation
     *            the source location
     * @return the number of deleted entries
     */
    public final static int deleteDirectory(final File sourceLocation) {
        // Counted like copyDirectory: this level's entries plus the directory itself, whether or
        // not each delete succeeded; 0 when sourceLocation has no listing.
        int counter = 0;
        final File[] list = sourceLocation.listFiles();
        if (list != null) {
            for (final File source : list) {
                if (source.isDirectory()) {
                    deleteDirectory(source);
                }
                counter++;
                source.delete();
            }
            counter++;
            // The directory is deleted last, after its children, because File.delete only removes
            // empty directories.
            sourceLocation.delete();
        }
        return counter;
    }

    public final static int moveDirectory(final File sourceLocation, final File targetLocation) throws IOException {
        // If the copy throws, deletion is never reached and the source stays intact; the returned
        // count comes from deleteDirectory.
        copyDirectory(sourceLocation, targetLocation);
        return deleteDirectory(sourceLocation);
    }

    /**
     * Delete the files of a directory, and the directory itself, accepted by the validator.
     * 
     * @param sourceLocation
     *            the source location
     * @param recursive
     *            whether sub directories are handled too
     * @param validator
     *            decides which files are deleted, or null to delete all
     * @return the number of deleted entries
     */
    public static int deleteFilesWithFilter(final File sourceLocation, final boolean recursive,
                                            final ValueDecoder validator) {
        // Only successful deletions at this level are counted, including sourceLocation itself;
        // results of recursive calls are not added.
        int deleted = 0;
        final File[] list = sourceLocation.listFiles();
        if (list != null) {
            for (final File source : list) {
                if (source.isDirectory() && recursive) {
                    deleteFilesWithFilter(source, true, validator);
                }
                try {
                    // The decoder's result is cast to Boolean; a null or non-Boolean result
                    // throws, is caught below and leaves that file in place.
                    if (validator == null || (Boolean) validator.decode(source)) {
                        if (source.delete()) {
                            deleted++;
                        }
                    }
                } catch (final Exception nothing) {
                    nothing.printStackTrace();
                }
            }
            try {
                // The directory itself goes through the same check, and its delete only succeeds
                // if every entry was removed first.
                if (validator == null || (Boolean) validator.decode(sourceLocation)) {
                    if (sourceLocation.delete()) {
                        deleted++;
                    }
                }
            } catch (final Exception nothing) {
                nothing.printStackTrace();
            }
        }
        return deleted;
    }

    public final static void writeTextFile(final String text, final String path) throws IOException {
        // Missing parent directories are created so that FileWriter can open the path.
        if (!new File(path).getParentFile().exists()) {
            new File(path).getParentFile().mkdirs();
        }
        // FileWriter truncates any existing file and encodes with the platform default charset.
        final FileWriter out = new java.io.FileWriter(path);
        try {
            out.write(text);
            out.flush();
        } finally {
            // The writer is closed even when writing fails, and the exception still propagates.
            out.close();
        }
    }

    /**
     * Method for compute file extension. 
     *
     * @param urlName File name or path.
     * @return The file extension without '.'
     */
    public final static String getExtension(final String urlName) {
        if (urlName == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no dot, so dotIn is 0; for "b.txt" dotIn is 2 and the
        // result is "txt", while "name." gives "" because nothing follows the dot.
        final int dotIn = urlName.lastIndexOf(".") + 1;
        return dotIn > 0 && urlName.length() > dotIn ? urlName.substring(dotIn) : "";
    }

    /**
     * Query the media store for files with the given extensions.
     * 
     * @param context
     * @param dbMapper
     *            maps each found path to a result item
     * @param pathFilter
     *            the directories to ignore or to target
     * @param query
     *            words the path has to contain
     * @param exts
     *            the file extensions
     * @return the mapped items
     */
    public static List queryMediaFiles(final Context context, final ValueDecoder dbMapper,
                                       final Pair<String[], PathFilterMode> pathFilter, final String[] query,
                                       final String... exts) {
        // A null sort order leaves row order to the content provider.
        return queryMediaFilesSorted(context, dbMapper, null, pathFilter, query, exts);
    }

    public static List queryMediaFilesSorted(final Context context, final ValueDecoder dbMapper,
                                             final String sortedBy, final Pair<String[], PathFilterMode> pathFilter,
                                             final String[] query, final String... exts) {
        String[] targetDirs = null;
        String[] ignoredDirs = null;
        if (pathFilter != null) {
            // A null mode is treated as IGNORE.
            if (pathFilter.second == null || pathFilter.second == PathFilterMode.IGNORE) {
                ignoredDirs = pathFilter.first;
            } else {
                targetDirs = pathFilter.first;
            }
        }
        final List list = new ArrayList();
        // Without extensions no query runs and the empty list is returned.
        if (exts != null && exts.length != 0) {

            final ContentResolver cr = context.getContentResolver();
            final Uri uri = MediaStore.Files.getContentUri("external");

            // Only the path column is projected, so column 0 of each row is the file path.
            final String[] projection = new String[] { MediaStore.Files.FileColumns.DATA };
            String orExtend = null;

            if (exts.length >= 1) {
                // One LIKE placeholder per extension, ORed together.
                for (int idx = 0; idx < exts.length; idx++) {
                    if (orExtend == null) {
                        orExtend = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                    } else {
                        orExtend += "OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?";
                    }
                    // The caller's array element is rewritten in place; the leading wildcard turns
                    // "mp3" into "%mp3", a suffix match on the path.
                    exts[idx] = "%" + exts[idx];
                }
            }

            String andQuery = null;

            // query must be non-null; null or empty words are skipped here and again when
            // arguments are collected, so placeholders and arguments stay equal in number.
            if (query.length >= 1) {
                for (int idx = 0; idx < query.length; idx++) {
                    final String fileName = query[idx];
                    if (fileName != null && fileName.length() > 0) {
                        if (andQuery == null) {
                            andQuery = "LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE ?";
                        } else {
                            andQuery += "AND LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE ?";
                        }
                        // Both the column and the word are lowercased, making this a
                        // case-insensitive contains match, e.g. "Song" becomes "%song%".
                        query[idx] = "%" + query[idx].toLowerCase() + "%";
                    }
                }
            }

            String orTargetDir = null;
            if (targetDirs != null && targetDirs.length >= 1) {
                for (int idx = 0; idx < targetDirs.length; idx++) {
                    if (orTargetDir == null) {
                        orTargetDir = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                    } else {
                        orTargetDir += "OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?";
                    }
                    // A trailing wildcard makes each target directory a prefix match on the path,
                    // also written back into the caller's array.
                    targetDirs[idx] = targetDirs[idx] + "%";
                }
            }

            String andIgnorePathDir = null;
            if (ignoredDirs != null && ignoredDirs.length >= 1) {
                for (int idx = 0; idx < ignoredDirs.length; idx++) {
                    if (andIgnorePathDir == null) {
                        andIgnorePathDir = MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
                    } else {
                        andIgnorePathDir += "AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
                    }
                    // An ignored directory becomes a prefix match, so paths inside it are excluded.
                    ignoredDirs[idx] = ignoredDirs[idx] + "%";
                }
            }

            // Each group is wrapped in parentheses and the groups are joined with AND, so the ORs
            // inside one group cannot combine with the other conditions.
            String where = StringUtils.isEmpty(orExtend) ? "" : "(" + orExtend + ")";
            where += StringUtils.isEmpty(andQuery) ? "" : (StringUtils.isEmpty(where) ? "" : " AND ") + "(" + andQuery
                    + ")";
            where += StringUtils.isEmpty(orTargetDir) ? "" : (StringUtils.isEmpty(where) ? "" : " AND ") + "("
                    + orTargetDir + ")";
            where += StringUtils.isEmpty(andIgnorePathDir) ? "" : (StringUtils.isEmpty(where) ? "" : " AND ") + "("
                    + andIgnorePathDir + ")";

            // Arguments must follow the placeholder order in where: extensions, words, target
            // directories, then ignored directories.
            final List selectionAuguments = new ArrayList();
            if (exts.length > 0) {
                selectionAuguments.addAll(Arrays.asList(exts));
            }
            if (query.length > 0) {
                for (final String word : query) {
                    if (word != null && word.length() > 0) {
                        selectionAuguments.add(word);
                    }
                }
            }
            if (targetDirs != null && targetDirs.length > 0) {
                selectionAuguments.addAll(Arrays.asList(targetDirs));
            }
            if (ignoredDirs != null && ignoredDirs.length > 0) {
                selectionAuguments.addAll(Arrays.asList(ignoredDirs));
            }
            final Cursor cursor = cr.query(uri, projection, where,
                    (String[]) selectionAuguments.toArray(new String[selectionAuguments.size()]), sortedBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Rows the mapper turns into null are left out of the result.
                    final Object one = dbMapper.decode(cursor.getString(0));
                    if (one != null) {
                        list.add(one);
                    }
                }
            }
            // The cursor is closed after all rows are read, and only when the provider returned
            // one.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

}
