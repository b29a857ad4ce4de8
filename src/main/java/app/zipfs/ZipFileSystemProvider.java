package app.zipfs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

/**
 * Opens a zip archive as a FileSystem, through the JDK's zip file system. The env map takes the
 * zip file system's keys, such as "create" ("true" makes the archive when it is missing).
 */
public class ZipFileSystemProvider {

    public String getScheme() {
        return "jar";
    }

    public FileSystem newFileSystem(Path path, Map<String, ?> env) throws IOException {
        return FileSystems.newFileSystem(path, env == null ? Map.of() : env);
    }

    public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
        return FileSystems.newFileSystem(uri, env == null ? Map.of() : env);
    }
}
