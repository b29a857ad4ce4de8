/*
 * Serves file reads, writes, moves and deletes under one root directory. Each relative location is
 * turned into an absolute file uri and passed to a shared DirectoryFileIoInterface. Both resolve
 * methods leave any location that already has a scheme unchanged. The readOnly flag is fixed at
 * construction. It is checked before delegation in delete, moveTo, isEditable and getWriter, and
 * it limits the reported operation flags to read.
 */
package app.io;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * The file-system IO of one directory: a location without a scheme is taken relative to the
 * directory. A read-only instance refuses every write, delete and move.
 */
public class DirectoryIO implements IOInterface {
    final DirectoryFileIoInterface files = new DirectoryFileIoInterface();
    final File root;
    final boolean readOnly;

    public DirectoryIO(File root, boolean readOnly) {
        this.root = root;
        this.readOnly = readOnly;
    }

    public File getRoot() {
        return root;
    }

    String resolve(String uri) {
        if (uri == null || uri.startsWith("file:") || uri.contains("://"))
            return uri;
        String base = root.getAbsolutePath();
        return "file://" + (base.endsWith("/") ? base : base + "/") + (uri.startsWith("/") ? uri.substring(1) : uri);
    }

    /**
     * Only a scheme-less URI is rewritten, through its string form and back via
     * QFileUtils.createURI, so absolute URIs reach the file layer untouched.
     */
    URI resolve(URI uri) {
        return uri == null || uri.getScheme() != null ? uri : QFileUtils.createURI(resolve(uri.toString()));
    }

    @Override
    public boolean delete(String uriString) {
        return !readOnly && files.delete(resolve(uriString));
    }

    @Override
    public boolean exists(String uriString) {
        return files.exists(resolve(uriString));
    }

    @Override
    public long getContentLength(URI uri) {
        return files.getContentLength(resolve(uri));
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return files.getLastModifiedAt(resolve(uri));
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        // A read-only instance answers FLAG_READ without asking the file layer, and
        // isOperationSupported below derives its answer from these flags.
        return readOnly ? FLAG_READ : files.getSupportedOperationFlags(resolve(uriString));
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) throws QException {
        if (readOnly)
            throw new QException("Read-only directory: " + root);
        return new IOHandler.QWriter(qPackage) {
            @Override
            protected OutputStream openOutputStream(URI uri) throws FileNotFoundException {
                // Missing parent directories are created before the stream opens, so a package can
                // be written into a new subfolder of the root.
                File file = DirectoryFileIoInterface.resolveFile(resolve(uri));
                File parent = file.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                return new FileOutputStream(file);
            }
        };
    }

    @Override
    @Deprecated
    public boolean isEditable(String uriString) {
        return !readOnly && files.isEditable(resolve(uriString));
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return operation.isSupported(getSupportedOperationFlags(uriString));
    }

    @Override
    public boolean moveTo(String srcUriString, String destUriString) {
        return !readOnly && files.moveTo(resolve(srcUriString), resolve(destUriString));
    }

    @Override
    public InputStream openInputStream(URI uri) {
        return files.openInputStream(resolve(uri));
    }
}
