package com.solrozo.qcm.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the Google Play page where a user joins the testing programme of this app.
 */
public class GplayJoinHelper {

    public static void openGplayJoin(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/apps/testing/" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
