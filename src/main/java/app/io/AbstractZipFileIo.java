/*
 * Deletes or moves entries inside a zip archive when the URI carries a fragment. The URI path
 * names the archive on disk, and the decoded fragment names the entry path. Each call opens the
 * archive as a zip file system without creating it, acts on the entry, and closes the file system
 * before returning. URIs without a fragment fall through to the inherited handling.
 */
package app.io;

import app.util2.StringUtils;
import app.zipfs.ZipFileSystemProvider;

import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ZipFileIoInterface;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractZipFileIo extends ZipFileIoInterface {
    @Override
    public boolean delete(String _uri) {
        try {
            URI zipEntry = QFileUtils.createURI(_uri);
            if (zipEntry != null && !StringUtils.isEmpty(zipEntry.getFragment())) {
                String zipFilePath = zipEntry.getPath();
                // The fragment is decoded twice: URI.getFragment undoes percent escapes, then
                // URLDecoder also turns '+' into a space. So a raw fragment dir/a+b.txt becomes
                // the entry path /dir/a b.txt.
                String relativePath = URLDecoder.decode(zipEntry.getFragment());
                Path archiveFile = Paths.get(zipFilePath);
                Map<String, String> env = new HashMap<>();
                // With create set to false, a missing archive makes newFileSystem throw, and the
                // catch below turns that into false.
                env.put("create", "false");
                ZipFileSystemProvider provider = new ZipFileSystemProvider();
                try (FileSystem zipfs = provider.newFileSystem(archiveFile, env)) {
                    Path pathInZipfile = zipfs.getPath("/" + relativePath);
                    if (!Files.exists(pathInZipfile.getParent()))
                        return false;
                    if (!Files.exists(pathInZipfile))
                        return false;
                    Files.delete(pathInZipfile);
                    return true;
                }
            }
            return super.delete(_uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean moveTo(String source, String target) {
        URI zipEntry = QFileUtils.createURI(source);
        // Unlike delete, an empty fragment still takes the archive branch here. The target is used
        // unchanged as an entry path in the same archive, without decoding.
        if (zipEntry != null && zipEntry.getFragment() != null) {
            String zipFilePath = zipEntry.getPath();
            String relativePath = URLDecoder.decode(zipEntry.getFragment());
            Path archiveFile = Paths.get(zipFilePath);
            Map<String, String> env = new HashMap<>();
            env.put("create", "false");
            try {
                ZipFileSystemProvider zipfsprovider = new ZipFileSystemProvider();
                try (FileSystem zipfilesystem = zipfsprovider.newFileSystem(archiveFile, env)) {
                    Path sourceFile = zipfilesystem.getPath("/" + relativePath);
                    Path targetFile = zipfilesystem.getPath("/" + target);
                    if (!Files.exists(sourceFile.getParent()))
                        return false;
                    Files.move(sourceFile, targetFile);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        return super.moveTo(source, target);
    }
}
