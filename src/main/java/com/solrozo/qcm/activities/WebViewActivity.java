/*
 * Loads the page given as the intent data into a WebView built in code, and keeps link clicks
 * inside that view. When the launching intent sets EXTRA_EXTERNAL_BROWSER_ALLOWED, a clicked link
 * whose host differs from the start page's host goes to an ACTION_VIEW intent instead. The static
 * open methods build the launching intent. Back and up both leave the screen, but back first walks
 * the WebView history.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page of the intent data. Links open in the same view, unless the intent allows an
 * external browser, in which case links to other hosts go to the browser.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Read with a false default in onCreate, and the open methods never set it, so callers must
     * add this extra themselves to allow the external browser.
     */
    public static final String EXTRA_EXTERNAL_BROWSER_ALLOWED = "use_external_browser_allowed";
    WebView webView;

    public static void open(Context context, Uri uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // A context that is not an activity, such as the application, cannot start an activity
        // outside a task, so the new-task flag is added for it.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void open(Context context, String url) {
        open(context, Uri.parse(url));
    }

    /**
     * The page is a URL or a path that the view loads as it is.
     */
    public static void openPage(Context context, String page) {
        open(context, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final boolean externalAllowed = getIntent().getBooleanExtra(EXTRA_EXTERNAL_BROWSER_ALLOWED, false);
        final Uri start = getIntent().getData();
        // The client is installed before loadUrl, so redirects from the first page also pass
        // through it. Returning false lets the WebView load the URL itself, and a target without a
        // host, such as a file URL, always stays in the view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri target = Uri.parse(url);
                if (externalAllowed && start != null && target.getHost() != null && !target.getHost().equals(start.getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                    return true;
                }
                return false;
            }
        });
        // Without data there is nothing to show, so the screen closes at once, and the return
        // keeps loadUrl from running on a null Uri.
        if (start == null) {
            finish();
            return;
        }
        webView.loadUrl(start.toString());
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited in the view, and only leaves the activity
        // from the first page.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
