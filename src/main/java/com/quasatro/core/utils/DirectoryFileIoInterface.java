/*
 * Maps URIs onto local files and directories and carries out IOInterface operations with
 * java.io.File. The static resolveFile overloads turn a URI into a path: the URI's path is treated
 * as a directory, and a fragment, if present, names the file inside it. Read, delete, move and
 * metadata calls work on the resolved file. The writer creates any missing parent directories
 * before opening each output file. Permission checks reduce to whether the resolved file can be
 * written.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;

import app.util2.FileUtils2;

public class DirectoryFileIoInterface implements IOInterface {
    @Override
    public boolean delete(String uri) {

        File f = resolveFile(uri);

        if (f.isDirectory())
            return FileUtils2.deleteDirectory(f) > 0;
        else
            return f.delete();
    }

    @Override
    public boolean exists(String uri) {
        try {
            File f = resolveFile(uri);
            return f != null && f.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public long getContentLength(URI uri) {
        // A URI with no scheme is treated as a local file; any other non-file scheme yields -1.
        if (uri.getScheme() == null || uri.getScheme().equals("file"))
            return resolveFile(uri).length();
        else return -1;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return resolveFile(uri).lastModified();
    }

    @Override
    public int getSupportedOperationFlags(String uri) {
        // A writable target gets every flag; anything else, including a missing file, is reported
        // as read-only.
        boolean permitted = resolveFile(uri).canWrite();
        if (permitted)
            return FLAGS_ALL;
        return FLAG_READ;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            @Override
            protected boolean onWriteError(IOHandler.QEntry entry, Throwable cause) {
                return false;
            }

            @Override
            protected OutputStream openOutputStream(URI uri) throws FileNotFoundException {
                File file = DirectoryFileIoInterface.resolveFile(uri);
                File parent = file.getParentFile();
                // Creates missing parent directories so that entries in new subdirectories can be
                // written.
                if (!parent.exists())
                    parent.mkdirs();
                return new FileOutputStream(file);
            }
        };
    }

    @Override
    @Deprecated
    public boolean isEditable(String uri) {
        return resolveFile(uri).canWrite();
    }

    @Override
    public boolean isOperationSupported(String url, Operation operation) {
        // The operation argument is not consulted; the answer depends only on whether the file is
        // writable.
        return resolveFile(url).canWrite();
    }

    @Override
    public boolean moveTo(String fromUri, String toUri) {
        return resolveFile(fromUri).renameTo(resolveFile(toUri));
    }

    @Override
    public InputStream openInputStream(URI uri) {
        try {
            File file = resolveFile(uri);
            // Returns null instead of throwing when the file does not exist. Other failures are
            // rethrown unchecked.
            return file != null && file.exists() ? new FileInputStream(file) : null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static File resolveFile(URI uri) {
        // A trailing '/' is added so that a fragment is joined as a child name; without a
        // fragment, java.io.File drops the trailing separator.
        String path = uri.getPath();
        if (!path.endsWith("/"))
            path += "/";
        String fragment = uri.getFragment();
        return fragment == null ? new File(path) : new File(path + URLDecoder.decode(fragment));
    }

    public static File resolveFile(URI uri, String mime) {

        String path = uri.getPath();
        if (!path.endsWith("/"))
            path += "/";
        String fragment = uri.getFragment();
        // The fragment is used only to decide whether something is appended; when present, mime is
        // appended in its place.
        return fragment == null ? new File(path) : new File(path + mime);
    }

    public static File resolveFile(String uri) {
        File file;
        try {
            file = resolveFile(QFileUtils.createURI(uri));
        } catch (IllegalArgumentException iae) {
            uri = uri.replaceFirst("^file://", "");
            file = new File(uri);
        }
        return file;
    }

    public static File resolveFile(QPackage qPackage) {
        return resolveFile(qPackage.getUriString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
