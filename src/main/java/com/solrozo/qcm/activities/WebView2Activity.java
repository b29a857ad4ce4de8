package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The web screen of the drawer. Its default page is the app's own about page.
 */
public class WebView2Activity extends WebViewActivity {

    public static void startDefault(Context context) {
        Intent intent = new Intent(context, WebView2Activity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("file:///android_res/raw/about.html"));
        context.startActivity(intent);
    }
}
