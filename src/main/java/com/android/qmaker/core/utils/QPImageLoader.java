/*
 * Wraps a shared ImageLoader so images can be shown from URLs or from entries inside packages. The
 * constructor wires a FileCache named "picture" with an entry generator, ENTRY_GENERATOR by
 * default, and a QSystemResConnectionHandler that resolves package entries through the given
 * QSystem. Every displayImage overload ends in the four-argument String version, which joins a
 * relative file to its package as "packageUri#file" so the handler can split it back at the
 * fragment. garbage builds the same key to evict a bitmap from the memory cache, so the two key
 * rules must stay in step.
 */
package com.android.qmaker.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.memories.FileCache;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.interfaces.EntryGenerator;
import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

/**
 * This class manage Quasatro image loading and caching
 */
public class QPImageLoader {

    public static final EntryGenerator ENTRY_GENERATOR = new EntryGenerator() {

        @Override
        public String onGenerateEntry(String uri) {

            if (uri != null && uri.startsWith("http")) {
                return FileCache.DEFAULT_ENTRY_GENERATOR.onGenerateEntry(uri);
            }

            return null;
        }
    };

    Context context;
    ImageLoader imageLoader;
    QSystem system;
    FileCache fileCache;

    public QPImageLoader(Context context, QSystem system) {
        this(context, system, ENTRY_GENERATOR);
    }

    public QPImageLoader(Context context, QSystem system, EntryGenerator entryGenerator) {
        this.context = context;
        this.system = system;
        fileCache = FileCache.newCacheInstance(context, "picture");
        fileCache.setEntryGenerator(entryGenerator);
        // The two drawables are the starting icons; setErrorIcon and setProgressIcon below replace
        // them on the same loader.
        imageLoader = new ImageLoader(context, R.drawable.ic_action_dark_broken_image, R.drawable.ic_action_dark_image);
        imageLoader.setFileCache(fileCache);
        // Without this handler the loader could not open "packageUri#file" keys, because only the
        // QSystem can read a package entry.
        imageLoader.setResourceConnectionHandler(new QSystemResConnectionHandler(system));
    }

    public Context getContext() {
        return context;
    }

    public void displayImage(QPackage qpackage, String imgFile) {
        displayImage(qpackage, imgFile, null);
    }

    public void displayImage(QPackage qpackage, String imgFile, ImageView imageView) {
        displayImage(qpackage, imgFile, imageView, null);
    }

    /**
     * Unwraps the package to its URI string so package and string callers share one key format.
     */
    public synchronized void displayImage(QPackage qpackage, String imgFile, ImageView imageView, ImageLoader.LoadCallback loadCallback) {
        displayImage(qpackage.getUriString(), imgFile, imageView, loadCallback);
    }

    public void displayImage(String packageUri, String file) {
        displayImage(packageUri, file, null);
    }

    public void displayImage(String packageUri, String file, ImageView imageView) {
        displayImage(packageUri, file, imageView, null);
    }

    public synchronized void displayImage(String packageUri, String file, ImageView imageView, ImageLoader.LoadCallback loadCallback) {

        if (QFileUtils.createURI(file).getScheme() != null) {
            imageLoader.displayImage(file, imageView, loadCallback);
        } else
            imageLoader.displayImage(packageUri + "#" + file, imageView, loadCallback);

    }

    public void displayImage(String imageUri, ImageView imageView, ImageLoader.LoadCallback loadCallback) {
        imageLoader.displayImage(imageUri, imageView, loadCallback);
    }

    public void setErrorIcon(int res) {
        imageLoader.setErrorIcon(res);
    }

    public void setProgressIcon(int res) {
        imageLoader.setProgressIcon(res);
    }

    public void setErrorIcon(Bitmap icon) {
        imageLoader.setErrorIcon(icon);
    }

    public void setProgressIcon(Bitmap icon) {
        imageLoader.setProgressIcon(icon);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Evicts one bitmap from the memory cache and returns what remove gives back; a null or empty
     * file returns null without touching the cache.
     */
    public Bitmap garbage(QPackage packageUri, String file) {

        if (TextUtils.isEmpty(file)) {
            return null;
        }

        // Uses the same key rule as displayImage; with a null package a relative file falls back
        // to the bare file name as the key.
        if (QFileUtils.createURI(file).getScheme() == null && packageUri != null)
            return imageLoader.getMemoryCache().remove(packageUri.getUriString() + "#" + file);
        else
            return imageLoader.getMemoryCache().remove(file);
    }
}
