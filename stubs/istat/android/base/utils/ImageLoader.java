package istat.android.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import istat.android.base.memories.FileCache;
import istat.android.base.tools.Bitmaps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for istat.android.base's ImageLoader: loads images (drawable ids, files, content and http
 * uris, or whatever a ResourceConnectionHandler opens) into ImageViews off the main thread, with a
 * memory cache and an optional FileCache, and tells a LoadCallback how it went. A callback returning
 * true has handled that step itself.
 */
public class ImageLoader {

    public interface LoadCallback {
        boolean onLoad(PhotoToLoad photo);

        boolean onLoadSucceed(PhotoToLoad photo, Bitmap bitmap);

        boolean onLoadError(PhotoToLoad photo, Throwable error);

        void onLoadCompleted(PhotoToLoad photo, boolean success);
    }

    public interface ResourceConnectionHandler {
        InputStream onConnect(String uri) throws IOException;

        void onDisconnect(String uri, InputStream inputStream) throws IOException;
    }

    public static class PhotoToLoad {
        public final String url;
        public final ImageView imageView;

        public PhotoToLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }
    }

    public static class MemoryCache {
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        public Bitmap get(String key) {
            return key != null ? cache.get(key) : null;
        }

        public Bitmap put(String key, Bitmap bitmap) {
            return key != null && bitmap != null ? cache.put(key, bitmap) : null;
        }

        public Bitmap remove(String key) {
            return key != null ? cache.remove(key) : null;
        }

        public boolean contains(String key) {
            return get(key) != null;
        }

        public void clear() {
            cache.evictAll();
        }
    }

    /** Opens http(s) uris with HttpURLConnection, content/android.resource uris with the content resolver, else files. */
    public static final ResourceConnectionHandler DEFAULT_RESOURCE_CONNECTION_HANDLER = new ResourceConnectionHandler() {
        @Override
        public InputStream onConnect(String uri) throws IOException {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(true);
                return connection.getInputStream();
            }
            if (uri.startsWith("file://")) return new FileInputStream(Uri.parse(uri).getPath());
            return new FileInputStream(uri);
        }

        @Override
        public void onDisconnect(String uri, InputStream inputStream) throws IOException {
            if (inputStream != null) inputStream.close();
        }
    };

    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;
    public static final int QUALITY_ORIGINAL = 0;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final MemoryCache memoryCache = new MemoryCache();
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    private FileCache fileCache;
    private ResourceConnectionHandler resourceConnectionHandler = DEFAULT_RESOURCE_CONNECTION_HANDLER;
    private Bitmap progressBitmap, errorBitmap;
    private int progressRes, errorRes;
    private boolean useMemoryCache = true, useFileCache = true;
    private int imageQuality = QUALITY_ORIGINAL;
    private volatile boolean stopped;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public ImageLoader(Context context, int resIdOnLoading, int resIdOnError) {
        this(context);
        this.progressRes = resIdOnLoading;
        this.errorRes = resIdOnError;
    }

    public ImageLoader(Context context, Bitmap bitmapOnLoading, Bitmap bitmapOnError) {
        this(context);
        this.progressBitmap = bitmapOnLoading;
        this.errorBitmap = bitmapOnError;
    }

    public Context getContext() {
        return context;
    }

    public void setFileCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public void setResourceConnectionHandler(ResourceConnectionHandler resourceConnectionHandler) {
        this.resourceConnectionHandler = resourceConnectionHandler != null ? resourceConnectionHandler : DEFAULT_RESOURCE_CONNECTION_HANDLER;
    }

    public ResourceConnectionHandler getResourceConnectionHandler() {
        return resourceConnectionHandler;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public void clearCache() {
        memoryCache.clear();
        if (fileCache != null) fileCache.clear();
    }

    public void setUseMemoryCache(boolean useMemoryCache) {
        this.useMemoryCache = useMemoryCache;
    }

    public void setUseFileCache(boolean useFileCache) {
        this.useFileCache = useFileCache;
    }

    /** Largest side kept when decoding: 256 px for low, 512 for medium, 1024 for high, no limit for original. */
    public void setImageQuality(int quality) {
        this.imageQuality = quality;
    }

    /** Drops the results of the loads still running. */
    public void stop() {
        stopped = true;
        pending.clear();
    }

    /** The icon shown on error: a Bitmap, a drawable id, or null when none is set. */
    public Object getErrorIcon() {
        return errorBitmap != null ? errorBitmap : errorRes != 0 ? (Object) errorRes : null;
    }

    /** The icon shown while loading: a Bitmap, a drawable id, or null when none is set. */
    public Object getProgressIcon() {
        return progressBitmap != null ? progressBitmap : progressRes != 0 ? (Object) progressRes : null;
    }

    public void setErrorIcon(int res) {
        errorRes = res;
        errorBitmap = null;
    }

    public void setErrorIcon(Bitmap icon) {
        errorBitmap = icon;
    }

    public void setProgressIcon(int res) {
        progressRes = res;
        progressBitmap = null;
    }

    public void setProgressIcon(Bitmap icon) {
        progressBitmap = icon;
    }

    /** Loads the image without showing it anywhere; the callback gets the bitmap. */
    /**
     * The bitmap already cached for the url, in memory or else in the file cache; nothing is
     * fetched, so null when it is in neither.
     */
    public Bitmap getCachedBitmap(String url) {
        Bitmap bitmap = useMemoryCache ? memoryCache.get(url) : null;
        if (bitmap != null || fileCache == null || !useFileCache) return bitmap;
        try (InputStream in = fileCache.open(url)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void load(String url, LoadCallback callback) {
        displayImage(url, null, callback);
    }

    public void displayImage(int resId, ImageView imageView) {
        displayImage(String.valueOf(resId), imageView, null);
    }

    public void displayImage(int resId, ImageView imageView, LoadCallback callback) {
        displayImage(String.valueOf(resId), imageView, callback);
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, null);
    }

    public void displayImage(final String url, final ImageView imageView, final LoadCallback callback) {
        final PhotoToLoad photo = new PhotoToLoad(url, imageView);
        stopped = false;
        if (imageView != null) pending.put(imageView, url);
        Bitmap cached = useMemoryCache ? memoryCache.get(url) : null;
        if (cached != null) {
            deliver(photo, cached, null, callback);
            return;
        }
        if (callback == null || !callback.onLoad(photo)) showProgress(imageView);
        executor.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = loadBitmap(url);
                if (bitmap == null) error = new IOException("Not an image: " + url);
                else {
                    bitmap = scaled(bitmap);
                    if (useMemoryCache) memoryCache.put(url, bitmap);
                }
            } catch (Throwable e) {
                error = e;
            }
            final Bitmap b = bitmap;
            final Throwable err = error;
            if (!stopped) handler.post(() -> deliver(photo, b, err, callback));
        });
    }

    private Bitmap scaled(Bitmap bitmap) {
        int max = imageQuality == QUALITY_LOW ? 256 : imageQuality == QUALITY_MEDIUM ? 512 : imageQuality == QUALITY_HIGH ? 1024 : 0;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= 0 || side <= max) return bitmap;
        float ratio = max / (float) side;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private void deliver(PhotoToLoad photo, Bitmap bitmap, Throwable error, LoadCallback callback) {
        ImageView view = photo.imageView;
        if (view != null && photo.url != null && !photo.url.equals(pending.get(view))) return;
        boolean success = bitmap != null;
        if (success) {
            if ((callback == null || !callback.onLoadSucceed(photo, bitmap)) && view != null) view.setImageBitmap(bitmap);
        } else {
            if ((callback == null || !callback.onLoadError(photo, error)) && view != null) showError(view);
        }
        if (view != null) pending.remove(view);
        if (callback != null) callback.onLoadCompleted(photo, success);
    }

    private void showProgress(ImageView view) {
        if (view == null) return;
        if (progressBitmap != null) view.setImageBitmap(progressBitmap);
        else if (progressRes != 0) view.setImageResource(progressRes);
    }

    private void showError(ImageView view) {
        if (errorBitmap != null) view.setImageBitmap(errorBitmap);
        else if (errorRes != 0) view.setImageResource(errorRes);
    }

    /** Reads the image: a drawable for an all-digits url, the file cache when it holds the entry, else the connection handler. */
    protected Bitmap loadBitmap(String url) throws IOException {
        if (url == null || url.isEmpty()) throw new IOException("No image uri");
        if (android.text.TextUtils.isDigitsOnly(url)) {
            Drawable d = context.getResources().getDrawable(Integer.parseInt(url), context.getTheme());
            return Bitmaps.drawableToBitmap(d);
        }
        if (url.startsWith("content://") || url.startsWith("android.resource://")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(url))) {
                return BitmapFactory.decodeStream(in);
            }
        }
        FileCache fileCache = useFileCache ? this.fileCache : null;
        if (fileCache != null) {
            InputStream cached = fileCache.open(url);
            if (cached != null) {
                try (InputStream in = cached) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) return b;
                }
            }
        }
        InputStream in = resourceConnectionHandler.onConnect(url);
        try {
            if (fileCache != null && fileCache.getEntryFile(url) != null) {
                fileCache.put(url, in);
                try (InputStream again = fileCache.open(url)) {
                    return again != null ? BitmapFactory.decodeStream(again) : null;
                }
            }
            return BitmapFactory.decodeStream(in);
        } finally {
            resourceConnectionHandler.onDisconnect(url, in);
        }
    }
}
