/*
 * Decides whether the app can reach shared storage, through legacy read/write permissions,
 * all-files access or persisted document URI grants, and starts the screens that ask for them.
 * Storage-mode checks rely on a legacy flag that is computed once and held in a static field, and
 * a settable override can bypass it. URI checks compare a URI with the content resolver's
 * persisted permission list, either by exact string or by asking whether it is a child document of
 * a persisted grant. Request methods either call the platform permission API, open the all-files
 * settings page, or show a loading dialog whose listeners run the request and report the outcome
 * to a Callback2 or a promise.
 */
package app.util;

import res.CheckupStrings;

import app.callback.Callback2;
import promise.Promise;

import app.core.QPackageManager;
import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.android.quasatro.core.utils.DocumentsBucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class PermissionUtils {
  /**
   * Result of computeLegacyStorage; null until isLegacyStorage first runs and only assigned there,
   * so later permission changes do not alter it.
   */
  static Boolean legacyCache;
  /**
   * When true, hasStorageAccess and shouldPromptStorage stop checking permissions; only
   * setLegacyOverride changes it.
   */
  static boolean legacyOverride;

  /**
   * Returns the first non-tree persisted URI that equals uri as a string or resolves to the same
   * file path. It returns null when uri has no resolvable path, even if an identical grant exists
   * in the list.
   */
  public static Uri findMatchingPersistedUri(
      Context context, Uri uri, List<UriPermission> persisted) {
    String path = FileUtils2.resolvePath(context, uri);
    if (TextUtils.isEmpty(path)) return null;
    for (UriPermission p : persisted) {
      // Only single-document grants are matched here; tree grants are handled by
      // findPersistedParentInList.
      if (DocumentFileUtils.isTreeUri(p.getUri())) continue;
      if (Objects.equals(uri.toString(), p.getUri().toString())) {
        return p.getUri();
      }
      // Catches a grant whose URI string differs from uri but which names the same file path.
      if (Objects.equals(FileUtils2.resolvePath(context, p.getUri()), path)) {
        return p.getUri();
      }
    }
    return null;
  }

  /**
   * Each entry is tested for an exact match and then as a parent, in list order. An INHERITED
   * match on an earlier entry is therefore returned even when a later entry would have matched
   * DIRECT.
   */
  public static GrantType getGrantType(
      Context context, ContentResolver resolver, Uri uri, List<UriPermission> persisted) {
    for (UriPermission p : persisted) {
      if (Objects.equals(uri.toString(), p.getUri().toString())) {
        return GrantType.DIRECT;
      }
      if (FileUtils2.isExternalStorageDocument(uri)) {
        // Resolving or comparing the documents can throw; any Throwable counts as no match for
        // this entry, and the loop moves on.
        try {
          if (DocumentFileUtils.isChildDocument(
              resolver,
              DocumentFileUtils.resolveUri(context, p.getUri()),
              DocumentFileUtils.resolveUri(context, uri))) {
            return GrantType.INHERITED;
          }
        } catch (Throwable e) {
          // ignore
        }
      }
    }

    return GrantType.NONE;
  }

  /**
   * Collects persisted tree grants that FileUtils2 can still resolve, in the resolver's order;
   * each call reads the live list.
   */
  public static List<Uri> getPersistedTreeUris(Context context) {
    List<Uri> out = new ArrayList<>();
    for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
      if (DocumentFileUtils.isTreeUri(p.getUri()) && FileUtils2.isResolvableUri(context, p.getUri())) {
        out.add(p.getUri());
      }
    }
    return out;
  }

  /**
   * Same as getPersistedTreeUris, but keeps document grants as well as tree grants.
   */
  public static List<Uri> getPersistedAccessibleUris(Context context) {
    List<Uri> out = new ArrayList<>();
    for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
      if (FileUtils2.isResolvableUri(context, p.getUri())) {
        out.add(p.getUri());
      }
    }
    return out;
  }

  /**
   * Only tells whether the manifest requests MANAGE_EXTERNAL_STORAGE, not whether the user granted
   * it; callers pair it with Environment.isExternalStorageManager for the grant.
   */
  public static boolean hasAllFilesPermission(Context context) {
    try {
      PackageInfo info =
          context
              .getPackageManager()
              .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      for (String perm : info.requestedPermissions) {
        if (Objects.equals(perm, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) return true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // If the app's own package can't be looked up, the method falls through to false.
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Counts the given names found in the manifest's requested list; the first missing name stops
   * the loop, so found equals permissions.length only when every name is declared. Example:
   * ["A","B"] with only B declared breaks at A with found 0 and returns false. With no arguments,
   * 0 equals 0 and the result is true.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    try {
      PackageInfo info =
          context
              .getPackageManager()
              .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      int found = 0;
      outer:
      for (String requested : permissions) {
        // A match jumps to the next requested name, skipping the break below.
        for (String perm : info.requestedPermissions) {
          if (Objects.equals(requested, perm)) {
            found++;
            continue outer;
          }
        }
        // Reached only when the inner loop found no match for this name.
        break;
      }

      return found == permissions.length;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same exact-or-child test as getGrantType, reduced to a boolean.
   */
  public static boolean hasPersistedGrant(
      Context context, ContentResolver resolver, Uri uri, List<UriPermission> persisted) {
    for (UriPermission p : persisted) {
      if (Objects.equals(uri.toString(), p.getUri().toString())) {
        return true;
      }
      if (FileUtils2.isExternalStorageDocument(uri)) {
        try {
          if (DocumentFileUtils.isChildDocument(
              resolver,
              DocumentFileUtils.resolveUri(context, p.getUri()),
              DocumentFileUtils.resolveUri(context, uri))) {
            return true;
          }
        } catch (Throwable e) {
          // ignore
        }
      }
    }

    return false;
  }

  /**
   * Reads the live persisted list on each call.
   */
  public static boolean hasPersistedPermission(Context context, Uri uri) {
      ContentResolver resolver = context.getContentResolver();
      return hasPersistedGrant(context, resolver, uri, resolver.getPersistedUriPermissions());
  }

  public static boolean getLegacyOverride() {
    return legacyOverride;
  }

  /**
   * On Android 11+ outside legacy mode, the manifest must request all-files access and the user
   * must have granted it. Otherwise both read and write runtime permissions must be granted; for
   * example, read granted with write denied gives false.
   */
  public static boolean hasStoragePermission(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
      if (hasAllFilesPermission(context)) return Environment.isExternalStorageManager();
      return false;
    }

    int result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    int result2 = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns true unless the app is in legacy storage mode with no override; only then are
   * permissions checked. On Android 11+ outside legacy mode with no all-files declaration, the
   * inner if is skipped and control falls through to true.
   */
  public static boolean hasStorageAccess(Context context) {
    if (isLegacyStorage(context) && !legacyOverride) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
        if (hasAllFilesPermission(context)) return Environment.isExternalStorageManager();
      } else {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result2 = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED
          && result2 == PackageManager.PERMISSION_GRANTED;
      }
    }
    return true;
  }

  public static boolean isStorageAccessible(Context context) {
    return hasStorageAccess(context);
  }

  /**
   * Computed with the first context passed; later calls ignore their context and return the held
   * value.
   */
  public static boolean isLegacyStorage(Context context) {
    if (legacyCache == null) {
      legacyCache = computeLegacyStorage(context);
    }

    return legacyCache;
  }

  /**
   * Exact string match only; a null uri gives false before the resolver is queried.
   */
  public static boolean isPersisted(Context context, Uri uri) {
    if (uri == null) return false;
    List<UriPermission> persisted = context.getContentResolver().getPersistedUriPermissions();
    for (UriPermission p : persisted) {
      if (Objects.equals(p.getUri().toString(), uri.toString())) return true;
    }
    return false;
  }

  /**
   * Exact string comparison against the live persisted list, stopping at the first match.
   */
  public static boolean containsPersistedUri(Context context, Uri rootUri) {
    boolean contains = false;
    List<UriPermission> persisted = context.getContentResolver().getPersistedUriPermissions();
    for (UriPermission preservedUri : persisted) {
      if (Objects.equals(rootUri.toString(), preservedUri.getUri().toString())) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  /**
   * True from API 29 (Q) up, since P is API 28.
   */
  public static boolean supportsScopedStorage() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
  }

  public static boolean hasAllFilesAccess(Context context) {
    return hasAllFilesPermission(context);
  }

  public static boolean checkStorageAccess(Context context) {
    return hasStorageAccess(context);
  }

  public static boolean isPermissionGranted(Context context) {
    return hasStoragePermission(context);
  }

  /**
   * Plain negation of hasStoragePermission, with the same per-version rules.
   */
  public static boolean isPermissionDenied(Context context) {
    return !hasStoragePermission(context);
  }

  /**
   * True from Android 11 (API 30) on, when the app can no longer opt out of scoped storage.
   */
  public static boolean isScopedStorageEnforced() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy();
  }

  /**
   * Files can be reached by path: legacy storage with its permission, or all-files access.
   */
  public static boolean canUseFileApi(Context context) {
    // With scoped storage enforced, the strict permission check decides. Otherwise
    // hasStorageAccess decides, which can answer true through the override or when the app isn't
    // in legacy mode.
    return isScopedStorageEnforced() ? hasStoragePermission(context) : hasStorageAccess(context);
  }

  public static boolean canWatchFiles(Context context) {
    return canUseFileApi(context);
  }

  public static boolean hasUriPermission(Context context, Uri uri) {
    return hasPersistedPermission(context, uri);
  }

  /**
   * A file uri is reachable through the file api; any other through a persisted grant.
   */
  public static boolean canAccessUri(Context context, Uri uri) {
    if (uri == null)
      return false;
    // A URI with no scheme is treated like a file path.
    if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
      return canUseFileApi(context);
    return hasPersistedPermission(context, uri);
  }

  /**
   * No installed app answers the folder picker.
   */
  public static boolean isTreePickerUnavailable(Context context) {
    // resolveActivity yields null when no activity handles the intent, which is what this tests.
    return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.getPackageManager()) == null;
  }

  public static boolean requestStoragePermission(Fragment fragment, int requestCode) {
    return requestWriteAccessDirect(fragment, requestCode);
  }

  /**
   * The same condition hasStorageAccess uses to decide whether to check permissions at all.
   */
  public static boolean shouldPromptStorage(Context context) {
    return isLegacyStorage(context) && !legacyOverride;
  }

  /**
   * Acts only on an exact persisted match. After releasing, it drops the matching entries from the
   * default DocumentsBucket and clears the user engine. Any exception gives false, even if the
   * release itself already took effect.
   */
  public static boolean releasePersistedUri(Context context, Uri uri, int flags) {
    if (containsPersistedUri(context, uri)) {
      // Keeps only the read and write bits; for example, READ plus PERSISTABLE becomes READ alone.
      flags = flags & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        context.getContentResolver().releasePersistableUriPermission(uri, flags);
        if (DocumentsBucket.hasInstance("DEFAULT")) {
          // Document URIs are checked first, so the tree branch runs only for URIs that
          // isDocumentUri rejects.
          if (DocumentsContract.isDocumentUri(context, uri)) {
            DocumentsBucket.getDefaultInstance(context)
                .removeByData(uri);
          } else if (DocumentFileUtils.isTreeUri(uri)) {
            DocumentsBucket.getDefaultInstance(context)
                .deleteDocumentsByUri(uri);
          }
        }
        // The engine is cleared after any successful release, whether or not the bucket exists.
        QPackageManager engine = QuasatroApp.getUserEngine();
        if (engine != null) {
          engine.clearAll();
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Takes effect on the next check; legacyCache is left as it is.
   */
  public static void setLegacyOverride(boolean doOverride) {
    PermissionUtils.legacyOverride = doOverride;
  }

  /**
   * Always asks the picker for a persistable grant.
   */
  public static boolean launchTreePicker(Fragment fragment, int requestCode, Uri current) {
    return launchTreePickerFor(fragment, requestCode, current, true);
  }

  /**
   * Any exception while building or starting the picker gives false instead of propagating.
   */
  public static boolean launchTreePickerFor(
      Fragment fragment, int requestCode, Uri current, boolean forPersisting) {
    try {
      Intent intent = createTreePickerIntent(fragment.getActivity(), current, forPersisting);
      fragment.startActivityForResult(intent, requestCode);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Always asks the picker for a persistable grant; mimetypes go to buildDocumentIntent.
   */
  public static boolean launchDocumentPicker(
      Fragment fragment, int requestCode, Uri current, String... mimetypes) {
    return launchDocumentPickerFor(fragment, requestCode, current, mimetypes, true);
  }

  /**
   * Like launchTreePickerFor, a failure to build or start the picker gives false.
   */
  public static boolean launchDocumentPickerFor(
      Fragment fragment,
      int requestCode,
      Uri current,
      String[] mimetypes,
      boolean forPersisting) {
    try {
      Intent intent = createDocumentPickerIntent(fragment.getActivity(), current, forPersisting, mimetypes);
      fragment.startActivityForResult(intent, requestCode);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The request runs once the loading dialog is shown. On a matching result the granted names are
   * collected, passed to the callback, and then used to resolve the promise. Example: names [A,B]
   * with results [GRANTED, DENIED] give ["A"]. A matching code with empty results neither resolves
   * nor cancels the promise.
   */
  public static Promise requestPermissionsAsync(
      FragmentActivity activity,
      int requestCode,
      String[] permissions,
      Callback2 callback) {
    DefaultPromise promise = new DefaultPromise();
    MessageDialog dialog = DialogHelper.createLoadingDialog(activity);

    // Deferred to the show listener so the dialog is on screen before it issues the request.
    dialog.addShowListener((dialog1) -> dialog.requestPermissions(permissions, requestCode));

    dialog.addPermissionListener(
        (code, permissions1, grantResults) -> {
          if (code == requestCode) {
            if (grantResults.length > 0) {
              List<String> result = new ArrayList<>();

              // Names come from the result's own array, index-aligned with grantResults, not from
              // the permissions argument.
              for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                  result.add(permissions1[i]);
                }
              }

              String[] arr = result.toArray(new String[0]);

              if (callback != null) {
                callback.onComplete(arr);
              }

              // Resolves with the granted subset, which is an empty array when all were denied.
              promise.resolve(arr);
            }
          } else if (code == 0) {
            promise.cancel();
          }

          // The dialog is dismissed for every result code, including ones neither branch matched.
          dialog.dismiss();
        });

    dialog.addCancelListener(
        (dialog1) -> {
          promise.cancel();
        });

    return promise;
  }

  /**
   * Resolves the hosting activity from a FragmentActivity or an attached Fragment; any other
   * owner, or a detached fragment, gives false.
   */
  public static boolean requestAllFilesAccessWithCallback(
      LifecycleOwner component, int requestCode, Callback2 callback) {
    FragmentActivity activity = null;

    if (component instanceof FragmentActivity) {
      activity = (FragmentActivity) component;
    } else if (component instanceof Fragment) {
      activity = ((Fragment) component).getActivity();
    }

    if (activity == null) return false;
    // Returns false without showing anything when hasStoragePermission is false.
    if (!hasStoragePermission(activity)) return false;

    // Below Android 11 or in legacy mode, the app details page is used instead of the all-files
    // page.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageLegacy()) {
      return openAppSettings(activity, component, requestCode, callback);
    }

    return showAllFilesDialog(activity, component, requestCode, callback);
  }

  /**
   * Fragment is tested before Activity, and any other LifecycleOwner gives false. True means a
   * request was started, not that access was granted.
   */
  public static boolean requestWriteAccessDirect(LifecycleOwner component, int requestCode) {
    if (component instanceof Fragment) {
      requestWriteAccessForFragment((Fragment) component, requestCode);
    } else if (component instanceof Activity) {
      requestWriteAccessForActivity((Activity) component, requestCode);
    } else return false;
    return true;
  }

  /**
   * Reads manifest declarations, not grants. Example: on API 28 an app declaring
   * WRITE_EXTERNAL_STORAGE gets true whether or not the user granted it.
   */
  private static boolean computeLegacyStorage(Context context) {
    boolean hasWrite =
        hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Android 11+ with a target above Q: legacy mode with write declared, or an all-files
    // declaration alone, is enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.Q) {
      return (hasWrite && Environment.isExternalStorageLegacy()) || hasAllFilesPermission(context);
    }
    // API 29, or Android 11+ when the target is Q or lower: write must be declared and the process
    // must be in legacy mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return hasWrite && Environment.isExternalStorageLegacy();
    }
    return hasWrite;
  }

  /**
   * Returns true as soon as the dialog is created; the answer reaches the callback later from one
   * of the dialog's listeners.
   */
  public static boolean requestStorageAccessWithCallback(
      LifecycleOwner component, int requestCode, Callback2 callback) {

    // Without a callback, no dialog is shown and the direct request path runs.
    if (callback == null) {
      return requestWriteAccessDirect(component, requestCode);
    }

    FragmentActivity activity = null;

    if (component instanceof FragmentActivity) {
      activity = (FragmentActivity) component;
    } else if (component instanceof Fragment) {
      activity = ((Fragment) component).getActivity();
    }

    if (activity == null) return false;
    MessageDialog dialog = DialogHelper.createLoadingDialog(activity);

    // Effectively final copy for use inside the lambdas.
    FragmentActivity finalActivity = activity;
    // Which request runs is decided when the dialog shows, using the same version and legacy test
    // as hasStoragePermission.
    dialog.addShowListener((dialog1) -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
              showAllFilesToastAndOpenFragment(dialog, requestCode);
              // The callback receives hasStoragePermission, read once the dialog is attached again
              // after the settings page.
              dialog.addAttachListener((source) -> {
                      source.dismiss();
                      callback.onComplete(hasStoragePermission(finalActivity));
                  });
          } else {
              dialog.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
              dialog.addPermissionListener((grantCode, grantPermissions, grantResults) -> {
                      dialog.dismiss();
                      // Empty results count as denied.
                      callback.onComplete(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                  });
          }
        });
    // True even though the user has not answered yet.
    return true;
  }

  /**
   * Releases child grants under the new URI by default; existing grants still short-circuit.
   */
  public static PersistResult persistUriPermission(Context context, Uri uri, int flags) {
    return persistUriPermissionWithMode(context, uri, flags, true);
  }

  /**
   * Passes false as the last argument, so a URI already covered returns ALREADY_PERSISTED or
   * INHERITED without taking a new grant.
   */
  public static PersistResult persistUriPermissionWithMode(
      Context context, Uri uri, int flags, boolean releaseEmbedded) {
    return persistUriPermissionInternal(context, uri, flags, releaseEmbedded, false);
  }

  /**
   * Without a callback, shows the toast and opens the all-files page directly from the component,
   * as an activity or else as a fragment. With a callback, a dialog opens the page once shown.
   * Always returns true.
   */
  private static boolean showAllFilesDialog(
      FragmentActivity activity, LifecycleOwner component, int requestCode, Callback2 callback) {
    if (callback == null) {
      Toast.makeText(activity, CheckupStrings.SDK_DEVLBA, Toast.LENGTH_LONG).show();
      // The cast below assumes a Fragment whenever the component isn't a FragmentActivity; the
      // public caller only gets here with one of those two types.
      if (component instanceof FragmentActivity) {
        openAllFilesSettings((Activity) component, requestCode);
      } else {
        openAllFilesSettingsForFragment((Fragment) component, requestCode);
      }
    } else {
      MessageDialog dialog = DialogHelper.createLoadingDialog(activity);
      // In legacy mode the show listener does nothing, so neither the settings page nor the
      // callback is reached.
      dialog.addShowListener((dialog1) -> {
            if (!Environment.isExternalStorageLegacy()) {
              Toast.makeText(activity, CheckupStrings.SDK_DEVLBA, Toast.LENGTH_LONG).show();
              openAllFilesSettingsForFragment(dialog, requestCode);
              dialog.addAttachListener((source) -> {
                  source.dismiss();
                  callback.onComplete(!hasStoragePermission(activity));
                });
            }
        });
    }
    return true;
  }

  /**
   * Tries the per-app all-files page first; if starting it throws, falls back to the general
   * all-files list. An exception from the fallback reaches the caller.
   */
  public static void openAllFilesSettings(Activity activity, int requestCode) {
    try {
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
      activity.startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      // The fallback intent carries no package data, so it opens the list of all apps rather than
      // this app's entry.
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
      activity.startActivityForResult(intent, requestCode);
    }
  }

  /**
   * Opens this app's details page in settings. Without a callback it starts the page directly and
   * returns false even though the page was launched.
   */
  private static boolean openAppSettings(
      FragmentActivity activity, LifecycleOwner component, int requestCode, Callback2 callback) {
    if (activity == null) return false;

    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setData(Uri.parse("package:" + activity.getPackageName()));
    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the
    // recents list.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    // From here on, the return value reports that the dialog flow was set up, not that access was
    // granted.
    if (callback == null) {
      activity.startActivity(intent);
      return false;
    }

    MessageDialog dialog = DialogHelper.createLoadingDialog(activity);

    // The page is launched only when hasStoragePermission is already true; otherwise the dialog
    // stays shown with nothing started.
    dialog.addShowListener((dialog1) -> {
          if (hasStoragePermission(activity)) {
            Toast.makeText(activity, CheckupStrings.SDK_CHEACC, Toast.LENGTH_LONG).show();
            dialog.startActivityForResult(intent, requestCode);
            dialog.addAttachListener((source) -> {
                source.dismiss();
                callback.onComplete(!hasStoragePermission(activity));
            });
          }
        });

    MessageDialog finalDialog = dialog;
    // Both the attach listener and this result listener dismiss the dialog and call the callback
    // with the same expression.
    dialog.addActivityResultListener(
        (code, resultCode, resultData) -> {
          finalDialog.dismiss();
          callback.onComplete(!hasStoragePermission(activity));
        });

    return true;
  }

  /**
   * Fragment version of openAllFilesSettings; the request result is delivered to the fragment. An
   * exception in the first try, including one from a detached fragment's null activity, leads to
   * the general page.
   */
  public static void openAllFilesSettingsForFragment(Fragment fragment, int requestCode) {
    try {
      Context context = fragment.getActivity();
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
      fragment.startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
      fragment.startActivityForResult(intent, requestCode);
    }
  }

  /**
   * Android 11+ outside legacy mode opens the all-files page; older or legacy setups get the
   * runtime WRITE_EXTERNAL_STORAGE request.
   */
  private static void requestWriteAccessForActivity(Activity activity, int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
      showAllFilesToastAndOpen(activity, requestCode);
    } else {
      ActivityCompat.requestPermissions(
          activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
  }

  /**
   * The runtime request goes through the fragment, so its result arrives at the fragment. The
   * all-files page is started from the activity, so that result goes to the activity.
   */
  private static void requestWriteAccessForFragment(Fragment fragment, int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
      showAllFilesToastAndOpen(fragment.getActivity(), requestCode);
    } else {
      fragment.requestPermissions(
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
  }

  private static void showAllFilesToastAndOpen(Activity activity, int requestCode) {
    Toast.makeText(activity, CheckupStrings.SDK_DEVLBAC, Toast.LENGTH_LONG).show();
    openAllFilesSettings(activity, requestCode);
  }

  /**
   * The int named releaseEmbedded carries the intent's grant flags, b switches the release of
   * child grants, and releaseOnPersist forces a new grant when one already covers the URI.
   * Example: with tree A persisted and child B requested, the result is INHERITED and nothing is
   * taken. Only a SecurityException becomes NOT_PERSISTED; other exceptions propagate.
   */
  public static PersistResult persistUriPermissionInternal(
      Context context, Uri uri, int releaseEmbedded, boolean b, boolean releaseOnPersist) {
    try {
      // Without the persistable flag the platform would refuse to persist, so this returns early.
      if ((releaseEmbedded & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
        return PermissionUtils.PersistResult.NOT_PERSISTED;
      }

      ContentResolver resolver = context.getContentResolver();
      List<UriPermission> persisted = resolver.getPersistedUriPermissions();

      GrantType type = getGrantType(context, resolver, uri, persisted);

      // An existing exact grant or parent grant short-circuits unless releaseOnPersist is set.
      if (type != GrantType.NONE && !releaseOnPersist) {
       return type == GrantType.DIRECT
          ? PermissionUtils.PersistResult.ALREADY_PERSISTED
          : PermissionUtils.PersistResult.INHERITED;
    }

      // takePersistableUriPermission accepts only the read and write bits, so the other bits are
      // masked off.
      int flags = releaseEmbedded & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      int version = Build.VERSION.SDK_INT;

      // With no persisted grants at all, the default bucket and engine are wiped before the first
      // grant is taken.
      if (persisted.isEmpty() && DocumentsBucket.hasInstance("DEFAULT")) {
           DocumentsBucket
              .getDefaultInstance(context)
              .deleteAll();
          QPackageManager engine = QuasatroApp.getUserEngine();
          if (engine != null) {
              engine.clearAll();
          }
      }
      resolver.takePersistableUriPermission(uri, flags);

      // On Android 10+ (Q), release the persisted uris that are children of the newly persisted uri
      if (b && version >= Build.VERSION_CODES.Q
          && FileUtils2.isExternalStorageDocument(uri)) {
        // Re-read so the list includes the grant just taken; the string check below then skips it.
        persisted = resolver.getPersistedUriPermissions();

        for (UriPermission p : persisted) {
          try {
                    if (Objects.equals(uri.toString(), p.getUri().toString())) continue;
                    // The argument order is the reverse of getGrantType: the new URI is the
                    // parent, and each existing grant is tested as its child and released if it is
                    // one.
                    if (DocumentFileUtils.isChildDocument(
                            resolver,
                            DocumentFileUtils.resolveUri(context, uri),
                            DocumentFileUtils.resolveUri(context, p.getUri()))) {
              resolver.releasePersistableUriPermission(
                  p.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
          } catch (Exception e) {
            // A failure on one entry is logged, and the loop goes on to the next grant.
            Log.w("PermissionUtils", "trying to release embedded persisted uri" + e);
          }
        }
      }

      return PermissionUtils.PersistResult.PERSISTED;
    } catch (SecurityException e) {
      return PermissionUtils.PersistResult.NOT_PERSISTED;
    }
  }

  private static void showAllFilesToastAndOpenFragment(Fragment fragment, int requestCode) {
    Context ctx = fragment.getActivity();
    Toast.makeText(ctx, CheckupStrings.SDK_DEVLBAC, Toast.LENGTH_LONG).show();
    openAllFilesSettingsForFragment(fragment, requestCode);
  }

  /**
   * Changes the intent only below Android 11, when a context is given and storage permission is
   * missing or attachGrantFlags is set; both callers pass true, so that check reduces to a
   * non-null context. The initial URI must be absent or an external-storage document.
   */
  public static Intent createPickerIntent(
      Context context, Intent intent, boolean attachGrantFlags) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      if (context != null && (!hasStoragePermission(context) || attachGrantFlags)) {
        Uri initial = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        // An initial URI from any other provider leaves the intent unwrapped.
        if (initial == null || FileUtils2.isExternalStorageDocument(initial)) {
          final List<ResolveInfo> resInfo =
              context.getPackageManager().queryIntentActivities(intent, 0);
          if (!resInfo.isEmpty()) {
            // This list gathers the handlers whose package names contain neither of the two
            // fragments tested below, and the whole list becomes the chooser's excluded
            // components.
            List<ComponentName> componentNames = new ArrayList<>();

            for (ResolveInfo resolveInfo : resInfo) {
              // Exclude the system document pickers from the chooser
              if (!resolveInfo
                      .activityInfo
                      .packageName
                      .contains("com.android.externalstorage")
                  && !resolveInfo
                      .activityInfo
                      .packageName
                      .contains("com.google.android.documentsui")) {
                componentNames.add(
                    new ComponentName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
              }
            }
            // A null title leaves the chooser with its default heading.
            intent = Intent.createChooser(intent, null);

            // Set on the chooser intent, not on the wrapped picker intent, since the chooser is
            // what reads this extra.
            intent.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                componentNames.toArray(new ComponentName[componentNames.size()]));
          }
        }
      }
    }
    return intent;
  }

  /**
   * attachGrantFlags controls only the persistable flag on the picker intent; createPickerIntent
   * always receives true.
   */
  public static Intent createTreePickerIntent(Context ctx, Uri initialUri, boolean attachGrantFlags) {
    return createPickerIntent(ctx, buildTreeIntent(initialUri, attachGrantFlags), true);
  }

  /**
   * Asks for prefix, read and write grants on the chosen tree; the persistable flag is added only
   * when attachGrantFlags is true.
   */
  public static Intent buildTreeIntent(Uri initialUri, boolean attachGrantFlags) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // EXTRA_EXCLUDE_SELF asks the picker to hide this app's own document providers.
    intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (attachGrantFlags) {
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }
    if (initialUri != null) {
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
    }
    return intent;
  }

  public static Intent createDocumentPickerIntent(
      Context ctx, Uri initialUri, boolean attachGrantFlags, String... mimes) {
    return createPickerIntent(ctx, buildDocumentIntent(initialUri, attachGrantFlags, mimes), true);
  }

  public static Intent buildDocumentIntent(
      Uri initialUri, boolean attachGrantFlags, String... mimes) {

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

    // A null or empty array allows every type.
    if (mimes == null || mimes.length == 0) {
      intent.setType("*/*");
    } else if (mimes.length == 1) {
      intent.setType(mimes[0]);
    } else if (mimes.length > 1) {
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
    }

    intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);

    if (attachGrantFlags) {
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    if (initialUri != null) {
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
    }
    return intent;
  }

  /** Returns the persisted parent URI if the given URI is a child and if exists. */
  public static Uri findPersistedParentInList(
      Context ctx, ContentResolver resolver, Uri uri, List<UriPermission> persistedUrisInPermission) {
    for (UriPermission p : persistedUrisInPermission) {
      Uri persistedUri = p.getUri();
      // Only tree grants from the downloads or external-storage providers are checked as parents.
      if (DocumentFileUtils.isTreeUri(persistedUri)
          && (FileUtils2.isDownloadsDocument(persistedUri)
              || FileUtils2.isExternalStorageDocument(persistedUri))) {
        // check if uri is descendant of tree uri
        if (FileUtils2.isExternalStorageDocument(uri)) {
          // Only external-storage document URIs are compared, and a failure while resolving or
          // comparing skips that grant.
          try {
            Uri persistedUriResolved =
                DocumentFileUtils.resolveUri(ctx, persistedUri);
            Uri uriResolved = DocumentFileUtils.resolveUri(ctx, uri);
            if (DocumentFileUtils.isChildDocument(
                resolver, persistedUriResolved, uriResolved)) {
              // Returns the resolved form of the grant, not the raw URI from the list.
              return persistedUriResolved;
            }
          } catch (Throwable e) {

          }
        }
      }
    }

    return null;
  }

  /** Returns the persisted parent URI if the given URI is a child and if exists. */
  public static Uri findPersistedParent(Context ctx, Uri uri) {
    ContentResolver resolver = ctx.getContentResolver();
    return findPersistedParentInList(ctx, resolver, uri, resolver.getPersistedUriPermissions());
  }

  /**
   * Reads the live persisted list and matches non-tree grants by URI string or resolved path.
   */
  public static Uri findMatchingPersisted(Context ctx, Uri uri) {
    ContentResolver resolver = ctx.getContentResolver();
    return findMatchingPersistedUri(ctx, uri, resolver.getPersistedUriPermissions());
  }

  /**
   * Returned by getGrantType: DIRECT for an exact grant on the URI, INHERITED when a persisted
   * grant is its parent document, NONE otherwise.
   */
  public enum GrantType {
    DIRECT,
    INHERITED,
    NONE
  }

  /**
   * PERSISTED means a new grant was taken, ALREADY_PERSISTED an exact grant existed, INHERITED a
   * parent grant covers the URI, and NOT_PERSISTED the persistable flag was missing or the take
   * was refused.
   */
  public enum PersistResult {
    PERSISTED,
    ALREADY_PERSISTED,
    INHERITED,
    NOT_PERSISTED,
  }
}
