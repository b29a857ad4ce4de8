package istat.android.base.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stands in for istat.android.base's IntentRouter: opens uris with a VIEW intent and forwards prefixed
 * extras.
 */
public class IntentRouter {

    /** The string extras of data whose keys start with the prefix, under their keys without it. */
    public static Bundle createPrefixedStringBundle(String prefix, Bundle data) {
        Bundle out = new Bundle();
        if (data == null) return out;
        for (String key : data.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                Object value = data.get(key);
                if (value != null) out.putString(prefix == null ? key : key.substring(prefix.length()), value.toString());
            }
        }
        return out;
    }

    public boolean routeUri(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the intent's data uri, with its prefixed extras; false when it has none or nothing opens it. */
    public boolean routeIntent(Context context, Intent source, String extrasPrefix) {
        if (source == null || source.getData() == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, source.getData());
        intent.putExtras(createPrefixedStringBundle(extrasPrefix, source.getExtras()));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
