/*
 * Keeps installed packages as zip files named after their id plus ".qcm" in the installs file
 * cache, and reads and writes them through a QSystem over a ZipFileIoInterface. install repacks a
 * package to its id's file URI and tells the listeners. load reads one id, list reads every
 * matching file, and getContentSummary builds its summary from list.
 */
package com.android.qmaker.core.engines;

import android.content.Context;

import com.android.quasatro.core.memories.FileCache;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ZipFileIoInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages: one zipped copy per package id, named "<id>.qcm", in the "qpm" file cache.
 */
public final class Qpm extends QContentHandler {
    static final String EXTENSION = ".qcm";
    final FileCache fileCache;

    public Qpm(Context context) {
        super(context);
        fileCache = FileCache.newInstance(context, FileCache.NAME_SPACE_INSTALLS);
        // Sets the inherited system, so every read and repack here goes through the zip file
        // interface.
        system = new QSystem(new ZipFileIoInterface());
    }

    File getFile(String id) {
        return new File(fileCache.getDirectory(), id + EXTENSION);
    }

    public String getUri(String id) {
        return "file://" + getFile(id).getAbsolutePath();
    }

    boolean isInstalled(String id) {
        return getFile(id).exists();
    }

    /**
     * Writes a whole copy of the package under its id, replacing an older install of that id.
     * Listeners get EVENT_UPDATED for a replacement, EVENT_CREATED otherwise.
     */
    public QPackage install(QPackage qp) throws IOException {
        String id = qp.getSummary().getId();
        // Checked before writing, since the repack creates the file and the check would then
        // always be true.
        boolean replacing = isInstalled(id);
        File dir = fileCache.getDirectory();
        // mkdirs returns false for a directory that already exists, hence the exists check first.
        if (!dir.exists() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        QPackage installed = system.repack(qp, getUri(id));
        notifyEventHappened(replacing ? QpackageEventListener.EVENT_UPDATED : QpackageEventListener.EVENT_CREATED, installed);
        return installed;
    }

    public QPackage load(String id) throws QException {
        if (!isInstalled(id))
            throw new QException("No installed package with id: " + id);
        return system.read(getUri(id));
    }

    /**
     * Unreadable files are skipped.
     */
    public List<QPackage> list() {
        List<QPackage> packages = new ArrayList<>();
        File[] files = fileCache.getDirectory().listFiles();
        // listFiles gives null when the directory is missing or cannot be listed; the result is
        // then an empty list.
        if (files == null)
            return packages;
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(EXTENSION))
                continue;
            try {
                QPackage qp = system.read("file://" + file.getAbsolutePath());
                // A file that reads without a summary is left out too.
                if (qp.getSummary() != null)
                    packages.add(qp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packages;
    }

    @Override
    public ContentSummary getContentSummary() {
        // Reads every installed file again on each call.
        return ContentSummary.from(list());
    }
}
