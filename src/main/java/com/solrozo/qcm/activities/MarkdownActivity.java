/*
 * Shows markdown text read from a URI in a MarkdownView. The static start methods put the URI, and
 * for startWithTitle a non-empty title, into an Intent for this activity. onLoadAsync hands the
 * URI to a MarkdownLoader on the TaskManager; the loader opens it as a java.net.URL and resolves
 * with the whole body as a string. The result goes to notifyContentLoaded and failures go to
 * notifyErrorLoading, both inherited. onApplyContent then puts the text into the view that
 * onPrepareContent looked up.
 */
package com.solrozo.qcm.activities;

import tasks.TaskManager;
import app.util.TaskPromise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.resid.LayoutIds;
import app.resid.ViewIds;

import com.mukesh.MarkdownView;

import java.io.IOException;
import java.net.URL;

import app.util2.StringUtils;
import app.util2.StreamUtils;

import app.task.WorkerTask;

public class MarkdownActivity extends AbstractReaderActivity{
    MarkdownView markdownView;

    public static void startWithTitle(Activity context, String title, String url){
        Intent intent = new Intent(context, MarkdownActivity.class);
        // The title extra is left out for an empty title, so the reader sees no title extra at all
        // rather than an empty one.
        if(!StringUtils.isEmpty(title))
            intent.putExtra("title", title);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void start(Activity context, String title, String url){
        startWithTitle(context, title, url);
    }

    public static void startWithUri(Context context, Uri uri){
        Intent intent = new Intent(context, MarkdownActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void startWithUrlString(Context context, String url){
        startWithUri(context, Uri.parse(url));

    }


    @Override
    protected void onApplyContent(String markdown) {
        markdownView.setMarkDownText(markdown);
        markdownView.setOpenUrlInBrowser(true);

    }

    MarkdownLoader loader;

    @Override
    protected void onLoadAsync(Uri uri) {

        // While a previous loader is still running, a new load request is ignored instead of
        // starting a second download.
        if(loader != null && loader.isRunning())
           return;

        loader = new MarkdownLoader();
        // Results and errors come back through notifyContentLoaded and notifyErrorLoading.
        loader.then(result -> notifyContentLoaded((String) result))
                .error(error -> notifyErrorLoading((Throwable) error));

        TaskManager.getInstance().execute(loader, uri);

    }

    @Override
    protected void onPrepareContent() {
        markdownView = findViewById(ViewIds.markdown_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set after super.onCreate. onPrepareContent's findViewById can only find
        // the view once this layout has been set.
        setContentView(LayoutIds.activity_markdown);


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // markdownView is null until onPrepareContent has run, so state is restored only once it exists.
        if (markdownView != null)
            markdownView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (markdownView != null)
            markdownView.saveState(outState);

    }

    /**
     * Argument 0 must be a Uri. The URI is converted to a java.net.URL, so a scheme that URL has
     * no handler for throws MalformedURLException, an IOException. That failure is reported
     * through notifyErrorLoading.
     */
    static class MarkdownLoader extends WorkerTask{
        @Override
        protected void execute(TaskPromise.TaskContext ctx) throws IOException {
            String url = ctx.getTypedArgument(0, Uri.class).toString();
            String markdown = StreamUtils.readToString(new URL(url).openStream());
            resolve(markdown);
        }
    }
}
