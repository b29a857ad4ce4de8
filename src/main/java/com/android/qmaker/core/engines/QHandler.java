/*
 * Base for the content handlers. It holds the application context, a QSystem that subclasses
 * assign, and a Handler bound to the main looper that posts work to the UI thread. It also keeps
 * an in-memory package cache keyed by uri. The current author comes from the application's current
 * user.
 */
package com.android.qmaker.core.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.quasatro.core.entities.User;
import com.android.qmaker.core.utils.QPImageLoader;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

import istat.android.base.interfaces.EntryGenerator;
import istat.android.base.utils.FilterableArrayList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import app.core.QuasatroApp;

public abstract class QHandler {

    final protected QPCache cache = new QPCache();
    Context applicationContext;
    protected QSystem system;
    protected Handler handler;

    QHandler(Context applicationContext) {
        // Bound to the main looper, so runnables posted from any thread run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        this.applicationContext = applicationContext;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Check if a resource provide things that usual QPackage provides
     *
     * @param resPath the path of the resource in URI
     * @return true if the path points to QPackage
     */
    public boolean isValidQPackage(String resPath) {
        boolean result = false;
        try {
            // Any exception thrown while reading is swallowed, so an unreadable path simply
            // reports false.
            if (system.read(resPath) != null)
                return true;
        } catch (Exception e) {
        }
        return result;
    }


    public QPImageLoader newQPackageImageLoader() {
        return new QPImageLoader(applicationContext, system, getCacheEntryGenerator());
    }

    protected EntryGenerator getCacheEntryGenerator() {
        return QPImageLoader.ENTRY_GENERATOR;
    }


    /**
     * Post the runnable on the main thread
     *
     * @param runnable
     */
    protected void post(Runnable runnable) {
        if (runnable != null)
            handler.post(runnable);
    }


    /**
     * Post the runnable on the main thread after the given delay
     *
     * @param runnable
     */
    protected void postDeleyed(Runnable runnable, int millis) {
        // A delay of zero or less drops the runnable instead of running it at once.
        if (runnable != null && millis > 0)
            handler.postDelayed(runnable, millis);
    }

    public User getCurrentUser() {
        return QuasatroApp.getCurrentUser();
    }


    public Author getCurrentAuthor() {
        // Null when the application has no user.
        return QuasatroApp.hasUser() ? getCurrentUser().asAuthor() : null;
    }


    class QPCache {

        /**
         * Insertion-ordered and keyed by uri string; putting an existing uri replaces the package
         * but keeps its original position.
         */
        private final HashMap<String, QPackage> scans = new LinkedHashMap<String, QPackage>();
        FilterableArrayList<QPackage> list = new FilterableArrayList<>(scans.values());

        public void put(QPackage qPackage) {
            put(qPackage.getUriString(), qPackage);
        }

        private void put(String path, QPackage qPackage) {
            scans.put(path, qPackage);
        }

        public void remove(String path) {
            scans.remove(path);
        }

        public void clear() {
            scans.clear();
        }

        public List<QPackage> contents() {
            // Rebuilt on each call so the returned list reflects the current map values; the list
            // built at construction starts empty.
            list = new FilterableArrayList<>(scans.values());
            return list;
        }

        public boolean isEmpty() {
            return scans.isEmpty();
        }

    }

}
