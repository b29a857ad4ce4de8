/*
 * Serves the "content" scheme: a QSystem built over ContentRIoInterface reads qcm files from
 * content URIs. QCResolver keeps its own file cache in a "cache" folder under the files dir and
 * reports no content summary.
 */
package com.android.qmaker.core.engines;

import android.content.Context;
import android.net.Uri;

import com.android.quasatro.core.memories.FileCache;
import com.android.qmaker.core.utils.ContentRIoInterface;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;

import java.io.File;

/**
 * Serves the "content" scheme routed here by AndroidQuasatro, reading through ContentRIoInterface.
 */
public class QCResolver extends QContentHandler {
    FileCache fileCache;
    IOInterface ioInterface;

    QCResolver(Context context) {
        super(context);
        this.fileCache = FileCache.newInstance(context, new File(context.getFilesDir(), "cache"));
        this.ioInterface = new ContentRIoInterface(context);
        this.system = new QSystem(ioInterface);
    }

    public QcmFile read(String path) throws QException {
        // Reading goes straight through the content-backed system. Failures surface as QException.
        return getSystem().read(path);
    }

    public QcmFile read(Uri uri) throws QException {
        return read(uri.toString());
    }

    @Override
    public ContentSummary getContentSummary() {
        return null;
    }
}
