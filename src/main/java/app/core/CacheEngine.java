/*
 * Engine whose QSystem reads through a ZipContentIoInterface, with a file cache in the "cache"
 * folder of the app's files directory. attachCache replaces that cache and ignores null, and
 * getSubjectCounts returns null.
 */
package app.core;

import android.content.Context;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;

import java.io.File;

import com.android.quasatro.core.memories.FileCache;
import app.io.ZipContentIoInterface;

public class CacheEngine extends QEngine
{
    FileCache storage;
    IOInterface ioInterface;


    CacheEngine(Context context)
    {
        super(context);
        this.storage = FileCache.fromDirectory(context, new File(context.getFilesDir(), "cache"));
        this.ioInterface = new ZipContentIoInterface(context);
        this.system = new QSystem(ioInterface);
    }

    public void attachCache(FileCache storage)
    {
        if (storage != null)
            this.storage = storage;
    }

    @Override
    public SubjectCounts getSubjectCounts()
    {
        return null;
    }




}
