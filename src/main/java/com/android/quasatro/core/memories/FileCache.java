/*
 * Builds file caches, each a subclass of the istat base FileCache that also serves as a
 * FileMapper, rooted at different app directories. Static factories choose a location and call one
 * of four private constructors: a name under FileUtils.APP_FILE_NAME, an explicit parent
 * directory, the internal or external cache directory, or a typed type/segment/... path under the
 * files directory. Most factories are plain aliases of newInstance. The instance methods adapt the
 * inherited cache to FileMapper: every directory getter returns getRootDir(), resolveFile
 * delegates to getEntryFile, and setKeyMapper installs the entry generator.
 */
package com.android.quasatro.core.memories;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.quasatro.core.utils.FileUtils;

import istat.android.base.tools.TextUtils;

import java.io.File;

import app.mapping.KeyMapper;
import app.storage.FileMapper;

public class FileCache extends istat.android.base.memories.FileCache implements FileMapper {
    public static final String NAME_SPACE_TEMPS = "temps";
    public static final String NAME_SPACE_PICTURES = "picture";
    public static final String NAME_SPACE_PROJECTS = "projects";
    public static final String NAME_SPACE_BUILDS = "builds";
    public static final String NAME_SPACE_INSTALLS = "qpm";
    public static final String NAME_SPACE_IMPORTS = "imports";
    public static final String NAME_SPACE_CACHE = "cache";
    public static final String FILE_NO_MEDIA = ".nomedia";
    static final String DIR_NAME_TEMP = "temps";
    /**
     * Substituted in newTypedSpaceInstance when the type is null or empty.
     */
    static final String DEFAULT_TYPE = "data";
    /**
     * Substituted for each null or empty path segment, and used as the only segment when no path
     * is given.
     */
    static final String DEFAULT_NAME_SPACE = "data";

    /**
     * Roots the cache at FileUtils.APP_FILE_NAME through the one-argument constructor; each call
     * builds a new instance.
     */
    public static FileCache newInstance(Context context) {
        return new FileCache(context);
    }

    /**
     * Nests the name under FileUtils.APP_FILE_NAME: name "x" gives APP_FILE_NAME + "/x". A bare
     * null argument is ambiguous between this overload and the File one.
     */
    public static FileCache newInstance(@NonNull Context context, @NonNull String name) {
        return new FileCache(context, name);
    }

    /**
     * Passes parent straight to the base class as the cache location.
     */
    public static FileCache newInstance(@NonNull Context context, File parent) {
        return new FileCache(context, parent);
    }

    /**
     * Always uses the internal cache directory, whatever the storage state.
     */
    public static FileCache newInternalCacheInstance(Context context, String name) {
        return new FileCache(context, context.getCacheDir(), name);
    }

    /**
     * Any external storage state other than MEDIA_MOUNTED, such as read-only or removed, falls
     * back to the internal cache directory.
     */
    public static FileCache newCacheInstance(Context context, String name) {
        return new FileCache(context, Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? context.getExternalCacheDir() : context.getCacheDir(), name);
    }

    /**
     * The (String[]) cast passes a null array, so newTypedSpaceInstance takes its no-path branch.
     * The result is res/data/ under getFilesDir(), not a cache directory.
     */
    public static FileCache newCacheInstance(Context context) {
        return newResInstance(context, (String[]) null);
    }

    /**
     * Uses getExternalCacheDir() directly, without the storage-state check made in
     * newCacheInstance.
     */
    public static FileCache newExternalCacheInstance(Context context, String name) {
        return new FileCache(context, context.getExternalCacheDir(), name);
    }

    /**
     * Fixes the type segment to "res"; any given segments follow it.
     */
    public static FileCache newResInstance(Context context, String... path) {
        return newTypedSpaceInstance(context, "res", path);
    }

