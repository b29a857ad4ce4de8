/*
 * Converts Android content and file URIs into filesystem paths and back, and formats byte counts
 * for display. getPath dispatches on the provider authority. Document ids of the external storage,
 * downloads and media providers are decoded, or looked up through a "_data" query; other content
 * URIs try that query before parsing the id. resolvePath wraps getPath and, on P and earlier,
 * remaps a virtual home volume, and getFileFromUri builds a File from its result. getDocumentPair
 * runs the other way: it turns such a file into an external storage document URI or, under the
 * Download folder, a matching persisted downloads grant.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class FileUtils2 {
	/**
	 * Holds a display value and its unit. On a French locale toString swaps "bytes" for "octets"
	 * and every lowercase b for o, so "Mb" prints as "Mo".
	 */
	public static class FileSize {
		double value = 0;
		String unit = 	"bytes";

		FileSize() {
		}

		public double getValue() {
			return value;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public void setValue(double value) {
			this.value = value;
		}

		@Override
		public String toString() {
			String format = Locale.getDefault().getLanguage().toLowerCase().contains("fr") ? unit
				.replace("bytes", "octets")
				.replaceAll("b", "o")
				: unit;
			// The value is a double, so whole numbers keep a decimal, as in "512.0 bytes".
			return value + " " + format;
		}
	}
	/**
	 * Raw comparator that orders by lowercased name; compare casts both arguments to File, so
	 * sorting anything else throws ClassCastException.
	 */
	public static Comparator fileNameComparator =  new Comparator() {
		public int compareFiles(File o1, File o2)
		{
			return (o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
		}
		@Override
		public int compare(Object p1, Object p2) {
			return (compareFiles((File)p1, (File)p2));
		}
	};
	/**
	 * Keeps regular files only, skipping directories and any name that starts with a dot.
	 */
	public static FileFilter visibleFileFilter = new FileFilter () {
		@Override
		public boolean accept(File file) {
			String name = file.getName();
			return file.isFile() && !name.startsWith(".") ;
		}
	};
	/**
	 * The directory counterpart: accepts only non-hidden directories.
	 */
	public static FileFilter directoryFilter = new FileFilter () {
		@Override
		public boolean accept(File file) {
			String name = file.getName();
			return file.isDirectory() && !name.startsWith(".");
		}
	};

	/**
	 * A null or file scheme counts as external at once. Other URIs pass if their authority is the
	 * external storage or downloads provider, or else if getDocumentUri can map their file to such
	 * a document.
	 */
	public static boolean isExternalUri(Context context, Uri uri) {
		if (uri.getScheme() == null || uri.getScheme().equals("file"))
			return true;
		if (isDownloadsOrExternalDocument(uri))
			return true;
		uri = getDocumentUri(context, uri);
		// Any non-null URI from getDocumentUri carries one of those two authorities, so this check
		// holds whenever a mapping was found.
		return uri == null ? false : isDownloadsOrExternalDocument(uri);
	}
	public static Uri getDocumentUri(Context context, Uri uri) {
		return (Uri) getDocumentPair(context, uri).first;
	}
	/**
	 * Returns (document URI, file), or a pair of nulls when the URI resolves to no local file or
	 * no storage root contains it.
	 */
	public static Pair getDocumentPair(Context context, Uri uri) {
		File f = FileUtils2.getFileFromUri(context, uri);
		if (f != null) {
			// With external storage at /storage/emulated/0 the prefix is
			// /storage/emulated/0/Download. Such files first try a persisted downloads grant
			// matching the original URI, and only then a URI built from the storage roots.
			String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
			if (f.getAbsolutePath().startsWith(savePath)) {
				uri = findPersistedDownloadUri(context, uri);
				if (uri != null)
					return Pair.create(uri, f);
			}
			uri = getDocumentUriForFile(context, f);
			if (uri != null)
				return Pair.create(uri, f);
		}
		return Pair.create(null, null);
	}
	public final static FileSize formatSize(long size) {
		return formatSizeWithPrecision(size, 2);
	}
	/**
	 * Picks the largest binary unit the size reaches (1 GiB, 1 MiB, 1 KiB), truncates rather than
	 * rounds to two decimals, and then truncates again to precision. Example: 1536 bytes gives
	 * 1536/1024 = 1.5, so 1.5 Kb; with precision 0 it becomes 1.0 Kb.
	 */
	public final static FileSize formatSizeWithPrecision(long size, int precision) {
		FileSize fsize = new FileSize();
		String unit = "bytes";
		double value = size;

		if (size >= 1073741824L) {
			unit = 	"Gb";
			// Float arithmetic with an int cast: 1,500,000,000 bytes is 1.3969 GiB, times 100 is
			// 139.69, cast to 139, giving 1.39.
			value = ((int) (size / 1024f / 1024f / 1024f * 100.0f)) / 100.0f;
		} else if (size >= 1048576L) {
			unit = 	"Mb";
			value = ((int) (size / 1024f / 1024f * 100.0f)) / 100.0f;
		} else if (size >= 1024L) {
			unit = 	"Kb";
			value = ((int) (size / 1024f * 100.0f)) / 100.0f;
		}

		if (precision < 0)
			precision = 0;
		// Zero and negative sizes skip the second truncation and stay below every threshold, so
		// they keep the raw count in bytes.
		if (size > 0) {
			double pow10 = Math.pow(10, precision);
			value = ((int) (value * pow10)) / pow10;
		}

		fsize.setUnit(unit);
		fsize.setValue(value);
		return fsize;
	}
	/**
	 * Forces the given unit whatever the magnitude, so small sizes can truncate to zero. For
	 * example, 512 bytes in "Mb" is 0.000488, times 100 is 0.0488, cast to 0. Unit names match
	 * case-sensitively.
	 */
	public final static FileSize formatSizeInUnit(String unit, long size, int precision) {
		FileSize fsize = new FileSize();
		double value = size;

		switch (unit) {
			case "Gb":
			value = ((int) (size / 1024f / 1024f / 1024f * 100.0f)) / 100.0f;
			break;
			case "Mb":
			value = ((int) (size / 1024f / 1024f * 100.0f)) / 100.0f;
			break;
			case "Kb":
			value = ((int) (size / 1024f * 100.0f)) / 100.0f;
			break;
			default:
			// unknown units keep the raw byte count
			unit = 	"bytes";
			break;

		}

		if (precision < 0)
			precision = 0;

		if (size > 0) {
			double pow10 = Math.pow(10, precision);
			value = ((int) (value * pow10)) / pow10;
		}

		fsize.setUnit(unit);
		fsize.setValue(value);
		return fsize;
	}
	/**
	 * Truncates to whole seconds, e.g. 5678 ms becomes 5000, so modification times compared as
	 * text ignore sub-second differences.
	 */
	private static long roundToSeconds(long milliseconds) {
		return milliseconds / 1000 * 1000;
	}
	/**
	 * Returns a filesystem path for the URI, or null when no branch yields one. Any exception is
	 * printed and ends in null, including the one a null URI raises in the log call.
	 */
	public static String getPath(final Context context,final Uri uri) {
		String ret = null;
		try {
			Log.d("FileUtils File -", "Authority: " + uri.getAuthority() + ", Fragment: "
				+ uri.getFragment() + ", Port: " + uri.getPort() + ", Query: " + uri.getQuery() + ", Scheme: "
				+ uri.getScheme() + ", Host: " + uri.getHost() + ", Segments: " + uri.getPathSegments().toString());
			int sdk = Build.VERSION.SDK_INT;
			if (DocumentsContract.isDocumentUri(context, uri)) {
				if (isLocalStorageDocument(uri)) {
					// The local storage provider's document id is used as the path itself.
					return DocumentsContract.getDocumentId(uri);
				} else if (isDownloadsDocument(uri)) {
					// Downloads ids must parse as a long. A non-numeric id throws again at the
					// second parse below, and the outer catch then returns null.
					final String id = DocumentsContract.getDocumentId(uri);
					try {
						// Checked mode makes a failing public_downloads query throw into the empty
						// catch, so my_downloads is tried. A query that succeeds but finds no row
						// returns null without trying it.
						return getDataColumnChecked(context,ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null, true);
					} catch (Exception e) {
					}
					return getDataColumnChecked(context,ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"), Long.valueOf(id)), null, null, true);
				} else if (isMediaDocument(uri)) {
					final String docId = DocumentsContract.getDocumentId(uri);
					// Media ids read "type:id", so "image:42" queries the images table for _id 42.
					final String[] split = docId.split(":");
					final String type = split[0];

					return getDataColumn(context, "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null, "_id=?", new String[]{split[1]});

				} else {
					// Other document ids read "volume:relative path". "primary:DCIM/a.jpg" maps
					// under the primary external storage directory, and another volume such as
					// "ABCD-1234:Music/x.mp3" maps under the storage directory. Before R, that
					// directory is taken as two levels above the primary one.
					final String docId = DocumentsContract.getDocumentId(uri);
					final String[] split = docId.split(":");
					final String type = split[0];
					if (split.length > 1)
						if ("primary".equalsIgnoreCase(type))
							return Environment.getExternalStorageDirectory() + "/" + split[1];
						else {
							if (sdk < Build.VERSION_CODES.R)
								return new File(Environment.getExternalStorageDirectory().getParentFile().getParentFile(), type) + "/" + split[1];
							else
								return new File(Environment.getStorageDirectory(), type) + "/" + split[1];
						}
				}
			}
			// document ids without a volume part fall through to the content handling
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				// For this photos authority the last path segment is returned as is.
				if (isGooglePhotosUri(uri))
					return uri.getLastPathSegment();

				try {
					// Checked mode sends a failing _data query to the catch below instead of
					// returning null.
					ret = getDataColumnChecked(context, uri, null, null, true);
					if (!TextUtils.isEmpty(ret))
						return ret;
					// getDocumentId throws for URIs that are not document URIs, which also lands
					// in the catch.
					final String docId = DocumentsContract.getDocumentId(uri);
					final String[] split = docId.split(":");
					final String type = split[0];

					if (split.length > 1) {
						if ("primary".equalsIgnoreCase(type)) {
							return Environment.getExternalStorageDirectory() + "/" + split[1];
						} else {
							if (sdk < Build.VERSION_CODES.R)
								return new File(Environment.getExternalStorageDirectory().getParentFile().getParentFile(), type) + "/" + split[1];
							else
								return new File(Environment.getStorageDirectory(), type) + "/" + split[1];
						}
					}

					return null;
				} catch (Exception e) {
					// Fallback: the URI path is used as a file path. If no such file exists, its
					// first segment is dropped, so "/root/Download/a.pdf" becomes
					// "/Download/a.pdf"; when neither exists the method ends in null.
					ret = uri.getPath();
					File f = new File(ret);
					if (f.exists())
						return ret;
					ret = ret.replaceFirst("/([^/]*)", "");
					f = new File(ret);
					if (f.exists())
						return ret;
				}
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		return getDataColumnChecked(context, uri, selection, selectionArgs, false);
	}
	/**
	 * Queries only the _data column and returns it from the first row, or null when the cursor is
	 * null or empty. With checked set, exceptions propagate after the finally block closes the
	 * cursor; otherwise they are printed and null is returned.
	 */
	public static String getDataColumnChecked(Context context, Uri uri, String selection, String[] selectionArgs, boolean checked) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// dumpCursor prints every row and restores the cursor position, so the read below
				// still comes from the first row.
				android.database.DatabaseUtils.dumpCursor(cursor);
				final int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		} catch (Exception e) {
			if (checked)
				throw e;
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	/**
	 * Builds an external storage document id from the first storage root whose path occurs in the
	 * file's path, and returns null when none does. index counts roots until the match, so only
	 * the first root gets "primary" and the others use their directory name. For example,
	 * /storage/emulated/0/DCIM/a.jpg under root /storage/emulated/0 gives "primary:DCIM/a.jpg".
	 */
	public static Uri getDocumentUriForFile(Context context, File f) {
		String documentId = null;
		final List<File> rootDirs = getExternalStorageRoots(context);
		int index = 0;
		for (File root: rootDirs) {
			if (f.getAbsolutePath().contains(root.getAbsolutePath())) {
				String volumnId = (index == 0) ? PROVIDER_ROOT : root.getName();
				documentId = volumnId + DOCUMENT_SPLITTER + f.getAbsolutePath().replaceFirst(root.getAbsolutePath(), "").replaceFirst("^/", "");
				break;
			}
			index ++;
		}
		if (documentId != null) {

			Uri uri = DocumentsContract.buildDocumentUri(EXTERNAL_PROVIDER, documentId);
			// Files in the primary Download folder are looked up in the downloads table by _data.
			// A matching row swaps in a downloads-provider document named by its _id; no row, or a
			// failed query, keeps the external storage URI.
			if (documentId.startsWith(PROVIDER_ROOT + DOCUMENT_SPLITTER + "Download/")) {
				try {
					final Cursor cursor = context.getContentResolver().query(Uri.parse("content://downloads/my_downloads"), new String[]{"_id", "_data"}, "_data = ?", new String[]{f.getAbsolutePath()}, null);
					Log.d("FileUtils", "downloaded-file:cursor.length=" + cursor.getCount());
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						uri = DocumentsContract.buildDocumentUri(DOWNLOADS_PROVIDER, cursor.getString(0));
					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return uri;
		}
		return null;
	}
	public static File getFileFromUri(Context context, Uri uri) {
		File f = null;
		if (uri != null) {
			String path = resolvePath(context, uri);
			if (path == null || !isLocalPath(path))
				return null;
			f = new File(path);
		}
		return f;
	}
	/**
	 * Returns null when the descriptor's path cannot be read.
	 */
	public static File getFileFromDescriptor(ParcelFileDescriptor p) {
		String path = getPathFromDescriptor(p);
		if (TextUtils.isEmpty(path))
			return null;
		return new File(path);
	}
	/**
	 * Opens the URI read-only only to read the path behind its descriptor, then closes it and
	 * ignores close errors. A FileNotFoundException from the open reaches the caller.
	 */
	public static File getFileFromDescriptorUri(Context context, Uri treeUri) throws FileNotFoundException {
		ParcelFileDescriptor p = context.getContentResolver().openFileDescriptor(treeUri, "r");
		try {
			return getFileFromDescriptor(p);
		} finally {
			if (p != null) {
				try {
					p.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * On P and earlier, a home-volume tree URI that getPath leaves unresolved gets /storage/home.
	 * A path under /storage/home is then moved into the Documents folder, so
	 * "/storage/home/Notes/a.txt" becomes primary storage's "Documents/Notes/a.txt". When home
	 * came from that tree fallback, the move happens only if /storage or / is missing.
	 */
	public static String resolvePath(Context context, Uri uri) {
		final String sdCardDir = getPath(context, uri);
		int sdk = Build.VERSION.SDK_INT;
		if (sdk <= Build.VERSION_CODES.P) {
			final String path = uri.getPath();
			File home = null;
			final String updateDcardDir = sdCardDir == null && (Objects.equals(path, "/tree/home:") || Objects.equals(path, "/tree/home:/document/home:")) ?
				(home = new File("/storage/home/")).getAbsolutePath(): sdCardDir;
			final String homeDir = "/storage/home";

			// map the virtual home volume onto the Documents folder of the primary storage
			if (updateDcardDir != null && updateDcardDir.startsWith(homeDir)
				&& ((home == null) || !isAccessiblePath(home))) {
				final File homeFile = new File(Environment.getExternalStorageDirectory(), updateDcardDir.replace(homeDir, "Documents"));
				return homeFile.getAbsolutePath();
			}
		}
		return sdCardDir;
	}

	// resolves the real path behind an open descriptor through its /proc/self/fd link
	public static String getPathFromDescriptor(ParcelFileDescriptor parcelDescriptor) {
		// A null descriptor throws inside the try and yields null. Link targets that are not
		// absolute paths, such as the pipe:[...] form Linux gives pipes, are rejected, as are
		// targets under /proc/ or /fd/.
		try {
			final String linkPath = new File("/proc/self/fd/" + parcelDescriptor.getFd()).getAbsolutePath();
			final String path = Os.readlink(linkPath);
			if (TextUtils.isEmpty(path) || path.charAt(0) != '/' || path.startsWith("/proc/") || path.startsWith("/fd/"))
				return null;
			return path;
		} catch (Exception e) {
		}
		return null;
	}
	public static String getFilePath(Context context, Uri uri) {
		return resolvePath(context, uri);
	}
	/**
	 * Reads the URI's _data file and builds "name:length:seconds", e.g. "a.pdf:2048:5000". Each
	 * downloads grant is then queried for _data, _display_name, _size and last_modified. A grant
	 * is returned at once on an equal _data path, skipped when it was modified before the file,
	 * and otherwise matched on the same name:size:seconds text. Returns null when the URI gives no
	 * cursor, a null path or no matching grant.
	 */
	private static Uri findPersistedDownloadUri(Context context, Uri uri) {
		String savePath = null;
		String data = null;
		final Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null,null);
		if (cursor == null)
			return null;
		String fileInfo = null;
		long fileModified = 0;
		if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
			android.database.DatabaseUtils.dumpCursor(cursor);
			cursor.moveToFirst();
			savePath = cursor.getString(0);
			if (savePath == null) {
				cursor.close();
				return null;
			}
			File f = new File(savePath);
			fileModified = f.lastModified();
			fileInfo = f.getName() + ":" + f.length() + ":" + roundToSeconds(f.lastModified());
			Log.d("FileUtils", fileInfo + ":1-------->" + uri);
		}
		cursor.close();

		String grantedInfo = null;
		for (UriPermission up : context.getContentResolver().getPersistedUriPermissions()) {
			if (Objects.equals(up.getUri().getAuthority(), DOWNLOADS_PROVIDER)) {
				final Cursor grantCursor = context.getContentResolver().query(up.getUri(), new String[]{"_data", "_display_name", "_size", "last_modified"}, null, null, null);

				if (grantCursor.getCount() > 0) {
					grantCursor.moveToNext();
					data = grantCursor.getString(0);
					if (Objects.equals(savePath, data)) {
						grantCursor.close();
						return up.getUri();
					}
					if (fileModified > grantCursor.getLong(3)) {
						grantCursor.close();
						continue;
					}
					grantedInfo = grantCursor.getString(1) + ":" + grantCursor.getString(2) + ":" + roundToSeconds(grantCursor.getLong(3));
					Log.d("FileUtils", grantedInfo + ":2-------->" + up.getUri());
				}
				// match by name, size and modification time
				if (Objects.equals(fileInfo, grantedInfo)) {
					android.database.DatabaseUtils.dumpCursor(grantCursor);
					grantCursor.close();
					return up.getUri();
				}
				grantCursor.close();
			}
		}
		return null;
	}
	// storage volume roots, found four levels above each app-specific external files dir
	public static List<File> getExternalStorageRoots(Context context) {
		// Example: /storage/emulated/0/Android/data/<package>/files climbs four parents to
		// /storage/emulated/0. Null entries are skipped, and the list keeps getExternalFilesDirs
		// order, whose first entry getDocumentUriForFile names "primary".
		final File[] files = ContextCompat.getExternalFilesDirs(context, null);
		final List<File> rv = new ArrayList<File>();
		for (File f: files) {
			if (f != null) {
				try {
					f = f.getParentFile();
					if (f != null) {
						f = f.getParentFile();
						if (f != null) {
							f = f.getParentFile();
							if (f != null) {
								f = f.getParentFile();
								if (f != null)
									rv.add(f);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return rv;
	}
	public static boolean isDownloadsOrExternalDocument(Uri uri) {
		return isExternalStorageDocument(uri) || isDownloadsDocument(uri);
	}

	public static boolean isDownloadsOrExternalUri(Uri uri) {
		return isExternalStorageDocument(uri) || isDownloadsDocument(uri);
	}
	public static boolean isDownloadsOrExternalPath(String path) {
		return isExternalStoragePath(path) || isDownloadsDocumentPath(path);
	}
	public static boolean isDownloadsDocument(Uri uri) {
		return DOWNLOADS_PROVIDER.equals(uri.getAuthority());
	}
	public static boolean isDownloadsDocumentPath(String path) {
		return path != null && path.startsWith("content://" + DOWNLOADS_PROVIDER);
	}
	public static boolean isExternalStorageDocument(Uri uri) {
		return EXTERNAL_PROVIDER.equals(uri.getAuthority());
	}
	public static boolean isExternalStoragePath(String path) {
		return path != null && path.startsWith("content://" + EXTERNAL_PROVIDER);
	}
	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	public static boolean isLocalFileUri(Uri uri) {
		// A null scheme, as from a bare path, counts as a local file.
		return uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
	}
	public static boolean isLocalPath(String path) {
		return path != null && (!path.startsWith("http://") && !path.startsWith("https://"));
	}

	private final static String LOCAL_STORAGE_PROVIDER = "com.ianhanniballake.localstorage.documents";
	/**
	 * Authority of the external storage document provider, also used to build document URIs.
	 */
	private final static String EXTERNAL_PROVIDER = "com.android.externalstorage.documents";
	private final static String DOWNLOADS_PROVIDER = "com.android.providers.downloads.documents";
	/**
	 * Separates the volume from the relative path in a document id.
	 */
	private final static String DOCUMENT_SPLITTER = ":";
	/**
	 * Volume name given to the first storage root.
	 */
	private final static String PROVIDER_ROOT = "primary";

	public static boolean isLocalStorageDocument(Uri uri) {
		return LOCAL_STORAGE_PROVIDER.equals(uri.getAuthority());
	}


	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	// true when every ancestor directory of the given file exists
	public static boolean isAccessiblePath(File path) {
		// Walks up from the parent, so the file itself is not tested. For /storage/home it checks
		// /storage and then /, stopping when getParentFile returns null.
		File parent = null;
		do {
			parent = path.getParentFile();
			if (parent != null && !parent.exists())
				return false;
			path = parent;
		} while (parent != null);
		return true;
	}

	/**
	 * The authority checks short-circuit, so path resolution runs only for other URIs.
	 */
	public static boolean isResolvableUri(Context context, Uri uri) {
		return isExternalStorageDocument(uri)
			|| isDownloadsDocument(uri)
			|| getFileFromUri(context, uri) != null;
	}

	/**
	 * A content uri of a document provider this class knows: local storage, external storage,
	 * downloads or media.
	 */
	public static boolean isKnownProviderUri(String uriString) {
		if (uriString == null)
			return false;
		Uri uri = Uri.parse(uriString);
		// The scheme must be exactly lowercase "content", unlike the case-insensitive test in
		// getPath.
		return "content".equals(uri.getScheme()) && (isLocalStorageDocument(uri) || isExternalStorageDocument(uri)
				|| isDownloadsDocument(uri) || isMediaDocument(uri));
	}

	/**
	 * A file uri, or a content uri that resolves to a file on this device.
	 */
	public static boolean isLocalUri(Context context, Uri uri) {
		if (isLocalFileUri(uri))
			return true;
		// Uses getPath directly, so the home-volume mapping in resolvePath does not apply here.
		String path = getPath(context, uri);
		return path != null && isLocalPath(path) && new File(path).exists();
	}
}
