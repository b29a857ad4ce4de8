/*
 * Displays Markdown in a MarkdownView, taken from intent extras either as inline text, as a raw
 * resource named by a "raw" URI, or as a URL downloaded in the background by UrlLoadTask through
 * TaskManager. onRefresh reads the extras and picks the source; reload shows the refresh spinner
 * and calls it, both at creation and on retry. Successful loads go through showText, which also
 * stops the spinner. Failures go to showError, which shows a toast and a dialog offering retry or
 * closing the activity.
 */
package com.solrozo.qcm.activities;

import app.dialog.MessageDialog;
import app.dialogs.MessageDialogs;

import promise.Promise;
import tasks.TaskManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Raws;
import res.Strings;
import app.task.WorkerTask;
import app.util2.StreamUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.mukesh.MarkdownView;

import app.callback.Callback2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@Deprecated
public class ReaderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    MarkdownView markdownView;
    SwipeRefreshLayout refreshLayout;
    String actionUri;
    String actionLabel;
    UrlLoadTask loadTask;

    private void showText(String text) {
        markdownView.setMarkDownText(text);
        markdownView.setOpenUrlInBrowser(true);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadUri(Uri uri) {
        // A load already in progress wins; further refreshes are ignored until it ends.
        if (loadTask != null && loadTask.isRunning()) {
            return;
        }

        // A fresh task per load, with callbacks routing the downloaded string to showText and any
        // throwable to showError.
        loadTask = new UrlLoadTask();

        loadTask.onSuccess(new Promise.PromiseCallback<String>() {
            @Override
            public void onPromise(String result) {
                onText(result);
            }

            public void onText(String text) {
                showText(text);
            }
        }).onFailure(new Promise.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable result) {
                onError(result);
            }

            public void onError(Throwable error) {
                showError(error);
            }
        });

        // The Uri becomes argument 0 of the task context, read back in UrlLoadTask.execute.
        TaskManager.getInstance().submit(loadTask, uri);
    }

    private void showError(Throwable error) {
        if (error != null)
            error.printStackTrace();
        ToastHelper.makeToastFromResource(this, Strings.loadError, Toast.LENGTH_LONG).show();
        // The dialog's callback receives the chosen button as an Integer.
        MessageDialog messageDialog = MessageDialogs.create(this, Drawables.errorIcon, getString(Strings.errorTitle), getString(Strings.errorMessage),
                new String[]{getString(Strings.retry), getString(Strings.cancel)}, new Callback2() {
                    public void handleChoice(Integer choice) {
                        // The positive button retries the load; any other choice closes the
                        // activity.
                        if (choice == DialogInterface.BUTTON_POSITIVE)
                            reload();
                        else
                            finish();
                    }

                    @Override
                    public void onComplete(Object arg) {
                        handleChoice((Integer) arg);
                    }
                });

        // Not cancelable, so the user must pick retry or cancel.
        messageDialog.setCancelable(false);
        messageDialog.setCanceledOnTouchOutside2(false);
    }

    public void reload() {
        if (this.refreshLayout != null) {
            // Setting refreshing in code does not call the listener, so onRefresh is called
            // explicitly after it.
            this.refreshLayout.setRefreshing(true);
        }
        this.onRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityReader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        markdownView = findViewById(Ids.markdownView);
        refreshLayout = findViewById(Ids.swipeRefreshLayout);
        this.refreshLayout.setOnRefreshListener(this);
        reload();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.reader, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to display, so the activity closes.
        if (extras == null) {
            finish();
            return;
        }


        // When no type is given it is inferred: a "data" extra means inline text, its absence
        // means the default raw document URI.
        String dataType = extras.getString("data_type", extras.getString("data") == null ? "uri" : "text");
        String data = extras.getString("data", "raw:///" + Raws.defaultDocument);
        String title = extras.getString(Intent.EXTRA_TITLE);
        this.actionLabel = extras.getString("action_label", null);
        this.actionUri = extras.getString("action_uri", null);

        if (!StringUtils.isEmpty(title)) {
            this.setTitle(title);
            getSupportActionBar().setTitle(title);
        }


        try {


            if ("text".equals(dataType)) {
                showText(data);
            } else if ("uri".equals(dataType)) {
                Uri uri = Uri.parse(data);

                // "raw" URIs carry a raw resource id as their last path segment.
                if ("raw".equals(uri.getScheme())) {
                    int resId = StringUtils2.stringToInt(uri.getLastPathSegment());
                    InputStream inputStream = getResources().openRawResource(resId);
                    String text = StreamUtils.readToString(inputStream);
                    showText(text);
                } else {
                    loadUri(uri);
                }
            } else {

                // An unknown data type is reported like a failed load, with no throwable to print.
                showError(null);
            }
        } catch (Exception e) {
            // Parse, resource and read errors all end in the same error dialog.
            showError(e);
        }
    }

    class UrlLoadTask extends WorkerTask {
        @Override
        protected void execute(Promise.TaskContext ctx) throws IOException {
            // Argument 0 is the Uri passed to TaskManager.submit in loadUri.
            Uri uri = ctx.getTypedArgument(0, Uri.class);
            // Reads the whole response body into one string, which resolve passes to onSuccess.
            String content = StreamUtils.readToString(new URL(uri.toString()).openStream());
            resolve(content);
        }
    }
}