    /**
     * Builds a relative path of the form type/segment/.../ and resolves it under
     * context.getFilesDir().
     */
    public static FileCache newTypedSpaceInstance(Context context, String type, String... path) {
        String t = "" + (TextUtils.isEmpty(type) ? DEFAULT_TYPE : type);
        // Null or empty segments become "data": type "res" with path {"a", ""} gives
        // "res/a/data/", and a null or empty path gives "res/data/". A null type gives "data/...".
        if (path != null && path.length > 0)
            for (String s : path)
                t += "/" + (TextUtils.isEmpty(s) ? DEFAULT_NAME_SPACE : s);
        else
            t += "/" + DEFAULT_NAME_SPACE;
        t += "/";
        // Always resolved under the internal files directory, never a cache directory, whatever
        // type is given.
        File file = new File(context.getFilesDir(), t);
        return new FileCache(context, file);
    }

    /**
     * getDefault, forDefaultDirectory, forContext and getFileMapper are aliases of
     * newInstance(context); each call returns a new instance.
     */
    public static FileCache getDefault(Context context) {
        return newInstance(context);
    }

    public static FileCache forDefaultDirectory(Context context) {
        return newInstance(context);
    }

    public static FileCache forContext(Context context) {
        return newInstance(context);
    }

    public static FileCache getFileMapper(Context context) {
        return newInstance(context);
    }

    /**
     * This and the next nine factories, through createMapper, all delegate to newInstance(context,
     * name), so each nests the name under FileUtils.APP_FILE_NAME.
     */
    public static FileCache fromName(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache getNamed(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache cacheOf(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache obtain(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache open(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache forDirectory(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache forSubdirectory(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache getSubDirectory(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache fromSharedName(Context context, String name) {
        return newInstance(context, name);
    }

    public static FileCache createMapper(Context context, String name) {
        return newInstance(context, name);
    }

    /**
     * The cache in the device cache directory, external when mounted.
     */
    public static FileCache getCacheDir(Context context, String name) {
        // Returns a FileCache rather than a File, despite the getter-style name.
        return newCacheInstance(context, name);
    }

    /**
     * Where older versions kept the namespace: directly under the files dir.
     */
    public static FileCache legacyCacheOf(Context context, String name) {
        // Passes getFilesDir() and the bare name to the three-argument base constructor, without
        // the FileUtils.APP_FILE_NAME prefix that newInstance(context, name) adds.
        return new FileCache(context, context.getFilesDir(), name);
    }

    /**
     * fromDirectory, forDirectory(File) and create delegate to newInstance(context, directory). A
     * null argument to forDirectory needs a cast to choose between its String and File overloads.
     */
    public static FileCache fromDirectory(Context context, File directory) {
        return newInstance(context, directory);
    }

    public static FileCache forDirectory(Context context, File directory) {
        return newInstance(context, directory);
    }

    public static FileCache create(Context context, File directory) {
        return newInstance(context, directory);
    }

    /**
     * getDirectory(), getDirectory(boolean), getRootDirectory and asFile all return the inherited
     * getRootDir().
     */
    public File getDirectory() {
        return getRootDir();
    }

    public File getDirectory(boolean mkdir) {
        return getRootDir();
    }

    public File getRootDirectory() {
        return getRootDir();
    }

    public File asFile() {
        return getRootDir();
    }

    /**
     * Implements FileMapper by returning the base cache's entry file for the key.
     */
    @Override
    public File resolveFile(String key) {
        return getEntryFile(key);
    }

    @Override
    public void setKeyMapper(KeyMapper keyMapper) {
        // A null mapper restores DEFAULT_ENTRY_GENERATOR; otherwise the method reference
        // keyMapper::map is adapted to the entry-generator type.
        setEntryGenerator(keyMapper == null ? DEFAULT_ENTRY_GENERATOR : keyMapper::map);
    }

    /**
     * The constructors are private, so every instance is created through the static factories.
     */
    private FileCache(@NonNull Context context) {
        super(context, FileUtils.APP_FILE_NAME);
    }

    private FileCache(@NonNull Context context, @NonNull String name) {
        // Joins the name with '/' by string concatenation, so a name containing '/' nests deeper
        // and a null name becomes the literal segment "null".
        super(context, FileUtils.APP_FILE_NAME + "/" + name);
    }

    private FileCache(@NonNull Context context, File parent) {
        super(context, parent);
    }

    private FileCache(@NonNull Context context, File parent, String name) {
        super(context, parent, name);
    }
}
