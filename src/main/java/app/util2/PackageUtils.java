package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Objects;

/**
 * Utility class that provide the util method for work with packages, for example - Check permissions, Features etc ...
 * 
 */
public abstract class PackageUtils {

    /**
     * Find the Apk file of the launchable app whose package name is packageName
     * 
     * @param context
     * @param packageName
     * @return The Apk file of the application.
     * @throws FileNotFoundException
     *             if no launchable application has this package name
     */
    public static File getPackageApkFile(final Context context, final String packageName) throws FileNotFoundException {
        // A null name fails with an unchecked exception before any lookup.
        if (packageName == null) {
            throw new RuntimeException("Package name can't be null");
        }
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only apps with a launcher activity are searched, and names compare ignoring case. The
        // first match's publicSourceDir is returned.
        final List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (final ResolveInfo info : pkgAppsList) {
            final File sourceDir = new File(info.activityInfo.applicationInfo.publicSourceDir);
            if (packageName.equalsIgnoreCase(info.activityInfo.packageName)) {
                return sourceDir;
            }
        }
        throw new FileNotFoundException("Application not Found for package name:" + packageName);
    }

    /**
     * Checks whether the permission is granted.
     * 
     * @param context
     * @param permission
     */
    public final static boolean hasPermission(final Context context, final String permission) {
        // From API 30 on, write and manage access follow the all-files access grant. Read access
        // is also granted when that grant is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Objects.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                Objects.equals(permission, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                return Environment.isExternalStorageManager();
            } else if (Objects.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                Environment.isExternalStorageManager()) {
                return true;
            }
        }
        // The check also succeeds if the calling process of a current IPC holds the permission.
        return context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED ? false : true;
    }

}
