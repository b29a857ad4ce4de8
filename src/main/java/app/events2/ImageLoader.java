/*
 * Every load goes through load(uri, view, listener): it records in pending the uri the view now
 * wants, answers at once from the memory cache, or else shows the placeholder and hands the read
 * to a shared three-thread pool, whose result is posted back to the main thread. readBitmap takes
 * the disk cache file when one exists, otherwise opens the uri, copying it to disk first when a
 * FileMapper is set. Decoding reads the bounds first and samples down by powers of two against
 * size. deliverSuccess and deliverFailure check isCurrent, so a result for a view since given
 * another uri is dropped.
 */
package app.events2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.storage.FileMapper;

/**
 * Loads pictures (files, content and http uris, resource ids, or whatever a ResourceHandler
 * opens) off the main thread into ImageViews, decoded down to a maximum size, with a memory cache
 * and an optional disk cache. A listener is told of each step; a listener method returning true
 * has handled that step itself, so the loader leaves the view alone.
 */
public class ImageLoader {
    /**
     * Longest side, in pixels, at which sampleSize starts halving; also what setSize stores for
     * zero, negative values or OPTION_LOAD_DIMENS_FILL_MAX_SIZED.
     */
    public static final int DEFAULT_SIZE = 1024;
    public static final int THUMBNAIL_SIZE = 192;
    /**
     * Target size that keeps the full picture, bounded only by DEFAULT_SIZE.
     */
    public static final int OPTION_LOAD_DIMENS_FILL_MAX_SIZED = -1;
    public static final int DISPLAY_MODE_ICON = 1;
    public static final int DISPLAY_MODE_PROFILE = 2;

    /**
     * The uri being loaded and the view it goes to (null when the picture is only fetched).
     */
    public static class ImageLoadTarget {
        public final String uri;
        public final String source;
        public final String text;
        public final ImageView view;
        public final ImageView imageView;

        /**
         * The two arguments fill all five fields: uri, source and text hold the uri, view and
         * imageView the view, so code reading any of these names sees the same value.
         */
        public ImageLoadTarget(String uri, ImageView view) {
            this.uri = uri;
            this.source = uri;
            this.text = uri;
            this.view = view;
            this.imageView = view;
        }
    }

    /**
     * Each step has one method that the loader calls; the other names of that step are reached
     * through it, so an implementation overrides whichever name it uses.
     */
    public interface ImageLoadListener {
        /**
         * The loader calls only this start method; by default it passes through onLoadStarting to
         * onStart, which returns false, so load still sets the placeholder.
         */
        default boolean onLoadStarted(ImageLoadTarget target) {
            return onLoadStarting(target);
        }

        default boolean onLoadStarting(ImageLoadTarget target) {
            return onStart(target);
        }

        default boolean onStart(ImageLoadTarget target) {
            return false;
        }

        /**
         * deliverSuccess calls only this one; by default it passes through five more names to
         * onResourceReady, which returns false, so the bitmap is set on the view. Overriding one
         * of them to return true keeps the view untouched.
         */
        default boolean onBitmapLoaded(ImageLoadTarget target, Bitmap bitmap) {
            return onLoadSucceed(target, bitmap);
        }

        default boolean onLoadSucceed(ImageLoadTarget target, Bitmap bitmap) {
            return onLoadSucceeded(target, bitmap);
        }

        default boolean onLoadSucceeded(ImageLoadTarget target, Bitmap bitmap) {
            return onLoaded(target, bitmap);
        }

        default boolean onLoaded(ImageLoadTarget target, Bitmap bitmap) {
            return onBitmapReady(target, bitmap);
        }

        default boolean onBitmapReady(ImageLoadTarget target, Bitmap bitmap) {
            return onResourceReady(target, bitmap);
        }

        default boolean onResourceReady(ImageLoadTarget target, Bitmap bitmap) {
            return false;
        }

        /**
         * Returning true keeps deliverFailure from setting the fallback image; onComplete and
         * onLoadProgress are still called.
         */
        default boolean onLoadFailed(ImageLoadTarget target, Throwable error) {
            return false;
        }

