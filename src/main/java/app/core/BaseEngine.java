/*
 * Base for the engines: it keeps the context, the QSystem that subclasses assign, and a handler on
 * the main looper that runs posted work. createSession builds a PictureCache from the context, the
 * system and the resolver returned by createResolver, which subclasses may override.
 */
package app.core;

import app.events2.FilterableArrayList;
import app.mapping.KeyMapper;
import app.util.PictureCache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.engines.QSystem;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BaseEngine
{
    Context context;
    protected final Registry registry = new Registry();
    protected QSystem system;

    class Registry
    {
        private final HashMap items = new LinkedHashMap();
        FilterableArrayList index = new FilterableArrayList(items.values());
    }

    protected Handler handler = new Handler(Looper.getMainLooper());

    BaseEngine(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    protected KeyMapper createResolver()
    {
        return PictureCache.httpKeyResolver;
    }

    public PictureCache createSession()
    {
        return new PictureCache(context, system, createResolver());
    }

    protected void postRunnable(Runnable runnable)
    {
        if (runnable != null)
            handler.post(runnable);
    }

    /**
     * A null runnable or a delay of zero or less is ignored, so nothing runs at all, not even at
     * once; the delay is in milliseconds.
     */
    protected void postDelayed(Runnable runnable, int delay)
    {
        if (runnable != null && delay > 0)
            handler.postDelayed(runnable, delay);
    }

}
