/*
 * Contract of a storage back-end that deletes, checks, moves and opens entries by URI and hands
 * out a package writer. What a location allows is given as an int of bit flags from
 * getSupportedOperationFlags; Operation maps each capability to its bit so isSupported can test
 * such a combined mask.
 */
package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Storage back-end of a QSystem: it reads entries, tells what can be done on a location and
 * gives the writer that stores a package.
 */
public interface IOInterface {
    /**
     * Each flag is a distinct power of two, so flags can be OR-ed together without overlapping.
     */
    int FLAG_READ = 16;
    int FLAG_WRITE = 2;
    int FLAG_DELETE = 4;
    int FLAG_CREATE = 8;
    int FLAG_RENAME = 64;
    int FLAG_COPY = 128;
    int FLAG_MOVE = 256;
    int FLAG_METADATA = 1024;
    /**
     * The union of all eight flags: 16+2+4+8+64+128+256+1024 = 1502.
     */
    int FLAGS_ALL = FLAG_READ | FLAG_WRITE | FLAG_DELETE | FLAG_CREATE | FLAG_RENAME | FLAG_COPY | FLAG_MOVE | FLAG_METADATA;

    boolean delete(String uriString);

    boolean exists(String uriString);

    long getContentLength(URI uri) throws IOException;

    long getLastModifiedAt(URI uri) throws IOException;

    int getSupportedOperationFlags(String uriString);

    IOHandler.QWriter getWriter(QPackage qPackage) throws QException;

    @Deprecated
    boolean isEditable(String uriString);

    boolean isOperationSupported(String uriString, Operation operation);

    boolean moveTo(String srcUriString, String destUriString);

    InputStream openInputStream(URI uri);

    enum Operation {
        READ(FLAG_READ), WRITE(FLAG_WRITE), DELETE(FLAG_DELETE), CREATE(FLAG_CREATE), RENAME(FLAG_RENAME),
        COPY(FLAG_COPY), MOVE(FLAG_MOVE), METADATA(FLAG_METADATA);

        public final int flag;

        Operation(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public boolean isSupported(int flags) {
            // Tests the operation's bit in a mask: with flags 18 (READ|WRITE), WRITE gives 18&2 =
            // 2, true; DELETE gives 18&4 = 0, false.
            return (flags & flag) == flag;
        }
    }
}
