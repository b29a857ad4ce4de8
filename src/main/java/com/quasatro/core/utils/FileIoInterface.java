package com.quasatro.core.utils;

import com.quasatro.core.io.QFile;

import java.io.File;
import java.net.URI;

/**
 * The file-system IO (directory packages), with helpers giving the local file of a location.
 */
public class FileIoInterface extends DirectoryFileIoInterface {

    public static File create(QFile file) {
        return resolveFile(file.getUriString());
    }

    public static File create(String uri) {
        return resolveFile(uri);
    }

    public static File create(URI uri) {
        return resolveFile(uri);
    }
}
