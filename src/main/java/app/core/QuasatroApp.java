/*
 * Application base class that keeps a static instance and builds each storage engine lazily on
 * first request, then maps location URIs to the QSystem that should read them. onCreate sets the
 * instance first, installs a main-thread runnable dispatcher, and registers a QSystemProvider.
 * That provider picks a system by URI scheme, path shape and the current engines' I/O interfaces.
 * The current user is stored as an object in the preference store and read back by getCurrentUser,
 * which BuildEngine uses to stamp authors. Many static getters are plain aliases for the same
 * engines, stores and image loaders, and install and data times come from file modification times,
 * with -1 meaning unknown.
 */
package app.core;

import app.base.BaseApplication;

import app.io.DocumentZipIoInterface;
import app.io.ZipFileIO;
import app.storage.FileMapper;
import app.storage.PrefsHelper;
import app.task.TaskFactory;
import app.events2.ImageLoader;
import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.QPackageResourceHandler;
import app.util.QuestionnaireImageLoader;
import app.util2.PackageUtils;
import app.util2.StringUtils;

import app.ui.DialogType;
import istat.android.network.utils.Connectivity;
import com.android.quasatro.core.memories.FileCache;
import app.storage.PreferenceStore;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.android.quasatro.core.entities.User;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.RunnableDispatcher;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ZipFileIoInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class QuasatroApp extends BaseApplication {
    /**
     * Set in onCreate. Getters that check it return null or -1 before then; those that dereference
     * it directly, such as getFileProviderAuthority, must not be called earlier.
     */
    protected static QuasatroApp instance;
    AssetEngine assetEngine;
    TaskFactory contentResolverEngine;
    ShareHelper documentsEngine;
    CacheEngine contentEngine;
    LocalCacheEngine rawEngine;
    MemoryEngine memoryEngine;
    QPackageManager userEngine;
    ProjectEngine appDirEngine;
    BuildEngine buildEngine;
    /**
     * Captured when the application object is constructed, before onCreate runs.
     */
    long startTime = System.currentTimeMillis();

    public static long getStartTime() {
        if (instance != null) {
            return instance.startTime;
        }
        return -1;
    }

    /**
     * Prefers the APK file's modification time. When that is not above zero it falls back to the
     * app data folder (the parent of the files folder), and any exception drops to
     * getAppFilesTime.
     */
    public static long getInstallTime() {
        try {
            long dataDirTime = getDataDirTime();
            if (dataDirTime > 0) {
                return dataDirTime;
            }

            final File appDir = instance.getFilesDir().getParentFile();
            dataDirTime = appDir.exists() ? appDir.lastModified() : -1;
            return dataDirTime;
        } catch (Exception e) {
            return getAppFilesTime();
        }
    }

    /**
     * The lazy engine getters share one pattern: null before onCreate, otherwise create the engine
     * on the first call and reuse the cached field afterwards.
     */
    public static TaskFactory getContentResolverEngine() {
        if (instance == null) return null;

        if (instance.contentResolverEngine == null)
            instance.contentResolverEngine = new TaskFactory(instance);
        return instance.contentResolverEngine;
    }

    /**
     * Converts the milliseconds since getAppFilesTime into unit, truncating; for example 90,000 ms
     * gives 1 in MINUTES.
     */
    public static long getAppAge(TimeUnit unit) {
        return unit.convert(System.currentTimeMillis() - getAppFilesTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Requires onCreate to have run, and the file must lie in a folder configured for the
     * .provider.file authority, as FileProvider requires.
     */
    public static Uri getFileUri(File file) {

        return FileProvider.getUriForFile(instance, getFileProviderAuthority(), file);
    }

    public static boolean hasUser() {
        return getCurrentUser() != null;
    }

    /**
     * True only for content URIs whose authority is one of three names built from the package
     * name: .provider.file, .provider or .provider.qcmfile.content.
     */
    public static boolean isOwnUri(Uri uri) {
        return Objects.equals(uri.getScheme(), "content") && instance != null &&
                (
                        Objects.equals(uri.getAuthority(), getFileProviderAuthority()) ||
                                Objects.equals(uri.getAuthority(), instance.getPackageName() + ".provider") ||
                                Objects.equals(uri.getAuthority(), instance.getPackageName() + ".provider.qcmfile.content"));
    }

    private static String resolveUri(QcmFile quasatroFile, String photo) {
        final String photoRef = photo != null && !photo.startsWith("http") ? (quasatroFile.getUriString() + "#" + photo) : photo;
        return PictureCache.httpKeyResolver.map(photoRef);
    }

    public static ImageLoader createImageLoader() {
        final ImageLoader imageLoader = new ImageLoader(instance,
                DialogType.LOADING,
                DialogType.ERROR);

        imageLoader.setResourceHandler(new ImageLoader.ResourceHandler() {
            @Override
            public InputStream openInputStream(String uri) {
                try {
                    if (uri != null && uri.startsWith("content://")) {
                        return instance.getContentResolver().openInputStream(Uri.parse(uri));
                    }

                    return ImageLoader.DefaultResourceHandler.openInputStream(uri);
                } catch (Throwable th) {
                    // The throw only satisfies the compiler; sneakyThrow never returns, so checked
                    // exceptions escape unchanged.
                    throw sneakyThrow(th);
                }
            }

            @Override
            public void closeInputStream(String uri, InputStream inputStream) throws IOException {
                if (uri != null && uri.startsWith("content://")) {
                    inputStream.close();
                } else {
                    ImageLoader.DefaultResourceHandler.closeInputStream(uri, inputStream);
                }
            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
                throw (T) th;
            }
        });
        imageLoader.setFileMapper(FileCache.createMapper(instance, "pictures"));
        imageLoader.getFileMapper().setKeyResolver(PictureCache.httpKeyResolver);
        return imageLoader;
    }

    public static ImageLoader createFileImageLoader(final QcmFile file) {
        if (file != null) {
            if (getUserEngine().isOwnerOf(file))
                return getUserEngine().createImageLoader(file);
            else if (getAppDirEngine().isOwnerOf(file))
                return getAppDirEngine().createImageLoader(file);
            else {
                ImageLoader imageLoader = new QuestionnaireImageLoader(instance,
                        DialogType.LOADING,
                        DialogType.ERROR);
                imageLoader.setResourceHandler(new QPackageResourceHandler(file) {
                    @Override
                    public InputStream openStream(String uri) {
                        try {
                            if (uri != null && uri.startsWith("content://")) {
                                return instance.getContentResolver().openInputStream(Uri.parse(uri));
                            }
                            return super.openStream(uri);
                        } catch (Throwable th) {
                            throw sneakyThrow(th);
                        }
                    }

                    // Rethrows checked exceptions without declaring them
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
                        throw (T) th;
                    }
                });

                final FileMapper fileMapper = FileCache.createMapper(instance, "pictures");
                fileMapper.setKeyResolver(path -> resolveUri(file, path));

                imageLoader.setFileMapper(fileMapper);
                return imageLoader;
            }
        }
        return createImageLoader();
    }

    public static PreferenceStore getStorage() {
        return instance != null ? instance.createStorage() : null;
    }

    public static PreferenceStore getStorage(String name) {
        return instance != null ? instance.getStorageItem(name) : null;
    }


    public static AssetEngine getAssetEngine() {
        if (instance == null) return null;

        if (instance.assetEngine == null)
            instance.assetEngine = new AssetEngine(instance);
        return instance.assetEngine;
    }

    public static LocalCacheEngine getRawEngine() {
        if (instance == null) return null;

        if (instance.rawEngine == null)
            instance.rawEngine = new LocalCacheEngine(instance);
        return instance.rawEngine;
    }

    public static CacheEngine getContentEngineAlias() {
        return getContentEngine();
    }

    public static CacheEngine getContentEngine() {
        if (instance == null) return null;

        if (instance.contentEngine == null)
            instance.contentEngine = new CacheEngine(instance);
        return instance.contentEngine;
    }

    public static MemoryEngine getMemoryEngine() {
        if (instance == null) return null;

        if (instance.memoryEngine == null)
            instance.memoryEngine = new MemoryEngine(instance);
        return instance.memoryEngine;
    }

    /**
     * Only this getter synchronizes creation on the application instance, so concurrent first
     * calls share one QPackageManager.
     */
    public static QPackageManager getUserEngine() {
        if (instance == null) return null;

        synchronized (instance) {
            if (instance.userEngine == null)
                instance.userEngine = new QPackageManager(instance);
        }
        return instance.userEngine;
    }

    /**
     * Registers on four engines (memory, user, project and build); the content, raw and asset
     * engines are not included. Any of the four not yet built is created by this call, and
     * removeEventListener mirrors it.
     */
    public static void addEventListener(QEngine.EngineListener listener) {
        getMemoryEngine().addEventListener(listener);
        getUserEngine().addEventListener(listener);
        getAppDirEngine().addEventListener(listener);
        getBuildEngine().addEventListener(listener);
    }

    /**
     * A user without an id gets the installation id. notifyUpdated runs before the object is
     * written under User's simple class name, the same key getCurrentUser reads. Failures are
     * printed and swallowed, so callers see no error.
     */
    public static void saveUser(User user) {
        try {
            if (StringUtils.isEmpty(user.getId()))
                user.setId(getInstanceId());

            user.notifyUpdated();
            getStorage().putObject(User.class.getSimpleName(), user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ShareHelper getDocumentsEngine() {
        if (instance == null) return null;

        if (instance.documentsEngine == null)
            instance.documentsEngine = new ShareHelper(instance);
        return instance.documentsEngine;
    }

    public static void removeEventListener(QEngine.EngineListener listener) {
        getMemoryEngine().removeEventListener(listener);
        getUserEngine().removeEventListener(listener);
        getAppDirEngine().removeEventListener(listener);
        getBuildEngine().removeEventListener(listener);
    }

    public static BuildEngine getBuildEngine() {
        if (instance == null) return null;

        if (instance.buildEngine == null)
            instance.buildEngine = new BuildEngine(instance);
        return instance.buildEngine;
    }

    /**
     * Tries the MAC address first, then the ANDROID_ID secure setting, then a random UUID. Only
     * that string's hashCode is returned, as decimal text; a hash of -42 gives "-42". A random
     * UUID differs per call, so getInstanceId stores the first result.
     */
    public static String computeDeviceId() {
        String androidId = Connectivity.getMacAddress();

        // The address is read a second time and dropped if the two reads differ, so an unstable
        // value falls through to ANDROID_ID.
        if (!Objects.equals(androidId, Connectivity.getMacAddress()))
            androidId = null;

        // ANDROID_ID is tried when the address is empty or equals this fixed value, and only when
        // the instance exists.
        if (StringUtils.isEmpty(androidId) || "02:00:00:00:00:00".equals(androidId)) {
            if (instance != null)
                androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return "" + (StringUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId).hashCode();
    }

    public static ProjectEngine getAppDirEngine() {
        if (instance == null) return null;

        if (instance.appDirEngine == null)
            instance.appDirEngine = new ProjectEngine(instance);
        return instance.appDirEngine;
    }

    /**
     * Asks the registered provider for the QSystem of location and returns the engine holding that
     * exact system, checked in the order user, project, content, build, memory. The raw and asset
     * engines are not among those checked, and no match gives null.
     */
    public static QEngine findEngine(String location) {
        final QSystem system = Quasatro.resolveQSystem(location);

        if (system == getUserEngine().getSystem())
            return getUserEngine();

        if (system == getAppDirEngine().getSystem())
            return getAppDirEngine();

        if (system == getContentEngineAlias().getSystem())
            return getContentEngineAlias();

        if (system == getBuildEngine().getSystem())
            return getBuildEngine();

        if (system == getMemoryEngine().getSystem())
            return getMemoryEngine();

        return null;
    }

    public static Author getAuthor() {
        final User user = getCurrentUser();
        return user != null ? user.asAuthor() : null;
    }

    /**
     * Any failure reading or casting the stored object yields null, the same as no saved user, so
     * hasUser and getAuthor treat both alike.
     */
    public static User getCurrentUser() {
        try {
            return (User) getStorage().getObject(User.class.getSimpleName(), User.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scheme-less and file URIs map straight to their path. Content URIs from the .provider.file
     * or .provider authority have everything up to the last /external_files replaced by the parent
     * of the default FileCache folder: /external_files/q.qcm with a cache at /data/x/files/cache
     * becomes /data/x/files/q.qcm. Other authorities give null.
     */
    public static File toFile(Uri uri) {
        String fullPath = uri.getPath();
        String location = null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            location = fullPath;
        else {
            final String auth = uri.getAuthority();
            if (auth != null && (auth.equals(QuasatroApp.getFileProviderAuthority()) || auth.equals(instance.getPackageName() + ".provider"))) {

                final String LEGACY_START = ".*/external_files";
                final File destDir = FileCache.getDefault(instance).getDirectory();

                location = fullPath.replaceFirst(LEGACY_START, destDir.getParentFile().getAbsolutePath());
            } else
                return null;
        }
        return new File(location);
    }

    public static String getFileProviderAuthority() {
        return instance.getPackageName() + ".provider.file";
    }

    /**
     * Returns the smaller of the files time and the default cache folder's modification time. A
     * missing cache folder or an error leaves cacheTime at -1, which then wins.
     */
    public static long getDataModifiedTime() {
        final long filesTime = getAppFilesTime();
        long cacheTime = -1;
        try {
            final File dir = FileCache.getDefault(instance).getDirectory();
            if (dir.exists())
                cacheTime = dir.lastModified();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cacheTime > filesTime)
            return filesTime;
        return cacheTime;
    }

    /**
     * Takes the earlier of the files folder's modification time and the first install time; a
     * folder at 5,000 and an install at 3,000 give 3,000. A missing folder or any exception gives
     * -1.
     */
    public static long getAppFilesTime() {
        try {
            long filesTime;
            final File dir = instance.getFilesDir();
            if (dir.exists())
                filesTime = dir.lastModified();
            else
                filesTime = -1;
            final long installTime = instance.getFirstInstallTime();
            return filesTime > installTime ? installTime : filesTime;
        } catch (Exception e) {

        }
        return -1;
    }

    public static QuasatroApp getInstance() {
        return instance;
    }

    public static android.content.Context getAppContext() {
        return instance;
    }

    /**
     * The getters from here to getInstance(Class) forward to the engines, stores, loaders and
     * times above without adding behavior; getInstance(Class) ignores its argument.
     */
    public static ProjectEngine getEditorEngine() {
        return getAppDirEngine();
    }

    public static QPackageManager getStorageEngine() {
        return getUserEngine();
    }

    public static QPackageManager getEngine() {
        return getUserEngine();
    }

    public static QEngine getEngine(String location) {
        return findEngine(location);
    }

    public static CacheEngine getLatestEngine() {
        return getContentEngine();
    }

    public static CacheEngine getContentUriEngine() {
        return getContentEngine();
    }

    public static CacheEngine getProviderEngine() {
        return getContentEngine();
    }

    /**
     * Each call builds a new loader rather than returning a shared one.
     */
    public static ImageLoader getIconResolver() {
        return createImageLoader();
    }

    public static ImageLoader getImageCache() {
        return createImageLoader();
    }

    public static void addGlobalStateListener(QEngine.EngineListener listener) {
        addEventListener(listener);
    }

    public static void removeGlobalStateListener(QEngine.EngineListener listener) {
        removeEventListener(listener);
    }

    public static PreferenceStore getPreferences() {
        return getStorage();
    }

    public static PreferenceStore getPreferences(String name) {
        return getStorage(name);
    }

    public static PreferenceStore getStore(String name) {
        return getStorage(name);
    }

    public PreferenceStore getPreferenceStore() {
        return createStorage();
    }

    public PreferenceStore getPreferenceStore(String name) {
        return getStorageItem(name);
    }

    public static String getInstallationId() {
        return getInstanceId();
    }

    public static long getFirstLaunchTime() {
        return getAppFilesTime();
    }

    public static QuasatroApp getInstance(Class clazz) {
        return instance;
    }


    /**
     * Computed once and then kept in the preference store under instanceId, so later calls return
     * the same value even though computeDeviceId could differ. Calls getInstance() directly, so
     * onCreate must have run.
     */
    public static String getInstanceId() {
        final PrefsHelper pref = getInstance().createStorage();
        String id = pref.getString3("instanceId");
        if (StringUtils.isEmpty(id)) {
            id = computeDeviceId();
            pref.putString("instanceId", id);
        }
        return id;
    }


    @Override
    protected abstract String getAppKey();


    /**
     * instance is assigned before super.onCreate, so the static getters already see it while the
     * superclass runs.
     */
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        // All Quasatro callbacks run on the main thread. A delay of zero or less posts without
        // delay, and release drops every pending callback of this handler.
        Quasatro.setDefaultRunnableDispatcher(new RunnableDispatcher() {
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void cancel(Runnable r) {
                handler.removeCallbacks(r);
            }

            @Override
            public void dispatch(Runnable r, int delay) {
                if (delay > 0)
                    handler.postDelayed(r, delay);
                else handler.post(r);
            }

            @Override
            public void release() {
                handler.removeCallbacksAndMessages(null);
            }
        });

        // File or scheme-less paths ending in / go to a directory system, reusing the project
        // engine's when it already uses DirectoryFileIoInterface. Other file paths go to a zip
        // system, reusing the user engine's when it uses ZipFileIoInterface. Document content URIs
        // get a separate document system when storage is legacy without override or the user
        // engine is not document-based, otherwise the user engine's. Other content URIs use the
        // content engine, raw the raw engine, assets the asset engine, and anything else gets
        // null.
        Quasatro.registerQSystemProvider(new QSystemProvider() {
            // Each is created on first need and reused for later lookups.
            QSystem zipSystem, directorySystem, documentSystem;

            @Override
            public QSystem getQSystem(String location) {
                final URI uri = QFileUtils.createURI(location);

                if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                    if (uri.getPath().endsWith("/")) {
                        if (getAppDirEngine().getSystem().getIoInterface() instanceof DirectoryFileIoInterface)
                            return getAppDirEngine().getSystem();

                        if (directorySystem == null)
                            directorySystem = new QSystem(new DirectoryFileIoInterface());

                        return directorySystem;
                    } else {
                        if (getUserEngine().getSystem().getIoInterface() instanceof ZipFileIoInterface)
                            return getUserEngine().getSystem();

                        if (zipSystem == null)
                            zipSystem = new QSystem(new ZipFileIO());

                        return zipSystem;
                    }
                } else if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                    if (DocumentsContract.isDocumentUri(instance, Uri.parse(location))) {
                        if (
                                (PermissionUtils.isLegacyStorage(getApplicationContext()) && !PermissionUtils.getLegacyOverride()) ||
                                        !(getUserEngine().getSystem().getIoInterface() instanceof DocumentZipIoInterface)) {

                            if (documentSystem == null)
                                documentSystem = new QSystem(new DocumentZipIoInterface(instance));

                            return documentSystem;
                        } else
                            return getUserEngine().getSystem();
                    } else
                        return getContentEngine().getSystem();
                } else if (uri.getScheme() != null && uri.getScheme().equals("raw"))
                    return getRawEngine().getSystem();
                else if (uri.getScheme() != null && uri.getScheme().equals("assets"))
                    return getAssetEngine().getSystem();

                return null;
            }

        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public PreferenceStore createStorage() {
        return new PreferenceStore(this);
    }

    /**
     * Builds a new PreferenceStore on every call and selects name within it.
     */
    public PreferenceStore getStorageItem(String name) {
        return createStorage().select(name);
    }


    public boolean isUserEngineLoaded() {
        return instance.userEngine != null;
    }


    public abstract String getPackageId();

    /**
     * Modification time of the installed APK file, or -1 when the file is missing or the lookup
     * throws; getInstallTime treats only values above zero as found.
     */
    private static long getDataDirTime() {
        long dataDirTime = -1;
        try {
            File mApkFile = PackageUtils.getPackageApkFile(instance, instance.getPackageName());
            dataDirTime = mApkFile.exists() ? mApkFile.lastModified() : -1;
        } catch (Exception e) {

        }

        return dataDirTime;
    }
}
