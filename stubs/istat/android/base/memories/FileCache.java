package istat.android.base.memories;

import android.content.Context;

import istat.android.base.interfaces.EntryGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Stands in for istat.android.base's FileCache: a folder of cached files, named from their uris by an
 * EntryGenerator.
 */
public class FileCache {
    /** Names an entry by the MD5 of its uri. */
    public static final EntryGenerator DEFAULT_ENTRY_GENERATOR = uri -> {
        if (uri == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(uri.hashCode());
        }
    };

    protected final Context context;
    private final File rootDir;
    private EntryGenerator entryGenerator = DEFAULT_ENTRY_GENERATOR;

    public FileCache(Context context, String name) {
        this(context, context.getFilesDir(), name);
    }

    public FileCache(Context context, File dir) {
        this.context = context;
        this.rootDir = dir;
        if (rootDir != null && !rootDir.exists()) rootDir.mkdirs();
    }

    public FileCache(Context context, File parent, String name) {
        this(context, new File(parent != null ? parent : context.getCacheDir(), name != null ? name : ""));
    }

    public Context getContext() {
        return context;
    }

    public File getRootDir() {
        if (!rootDir.exists()) rootDir.mkdirs();
        return rootDir;
    }

    /** The root folder, made first when mkdirs is true. */
    public File getRootDir(boolean mkdirs) {
        if (mkdirs && !rootDir.exists()) rootDir.mkdirs();
        return rootDir;
    }

    /** The folder of that name inside the cache folder; it is not made here. */
    public File getDir(String name) {
        return new File(getRootDir(), name);
    }

    /** The file at that path inside the cache folder, or a uri's entry (named by the EntryGenerator); its parent folders are made. */
    public File getFile(String name) {
        File f = name != null && name.contains("://") ? getEntry(name) : new File(getRootDir(), name);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        return f;
    }

    public EntryGenerator getEntryGenerator() {
        return entryGenerator;
    }

    public void setEntryGenerator(EntryGenerator entryGenerator) {
        this.entryGenerator = entryGenerator;
    }

    public File getDirectory() {
        return getRootDir();
    }

    /** The cache file for a uri, or null when the generator gives no entry for it. */
    public File getEntryFile(String uri) {
        String entry = entryGenerator != null ? entryGenerator.onGenerateEntry(uri) : null;
        return entry != null ? new File(getRootDir(), entry) : null;
    }

    /** The file of a uri's entry; a uri the generator gives no entry for is taken as the entry name itself. */
    public File getEntry(String uri) {
        File f = getEntryFile(uri);
        return f != null ? f : new File(getRootDir(), uri);
    }

    public boolean contains(String uri) {
        File f = getEntryFile(uri);
        return f != null && f.exists();
    }

    public File put(String uri, InputStream in) throws IOException {
        File f = getEntryFile(uri);
        if (f == null) return null;
        try (InputStream input = in; OutputStream out = new FileOutputStream(f)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return f;
    }

    public InputStream open(String uri) throws IOException {
        File f = getEntryFile(uri);
        return f != null && f.exists() ? new FileInputStream(f) : null;
    }

    public boolean remove(String uri) {
        File f = getEntryFile(uri);
        return f != null && f.delete();
    }

    public void clear() {
        delete(getRootDir(), false);
    }

    private static void delete(File f, boolean self) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c, true);
        if (self) f.delete();
    }
}
