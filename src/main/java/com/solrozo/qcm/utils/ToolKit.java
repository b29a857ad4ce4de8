/*
 * Static Android helpers for a quiz app. They build share and mail intents, compare two package
 * lists by summary text, and turn storage paths into readable labels. They add or remove
 * home-screen shortcuts that open PreviewerActivity, open folders with a fallback, launch another
 * app or its store page, send a launcher badge broadcast and look up resource ids by name. No
 * state is kept between calls. The shortcut add and remove paths both get their launch intent from
 * createViewerIntent, so the launcher sees the same intent in both.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;
import istat.android.network.utils.Connectivity;
import istat.android.network.utils.ToolKits;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

public class ToolKit {

    /**
     * Only text extras are sent, but the type is application/octet-stream, so the chooser lists
     * the targets that accept that type. The link is ShareHelper.APP_URL followed by this app's
     * package name.
     */
    public static void shareGoogleLink(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_SUBJECT, "QcmMaker");
        i.putExtra(Intent.EXTRA_TEXT, "Essayer l'application QcmMaker téléchargeable sur le Playstore: " + ShareHelper.APP_URL + context.getPackageName());
        context.startActivity(Intent.createChooser(i, "Partager avec"));
    }

    /**
     * Each part is URI-encoded, so spaces or an ampersand in the text cannot split the query. The
     * body is added only inside the subject branch, so a message with a null subject is not sent.
     * ACTION_SENDTO throws ActivityNotFoundException when no app handles mailto.
     */
    public static  void sendEmail(Activity activity, String address, String subject, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append("mailto:" + Uri.encode(address));
        if (subject != null) {
            builder.append("?subject=" + Uri.encode(subject));
            if (message != null) {
                builder.append("&body="+Uri.encode(message));
            }
        }
        android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(builder.toString()));
        activity.startActivity(emailIntent);
    }

    /**
     * Returns true when the lists differ. If either list is null, even both, the result is true.
     * The same instance gives false. An empty source gives true even if dest is also empty.
     * Otherwise summaries are compared pairwise by index as strings, so order counts: [a, b]
     * against [b, a] gives true.
     */
    public static <T extends QPackage, Y extends QPackage> boolean hasDiff(List<T>source, List<Y>dest){
        if(source == null || dest == null)
            return true;
        if(source == dest)
            return false;
        if(source.size() == 0 || source.size() != dest.size())
            return true;

        for(int i=0;i<source.size();i++){
            boolean eq = source.get(i).getSummary().toString().equals(dest.get(i).getSummary().toString());
            if(!eq)
                return true;
        }

        return false;
    }

    /**
     * Returns null for a null package. Otherwise it labels the path part of the package URI.
     */
    public static String getHumanFileLocation(Context context, QPackage qPackage){
        if(qPackage == null)
            return null;
        return getHumanFileLocation(context, QFileUtils.createURI(qPackage.getUriString()).getPath());
    }

    /**
     * Each storage root found in the path is swapped for a label. A root containing "emulated"
     * becomes the phone-memory string; any other becomes "SDCard". Example:
     * "/storage/emulated/0/qcm/a.qcm" with root "/storage/emulated/0" gives "<phone
     * memory>/qcm/a.qcm". The match uses contains, not a prefix test. An empty path, or a null or
     * empty storage list, returns the input unchanged.
     */
    public static String getHumanFileLocation(Context context, String uri){

        if(TextUtils.isEmpty(uri))
            return uri;

        List<File> list = QcmMaker.reader().getStorageList();
        if(list == null || list.isEmpty())
            return uri;
        for(File f : list) {
            if (uri.contains(f.getAbsolutePath())) {
                uri = uri.replace(f.getAbsolutePath(), f.getAbsolutePath().contains("emulated") ? context.getString(R.string.txt_phone_memory) : "SDCard");
            }
        }

        return uri;
    }

    /**
     * Sends the legacy launcher uninstall broadcast. True only means the broadcast went out, not
     * that a launcher removed anything; false comes only from an exception, such as a null
     * package.
     */
    public static boolean removeShortcut(Context context, QPackage qPackage) {
        try {

            // The intent is built by createViewerIntent, the same as when the shortcut was added.
            Intent shortcutIntent = createViewerIntent(context, qPackage);


            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // The name must equal the short label given when pinning, so both use the linearized
            // title.
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.linearized(qPackage.getSummary().getTitle()));
            intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(intent);

            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    public static boolean addShortcut(Context context, QPackage qPackage){
        return addShortcut(context, qPackage, null);
    }

    /**
     * A file or schemeless URI becomes a content URI under authority "<package>.provider" through
     * FileProvider. That call throws if the file lies outside the provider's configured paths.
     * URIs with other schemes pass through as they are. The boolean extra marks the launch as
     * coming from a shortcut.
     */
    private static Intent createViewerIntent(Context context, QPackage qPackage){
        String authority = context.getPackageName();
        Uri fileUri = Uri.parse(qPackage.getUriString());
        boolean needFileProvider = fileUri.getScheme() == null || fileUri.getScheme().equals("file");

        if(needFileProvider){
            File fileToShare = new File(Uri.parse(qPackage.getUriString()).getPath());
            fileUri = FileProvider.getUriForFile(context, authority + ".provider", fileToShare);
        }

        Intent shortcutIntent = new Intent(context, PreviewerActivity.class);
        shortcutIntent.putExtra("from_shortcut", true);
        shortcutIntent.setData(fileUri);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        return shortcutIntent;
    }

    /**
     * Icon lookup order: the cache of the given loader, or of a fresh resource loader; then a
     * fresh resource loader's cache; then a direct decode of the icon entry, for local URIs only.
     * Without a bitmap the app's qcm_icon is used. The result of requestPinShortcut is ignored, so
     * true means the request was made. Any exception returns false.
     */
    public static boolean addShortcut(Context context, QPackage qPackage, ImageLoader imgLoader) {
        try {
            Intent shortcutIntent = createViewerIntent(context, qPackage);
            QPackage.Section.Entry icon = qPackage.getResource().getIconEntry();
            Bitmap iconBitmap = icon != null ? ((imgLoader == null ? QcmMaker.reader().newResImageLoader(qPackage) : imgLoader).getCachedBitmap(icon.getUriString()))  : null;

            if(icon != null) {

               URI iconUri = icon.getURI();


                // Runs when the caller's loader had nothing cached, trying the package's own
                // resource loader instead.
                if(iconBitmap == null)
                    iconBitmap = QcmMaker.reader().newResImageLoader(qPackage).getCachedBitmap(icon.getUriString());

               // Only icons with no scheme or a file scheme are read from the package stream;
               // remote icons fall back to the default resource.
               if(iconBitmap == null && (ToolKits.Text.isEmpty(iconUri.getScheme()) || iconUri.getScheme().equals("file"))) {
                    try (InputStream iconStream = qPackage.getResource().getIconEntry().openInputStream()) {
                        iconBitmap = BitmapFactory.decodeStream(iconStream);
                    }
               }

                // getDimension returns pixels, so iconDp holds pixels, truncated by the cast; the
                // bitmap is scaled to a square of that size.
                int iconDp = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);

                if(iconBitmap != null)
                    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconDp, iconDp, true);
            }

            // The package URI string is the shortcut id, so pinning the same package again reuses
            // that id.
            ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, qPackage.getUriString());
            shortcutBuilder
                    .setIntent(shortcutIntent)
                    .setShortLabel(TextUtils.linearized(qPackage.getSummary().getTitle()))
                    .setIcon(iconBitmap != null ? IconCompat.createWithBitmap(iconBitmap) : IconCompat.createWithResource(context, R.drawable.qcm_icon));

            ShortcutInfoCompat shortcutInfoCompat = shortcutBuilder.build();
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfoCompat, null);
            return true;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The builder first gets the default icon. When the summary has an icon URI, the image is
     * loaded and swaps in only on success. Pinning and the listener call happen in
     * onLoadCompleted, so a failed load still pins with the default icon. The listener always
     * receives true, and this bitmap is not scaled.
     */
    public static void addShortcut(Context context, QPackage qPackage, ImageLoader imgLoader, CompletionListener<Boolean> listener) {
        Intent shortcutIntent = createViewerIntent(context, qPackage);

        ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, qPackage.getUriString());
        shortcutBuilder
                .setIntent(shortcutIntent)
                .setShortLabel(TextUtils.linearized(qPackage.getSummary().getTitle()))
                .setIcon(IconCompat.createWithResource(context, R.drawable.qcm_icon));

        String packageIconUri = qPackage.getSummary().getIconUri();
        Runnable defaultTask = new Runnable() { @Override public void run() {
            ShortcutManagerCompat.requestPinShortcut(context, shortcutBuilder.build(), null);
            if(listener != null)
                listener.onComplete(true);
        }};

        if(!TextUtils.isEmpty(packageIconUri)){
             (imgLoader == null ? QcmMaker.reader().newResImageLoader(qPackage) : imgLoader).load(packageIconUri, new ImageLoader.LoadCallback() {
                 @Override
                 public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
                     return false;
                 }

                 @Override
                 public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap bitmap) {
                     if(bitmap != null)
                         shortcutBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
                     return false;
                 }

                 @Override
                 public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable error) {
                     return false;
                 }

                 @Override
                 public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean isAllCompleted) {
                     defaultTask.run();
                 }
             });
        }
        else {
            defaultTask.run();
        }
    }

    /**
     * Short-circuit: the any-type attempt runs only when no activity handles the folder type.
     */
    public static final boolean openDirectoryBrowser(Context context, String uri){
        return tryToOpenDirectoryBrowserResourceFolder(context, uri) || tryToOpenDirectoryBrowserAll(context, uri);
    }

    /**
     * Checking resolveActivityInfo first avoids ActivityNotFoundException; false means nothing was
     * started.
     */
    public static final boolean tryToOpenDirectoryBrowserResourceFolder(Context context, String uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), "resource/folder");
        boolean canOpen = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
        if(canOpen)
            context.startActivity(intent);
        return canOpen;
    }

    public static final boolean tryToOpenDirectoryBrowserAll(Context context, String uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), "*/*");
        boolean canOpen = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
        if(canOpen)
            context.startActivity(intent);
        return canOpen;
    }

    /**
     * Uses the storage access framework's open-document action with the directory MIME type, under
     * the same check-then-start rule as the other two.
     */
    public static final boolean tryToOpenDirectoryBrowserDocumentMimeType(Context context, String uri){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setDataAndType(Uri.parse(uri), DocumentsContract.Document.MIME_TYPE_DIR);
        boolean canOpen = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
        if(canOpen)
            context.startActivity(intent);
        return canOpen;
    }

    /**
     * If the app has no launch intent, opens its store details page instead; with no store app
     * either, startActivity throws the declared ActivityNotFoundException. NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void startApplication(Context context, String packageName) throws ActivityNotFoundException {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    public static boolean isNetworkConnected(Context context) {
        return Connectivity.isConnected(context);
    }

    /**
     * Nothing is sent when this app has no launcher activity; the count is passed on without range
     * checks.
     */
    public static void applyLauncherBadge(Context context, int count){
        String launcherClassName = ToolKit.getLauncherClassName(context);
        if (launcherClassName == null)
            return;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);

        context.sendBroadcast(intent);
    }

    /**
     * Scans every launcher activity and returns the class name of the first one whose package
     * matches this app's, ignoring case; null if none does.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Reads a static int field by reflection, for example from a generated R.drawable class; the
     * object argument is ignored for static fields. A missing, non-static or non-int field returns
     * -1.
     */
    public static  int getResourceId(String pVariableName, Class<?> pClass)  {
        try
        {
            Field field = pClass.getDeclaredField(pVariableName);
            return field.getInt(field);
        }
        catch (Exception e)  {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Splits "pkg.R.type.name" or "R.type.name". For "com.x.R.drawable.icon" the first split gives
     * ["com.x", "drawable.icon"], so the type is drawable and the name is icon. For "R.string.app"
     * the package part is empty and this app's package is used. Input without "R." throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getResourceId(Context context, String resId){
        String[] elems = resId.split("\\.?R\\.");
        String pkg = elems[0];
        elems = elems[1].split("\\.");
        String type = elems[0];
        String name = elems[1];

        return getResourceId(context, android.text.TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg, type, name);
    }

    /**
     * getIdentifier returns 0 when no such resource exists; -1 comes only from an exception.
     */
    public static int getResourceId(Context context, String pkg, String type, String name){
        try {
            return context.getResources().getIdentifier(name, type, pkg);
        }
        catch (Exception e)  {
            e.printStackTrace();
            return -1;
        }

    }

}
