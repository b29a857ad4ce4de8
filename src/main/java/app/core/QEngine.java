/*
 * Adds event delivery and image loading to BaseEngine. Listeners sit in a concurrent queue, and a
 * lock guards changes to it. fireEvent wraps its arguments, and dispatchEvent posts one runnable
 * per listener to the main-thread handler, so listeners run later on that thread and never inside
 * the caller. Image loaders map picture keys to files in a shared "pictures" cache, qualified per
 * package through resolverFor. SubjectCounts tallies packages by subject, and packageStates keeps
 * one PackageState per package uri.
 */
package app.core;

import com.android.quasatro.core.memories.FileCache;
import app.contracts.SubjectCountsProvider;
import app.events2.Arguments;
import app.events2.ImageLoader;
import app.mapping.KeyMapper;
import app.res.CheckupStrings;
import app.res.DialogType;
import app.storage.FileMapper;
import app.util.PictureCache;
import app.util.QPackageResourceHandler;
import app.util.QuestionnaireImageLoader;
import app.util2.StringUtils;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class QEngine extends BaseEngine implements SubjectCountsProvider
{
    QEngine(Context context)
    {
        super(context);
    }

    /**
     * Volatile because addEventListenerAt swaps in a whole new queue. dispatchEvent iterates
     * whichever queue it reads, and a concurrent queue allows that iteration while other threads
     * change it.
     */
    volatile ConcurrentLinkedQueue<EngineListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Held by every add, remove and reorder so that a contains check and the change after it are
     * not interleaved; dispatchEvent reads the queue without it.
     */
    private final Object listenersLock = new Object();

    protected KeyMapper resolverFor(final String name)
    {
        return new KeyMapper()
        {
            @Override
            public String map(String key)
            {
                if (key == null || key.startsWith("http"))
                    ;
                else
                    key = name + "#" + key;

                return createResolver().map(key);
            }
        };
    }

    public QSystem getSystem()
    {
        return system;
    }

    public void notifyPackageChanged(QPackage p)
    {
        if (p != null)
            fireEvent(5, p.getUriString(), p);

    }

    /**
     * Compares by identity, so an equal but separate QSystem does not count.
     */
    public boolean isSystemOwned(QPackage p)
    {
        return p != null && p.getSystem() == getSystem();
    }

    public ImageLoader createDefaultLoader()
    {
        ImageLoader imageLoader = new ImageLoader(QuasatroApp.instance, DialogType.image_placeholder, DialogType.image_error);
        imageLoader.setFileMapper(FileCache.fromName(context, "pictures"));
        imageLoader.getFileMapper().setKeyMapper(createResolver());
        return imageLoader;
    }



    public ImageLoader createPackageLoader(final QPackage package_)
    {
        ImageLoader imageLoader;

        if (package_ == null)
            imageLoader = createDefaultLoader();
        else
        {
            imageLoader = new QuestionnaireImageLoader(context, DialogType.image_placeholder, DialogType.image_error);
            imageLoader.setResourceHandler(new QPackageResourceHandler(package_)
            {
                @Override
                public InputStream openStream(String uriString)
                {
                    try
                    {
                        if (uriString != null && uriString.startsWith("content://"))
                            return QuasatroApp.instance.getContentResolver().openInputStream(Uri.parse(uriString));
                        else
                            return super.openStream(uriString);
                    }
                    catch (Throwable e)
                    {
                        // passes checked errors on without declaring them
                        throw rethrow(e);
                    }
                }

                // Never returns: the cast is erased, so the original throwable is thrown
                // unchanged. The RuntimeException return type only lets callers write throw.
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
                {
                    throw (T) thrown;
                }
            });

            FileMapper fileMapper = FileCache.fromName(context, "pictures");
            fileMapper.setKeyMapper(resolverFor(package_.getUriString()));
            imageLoader.setFileMapper(fileMapper);
        }
        return imageLoader;
    }

    /**
     * Puts p before the extra parameters: fireEventFor(3, p, "old") fires type 3 on p's uri with
     * the arguments [p, "old"], and null params give [p].
     */
    protected void fireEventFor(int type, QPackage p, Object... params)
    {
        final Object[] arguments = new Object[params != null ? params.length + 1 : 1];
        arguments[0] = p;
        if (params != null && params.length > 0)
        {
            for (int i = 0; i < params.length; i++)
                arguments[i + 1] = params[i];
        }
        fireEvent(type, p.getUriString(), arguments);
    }

    /**
     * Listeners are read when the event fires, but each one runs later on the main thread. A
     * listener removed in between still receives the event, and all listeners share the same
     * Arguments.
     */
    protected void dispatchEvent(final int type, final String sourceUri, final Arguments arguments)
    {
        for (final EngineListener listener : listeners)
        {
            postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onEvent2(system, type, sourceUri, arguments);
                }
            });

        }
    }

    protected void fireEvent(int type, String sourceUri, Object... args)
    {
        dispatchEvent(type, sourceUri, new Arguments(args));
    }

    /**
     * Null and already registered listeners are refused with false.
     */
    public boolean addEventListener(EngineListener listener)
    {
        synchronized (listenersLock)
        {
            if (listener != null && !listeners.contains(listener))
            {
                return listeners.add(listener);
            }
            return false;
        }
    }

    /**
     * Rebuilds the queue from a list copy. A new listener goes to position, or to the end when
     * position is at least the size. An existing listener moves only when position is below the
     * size, so [A, B, C] with C at 0 gives [C, A, B]. Position must not be negative. Returns true
     * for any non-null listener, even when nothing moved.
     */
    public boolean addEventListenerAt(EngineListener listener, int position)
    {
        if (listener != null)
        {
            synchronized (listenersLock)
            {
                List<EngineListener> _listeners = new ArrayList<>(this.listeners);
                if (listeners.contains(listener))
                {
                    if (position < _listeners.size() && _listeners.indexOf(listener) != position)
                    {
                        _listeners.remove(listener);
                        _listeners.add(position, listener);
                    }
                }
                else
                {
                    if (position < _listeners.size())
                        _listeners.add(position, listener);
                    else
                        _listeners.add(listener);
                }

                listeners = new ConcurrentLinkedQueue<>(_listeners);
            }

            return true;
        }
        return false;
    }

    public boolean removeEventListener(EngineListener listener)
    {
        synchronized (listenersLock)
        {
            return listeners.remove(listener);
        }
    }

    public boolean registerListener(EngineListener listener)
    {
        return addEventListener(listener);
    }

    public boolean addListener(EngineListener listener)
    {
        return addEventListener(listener);
    }

    public boolean unregisterListener(EngineListener listener)
    {
        return removeEventListener(listener);
    }

    public boolean removeListener(EngineListener listener)
    {
        return removeEventListener(listener);
    }

    public QSystem getQSystem()
    {
        return getSystem();
    }

    /**
     * Saves the package through this engine's system; a failure is printed and reported as false.
     */
    public boolean save(QPackage p)
    {
        // Unchecked exceptions from the system are not caught and reach the caller.
        try
        {
            getSystem().save(p);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isOwnerOf(QPackage p)
    {
        return isSystemOwned(p);
    }

    /**
     * Each of these loader getters builds a new loader on every call.
     */
    public ImageLoader createImageLoader(QPackage p)
    {
        return createPackageLoader(p);
    }

    public ImageLoader getImageLoader(QPackage p)
    {
        return createPackageLoader(p);
    }

    public ImageLoader createLoader(QPackage p)
    {
        return createPackageLoader(p);
    }

    /**
     * Each of these picture-cache getters builds a new session on every call.
     */
    public PictureCache createPictureCache()
    {
        return createSession();
    }

    public PictureCache newPictureCache()
    {
        return createSession();
    }

    public PictureCache getPictureCache()
    {
        return createSession();
    }

    /**
     * Package counts per subject, in order of first appearance. Packages without a subject are
     * counted under UNDEFINED_SUBJECT, which is added last.
     */
    public static class SubjectCounts
    {

        HashMap<Subject, Integer> counts = new LinkedHashMap<>();

        /**
         * Stands for packages without a subject; its title and description are read from app
         * resources on each call.
         */
        public static final Subject UNDEFINED_SUBJECT = new Subject()
        {

            @Override
            public String getId()
            {
                return "UNDEFINED";
            }

            @Override
            public String getTitle()
            {
                return QuasatroApp.getInstance().getString(CheckupStrings.undefined_subject_title);
            }

            @Override
            public String getDescription()
            {
                return QuasatroApp.getInstance().getString(CheckupStrings.undefined_subject_description);
            }
        };

        /**
         * Null input gives null, and null packages are skipped. Subjects are copied, so rewriting
         * "res/" icons to "<package uri>#res/..." leaves the summaries unchanged. The copies are
         * then merged by id, and the first copy seen keeps the count and its icon. Packages A and
         * B with subject math and C without a subject give {math: 2, UNDEFINED: 1}.
         */
        public static SubjectCounts fromPackages(Collection<? extends QPackage> packages)
        {

            if (packages == null)
                return null;

            SubjectCounts counts = new SubjectCounts();

            LinkedHashMap<String, Subject> resolved = new LinkedHashMap<>();

            int x = 0;

            for (QPackage p : packages)
            {
                if (p != null)
                {
                    Subject subject = p.getSummary().getSubject();

                    if (subject == null)
                    {
                        x++;
                    }
                    else
                    {
                        subject = Subject.copy(subject);
                        // icons stored inside the package are made absolute
                        if (!StringUtils.isEmpty(subject.getIconUri()) && subject.getIconUri().startsWith("res/"))
                            subject.setIconUri(p.getUriString() + "#" + subject.getIconUri());

                        if (resolved.containsKey(subject.getId()))
                        {
                            Subject subject2 = resolved.get(subject.getId());
                            counts.counts.put(subject2, counts.counts.get(subject2) + 1);
                        }
                        else
                        {
                            counts.counts.put(subject, 1);
                            resolved.put(subject.getId(), subject);
                        }
                    }
                }
            }

            if (x > 0)
                counts.counts.put(UNDEFINED_SUBJECT, x);

            return counts;
        }

        public static SubjectCounts from(Collection<? extends QPackage> packages)
        {
            return fromPackages(packages);
        }

        /**
         * Sums every count, undefined included, so {math: 2, UNDEFINED: 1} gives 3.
         */
        public int total()
        {
            int total = 0;
            for (Integer i : counts.values())
                total += i;

            return total;
        }

        /**
         * Looked up by the Subject object itself, so pass one taken from subjects(). A subject
         * that was never counted has no entry, and unboxing that missing value fails.
         */
        public int countOf(Subject subject)
        {
            return counts.get(subject);
        }

        public List<Subject> subjects()
        {
            return new ArrayList<>(counts.keySet());
        }

    }

    /**
     * Guarded by synchronizing on the map itself; entries are added on first request and never
     * removed here.
     */
    final HashMap<String, PackageState> packageStates = new HashMap<>();

    /**
     * The state this engine keeps for a package, by its uri; made on first request.
     */
    public PackageState getPackageState(QPackage p)
    {
        // A null package maps to the null key, so all requests with a null package share one
        // state.
        String key = p != null ? p.getUriString() : null;
        synchronized (packageStates)
        {
            PackageState state = packageStates.get(key);
            if (state == null)
            {
                state = new PackageState();
                packageStates.put(key, state);
            }
            return state;
        }
    }

    public static class PackageState
    {
        /**
         * Synchronized list: single calls are atomic, but iterating over it needs a synchronized
         * block on the list.
         */
        final List<Object> history = java.util.Collections.synchronizedList(new ArrayList<>());

        public List<Object> getHistory()
        {
            return history;
        }
    }

    public interface EngineListener
    {
        /**
         * Called on the main thread through the engine's handler, after the event was fired.
         */
        public void onEvent2(QSystem qSystem, int event, String source, final Arguments properties);
    }
}
