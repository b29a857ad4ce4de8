/*
 * Static helpers for a quiz-package app on Android: they turn package URIs into readable paths,
 * HTML links, document URIs and home-screen shortcuts, and try to open folders or owning apps
 * through a cascade of intents. They also parse ISO-8601-style periods into year/month/day
 * triplets and durations, and answer device questions such as country, store and Play services
 * availability. Folder opening runs canOpenFolderPath through openDirectoryChooser and
 * openFolderView, and path display runs getDisplayPath and then toDisplayPath. No mutable state is
 * shared; the compiled period pattern is the only field.
 */
package com.solrozo.qcm.utils;

import network.ConnectionInfo;

import app.core.QuasatroApp;

import app.callback.Callback2;

import app.util.DocumentFileUtils;
import app.util.FileUtils2;
import app.util.Triplet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import app.engine.WorkspaceStorage;

import app.document.DocumentInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.common.GoogleApiAvailability;

import app.util2.StringUtils;
import app.util2.DeviceUtils;

import app.events2.ImageLoader;

/**
 * Holds only static members, so it is used without instances.
 */
public abstract class UriHelper {
    // ISO-8601 style period, e.g. P1Y2M3W4D (case-insensitive)
    private static final Pattern periodPattern = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", 2);

    /**
     * Compares two package lists position by position on their last computed signatures, so a
     * reorder counts as a change. A null list on either side reports a change, the same list
     * object reports none, and an empty "from" list always reports a change even when "to" is
     * empty too.
     */
    public static boolean packagesChanged(List<QPackage> from, List<QPackage> to) {
        if (from != null && to != null) {
            if (from == to) {
                return false;
            } else if (from.size() != 0 && from.size() == to.size()) {
                for (int index = 0; index < from.size(); index++) {
                    if (!Objects.equals(from.get(index).getSummary().getLastComputedSignature(), to.get(index).getSummary().getLastComputedSignature())) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True when some installed package is found by trimming dot-segments off the URI authority
     * (see findPackageInfo).
     */
    public static boolean hasAuthorityPackage(final Context context, final Uri uri) {
        return findPackageInfo(context, uri.getAuthority()) != null;
    }

    /**
     * Uses the SIM country code, upper-cased before the lookup, so "fr" and "FR" both match; with
     * no code the answer is false rather than unknown.
     */
    public static boolean isInEurope(Context context) {
        String countryCode = DeviceUtils.getSimCountryCode(context);
        if (countryCode == null) {
            return false;
        } else {
            List<String> europeanCountriesCode = Arrays.asList("BE", "EL", "LT", "PT", "BG", "ES", "LU", "RO", "CZ", "FR", "HU", "SI", "DK", "HR", "MT", "SK", "DE",
                    "IT", "NL", "FI", "EE", "CY", "AT", "SE", "IE", "LV", "PL", "UK", "CH", "NO", "IS", "LI", "GR", "GB");
            return europeanCountriesCode.contains(countryCode.toUpperCase());
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // 0 is the SUCCESS result code of Play services, so any other status, such as missing or
        // outdated, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public static boolean isAdsAvailable(Context context) {
        // Reports only what ConnectionInfo says about connectivity; nothing here looks at ads.
        return ConnectionInfo.isAvailable(context);
    }

    /**
     * Null-safe wrapper; the prefix test is done on the class's canonical name.
     */
    public static boolean isAppClass(Class clazz) {
        if (clazz == null) {
            return false;
        } else {
            return hasAppClassPrefix(clazz);
        }

    }

    public static boolean isAppObject(Object object) {
        if (object == null) {
            return false;
        } else {
            return hasAppClassPrefix(object.getClass());
        }
    }

    /**
     * Widens to long so the exact product is known, then narrows; if narrowing changes the value
     * the int overflowed. Example: 65536 * 65536 = 4294967296 narrows to 0, which differs, so it
     * throws.
     */
    private static int multiplyExact(int x, int y) {
        long r = (long)x * (long)y;
        int ir = (int)r;
        if (r != (long)ir) {
            throw new ArithmeticException("integer overflow");
        } else {
            return ir;
        }
    }

    /**
     * A missing group yields 0. parseInt may throw NumberFormatException for values outside int
     * range, which parsePeriod turns into IllegalArgumentException; the multiply only overflows
     * for Integer.MIN_VALUE times -1, as in "-P-2147483648D".
     */
    private static int parsePeriodPart(CharSequence text, String valueStr, int multiplier) {
        if (valueStr == null) {
            return 0;
        } else {
            int parsed;
            parsed = Integer.parseInt(valueStr);
            try {
                return multiplyExact(parsed, multiplier);
            } catch (ArithmeticException ex) {
                throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
            }
        }
    }

    /**
     * Returns (years, months, days) with weeks folded into days. Example: "P1Y2M3W4D" gives 1, 2,
     * 3 and 4, then days = 4 + 3*7 = 25, so the result is (1, 2, 25). A leading "-" negates every
     * part, so "-P2D" gives (0, 0, -2) and "-P-3D" gives (0, 0, 3).
     */
    public static Triplet<Integer, Integer, Integer> parsePeriod(String text) {
        Objects.requireNonNull(text, "text");
        Matcher matcher = periodPattern.matcher(text);
        if (matcher.matches()) {
            int negate = 1;
            if ("-".equals(matcher.group(1))) {
                negate = -1;
            }

            String yearStr = matcher.group(2);
            String monthStr = matcher.group(3);
            String weekStr = matcher.group(4);
            String dayStr = matcher.group(5);
            // At least one amount is required; "P" alone or text that does not match falls through
            // to the exception below.
            if (yearStr != null || monthStr != null || dayStr != null || weekStr != null) {
                try {
                    int years = parsePeriodPart(text, yearStr, negate);
                    int months = parsePeriodPart(text, monthStr, negate);
                    int weeks = parsePeriodPart(text, weekStr, negate);
                    int days = parsePeriodPart(text, dayStr, negate);
                    // Checked arithmetic keeps a huge week count from silently wrapping the day
                    // total.
                    days = addExact(days, multiplyExact(weeks, 7));
                    return Triplet.of(years, months, days);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
                }
            }
        }

        throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
    }

    /**
     * Draws from [0, lessThan) and retries until the draw is at least atLeast, giving a uniform
     * value in [atLeast, lessThan). Requires 0 <= atLeast < lessThan; nextInt rejects a
     * non-positive bound, and with atLeast >= lessThan no draw ever qualifies and the loop does
     * not end.
     */
    public static int nextIntAtLeast(int atLeast, int lessThan) {
        Random random = new Random();
        while(true) {
            int randomValue = random.nextInt(lessThan);
            if (randomValue >= atLeast) {
                return randomValue;
            }
        }
    }

    /**
     * Null or empty input gives null; a single value is returned without creating a Random.
     */
    public static Object pickRandom(Object... values) {
        if (values != null && values.length != 0) return values.length == 1 ? values[0] : values[new Random().nextInt(values.length)];
        return null;
    }

    public static Object pickRandomFromArray(Object[] values) {
        if (values != null && values.length != 0) return values.length == 1 ? values[0] : values[new Random().nextInt(values.length)];
        return null;
    }

    /**
     * Removes the last dot-segment before each lookup, so the full authority is never tried
     * itself. Example: "a.b.c.files" tries "a.b.c", then "a.b", then "a", and stops once no dot is
     * left. Lookup exceptions, such as a package not being found, are swallowed and the next
     * shorter name is tried.
     */
    public static PackageInfo findPackageInfo(Context context, String authority) {
        String packageName = authority;
        PackageInfo info;
        // Strip the last dot-segment until an installed package matches
        while (packageName.contains(".")) {
            packageName = packageName.replaceFirst("\\.[^\\.]*$", "");
            try {
                info = context.getPackageManager().getPackageInfo(packageName, 0);
                if (info != null) return info;
            } catch (Exception ex) {
            }
        }

        return null;
    }

    public static PackageInfo getPackageInfoForUri(final Context context, final Uri fileUri) {
        return findPackageInfo(context, fileUri.getAuthority());
    }

    /**
     * Launches the app if it has a launcher intent; FLAG_ACTIVITY_NEW_TASK lets this start from a
     * non-Activity context.
     */
    public static void openAppPage(final Context context, final String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Not installed: open its market page instead
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Non-document URIs, such as tree URIs, are converted to document form first so the path-based
     * cascade sees a document URI.
     */
    public static final boolean canOpenFolderUri(final Context context, Uri uri) {
        if(!DocumentsContract.isDocumentUri(context, uri)) {
            uri = DocumentFileUtils.asDocumentUri(uri);
        }

        return canOpenFolderPath(context, uri.toString());
    }

    /**
     * On Android 10 and later the chooser is tried at the given location first; then a generic
     * folder view is tried, and finally a chooser with no initial location. openDirectoryChooser
     * reports true whenever startActivity did not throw, so success means something was launched.
     */
    public static final boolean canOpenFolderPath(final Context context, String uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (openDirectoryChooser(context, uri)) return true;
        }

        if(openFolderView(context, uri)) return true;
        if(openDirectoryChooser(context, null)) return true;
        return false;
    }

    public static final boolean canOpenPackageFolder(final Context context, QPackage qPackage) {
        Uri uri = Uri.parse(qPackage.getUriString());
        return openContainingFolder(context, uri);
    }

    /**
     * Plain paths and file URIs become document URIs first. Downloads or external-storage
     * documents open their parent folder; any other URI launches the app owning its authority with
     * the URI as data, and that branch returns false even when an activity was started.
     */
    public static final boolean openContainingFolder(final Context context, Uri fileUri) {
        if(fileUri.getScheme() == null ||
                "file".equals(fileUri.getScheme())) {
            fileUri = FileUtils2.getDocumentUriForFile(context, new File(fileUri.getPath()));
        }

        if(FileUtils2.isDownloadsOrExternalUri(fileUri)) {
            Uri parentUri = DocumentFileUtils.parentUri(fileUri);
            if (parentUri != null) {
                return canOpenFolderPath(context, parentUri.toString());
            }

            return false;
        }
        else {
            PackageInfo info = getPackageInfoForUri(context, fileUri);
            if (info != null) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(fileUri);
                    context.startActivity(intent);
                }
            }
            return false;
        }
    }

    public static final boolean openViewIntent(final Context context, Uri folderUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, folderUri);
            // setFlags replaces any existing flags, leaving only the read grant for the receiving
            // app.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String formatText(String nameText) {
        return SecureStorage.deobfuscate(nameText);
    }

    public static Triplet<Integer, Integer, Integer> parsePeriodOrDefault(String text, Triplet<Integer, Integer, Integer> def) {
        try {
            return parsePeriod(text);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Content URIs are first resolved to a filesystem path, and the attempt fails if none is
     * found. A file URI has its scheme removed so the intent carries the bare path with the
     * "resource/folder" type, and the intent is started only when some activity resolves it.
     */
    public static final boolean openFolderView(final Context context, String path) {
        Uri folderUri = Uri.parse(path);

        if("content".equals(folderUri.getScheme())) {
            path = FileUtils2.resolvePath(context, folderUri);
            if(path == null) return false;
            folderUri = Uri.parse(path);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType("file".equals(folderUri.getScheme()) ? folderUri.buildUpon().scheme(null).build() : folderUri, "resource/folder");

        ActivityInfo activityInfo = intent.resolveActivityInfo(context.getPackageManager(), 0);
        if(activityInfo != null) {
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Returns true whenever startActivity does not throw; any exception, including no matching
     * activity, gives false.
     */
    public static final boolean openDirectoryChooser(final Context context, String initialUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if(initialUri != null) {
                Uri parsed = Uri.parse(initialUri);
                if(parsed.getScheme() == null ||
                        "file".equals(parsed.getScheme())) {
                    parsed = FileUtils2.getDocumentUriForFile(context, new File(parsed.getPath()));
                }

                intent.setDataAndType(parsed, "vnd.android.document/directory");

                // Non-external-storage documents are mapped to a physical document URI when one
                // exists, so the external-storage filter below can apply to them.
                if(!FileUtils2.isExternalStorageDocument(parsed)) {
                    Uri resolvedPath = DocumentFileUtils.resolvePhysicalUri(context, parsed);

                    if(resolvedPath != null) {
                        intent.setDataAndType(resolvedPath, "vnd.android.document/directory");
                        parsed = resolvedPath;
                    }
                }

                // For external-storage documents every handler outside the two system file
                // packages is listed as excluded, and the intent is wrapped in a chooser, so only
                // the system file browser entries remain offered.
                if (FileUtils2.isExternalStorageDocument(parsed)) {
                    List<ResolveInfo> externalActivities = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (!externalActivities.isEmpty()) {
                        List<ComponentName> excludedComponentsNames = new ArrayList<>();
                        for (ResolveInfo info : externalActivities) {
                            if (!info.activityInfo.packageName.contains("com.android.externalstorage") && !info.activityInfo.packageName.contains("com.google.android.documentsui"))
                                excludedComponentsNames.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        }

                        intent = Intent.createChooser(intent, null);
                        intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponentsNames.toArray(new ComponentName[excludedComponentsNames.size()]));
                    }
                }

            }
            else {
                intent.setType("vnd.android.document/directory");
            }

            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces each storage-volume root found in the path with a label: roots containing
     * "emulated" get the internal-storage string plus ":", others get "SDCard:". Example:
     * "/storage/emulated/0/Docs/q.qcm" with root "/storage/emulated/0" becomes "<internal
     * label>:/Docs/q.qcm". Null or empty input is returned unchanged.
     */
    private static String toDisplayPath(Context context, String path) {
        if(StringUtils.isEmpty(path))
            return path;
        
        List<File> sdCardVolumes = FileUtils2.getExternalStorageRoots(context);

        if(sdCardVolumes != null && !sdCardVolumes.isEmpty()) {
            for(File volumeFile : sdCardVolumes) {
                if(path.contains(volumeFile.getAbsolutePath())) {
                    String name = volumeFile.getAbsolutePath().contains("emulated") ? context.getString(ResourceIds.internalStorage) + ":" : "SDCard:";
                    path = path.replace(volumeFile.getAbsolutePath(), name);
                }
            }
        }

        // Paths under "/storage/home/" are shown as the internal-storage label followed by
        // "/Documents", inserting a slash only when the remainder lacks one.
        if(path.startsWith("/storage/home/")) {
            String replacedPath = path.replace("/storage/home/", "");
            path = context.getString(ResourceIds.internalStorage) + ":" + "/Documents" + (replacedPath.startsWith("/") ? "" : "/") +  replacedPath;
        }

        return path;
    }

    /**
     * Deletes the package through the user engine and, once it is gone, drops its icon from the
     * given loader (a relative icon is keyed "<package uri>#<name>"). Reports whether the package
     * was removed.
     */
    public static boolean deletePackage(Context context, QPackage qPackage, ImageLoader imageLoader) {
        boolean removed = QuasatroApp.getUserEngine().deletePackage(qPackage);
        String iconUri = qPackage.getSummary().getIconUri();
        if (removed && imageLoader != null && !StringUtils.isEmpty(iconUri)) {
            imageLoader.invalidate(QFileUtils.createURI(iconUri).getScheme() == null ? qPackage.getUriString() + '#' + iconUri : iconUri);
        }
        return removed;
    }

    /**
     * Tree URIs become document URIs first. A document URI is resolved to a filesystem path when
     * possible; otherwise the owning app's label and the document name are joined with "/../", for
     * example "Files/../quiz.qcm", with a trailing "/" for directories. Anything still unresolved
     * falls back to the raw URI path.
     */
    public static String getDisplayPath(final Context context, Uri fileUri) {
        String resolvedPath = null;
        if(DocumentFileUtils.isTreeUri(fileUri)) {
            fileUri = DocumentFileUtils.asDocumentUri(fileUri);
        }

        if(DocumentsContract.isDocumentUri(context, fileUri)) {
            resolvedPath = FileUtils2.resolvePath(context, fileUri);
            if(resolvedPath == null) {
                PackageInfo info = getPackageInfoForUri(context, fileUri);
                if(info != null) {
                    resolvedPath = context.getPackageManager().getApplicationLabel(info.applicationInfo).toString();
                }

                DocumentInfo documentInfo = DocumentFileUtils.fromUri(context, fileUri);
                if (documentInfo != null) {
                    resolvedPath = (resolvedPath != null ? resolvedPath : "") + "/../" + documentInfo.getName() + (documentInfo.isDirectory() ? "/" : "");
                }
            }
        }

        if(resolvedPath == null) resolvedPath = fileUri.getPath();
        return resolvedPath;
    }

    /**
     * Null package or null URI string gives null instead of a parse error.
     */
    public static String getPackageDisplayPath(final Context context, QPackage qPackage) {
        if(qPackage == null) return null;
        return getDisplayPathForString(context, qPackage.getUriString());
    }

    public static String getDisplayPathForString(final Context context, String qPackageUri) {
        if(qPackageUri == null) return null;
        return getDisplayPath(context, Uri.parse(qPackageUri));
    }

    /**
     * getCanonicalName is null for anonymous and local classes, so those never count as app
     * classes.
     */
    private static boolean hasAppClassPrefix(Class clazz) {
        String packageName = clazz.getCanonicalName();
        return packageName != null && (packageName.startsWith("com.solrozo.") || packageName.startsWith("com.android.quasatro") || packageName.startsWith("com.quasatro"));
    }

    /**
     * Overflow happened only when r's sign differs from both inputs' signs, which makes both XOR
     * terms negative. Example: MAX_VALUE + 1 wraps to MIN_VALUE; the sign bit is set in both XORs,
     * so it throws.
     */
    private static int addExact(int x, int y) {
        int r = x + y;
        if (((x ^ r) & (y ^ r)) < 0) {
            throw new ArithmeticException("integer overflow");
        } else {
            return r;
        }
    }

    /**
     * The shortcut id is the package URI string. The builder starts with the resource icon; when
     * the package has an icon URI the pin request waits for the loader's completion callback, and
     * a bitmap delivered first replaces the default icon. The callback is only ever invoked with
     * true, after the pin request.
     */
    public static void addHomeShortcut(final Context context, QPackage qPackage, ImageLoader imageLoader, final Callback2<Boolean> callback) {
        final Intent shortcutIntent = createPreviewIntent(context, qPackage);

        final ShortcutInfoCompat.Builder shortcutInfoBuilder = new ShortcutInfoCompat.Builder(context, qPackage.getUriString());
        shortcutInfoBuilder.setIntent(shortcutIntent)
                .setShortLabel(StringUtils.replaceNewlines(qPackage.getSummary().getTitle()))
                .setIcon(IconCompat.createWithResource(context, LayoutIds.shortcutIcon));

        String iconUrl = qPackage.getSummary().getIconUri();
        final Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                ShortcutManagerCompat.requestPinShortcut(context,
                        shortcutInfoBuilder.build(), null);
                if(callback != null) callback.onComplete(true);
            }
        };

        if(!StringUtils.isEmpty(iconUrl)) {

            // With no loader given, the user engine's loader for this package is used.
            if(imageLoader == null)
                imageLoader = QuasatroApp.getUserEngine().getImageLoader(qPackage);

            imageLoader.loadImage(iconUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
                    return false;
                }

                @Override
                public boolean onBitmapReady(ImageLoader.ImageLoadTarget target, Bitmap resource) {
                    if(resource != null) {
                        shortcutInfoBuilder.setIcon(IconCompat.createWithBitmap(resource));
                    }
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean isFirstResource) {
                    successRunnable.run();
                }
            });
        } else successRunnable.run();
    }

    /**
     * Returns the launcher's answer to the pin request, or false on any exception. The icon is
     * looked up in the given loader, then in the engine's loader, and for scheme-less or file icon
     * URIs it is finally decoded from the package's icon stream.
     */
    public static boolean pinShortcut(final Context context, QPackage qPackage, ImageLoader imageLoader) {
        try {
            final Intent shortcutIntent = createPreviewIntent(context, qPackage);

            QPackage.Section.Entry iconEntry = qPackage.getResource().getIconEntry();
            Bitmap icon = null;

            if (iconEntry != null) {
                URI uri = iconEntry.getURI();

                if(imageLoader == null)
                    imageLoader = QuasatroApp.getUserEngine().getImageLoader(qPackage);

                icon = imageLoader.getBitmap(iconEntry.getUriString());

                if(icon == null)
                    icon = QuasatroApp.getUserEngine().getImageLoader(qPackage).getBitmap(iconEntry.getUriString());

                if(icon == null) {
                    if (StringUtils.isEmpty(uri.getScheme()) ||
                            uri.getScheme().equals("file")) {
                        try (InputStream iconStream = qPackage.getResource().getIconEntry().openInputStream()) {
                            icon = BitmapFactory.decodeStream(iconStream);
                        }
                    }
                }

                // getDimension yields pixels as a float, truncated here, and the icon is scaled to
                // that square size, ignoring its aspect ratio.
                int dimension = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);

                if(icon != null) {
                    icon = Bitmap.createScaledBitmap(icon, dimension, dimension, true);
                }
            }

            ShortcutInfoCompat.Builder shortcutInfoBuilder = new ShortcutInfoCompat.Builder(context,
                    qPackage.getUriString());


            shortcutInfoBuilder.setIntent(shortcutIntent)
                    .setShortLabel(StringUtils.replaceNewlines(qPackage.getSummary().getTitle()))
                    .setIcon(icon != null ? IconCompat.createWithBitmap(icon) : IconCompat.createWithResource(context, LayoutIds.shortcutIcon));

            return ShortcutManagerCompat.requestPinShortcut(context,
                    shortcutInfoBuilder.build(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static String decodeBase64(String value) {
        // NO_WRAP decoding; the bytes are turned into text with the platform default charset.
        return new String(Base64.decode(value, Base64.NO_WRAP));
    }

    /**
     * Uses average lengths: a year is 365.25 days and a month is 30.4375 days, and the day total
     * is turned into milliseconds before conversion. Example: "P1M" gives 30.4375 * 86,400,000 =
     * 2,629,800,000 ms, and "P1D" with SECONDS gives 86400. Invalid text throws as in parsePeriod.
     */
    public static long periodToDuration(String text, TimeUnit timeUnit) {
        Triplet<Integer, Integer, Integer> parsePeriod = parsePeriod(text);
        double durationMillis = (parsePeriod.first * 365.25 + parsePeriod.second * 30.4375 + parsePeriod.third) * 24 * 60 * 60 * 1000;
        return timeUnit.convert((long) durationMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Local files are exposed through the FileProvider authority "<app id>.provider.file", which
     * must be declared in the manifest and cover the file's path, or getUriForFile throws. Only
     * local files get the "allows_live_edition" extra; every shortcut intent is marked
     * "from_shortcut".
     */
    private static Intent createPreviewIntent(Context context, QPackage qPackage) {
        Intent shortcutIntent;
        shortcutIntent = new Intent(context, PreviewerActivity.class);

        String applicationId = context.getPackageName();
        String uriString = qPackage.getUriString();

        Uri uriObject = Uri.parse(uriString);
        Uri finalUri;
        if(uriObject.getScheme() == null || uriObject.getScheme().equals("file")) {
            File file = new File(Uri.parse(uriString).getPath());
            finalUri = FileProvider.getUriForFile(context, applicationId + ".provider.file", file);

            shortcutIntent.putExtra("allows_live_edition", true);
        } else {
            finalUri = uriObject;
        }

        shortcutIntent.putExtra("from_shortcut", true);

        shortcutIntent.setData(finalUri);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        return shortcutIntent;
    }

    /**
     * Sums the signature hash codes with int wrap-around, so the result ignores order: swapping
     * two packages gives the same hash.
     */
    public static int hashSignatures(List<QPackage> qPackages) {
        int signaturesHash = 0;

        for (int i = 0; i < qPackages.size(); i++) {
            signaturesHash += qPackages.get(i).getSummary().getLastComputedSignature().hashCode();
        }

        return signaturesHash;
    }


    /**
     * Prefers the SIM country and falls back to the network country only on non-CDMA phones; only
     * two-letter codes are accepted, returned in lower case. Any exception, or no valid code,
     * gives null.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get carrier country
            String carrierCountry = tm.getSimCountryIso();

            // In case there is carrier country check its valid
            if ((carrierCountry != null) && (carrierCountry.length() == 2)) {
                return carrierCountry.toLowerCase();
            }

            // Just in case carrier not valid the netword iso could be valid
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networtCountry = tm.getNetworkCountryIso();

                if ((networtCountry != null) && (networtCountry.length() == 2)) {
                    return networtCountry.toLowerCase();
                }
            }
        }catch (Exception ex) {

        }

        return null;
    }

    /**
     * A null package name gives the default edition label, while an unknown name gives null.
     */
    public static String getAppEditionName(Context context, String packageName) {
        if(packageName == null) return context.getString(ResourceIds.editionDefault);

        switch (packageName) {
            case "com.quasatro.qcm.maker":
                return context.getString(ResourceIds.editionStandard);
            case "com.solrozo.qcm.maker":
                return context.getString(ResourceIds.editionClassic);
            case "com.quasatro.qcm.maker.plus":
                return context.getString(ResourceIds.editionPlus);
            default:
                return null;
        }
    }


    public static String buildLinkForUri(Context context, Uri uri, String key) {
        return buildLinkForUriString(context, uri.toString(), key);
    }

    public static String buildLinkForPackage(final Context context, QPackage qPackage, String key) {
        Uri uri = Uri.parse(getPackageResolvedPath(context, qPackage));
        // Opens the link at the start and closes it just before the last path segment, so the
        // folder part is the link text and the file name follows. Example: key "k" and path
        // "/Docs/quiz.qcm" give "<a href='k'>/Docs/</a>quiz.qcm".
        return "<a href='" + key + "'>" + uri.toString().replace(uri.getLastPathSegment(), "</a>" + uri.getLastPathSegment());
    }

    public static String buildLinkForUriString(final Context context, String uriString, String key) {
        Uri uri = Uri.parse(getResolvedPathForString(context, uriString));
        return "<a href='" + key + "'>" + uri.toString().replace(uri.getLastPathSegment(), "</a>" + uri.getLastPathSegment());
    }



    /**
     * Display path first, then volume roots replaced with labels by toDisplayPath.
     */
    public static String getResolvedPath(final Context context, Uri fileUri) {
        return toDisplayPath(context, getDisplayPath(context, fileUri));
    }

    public static String getPackageResolvedPath(final Context context, QPackage qPackage) {
        if(qPackage == null) return null;
        return getResolvedPathForString(context, qPackage.getUriString());
    }

    public static String getResolvedPathForString(final Context context, String qPackageUri) {
        return getResolvedPath(context, Uri.parse(qPackageUri));
    }


    public static String getFileName(final Context context, Uri fileUri) {
        // The name is the last element of the display path, so for a "/../" fallback path it is
        // the document name.
        String resolvedPath = getDisplayPath(context, fileUri);
        if(resolvedPath == null) return null;
        return new File(resolvedPath).getName();
    }

    public static String getPackageFileName(final Context context, QPackage qPackage) {
        String displayPath = getPackageDisplayPath(context, qPackage);
        if(displayPath == null) return null;
        return new File(displayPath).getName();
    }


    /**
     * Returns the document URI of the folder holding the package, except for Downloads documents,
     * which are returned as they are. Non-document URIs are mapped through the data storage's
     * alternatives, giving null when none has a document URI.
     */
    public static final Uri getPackageDocumentUri(final Context context, QPackage qPackage) {
        Uri fileUri = Uri.parse(qPackage.getUriString());

        if(fileUri.getScheme() == null ||
                "file".equals(fileUri.getScheme())) {
            fileUri = FileUtils2.getDocumentUriForFile(context, new File(fileUri.getPath()));
        }

        if(!DocumentsContract.isDocumentUri(context, fileUri)) {
            WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getDataStorage()
                    .resolveUriAlternatives(fileUri);

            if(alternatives.getDocumentUri() == null) return null;
            fileUri = alternatives.getDocumentUri();
        }

        if(FileUtils2.isDownloadsDocument(fileUri)) return fileUri;
        return DocumentFileUtils.parentUri(fileUri);
    }

    /**
     * Only scheme-less or file URIs are accepted; other schemes throw IllegalArgumentException.
     */
    public static Uri getFileUri(Context context, QPackage qPackage) {
        Uri fileUri = Uri.parse(qPackage.getUriString());

        if(fileUri.getScheme() != null &&
                !"file".equals(fileUri.getScheme())) {
            throw new IllegalArgumentException("The given qpackage is not an ioFile");
        }

        fileUri = FileUtils2.getDocumentUriForFile(context, new File(fileUri.getPath()));

        return fileUri;
    }

    public static int getResourceId(Context context, String name) {
        // Expects names like "R.drawable.icon" or "com.x.R.drawable.icon". The first splits into
        // "" and "drawable.icon", so the empty package becomes the app's own package; the second
        // gives package "com.x". A name without "R." leaves a single element, and split[1] throws.
        String[] split = name.split("\\.?R\\.");
        String packageName = split[0];
        String[] identifierName = split[1].split("\\.");
        String resType = identifierName[0];
        String simpleName = identifierName[1];

        return getIdentifier(context, TextUtils.isEmpty(packageName) ?
                context.getPackageName() : packageName, resType, simpleName);
    }

    /**
     * Resources.getIdentifier gives 0 for a name that is not found; -1 is returned only when the
     * lookup threw.
     */
    public static int getIdentifier(Context context, String packageName, String resType, String simpleName) {
        try {
            Resources resources = context.getResources();
            return resources.getIdentifier(simpleName, resType, packageName);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Some installed app opens market:// links.
     */
    public static boolean isMarketAvailable(Context context) {
        // The query uses this app's own store page, so only the presence of a handler for market
        // links matters.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
