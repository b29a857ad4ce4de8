/*
 * Engine whose QSystem reads through RawResourceIO, with a file cache in the "cache" folder of the
 * app's files directory; getSubjectCounts returns null.
 */
package app.core;

import android.content.Context;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;

import java.io.File;

import com.android.quasatro.core.memories.FileCache;
import app.io.RawResourceIO;

public class LocalCacheEngine extends QEngine
{
    FileCache storage;
    IOInterface ioInterface;


    LocalCacheEngine(Context context)
    {
        super(context);
        this.storage = FileCache.fromDirectory(context, new File(context.getFilesDir(), "cache"));
        this.ioInterface = new RawResourceIO(context);
        this.system = new QSystem(ioInterface);
    }

    @Override
    public SubjectCounts getSubjectCounts()
    {
        return null;
    }




}
