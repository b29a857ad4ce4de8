/*
 * Holds the single Application instance in a static field and exposes the engines as lazily
 * created singletons on it: the package manager, reader, editor, builder, content resolver, demo
 * and sharer. onCreate must run first, because it sets that static field and registers two hooks
 * with Quasatro: a dispatcher that runs work on the main looper, and a QSystemProvider that maps a
 * system id to the reader, editor or content resolver. Every static accessor returns null, or
 * fails, until then. The current user and a stable per-install id are kept in Preferences. The
 * first-install, first-open and last-update times are taken from file modification times.
 */
package com.android.qmaker.core.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.qmaker.core.R;
import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.memories.FileCache;
import com.android.quasatro.core.memories.Preferences;
import com.android.quasatro.core.process.QPUnit;
import com.android.qmaker.core.utils.QPImageLoader;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.RunnableDispatcher;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.EventDispatcher;
import istat.android.base.utils.ImageLoader;
import istat.android.data.access.sqlite.utils.SQLiteAccessApplication;
import istat.android.network.utils.Connectivity;

import java.io.File;
import java.net.URI;
import java.util.UUID;

public abstract class AndroidQuasatro extends SQLiteAccessApplication {
    protected static AndroidQuasatro app;


    @SuppressWarnings("unchecked")
    public static <T extends AndroidQuasatro> T getInstance() {
        // The cast is unchecked, so asking for the wrong subclass fails with a ClassCastException
        // only where the result is used.
        return (T) app;
    }

    @SuppressWarnings("unchecked")
    public static <T extends AndroidQuasatro> T getInstance(Class<T> clazz) {
        // The class argument only fixes the inferred return type and is otherwise unused.
        return (T) app;
    }

    public static User getCurrentUser() {
        try {
            // The user is stored under the key "User", the simple class name. A load failure, or a
            // missing app (preferences() returns null), yields null instead of throwing.
            return preferences().load(User.class.getSimpleName(), User.class);
        } catch (Exception e) {
            return null;
        }
    }

    protected Preferences preferences;

    public Preferences getPreferences() {
        return new Preferences(this);
    }

