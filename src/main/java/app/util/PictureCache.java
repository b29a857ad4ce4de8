/*
 * Wraps an image loader whose disk cache is a file cache named "pictures" using the given key
 * mapper, and whose resources open through a UriResourceHandler for the given system. Pictures are
 * keyed by URI string: loadPictureFromUri, getBitmapFor and updateIcon use an absolute URI as it
 * is, and append a relative image name to a package's URI after '#'. The remaining setters and
 * getters pass straight to the loader or its caches.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.events2.ImageLoader;
import app.storage.FileMapper;
import app.util2.StringUtils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import config.DialogType;
import com.android.quasatro.core.memories.FileCache;
import app.mapping.KeyMapper;

import java.io.File;
import java.net.URI;

public class PictureCache {

    // Only http(s) keys are mapped; other keys get no mapping.
    public static final KeyMapper httpKeyResolver = new KeyMapper() {
        @Override
        public String map(String key) {
            // The prefix test admits https as well as any key that merely begins with the letters
            // http.
            if (key != null && key.startsWith("http"))
                return FileMapper.defaultMapper.map(key);
            return null;
        }
    };
    Context context;

    QSystem system;

    FileCache diskCache;

    ImageLoader imageLoader;

    public PictureCache(Context context, QSystem system, KeyMapper keyMapper) {
        this.context = context;
        this.system = system;
        diskCache = FileCache.open(context, "pictures");
        diskCache.setKeyMapper(keyMapper);
        imageLoader = new ImageLoader(context, DialogType.IMAGE_MEMORY_CACHE_SIZE, DialogType.IMAGE_DISK_CACHE_SIZE);
        imageLoader.setDiskCache(diskCache);
        // Package-relative keys such as "<base>#<name>" are opened by UriResourceHandler through
        // the system.
        imageLoader.setResourceHandler(new UriResourceHandler(system));
    }

    public void evict(QPackage.Section.Entry entry) {
        // The entry's disk-cache file is deleted when getFile returns one; otherwise there is
        // nothing to delete.
        File f = getFile(entry);
        if (f != null)
            f.delete();
        getBitmap(entry);
    }

    public synchronized void loadPicture(QPackage qp, String path, ImageView imageView, ImageLoader.ImageLoadListener callback) {
        // The package's URI string serves as the base for relative names.
        loadPictureFromUri(qp.getUriString(), path, imageView, callback);
    }

    public synchronized void loadPictureFromUri(String basePart, String imageName, ImageView imageView, ImageLoader.ImageLoadListener callback) {
        URI uri = QFileUtils.createURI(imageName);
        if (uri.getScheme() == null)
            imageLoader.loadImage(basePart + '#' + imageName, imageView, callback);
        else
            imageLoader.loadImage(imageName, imageView, callback);
    }

    public Bitmap getBitmap(QPackage.Section.Entry entry) {
        return imageLoader.getMemoryCache().get(entry.getUriString());
    }

    public Bitmap getBitmapFor(QPackage qp, String resourceUri) {
        // An empty resource URI yields null without touching the cache.
        if (StringUtils.isEmpty(resourceUri))
            return null;
        URI uri = QFileUtils.createURI(resourceUri);
        // A null package falls back to the bare resource URI as the key, even when it is relative.
        if (uri.getScheme() != null || qp == null)
            return imageLoader.getMemoryCache().get(resourceUri);
        else
            return imageLoader.getMemoryCache().get(qp.getUriString() + '#' + resourceUri);
    }

    public File getFile(QPackage.Section.Entry entry) {
        // Keyed by the entry's URI string, the same key getBitmap uses in memory.
        return diskCache.getFile(entry.getUriString());
    }

    public File getFileFor(QPackage qp, String resourceUri) {
        return getFileAt(qp.getUriString(), resourceUri);
    }

    public File getFileAt(String basePart, String imageName) {
        // Always joins with '#', even when imageName is absolute, unlike loadPictureFromUri.
        String resourceUri = basePart + '#' + imageName;
        return diskCache.getFile(resourceUri);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Drops the cached picture of the package's icon from memory and disk, so the next load reads
     * it again. A relative icon is keyed "<base>#<name>" as in loadPictureFromUri.
     */
    public void updateIcon(QPackage qp, String iconUri) {
        if (StringUtils.isEmpty(iconUri))
            return;
        URI uri = QFileUtils.createURI(iconUri);
        imageLoader.invalidate(uri.getScheme() == null ? qp.getUriString() + '#' + iconUri : iconUri);
    }

    public void bindIcon(QPackage qp, String iconUri) {
        // Same as updateIcon.
        updateIcon(qp, iconUri);
    }

    /**
     * Sizes go to the loader, which may differ from the DialogType sizes chosen at construction.
     */
    public void setMemoryCacheSize(int size) {
        imageLoader.setMemoryCacheSize(size);
    }

    public void setDiskCacheSize(int size) {
        imageLoader.setDiskCacheSize(size);
    }

    public ImageLoader getLoader() {
        return getImageLoader();
    }

    /**
     * Shown while a picture loads.
     */
    public void setPlaceholder(int resId) {
        getImageLoader().setPlaceholder(resId);
    }

    public void setPlaceholderDrawable(int resId) {
        // Same as setPlaceholder.
        setPlaceholder(resId);
    }

    public void setLoadingImage(int resId) {
        // Same as setPlaceholder.
        setPlaceholder(resId);
    }

    /**
     * Shown when a picture can't be loaded.
     */
    public void setErrorImage(int resId) {
        getImageLoader().setErrorImage(resId);
    }

    public void setErrorDrawable(int resId) {
        // Same as setErrorImage.
        setErrorImage(resId);
    }
}
