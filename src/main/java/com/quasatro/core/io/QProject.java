package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;

/**
 * A package stored unpacked, as a directory whose URI ends with "/".
 */
public class QProject extends QcmFile {

    public QProject(String uri, IOHandler ioHandler) {
        super(uri, ioHandler);
    }

    public QProject(String uri, IOHandler ioHandler, boolean useQSummary) {
        super(uri, ioHandler, useQSummary);
    }

    public QProject(QcmFile source) {
        super(source);
    }

    /**
     * Moves the project to the new location.
     */
    public boolean rename(String newUri) {
        return moveTo(newUri);
    }

    @Override
    public QProject copy() {
        return new QProject(this);
    }
}