        /**
         * Called after a picture was shown, telling whether it came from the memory cache.
         */
        default void onLoadCompleted(ImageLoadTarget target, boolean fromMemoryCache) {
        }

        /**
         * Called at the end of every load, telling whether it succeeded.
         */
        default void onComplete(ImageLoadTarget target, boolean success) {
        }

        /**
         * Called with true when a load starts and with false when it ends.
         */
        default void onLoadProgress(ImageLoadTarget target, boolean loading) {
        }
    }

    /**
     * Opens and closes the stream of a uri. Each step has two names; an implementation overrides
     * either, and by default http(s) uris, file uris and plain paths are opened.
     */
    public interface ResourceHandler {
        /**
         * The loader calls only openStream and closeStream; their defaults go through
         * openInputStream and closeInputStream to DefaultResourceHandler.
         */
        default InputStream openStream(String uri) throws IOException {
            return openInputStream(uri);
        }

        default InputStream openInputStream(String uri) throws IOException {
            return DefaultResourceHandler.openInputStream(uri);
        }

        default void closeStream(String uri, InputStream stream) throws IOException {
            closeInputStream(uri, stream);
        }

        default void closeInputStream(String uri, InputStream stream) throws IOException {
            DefaultResourceHandler.closeInputStream(uri, stream);
        }
    }

    /**
     * Opens http(s) uris, file uris and plain paths.
     */
    public static final class DefaultResourceHandler {
        private DefaultResourceHandler() {
        }

        public static InputStream openInputStream(String uri) throws IOException {
            if (uri == null)
                throw new IOException("No uri given");
            // Both timeouts are 30 seconds. For an error status such as 404, getInputStream
            // throws, and the exception reaches deliverFailure through the catch in load.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                return connection.getInputStream();
            }
            // For a file uri only its path part is opened, with percent-escapes decoded by Uri;
            // any other text is taken as a plain file path, so an unrecognised scheme fails when
            // the file cannot be found.
            if (uri.startsWith("file:"))
                return new FileInputStream(new File(Uri.parse(uri).getPath()));
            return new FileInputStream(new File(uri));
        }

