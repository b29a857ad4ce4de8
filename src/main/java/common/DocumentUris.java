package common;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on Storage Access Framework uris.
 */
public final class DocumentUris {
    private DocumentUris() {
    }

    public static boolean isTreeUri(Uri uri) {
        return uri != null && DocumentsContract.isTreeUri(uri);
    }

    /**
     * Drops every uri that lies inside another one of the list (same authority, and a path under
     * the other's path), so a recursive scan visits each place once. The order is kept.
     */
    public static Uri[] removeNestedUris(Uri[] uris) {
        if (uris == null)
            return null;
        List<Uri> kept = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            if (uri == null)
                continue;
            boolean nested = false;
            for (int j = 0; j < uris.length && !nested; j++) {
                if (i == j || uris[j] == null)
                    continue;
                // Of two equal uris the first is kept.
                nested = pathOf(uri).equals(pathOf(uris[j])) ? sameRoot(uri, uris[j]) && j < i : isInside(uri, uris[j]);
            }
            if (!nested)
                kept.add(uri);
        }
        return kept.toArray(new Uri[0]);
    }

    private static boolean sameRoot(Uri a, Uri b) {
        return String.valueOf(a.getScheme()).equals(String.valueOf(b.getScheme()))
                && String.valueOf(a.getAuthority()).equals(String.valueOf(b.getAuthority()));
    }

    private static String pathOf(Uri uri) {
        return Uri.decode(uri.getPath() == null ? "" : uri.getPath());
    }

    private static boolean isInside(Uri child, Uri parent) {
        if (!sameRoot(child, parent))
            return false;
        String parentPath = pathOf(parent);
        return pathOf(child).startsWith(parentPath.endsWith("/") ? parentPath : parentPath + "/");
    }
}
