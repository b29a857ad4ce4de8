/*
 * Supplies writers that put package entries into a zip archive through a zip file system from
 * app.zipfs. A ZipWriter opens that file system on the first openOutputStream and keeps it, with
 * the current entry stream, as shared state. onEntryWritten closes both when called with finish
 * false, and onCommitChanges closes the file system.
 */
package app.io;

import app.zipfs.ZipFileSystemProvider;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A handler that writes package entries into a zip archive through a zip file system.
 */
public class ZipFileIO extends AbstractZipFileIo {

    @Override
    public ZipWriter getWriter(QPackage qFile) {

        return new ZipWriter(qFile);
    }


    public static class ZipWriter extends IOHandler.QWriter {


        /**
         * Null until the first openOutputStream, and reset to null after closing so the next call
         * opens a fresh one.
         */
        FileSystem zipFs;
        OutputStream entryStream;

        public ZipWriter(QPackage file) {
            super(file);
        }

        @Override
        protected void onCommitChanges() throws IOException {
            try {
                if (zipFs != null && zipFs.isOpen()) {
                    zipFs.close();
                    zipFs = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The failure is logged and rethrown, so a failed close reaches the committer.
                throw e;
            }
        }

        @Override
        public boolean onEntryWritten(IOHandler.QEntry entry, boolean finish) {
            // With finish false the entry stream and file system are closed, errors only printed,
            // and false returned; with finish true nothing is closed and true is returned.
            if (!finish) {
                try {
                    if (entryStream != null) {
                        entryStream.close();
                        entryStream = null;
                    }
                    if (zipFs != null && zipFs.isOpen()) {
                        zipFs.close();
                        zipFs = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            } else
                return true;

        }


        @Override
        public OutputStream openOutputStream(URI  uri) throws IOException {
            String zipLoc = uri.getPath();
            String entryPath = URLDecoder.decode(uri.getFragment());

            if (zipFs == null || !zipFs.isOpen()) {
                Path pt = Paths.get(zipLoc);
                Map<String, String> env = new HashMap<>();
                // Asks the provider to create the archive if it does not exist.
                env.put("create", "true");
                zipFs = new ZipFileSystemProvider().newFileSystem(pt, env);
            }
            Path zipEntryPath = zipFs.getPath("/" + entryPath);

            // Missing parent directories are created; for a top-level entry the parent is the root
            // "/", which already exists.
            if (!Files.exists(zipEntryPath.getParent())) {
                Files.createDirectories(zipEntryPath.getParent());
            }
            // An existing entry is deleted first so the new bytes replace its contents.
            if (Files.exists(zipEntryPath))
                Files.delete(zipEntryPath);

            // Kept in a field so onEntryWritten can close it later.
            entryStream = Files.newOutputStream(zipEntryPath);
            return entryStream;
        }

    }
}
