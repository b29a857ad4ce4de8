/*
 * Builds an engine whose QSystem reads packages through an AssetsIO made from the app context. It
 * also opens a FileCache in the "cache" folder of the files directory, and getSubjectCounts
 * returns null.
 */
package app.core;

import android.content.Context;

import app.io.AssetsIO;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;

import java.io.File;

import com.android.quasatro.core.memories.FileCache;

public class AssetEngine extends QEngine {
    IOInterface ioInterface;
    FileCache cacheStorage;

    AssetEngine(Context mContext) {
        super(mContext);
        cacheStorage = FileCache.fromDirectory(mContext, new File(mContext.getFilesDir(), "cache"));
        ioInterface = new AssetsIO(mContext);
        system = new QSystem(ioInterface);
    }


    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        return null;
    }
}