    public static void saveAsCurrentUser(User user) {
        try {
            // A user without an id gets the install id, so every saved user has one. A null user
            // throws inside the try, and that is printed and swallowed.
            if (TextUtils.isEmpty(user.getId())) {
                user.setId(getInstanceId());
            }
            user.notifyUpdated();
            preferences().save(User.class.getSimpleName(), user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final String PREF_FIELD_INSTANCE_ID = "instanceId";

    public static String getInstanceId() {
        Preferences prefs = getInstance().getPreferences();
        // The id is computed once and then cached under "instanceId", so later calls return the
        // same value even if the MAC or ANDROID_ID changes.
        String id = prefs.load(PREF_FIELD_INSTANCE_ID);
        if (!istat.android.base.tools.TextUtils.isEmpty(id)) {
            return id;
        }
        id = computeUserId();
        prefs.save(PREF_FIELD_INSTANCE_ID, id);
        return id;
    }

    public static String computeUserId() {
        // The sources are tried in order: MAC address, then ANDROID_ID (only when app is set),
        // then a random UUID. The random fallback makes the id differ per computation, which is
        // why getInstanceId persists it.
        String id = Connectivity.getMacAddress();
        // This fixed all-zero-style address is treated like an empty one, so it falls through to
        // ANDROID_ID.
        if ("02:00:00:00:00:00".equals(id) || TextUtils.isEmpty(id)) {
            if (app != null) {
                id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        // The result is the decimal String.hashCode of the chosen source. It is a signed int, so
        // it may start with "-", and distinct sources can collide.
        return "" + id.hashCode();
    }

    public static boolean hasRegisteredUser() {
        return getCurrentUser() != null;
    }

    public static Author getCurrentAuthor() {
        User user = getCurrentUser();
        return user != null ? user.asAuthor() : null;
    }

    @Override
    public void onCreate() {
        // app is assigned before super.onCreate so that static accessors already work during the
        // parent's initialization.
        app = this;
        super.onCreate();
        Quasatro.setDefaultRunnableDispatcher(new RunnableDispatcher() {
            Handler handler = new Handler(Looper.getMainLooper());


            @Override
            public void dispatch(Runnable runnable, int delay) {
                // A delay of 0 or less posts for the next main-loop turn rather than running
                // inline.
                if (delay > 0) {
                    handler.postDelayed(runnable, delay);
                } else {
                    handler.post(runnable);
                }
            }

            @Override
            public void cancel(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }

            @Override
            public void release() {
                // A null token removes every pending callback and message on this handler, not
                // just the ones posted through dispatch.
                handler.removeCallbacksAndMessages(null);
            }
        });
        Quasatro.addQSystemProvider(new QSystemProvider() {
            @Override
            public QSystem getQSystem(String qSystemId) {
                URI uri = QFileUtils.createURI(qSystemId);
                // A missing scheme counts as a local file. A path ending in "/" selects the
                // editor's directory-based system, and any other local path selects the reader's.
                // "content" URIs go to QCResolver, and every other scheme returns null so other
                // providers can answer.
                if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                    if (uri.getPath().endsWith("/")) {
                        //file system with directory mode
                        return editor().getSystem();
                    } else {
                        //local file system
                        return reader().getSystem();
                    }
                } else if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                    return qcResolver().getSystem();
                }
                return null;
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    Qpm qpm;

    public static Qpm qpm() {
        // Each engine accessor below follows this pattern: null before onCreate, otherwise one
        // instance per app, created on first call and reused.
        if (app == null) {
            return null;
        }
        if (app.qpm == null) {
            app.qpm = new Qpm(app);
        }
        return app.qpm;
    }

    QPUnit qpUnit;

    public static QPUnit getQPUnit() {
        if (app == null) {
            return null;
        }
        if (app.qpUnit == null) {
            app.qpUnit = new QPUnit(app);
        }
        return app.qpUnit;
    }

    QReader reader;

    public static QReader reader() {
        if (app == null) {
            return null;
        }
        if (app.reader == null) {
            app.reader = new QReader(app);
        }
        return app.reader;
    }

    QCResolver qcResolver;

    public static QCResolver qcResolver() {
        if (app == null) {
            return null;
        }
        if (app.qcResolver == null) {
            app.qcResolver = new QCResolver(app);
        }
        return app.qcResolver;
    }

    QDemo qDemo;

    public static QDemo qDemo() {
        if (app == null) {
            return null;
        }
        if (app.qDemo == null) {
            app.qDemo = new QDemo(app);
        }
        return app.qDemo;
    }

    QSharer sharer;

    public static QSharer sharer() {
        if (app == null) {
            return null;
        }
        if (app.sharer == null) {
            app.sharer = new QSharer(app);
        }
        return app.sharer;
    }


    QEditor editor;

    public static QEditor editor() {
        if (app == null) {
            return null;
        }
        if (app.editor == null) {
            app.editor = new QEditor(app);
        }
        return app.editor;
    }


    QBuilder builder;

    public static QBuilder builder() {
        if (app == null) {
            return null;
        }
        if (app.builder == null) {
            app.builder = new QBuilder(app);
        }
        return app.builder;
    }

    public static Preferences preferences() {
        // Each call builds a fresh Preferences object over the same app context.
        return app == null ? null : getInstance().getPreferences();
    }

    public static Preferences preferences(String key) {
        return app == null ? null : getInstance().getPreferences(key);
    }

    public Preferences getPreferences(String key) {
        // The result of getFile is cast to Preferences, so a key must resolve to a
        // Preferences-compatible file.
        return (Preferences) getPreferences().getFile(key);
    }


    public static void registerQpackageEventListener(QContentHandler.QpackageEventListener listener) {
        // The listener goes to the package manager, reader, editor and builder only, not to the
        // content resolver, demo or sharer. Calling this creates any of those four engines that do
        // not exist yet.
        qpm().registerQpackageEventListener(listener);
        reader().registerQpackageEventListener(listener);
        editor().registerQpackageEventListener(listener);
        builder().registerQpackageEventListener(listener);
    }

    public static void unRegisterQpackageEventListener(QContentHandler.QpackageEventListener listener) {
        qpm().unRegisterQpackageEventListener(listener);
        reader().unRegisterQpackageEventListener(listener);
        editor().unRegisterQpackageEventListener(listener);
        builder().unRegisterQpackageEventListener(listener);
    }

    public static ImageLoader newImageLoader() {
        return newImageLoader(app);
    }

    public static ImageLoader newImageLoader(Context context) {
        // The two drawables are passed as the loader's image resources. Cached pictures go to the
        // "picture" file cache, with entry names produced by QPImageLoader.ENTRY_GENERATOR.
        ImageLoader loader = new ImageLoader(context, R.drawable.ic_action_dark_broken_image,
                R.drawable.ic_action_dark_image);
        FileCache cache = FileCache.newCacheInstance(context, "picture");
        loader.setFileCache(cache);
        loader.getFileCache().setEntryGenerator(QPImageLoader.ENTRY_GENERATOR);


        return loader;
    }

    public static ImageLoader newResImageLoader(QcmFile qcmFile) {
        if (null == qcmFile) {
            return newImageLoader();
        }
        // The reader is checked before the editor, so a file both manage gets the reader's loader.
        // An unmanaged or null file gets the generic loader.
        if (reader().isManaged(qcmFile)) {
            return reader().newResImageLoader(qcmFile);
        }
        if (editor().isManaged(qcmFile)) {
            return editor().newResImageLoader(qcmFile);
        }
        return newImageLoader();
    }

    public static long getFirstInstallAt() {
        long firstOpenAt = AndroidQuasatro.getFirstOpenAt();
        long firstInstallAt = -1;
        try {
            File dir = FileCache.newInstance(getInstance()).getRootDir();
            if (dir.exists()) {
                firstInstallAt = dir.lastModified();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The earlier of the cache root's mtime and getFirstOpenAt wins. For example, 900 and 1000
        // give 900. A missing directory leaves -1, which is always the smaller value, so -1 is
        // returned.
        return firstInstallAt <= firstOpenAt ? firstInstallAt : firstOpenAt;
    }

    public static long getFirstOpenAt() {
        long firstOpenAt, dbCreatedAt;
        try {
            File datadir = getInstance().getFilesDir();
            // The earlier of the files-dir mtime and the database creation time is returned. Any
            // exception makes both -1, and a missing files dir makes the result -1.
            firstOpenAt = datadir.exists() ? datadir.lastModified() : -1;
            dbCreatedAt = getInstance().getDbCreatedAt();
        } catch (Exception e) {
            dbCreatedAt = firstOpenAt = -1;
        }

        return firstOpenAt <= dbCreatedAt ? firstOpenAt : dbCreatedAt;
    }

    public static long getLasPackageUpdateAt() {
        try {
            // The parent of the files dir is the app data directory, and its mtime is used as the
            // update time. Exceptions fall back to getFirstOpenAt.
            File datadir = getInstance().getFilesDir().getParentFile();
            return datadir.exists() ? datadir.lastModified() : -1;
        } catch (Exception e) {
            return getFirstOpenAt();
        }
    }

    public static boolean dispatchEvent(String eventName, Object... args) {
        // The return value is passed straight through from EventDispatcher. QBuilder treats false
        // as a consumed event that cancels the build.
        return EventDispatcher.getInstance().dispatchEvent(eventName, args);
    }

    @Override
    protected String getDbName() {
        return "quasatro.qb";
    }

    public interface UserInfoChangeListener {
        void onUserInfoChanged(User user);
    }
}
