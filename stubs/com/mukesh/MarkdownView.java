package com.mukesh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Stands in for the MarkdownView library's MarkdownView: a WebView showing Markdown text turned into
 * HTML (with commonmark); links may open in the browser.
 */
public class MarkdownView extends WebView {
    private boolean openUrlInBrowser;

    public MarkdownView(Context context) {
        super(context);
        init();
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openInBrowser(request.getUrl());
            }
        });
    }

    private boolean openInBrowser(Uri uri) {
        if (!openUrlInBrowser || uri == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
    }

    public void setOpenUrlInBrowser(boolean openUrlInBrowser) {
        this.openUrlInBrowser = openUrlInBrowser;
    }

    public boolean isOpenUrlInBrowser() {
        return openUrlInBrowser;
    }

    public void setMarkDownText(String markdown) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown != null ? markdown : ""));
        loadDataWithBaseURL(null, "<html><body>" + html + "</body></html>", "text/html", "UTF-8", null);
    }
}
