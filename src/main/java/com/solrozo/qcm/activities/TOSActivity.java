package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrozo.qcm.R;

/**
 * Shows the terms of service, which ship as the raw markdown document terms_document.
 */
public class TOSActivity extends MarkdownActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TOSActivity.class);
        intent.setData(Uri.parse("raw://integer/" + R.raw.terms_document));
        context.startActivity(intent);
    }
}
