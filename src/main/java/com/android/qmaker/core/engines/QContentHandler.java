package com.android.qmaker.core.engines;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ContentSummaryHolder;
import com.android.quasatro.core.memories.FileCache;
import com.android.qmaker.core.utils.QPackageResConnectionHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import istat.android.base.interfaces.EntryGenerator;
import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.PayLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is the super class of all QContentSummaryHolder holders within the system.
 * Each QContentSummaryHolder can be registered as an monitor of system events
 * It provide the definition contract of what is should implement to become a QContentHandler/QContentSummaryHolder
 */
public abstract class QContentHandler extends QHandler implements ContentSummaryHolder {

    /**
     * Concurrent queue; registering, unregistering and notifying are serialised on this handler,
     * and iteration order is the order listeners are notified in.
     */
    ConcurrentLinkedQueue<QpackageEventListener> listeners = new ConcurrentLinkedQueue<>();


    /**
     * The application of the latest handler made: the static summary texts are read from it.
     */
    static Context appContext;

    QContentHandler(Context context) {
        super(context);
        appContext = context;
    }

    /**
     * Notify systent on event for specefied QPackage
     *
     * @param what Type of event happened
     * @param qp   the target QPackage
     */
    synchronized protected void notifyEventHappened(final int what, QPackage qp) {
        // The package itself travels as the only payload item, keyed by its uri string.
        notifyEventHappened(what, qp.getUriString(), qp);
    }


    /**
     * Notify systent on event for the specified path
     *
     * @param what Type of event happened
     * @param path the target QPackage
     * @param data arbitrary data attach to the event to notify
     */

    synchronized protected void notifyEventHappened(final int what, String path, Object... data) {
        // Varargs are wrapped in a PayLoad in the order given; with no extra arguments the PayLoad
        // is empty.
        notifyEventHappened(what, path, new PayLoad(data));
    }


