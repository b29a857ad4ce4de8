/*
 * Loads packages by integer resource id through a QSystem built over a RawResourceIoInterface, and
 * reports no content summary.
 */
package com.android.qmaker.core.engines;

import android.content.Context;

import com.android.quasatro.core.memories.FileCache;
import com.android.qmaker.core.utils.RawResourceIoInterface;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import java.io.File;

import org.json.JSONException;

public class QDemo extends QContentHandler {

    FileCache fileCache;
    IOInterface ioInterface;

    QDemo(Context context) {
        super(context);
        fileCache = FileCache.newInstance(context, new File(context.getFilesDir(), "cache"));
        ioInterface = new RawResourceIoInterface(context);
        system = new QSystem(ioInterface);
    }


    /**
     * The id is turned into its decimal string, so 7 becomes "7", and that string is the path
     * handed to system.read.
     */
    public QPackage load(int resId) throws JSONException, QException {
        return system.read("" + resId);
    }

    @Override
    public ContentSummary getContentSummary() {
        return null;
    }
}
