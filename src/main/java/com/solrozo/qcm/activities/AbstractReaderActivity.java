/*
 * Displays text content supplied by an intent, either inline in EXTRA_DATA or through the intent's
 * data uri, with pull-to-refresh and an optional action button. setContentView runs prepare, which
 * applies the screen extras, wires the refresh layout, lets the subclass set up, loads the content
 * and configures the button. onRefresh picks the source. Inline text and raw-resource uris go
 * straight to onApplyContent, and other uris go to onLoadAsync, after which the subclass reports
 * back with notifyContentLoaded or notifyErrorLoading. onNewIntent repeats the whole preparation
 * for the new intent.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.ToolKit;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.IntentRouter;

public abstract class AbstractReaderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DATA = "data";
    /**
     * This prefix is handed to IntentRouter when the action button opens the next screen.
     */
    public static final String EXTRA_ACTION_EXTRAS_PREFIX = "action_extras_";
    @Deprecated
    public static final String EXTRA_ACTION_URI = "action_uri";
    /**
     * onRefresh, prepare and onClick all read EXTRA_ACTION_DATA first and fall back to the
     * deprecated EXTRA_ACTION_URI.
     */
    public static final String EXTRA_ACTION_DATA ="action_data";
    public static final String EXTRA_ACTION_LABEL ="action_label";
    public static final String EXTRA_SCREEN_CONFIGURATION_HIDE_SYSTEM_UI ="screen_hide_system_ui";
    public static final String EXTRA_SCREEN_CONFIGURATION_HIDE_ACTION_BAR ="screen_hide_action_bar";
    /**
     * These are internal tags chosen in onRefresh, not values read from the intent.
     */
    public static final String DATA_TYPE_TEXT ="text";
    public static final String DATA_TYPE_URI_STREAM ="stream";


    /**
     * The layout must contain this view, since prepare registers the listener on it without a
     * check, although later uses test it for null.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    TextView actionButton;
    String actionButtonLabel,actionButtonUri;



    @Override
    public void setContentView(int layoutResID) {
        // prepare looks up views, so it has to run after the layout is inflated. Subclasses must
        // go through this method for the content to load at all.
        super.setContentView(layoutResID);
        prepare(getIntent());
    }
    private void prepare(Intent intent) {
        // getExtras is non-null here because hasExtra already returned true.
        if (intent.hasExtra(EXTRA_SCREEN_CONFIGURATION_HIDE_SYSTEM_UI) && ToolKits.Word.parseBoolean(intent.getExtras().get(EXTRA_SCREEN_CONFIGURATION_HIDE_SYSTEM_UI))) {
            ToolKits.Screen.setSystemUiVisible(this, false);
        }
        if (getSupportActionBar() != null) {
            if (intent.hasExtra(EXTRA_SCREEN_CONFIGURATION_HIDE_ACTION_BAR) && ToolKits.Word.parseBoolean(intent.getExtras().get(EXTRA_SCREEN_CONFIGURATION_HIDE_ACTION_BAR))) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        actionButton = findViewById(R.id.action_button);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The subclass sets up its views before loadContent, because inline text is applied
        // synchronously within that call.
        onPrepareContent();
        loadContent();


        if (actionButton != null) {
            Bundle data = intent.getExtras();
            if (data == null) {
                actionButton.setVisibility(View.GONE);
                // Returning here skips setting the click listener, which is harmless since the
                // button is hidden.
                return;
            } else {
                String buttonLabel = data.getString(EXTRA_ACTION_LABEL, null);
                String uri = data.getString(EXTRA_ACTION_DATA, data.getString(EXTRA_ACTION_URI,null));
                // The button shows when either a label or a target is given, and an empty label
                // falls back to the close text. For example, a target alone gives a visible button
                // labelled with R.string.action_close.
                if (!TextUtils.isEmpty(buttonLabel) | !TextUtils.isEmpty(uri)) {
                    actionButton.setText(TextUtils.isEmpty(buttonLabel) ? getString(R.string.action_close) : buttonLabel);
                    actionButton.setVisibility(View.VISIBLE);

                } else
                    actionButton.setVisibility(View.GONE);
            }


            actionButton.setOnClickListener(this);
        }
    }
    /**
     * Stops the spinner, shows a toast and then opens a dialog that cannot be cancelled. Retry
     * runs loadContent again, and any other choice finishes the activity.
     */
    protected final  void notifyErrorLoading(Throwable throwable){
        if(throwable!=null)throwable.printStackTrace();
        if(swipeRefreshLayout!=null)
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this,R.string.message_something_gone_wrong,Toast.LENGTH_LONG).show();
       Dialog dialog= MessageDialog.show(this, R.drawable.ic_action_white_wifi_signal,getString(R.string.title_error_internet_loading), getString(R.string.message_error_internet_loading), new String[]{
                       getString(R.string.action_retry), getString(R.string.action_abandon)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        // -1: positive (retry) button
                        if (integer == DialogInterface.BUTTON_POSITIVE)
                            loadContent();
                        else
                            finish();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutSide(false);

    }

    /**
     * Applies the text before stopping the spinner, so the refresh indicator stays on while
     * onApplyContent runs.
     */
    protected final void notifyContentLoaded(String contentText){
        onApplyContent(contentText);
        notifyContentLoaded();

    }
    protected final  void notifyContentLoaded(){
        if(swipeRefreshLayout!=null)
            swipeRefreshLayout.setRefreshing(false);
    }


    protected  abstract void onApplyContent(String content);
    protected  abstract void onLoadAsync(Uri resource);
    protected abstract void onPrepareContent();


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner by hand and then calls onRefresh directly. A swipe gesture calls onRefresh
     * itself, with the spinner already shown by the layout.
     */
    public final void loadContent() {
        if(swipeRefreshLayout!=null)
         swipeRefreshLayout.setRefreshing(true);
         onRefresh();
    }

    @Override
    public void onRefresh() {
        Bundle data = getIntent().getExtras();
        // With neither extras nor a data uri there is nothing to show.
        if (data == null&&TextUtils.isEmpty(getIntent().getDataString())) {
            finish();
            return;
        }
        String dt,type=DATA_TYPE_TEXT;
        // The data uri wins over EXTRA_DATA when both are present. Reaching the else branch means
        // the data string is empty, so the check above guarantees the extras are non-null.
        if(!TextUtils.isEmpty(dt=getIntent().getDataString()))
        {
            type=DATA_TYPE_URI_STREAM;
        }
        else if(!TextUtils.isEmpty(dt=data.getString(EXTRA_DATA)))
        {
            type=DATA_TYPE_TEXT;
        }

        if (TextUtils.isEmpty(dt)) {
            finish();
            return;
        }
        String txt = null;
        if (data != null) {
             // The standard Intent.EXTRA_TITLE key is preferred over EXTRA_TITLE.
             txt = data.getString("android.intent.extra.TITLE", data.getString(EXTRA_TITLE, null));
            actionButtonLabel = data.getString(EXTRA_ACTION_LABEL, null);
            // These fields are filled here but onClick reads the intent again rather than using
            // them.
            actionButtonUri = data.getString(EXTRA_ACTION_DATA, data.getString(EXTRA_ACTION_URI, null));
        }


        if (!TextUtils.isEmpty(txt)) {
            setTitle(txt);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(txt);
        }

        try {
            Uri uri = null;
            if(DATA_TYPE_TEXT.equals(type)){
                notifyContentLoaded(dt);
            }else if(DATA_TYPE_URI_STREAM.equals(type))
            {
                uri=Uri.parse(dt);
                if("raw".equals(uri.getScheme()))
                {
                    String scheme = uri.getAuthority();
                    int rawResourceId=0;
                    if (scheme == null || "integer".equals(scheme)) {
                        rawResourceId = ToolKits.Word.parseInt(uri.getLastPathSegment());
                    } else if ("string".equals(scheme)) {
                        rawResourceId = ToolKit.getResourceId(this, "R.raw." + uri.getLastPathSegment());
                    }
                    notifyContentLoaded(ToolKits.Stream.streamToString(getResources().openRawResource(rawResourceId)));
                }else
                {
                    loadAsync(uri);
                }

            }else {
                notifyErrorLoading(null);
            }

        } catch (Exception e) {
            // Any exception, including one thrown by the subclass in onApplyContent, ends in the
            // error dialog.
            notifyErrorLoading(e);
        }
    }
    private void loadAsync(final Uri uri) {
        onLoadAsync(uri);
    }

    @Override
    public void onClick(View v) {
        // When a target is present, an ACTION_VIEW intent carrying the prefixed extras is started.
        // Otherwise IntentRouter routes the current intent. The toast appears only when something
        // was started, but the activity finishes in either case.
        if (v == actionButton) {
            Bundle data = getIntent().getExtras();

            String nextUrl = null;
            boolean redirected = false;
            if (data != null) {
                nextUrl = data.getString(EXTRA_ACTION_DATA, data.getString(EXTRA_ACTION_URI, null));
            }
            if (!TextUtils.isEmpty(nextUrl)) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(nextUrl));
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtras(IntentRouter.createPrefixedStringBundle(EXTRA_ACTION_EXTRAS_PREFIX, data));
                startActivity(intent);
                redirected = true;
            } else {
                final IntentRouter newIntentRouter = new IntentRouter();
                redirected = newIntentRouter.routeIntent(this, getIntent(), EXTRA_ACTION_EXTRAS_PREFIX);
            }
            if (redirected)
                Toast.makeText(this, R.string.txt_please_wait, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first, so the reload and the action button read the new intent.
        setIntent(intent);
        // Reloads the content and reconfigures the action button from the new extras.
        prepare(intent);
    }
}