    /**
     * Notify systent on event for specefied QPackage
     *
     * @param what Type of event happened
     * @param path the target QPackage
     * @param data arbitrary data attach to the event to notify
     */
    synchronized protected void notifyEventHappened(final int what, final String path, final PayLoad data) {
        // Each listener gets its own Runnable posted to the main thread, so onEvent always runs on
        // the UI thread and after this method returns. The listener set is read now, but the
        // payload is read at delivery time, so later changes to it are visible.
        for (final QpackageEventListener listener : listeners)
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(system, what, path, data);
                }
            });

    }


    /**
     * Invalidate content of SQ
     *
     * @param qPackage
     */
    public void invalidate(final QPackage qPackage) {
        // A null package is ignored rather than sending a sync event for a null path.
        if (qPackage != null)
            invalidate(qPackage.getUriString());
    }


    /**
     * So that to sendd a invalidate communication to all interested UIsw
     *
     * @param path
     */
    synchronized public void invalidate(final String path) {
        notifyEventHappened(QpackageEventListener.EVENT_SYNC, path);
    }

    /**
     * Register to @listener as an interested actor
     *
     * @param listener
     * @return
     */
    synchronized public boolean registerQpackageEventListener(final QpackageEventListener listener) {
        // Duplicates are refused, so a listener is called at most once per event; returns false
        // for null or an already registered listener.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }

        return false;
    }


    /**
     * Register to @listener as an interested actor at specefic priority
     *
     * @param listener
     * @param piority  the position to place the listener at
     * @return
     */
    synchronized public boolean registerQpackageEventListener(final QpackageEventListener listener, int piority) {
        if (listener != null) {
            // Works on a copy because the queue cannot insert at an index.
            final ArrayList<QpackageEventListener> list = new ArrayList<QpackageEventListener>(listeners);
            if (listeners.contains(listener)) {
                // An already registered listener asked for a slot at or past the end keeps its
                // current place.
                if (piority >= list.size())
                    return true;

                if (list.indexOf(listener) == piority)
                    return true;

                // Moves the listener, e.g. order [A,B,C] with C at priority 0 gives [C,A,B]. A
                // negative priority makes the ArrayList insert throw IndexOutOfBoundsException.
                list.remove(listener);
                list.add(piority, listener);
            } else {
                // A new listener asked for a slot past the end is appended instead of throwing.
                if (piority < list.size())
                    list.add(piority, listener);
                else
                    list.add(listener);
            }
            // The queue is rebuilt from the reordered copy; the call always returns true for a
            // non-null listener.
            listeners.clear();
            listeners.addAll(list);
            return true;
        }

        return false;

    }

    /**
     * Remove an already registered listener
     *
     * @param listener
     * @return
     */
    synchronized public boolean unRegisterQpackageEventListener(final QpackageEventListener listener) {
        return listeners.remove(listener);

    }

    /**
     * Gain to access an ImageLoader
     *
     * @return
     */
    public ImageLoader newImageLoader() {
        // Cached in the shared "picture" cache directory, keyed by the default entry generator.
        final ImageLoader imageLoader = new ImageLoader(applicationContext, R.drawable.ic_action_dark_broken_image, R.drawable.ic_action_dark_image);
        imageLoader.setFileCache(FileCache.newCacheInstance(applicationContext, "picture"));
        imageLoader.getFileCache().setEntryGenerator(getCacheEntryGenerator());
        return imageLoader;
    }

    /**
     * Create an image loader designed to resolve resource path contained in the package
     *
     * @param qPackage
     * @return
     */
    public ImageLoader newResImageLoader(QPackage qPackage) {
        // Without a package there is nothing to resolve package-relative paths against, so a plain
        // loader is returned.
        if (qPackage == null)
            return newImageLoader();

        // Uses the same "picture" cache as the plain loader; the package-prefixed entry generator
        // keeps equal resource paths from different packages apart.
        final ImageLoader imageLoader = new QPackageResImageLoader(applicationContext, R.drawable.ic_action_dark_broken_image, R.drawable.ic_action_dark_image);
        imageLoader.setResourceConnectionHandler(new QPackageResConnectionHandler(qPackage));
        final FileCache fileCache = FileCache.newCacheInstance(applicationContext, "picture");
        fileCache.setEntryGenerator(getQPResCacheEntryGenerator(qPackage.getUriString()));
        imageLoader.setFileCache(fileCache);
        return imageLoader;

    }


    /**
     * Create an image loader designed to resolve resource path contained in the package
     *
     * @param qPackage
     * @return
     */
    public ImageLoader newResImageLoader(String qPackage) {

        final ImageLoader imageLoader = new QPackageResImageLoader(applicationContext, R.drawable.ic_action_dark_broken_image, R.drawable.ic_action_dark_image);
        imageLoader.setResourceConnectionHandler(new QPackageResConnectionHandler(qPackage));
        final FileCache fileCache = FileCache.newCacheInstance(applicationContext, "picture");
        fileCache.setEntryGenerator(getQPResCacheEntryGenerator(qPackage));
        imageLoader.setFileCache(fileCache);
        return imageLoader;

    }


    /**
     * Prefixes non-http resource paths with the package uri before generating the cache entry
     */
    protected EntryGenerator getQPResCacheEntryGenerator(final String qPackageUri) {
        return new EntryGenerator() {
            @Override
            public String onGenerateEntry(String resPath) {
                return getCacheEntryGenerator()
                        .onGenerateEntry(resPath != null && !resPath.startsWith("http") ? qPackageUri + "#" + resPath : resPath);
            }
        };
    }

    @Deprecated
    public QSystem getSystem() {
        return system;
    }

    public boolean isManaged(QPackage qPackage) {
        // Compares by identity: a package read by another QSystem instance is not managed here,
        // even for the same file.
        return qPackage != null && qPackage.getSystem() == this.system;
    }

    /**
     * Interface used to notify application about the event happened concerning the qpackage
     */
    public static interface QpackageEventListener {

        /**
         * The package qpackage has been built
         */
        final int EVENT_BUILT = 1;

        /**
         * There is a deletion concerning the package qpackage
         */
        final int EVENT_REMOVED = 2;

        /**
         * There is a change concerning the package qpackage
         */
        final int EVENT_UPDATED = 3;

        /**
         * There is a creation concerning the package qpackage
         */
        final int EVENT_CREATED = 4;

        /**
         * Content changed, app need to synchronoze data source
         */
        final int EVENT_SYNC = 5;


        /**
         * Always called on the main thread; qPackageFile is the package uri string, and data may
         * be an empty PayLoad.
         */
        void onEvent(QSystem system, int event, String qPackageFile, PayLoad data);
    }


    /**
     * Accepts only QPackageResConnectionHandler, so package resource paths are always resolved
     * inside the package.
     */
    class QPackageResImageLoader extends ImageLoader {

        public QPackageResImageLoader(Context context) {
            super(context);
        }

        public QPackageResImageLoader(Context context, int resIdOnLoading, int resIdOnError) {
            super(context, resIdOnLoading, resIdOnError);
        }

        public QPackageResImageLoader(Context context, Bitmap defBitmapOnLoading, Bitmap defBitmapOnError) {
            super(context, defBitmapOnLoading, defBitmapOnError);
        }

        @Override
        public void setResourceConnectionHandler(ImageLoader.ResourceConnectionHandler resourceConnectionHandler) {
            // Any other handler type throws a RuntimeException instead of being silently replaced.
            if (resourceConnectionHandler instanceof QPackageResConnectionHandler)
                super.setResourceConnectionHandler(resourceConnectionHandler);
            else
                throw new RuntimeException("Not Supported operation for Questionnaire Resource Image Loader");
        }
    }


    /**
     * Per-subject questionnaire counts; subjects are matched by id, not by object identity.
     */
    public static class ContentSummary {
        public static final Subject SUBJECT_UNDEFINED = new Subject() {
            @Override
            public String getTitle() {
                return appContext.getString(R.string.txt_subject_undefined_title);
            }

            @Override
            public String getDescription() {
                return appContext.getString(R.string.txt_subject_undefined_description);
            }

            @Override
            public String getId() {
                return "UNDEFINED";
            }
        };
        /**
         * Insertion order is kept, so subjects list in the order first met and SUBJECT_UNDEFINED,
         * when present, is last.
         */
        HashMap<Subject, Integer> subjectCountMap = new LinkedHashMap<>();

        /**
         * Linear search by id; returns null when no subject has that id.
         */
        public Subject getSubject(final String id) {
            for (Subject subject : subjectCountMap.keySet()) {
                if (subject != null && subject.getId().equals(id))
                    return subject;
            }

            return null;
        }

        public int getQuestionnaireCountForSubject(final String id) {
            return getQuestionnaireCountForSubject(getSubject(id));
        }

        public List<Subject> getSubjectList() {
            return new ArrayList<Subject>(subjectCountMap.keySet());
        }

        public HashMap<Subject, Integer> getSubjectCountMap() {
            return subjectCountMap;
        }

        public int getQuestionnaireCountForSubject(Subject subject) {
            final Integer count = subjectCountMap.get(subject);
            return count != null ? count : 0;
        }

        /**
         * Returns null only for a null list; an empty list gives an empty summary with a content
         * size of 0.
         */
        public static <T extends QPackage> ContentSummary from(List<T> questionnaires) {
            if (questionnaires == null)
                return null;
            final ContentSummary summary = new ContentSummary();
            // Maps an id to the first copy seen, which serves as the count key for every later
            // subject with that id.
            final HashMap<String, Subject> subjectIdsMap = new LinkedHashMap<String, Subject>();
            int undefinedSubjectQcount = 0;
            for (final QPackage qPackage : questionnaires) {
                // Null entries are skipped and not counted, even as undefined.
                if (qPackage == null)
                    continue;
                Subject subject = qPackage.getSummary().getSubject();
                if (subject == null)
                    undefinedSubjectQcount++;

                if (subject == null)
                    continue;

                // Works on a copy so rewriting the icon uri leaves the package's own subject
                // untouched.
                subject = Subject.copy(subject);

                if (!TextUtils.isEmpty(subject.getIconUri()) && subject.getIconUri().startsWith("res/"))
                    subject.setIconUri(qPackage.getUriString() + "#" + subject.getIconUri());

                if (subjectIdsMap.containsKey(subject.getId())) {
                    final Subject localSubject = subjectIdsMap.get(subject.getId());
                    summary.subjectCountMap.put(localSubject, summary.subjectCountMap.get(localSubject) + 1);
                } else {
                    summary.subjectCountMap.put(subject, 1);
                    subjectIdsMap.put(subject.getId(), subject);
                }
            }

            // Packages without a subject are grouped under one placeholder subject with id
            // "UNDEFINED".
            if (undefinedSubjectQcount > 0)
                summary.subjectCountMap.put(SUBJECT_UNDEFINED, undefinedSubjectQcount);
            return summary;
        }

        /**
         * Sum of all counts, including the undefined group, so it equals the number of non-null
         * packages given to from.
         */
        public int getContentSize() {
            int contentSize = 0;
            for (Integer integer : subjectCountMap.values())
                contentSize += integer;
            return contentSize;
        }


    }

}