        public static void closeInputStream(String uri, InputStream stream) throws IOException {
            if (stream != null)
                stream.close();
        }
    }

    /**
     * This exact object matters: open and close send content and android.resource uris to the
     * ContentResolver only while resourceHandler is this instance.
     */
    public static final ResourceHandler defaultResourceHandler = new ResourceHandler() {
    };
    /**
     * Same instance under a second name, so it passes the same identity check.
     */
    public static final ResourceHandler defaultHandler = defaultResourceHandler;

    /**
     * Bitmaps kept in memory by key, the least recently used dropped first.
     */
    public static class BitmapCache {
        final LruCache<String, Bitmap> cache;

        /**
         * sizeOf is not overridden, so LruCache counts entries and maxSize is a number of bitmaps;
         * Math.max keeps a zero or negative count from making the LruCache constructor throw.
         */
        BitmapCache(int maxSize) {
            cache = new LruCache<>(Math.max(1, maxSize));
        }

        public Bitmap get(String key) {
            return key == null ? null : cache.get(key);
        }

        public Bitmap put(String key, Bitmap bitmap) {
            if (key == null || bitmap == null)
                return null;
            // Returns the bitmap that was stored under that key before, or null.
            return cache.put(key, bitmap);
        }

        public Bitmap remove(String key) {
            return key == null ? null : cache.remove(key);
        }

        public Bitmap invalidate(String key) {
            return remove(key);
        }

        public boolean contains(String key) {
            // Goes through get, so checking a key also marks it as recently used.
            return get(key) != null;
        }

        /**
         * Forgets the bitmap kept for that key, so the picture is read again on its next load.
         */
        public void remember(String key) {
            remove(key);
        }

        /**
         * Returns the bitmap passed in, even when a null key or bitmap left nothing stored.
         */
        public Object rememberBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
            return bitmap;
        }

        public void clear() {
            cache.evictAll();
        }
    }

    /**
     * One pool for all loaders: at most three pictures are read at once, and later loads wait in a
     * queue in the order they were submitted.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    final Context context;
    /**
     * Results are posted to the main thread, the only place the views are touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each view to the uri it last asked for; weak keys keep the map from holding views
     * alive.
     */
    final Map<ImageView, String> pending = new WeakHashMap<>();
    BitmapCache memoryCache;
    FileMapper fileMapper;
    ResourceHandler resourceHandler = defaultResourceHandler;
    int size = DEFAULT_SIZE;
    int placeholder = 0;
    int fallback = 0;
    int displayMode = DISPLAY_MODE_ICON;
    int quality = 100;
    int diskCacheSize;
    /**
     * When false, load neither reads nor writes the memory cache and readBitmap skips the disk
     * cache.
     */
    boolean cachingEnabled = true;
    boolean fadeEnabled;
    boolean cropEnabled;

    public ImageLoader(Context context) {
        // Keeps up to 32 bitmaps in memory.
        this(context, 32, 0);
    }

    /**
     * @param memoryCacheSize number of bitmaps kept in memory
     * @param diskCacheSize   kept for reference; the disk cache is the FileMapper given
     */
    public ImageLoader(Context context, int memoryCacheSize, int diskCacheSize) {
        this.context = context;
        this.memoryCache = new BitmapCache(memoryCacheSize);
        this.diskCacheSize = diskCacheSize;
    }

    public Context getContext() {
        return context;
    }

    // ---- settings

    public void setSize(int size) {
        // setSize(-1) and setSize(0) store 1024; setSize(300) stores 300, so size is always
        // positive after this.
        this.size = size == OPTION_LOAD_DIMENS_FILL_MAX_SIZED || size <= 0 ? DEFAULT_SIZE : size;
    }

    public void setImageSize(int size) {
        setSize(size);
    }

    /**
     * Only one limit is kept, so a target width bounds the height as well.
     */
    public void setTargetWidth(int width) {
        setSize(width);
    }

    public void setTargetSize(int size) {
        setSize(size);
    }

    public int getSize() {
        return size;
    }

    public void setPlaceholder(int resId) {
        placeholder = resId;
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public void setFallback(int resId) {
        fallback = resId;
    }

    public int getFallback() {
        return fallback;
    }

    public void setErrorImage(int resId) {
        setFallback(resId);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setAnimated(boolean enabled) {
        setFadeEnabled(enabled);
    }

    public void setAnimationEnabled(boolean enabled) {
        setFadeEnabled(enabled);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public void setMemoryCacheSize(int count) {
        BitmapCache old = memoryCache;
        memoryCache = new BitmapCache(count);
        // snapshot lists entries from least to most recently used, so the order carries over, and
        // when the new count is smaller the oldest entries are evicted as newer ones are added.
        for (Map.Entry<String, Bitmap> entry : old.cache.snapshot().entrySet())
            memoryCache.put(entry.getKey(), entry.getValue());
    }

    public void setDiskCacheSize(int size) {
        diskCacheSize = size;
    }

    public void setResourceHandler(ResourceHandler handler) {
        // A null handler restores the default, so resourceHandler is never null.
        this.resourceHandler = handler == null ? defaultResourceHandler : handler;
    }

    public ResourceHandler getResourceHandler() {
        return resourceHandler;
    }

    public void setFileMapper(FileMapper fileMapper) {
        this.fileMapper = fileMapper;
    }

    public FileMapper getFileMapper() {
        return fileMapper;
    }

    public void setDiskCache(FileMapper diskCache) {
        setFileMapper(diskCache);
    }

    public FileMapper getDiskCache() {
        return fileMapper;
    }

    public FileMapper getStorage() {
        return fileMapper;
    }

    public BitmapCache getMemoryCache() {
        return memoryCache;
    }

    public BitmapCache getBitmapCache() {
        return memoryCache;
    }

    public BitmapCache getCache() {
        return memoryCache;
    }

    public BitmapCache getPictureCache() {
        return memoryCache;
    }

    public Bitmap getBitmap(String uri) {
        return memoryCache.get(uri);
    }

    /**
     * Drops the picture of that uri from memory and disk, so the next load reads it again.
     */
    public void invalidate(String uri) {
        memoryCache.remove(uri);
        if (fileMapper != null)
            fileMapper.remove(uri);
    }

    /**
     * Only the memory cache is emptied; disk cache files stay and readBitmap decodes them again.
     */
    public void clear() {
        memoryCache.clear();
    }

    // ---- loading

    public void load(String uri, ImageView view) {
        load(uri, view, null);
    }

    /**
     * With no view nothing goes into pending, isCurrent always passes, and the result reaches only
     * the listener.
     */
    public void load(String uri, ImageLoadListener listener) {
        load(uri, null, listener);
    }

    public void loadImage(String uri, ImageView view, ImageLoadListener listener) {
        load(uri, view, listener);
    }

    public void loadImage(String uri, ImageLoadListener listener) {
        load(uri, null, listener);
    }

    public void loadUrl(String uri, ImageView view, ImageLoadListener listener) {
        load(uri, view, listener);
    }

    public void display(String uri, ImageView view) {
        load(uri, view, null);
    }

    public void displayImage(String uri, ImageView view) {
        load(uri, view, null);
    }

    public void displayImage(String uri, ImageView view, ImageLoadListener listener) {
        load(uri, view, listener);
    }

    public void fetch(String uri, ImageLoadListener listener) {
        load(uri, null, listener);
    }

    /**
     * Shows a drawable resource; a resource that is not a bitmap is set on the view as it is.
     */
    public void loadResource(int resId, ImageView view, ImageLoadListener listener) {
        // The target's uri is the id written in decimal, so id 42 becomes "42".
        ImageLoadTarget target = new ImageLoadTarget(String.valueOf(resId), view);
        if (view != null)
            synchronized (pending) {
                // With the view's entry removed, an earlier load still running for it fails
                // isCurrent when it finishes, since a missing entry matches only a null uri.
                pending.remove(view);
            }
        if (listener != null) {
            listener.onLoadProgress(target, true);
            listener.onLoadStarted(target);
        }
        // Decoded on the calling thread without sampling or caching; decodeResource returns null
        // for a resource that is not a bitmap, such as a vector or shape drawable.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            deliverSuccess(target, bitmap, listener, true);
        } else {
            // A non-bitmap resource is set on the view directly and reported as a success;
            // onBitmapLoaded is not called.
            if (view != null)
                view.setImageResource(resId);
            if (listener != null) {
                listener.onComplete(target, true);
                listener.onLoadProgress(target, false);
            }
        }
    }

    public void load(final String uri, final ImageView view, final ImageLoadListener listener) {
        final ImageLoadTarget target = new ImageLoadTarget(uri, view);
        if (view != null)
            synchronized (pending) {
                // Recording the uri first makes it what this view wants now; an earlier load for
                // the same view then finds another uri in isCurrent and is dropped.
                pending.put(view, uri);
            }
        if (listener != null)
            listener.onLoadProgress(target, true);
        // The listener's answer only decides whether the placeholder is set; onLoadStarted is
        // called even when the picture then comes from the cache.
        boolean handled = listener != null && listener.onLoadStarted(target);
        Bitmap cached = cachingEnabled ? memoryCache.get(uri) : null;
        if (cached != null) {
            // A memory hit is delivered on the calling thread before load returns, with fromMemory
            // true.
            deliverSuccess(target, cached, listener, true);
            return;
        }
        if (!handled && view != null && placeholder != 0)
            view.setImageResource(placeholder);
        // A null or empty uri fails synchronously after the placeholder; the fallback then
        // replaces it unless onLoadFailed returns true.
        if (uri == null || uri.isEmpty()) {
            deliverFailure(target, new IOException("No uri given"), listener);
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                Bitmap bitmap = readBitmap(uri);
                if (bitmap == null)
                    throw new IOException("Unable to decode the picture: " + uri);
                // The bitmap is cached even when the view has since moved on, so a later load of
                // that uri is a memory hit.
                if (cachingEnabled)
                    memoryCache.put(uri, bitmap);
                handler.post(() -> deliverSuccess(target, bitmap, listener, false));
            } catch (Throwable e) {
                // Catching Throwable also sends errors such as OutOfMemoryError during decoding to
                // deliverFailure.
                handler.post(() -> deliverFailure(target, e, listener));
            }
        });
    }

    private boolean isCurrent(ImageLoadTarget target) {
        if (target.view == null)
            return true;
        synchronized (pending) {
            String wanted = pending.get(target.view);
            // A load without a view is always delivered. Otherwise the target must carry the uri
            // the view last asked for: with pending holding view→"b", a finished load of "a" is
            // dropped; a missing entry matches only a null uri.
            return wanted == null ? target.uri == null : wanted.equals(target.uri);
        }
    }

    private void deliverSuccess(ImageLoadTarget target, Bitmap bitmap, ImageLoadListener listener, boolean fromMemory) {
        if (!isCurrent(target))
            return;
        // Callbacks after the view is set run in the order onLoadCompleted, onComplete,
        // onLoadProgress(false).
        boolean handled = listener != null && listener.onBitmapLoaded(target, bitmap);
        if (!handled && target.view != null)
            target.view.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onLoadCompleted(target, fromMemory);
            listener.onComplete(target, true);
            listener.onLoadProgress(target, false);
        }
    }

    private void deliverFailure(ImageLoadTarget target, Throwable error, ImageLoadListener listener) {
        if (!isCurrent(target))
            return;
        boolean handled = listener != null && listener.onLoadFailed(target, error);
        if (!handled && target.view != null && fallback != 0)
            target.view.setImageResource(fallback);
        if (listener != null) {
            listener.onComplete(target, false);
            listener.onLoadProgress(target, false);
        }
    }

    /**
     * Reads from the disk cache when the uri has a file there; otherwise opens the uri, storing a
     * copy in the disk cache first when there is one.
     */
    Bitmap readBitmap(String uri) throws IOException {
        // A null file from resolveFile is treated as no disk copy for this uri.
        File cacheFile = cachingEnabled && fileMapper != null ? fileMapper.resolveFile(uri) : null;
        // A zero-length file counts as absent, so the uri is opened again.
        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0)
            return decodeFile(cacheFile);
        InputStream stream = open(uri);
        if (stream == null)
            throw new IOException("Unable to open: " + uri);
        try {
            // Copying to the file first lets decodeFile read it twice, bounds and then pixels,
            // which one pass over a stream could not.
            if (cacheFile != null) {
                File parent = cacheFile.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                try (OutputStream out = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                return decodeFile(cacheFile);
            }
            // Without a disk cache, decodeStream buffers the whole stream in memory for the same
            // two-pass decode.
            return decodeStream(stream);
        } finally {
            // Runs even when copying or decoding throws, and close takes the same path that open
            // used.
            close(uri, stream);
        }
    }

    private InputStream open(String uri) throws IOException {
        String scheme = Uri.parse(uri).getScheme();
        // Content and android.resource uris go to the ContentResolver only while the default
        // handler is set; a custom handler receives every uri, those schemes included.
        if (resourceHandler == defaultResourceHandler && (ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)))
            return context.getContentResolver().openInputStream(Uri.parse(uri));
        return resourceHandler.openStream(uri);
    }

    private void close(String uri, InputStream stream) throws IOException {
        String scheme = Uri.parse(uri).getScheme();
        // Mirrors open, so each stream is closed by whichever side opened it.
        if (resourceHandler == defaultResourceHandler && (ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)))
            stream.close();
        else
            resourceHandler.closeStream(uri, stream);
    }

    private Bitmap decodeFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are read and no pixels are
        // allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A fresh Options object leaves inJustDecodeBounds off, so this pass returns the sampled
        // bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private Bitmap decodeStream(InputStream stream) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For bytes that are not a picture the bounds stay -1, sampleSize returns 1 and the decode
        // returns null, which load turns into an IOException.
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private int sampleSize(int width, int height) {
        int sample = 1;
        int max = size > 0 ? size : DEFAULT_SIZE;
        // Doubles sample while one more halving still leaves a side of at least max: 4000×3000
        // with max 1024 stops at sample 2, since 4000/4 = 1000 and 3000/4 = 750 are below 1024,
        // giving 2000×1500.
        while (width / (sample * 2) >= max || height / (sample * 2) >= max)
            sample *= 2;
        return sample;
    }
}
