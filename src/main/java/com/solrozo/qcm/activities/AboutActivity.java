/*
 * Shows an about screen whose body is an HTML raw resource, with the app name filled in and lists
 * drawn by an inner tag handler, plus a version label and a collapsing app bar. Links tapped in
 * the body come back through onLinkClicked, and menu items through onOptionsItemSelected. Both
 * routes share the mail, social-page and store-rating helpers, and each helper logs its channel to
 * the analytics tracker. The tracker is set first in onCreate, so none of these helpers can run
 * before it.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.events2.LinkHandler;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.RawFiles;
import res.Strings;

import app.core.QuasatroApp;
import app.engine.FeedbackManager;
import app.util2.StreamUtils;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.ShareUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.xml.sax.XMLReader;

public class AboutActivity extends AppCompatActivity implements LinkHandler.LinkClickListener {
    AnalyticsTracker tracker;
    AppBarLayout appBarLayout;
    CollapsingToolbarLayout collapsingToolbar;
    TextView descriptionView, versionView;
    Toolbar toolbar;

    /**
     * Called at the end of onCreate, after setContentView, so both lookups find their views; the
     * listener forwards every scroll offset to onAppBarOffsetChanged.
     */
    private void initAppBar() {
        collapsingToolbar = findViewById(Ids.collapsing_toolbar);
        appBarLayout = findViewById(Ids.app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                AboutActivity.this.onAppBarOffsetChanged(layout, verticalOffset);

            }
        });
    }

    public static final void launch(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    /**
     * Opens the page through a generic ACTION_VIEW intent, then shows a long toast and logs a
     * communication event for the social page.
     */
    private void openFacebook() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://page.example/about/"));

        startActivity(intent);
        ToastHelper.makeToastFromResource(this, Strings.facebook_opening, Toast.LENGTH_LONG).show();
        tracker.logCommunication("AboutActivity", "facebook");
    }

    /**
     * Each entry point passes its own tag (body link or menu item), which goes unchanged to
     * FeedbackManager.
     */
    private void openGooglePlay(String details) {
        FeedbackManager.openPlayStoreRating(this, details, true);
        tracker.logCommunication("AboutActivity", "googleplay");
    }

    /**
     * The subject is the mail_subject string formatted with the version text, and the third
     * argument is passed as null.
     */
    private void sendFeedbackMail() {
        FeedbackManager.sendEmailIntent(this, getString(Strings.mail_subject, "3.7.4"), null);
        ToastHelper.makeToastFromResource(this, Strings.mail_opening, Toast.LENGTH_LONG).show();
        tracker.logCommunication("AboutActivity", "mailto");
    }

    /**
     * verticalOffset runs from 0 when fully expanded down to minus the total scroll range when
     * fully collapsed, so the sum is the height still expanded. The title shows once that is at
     * most a fifth of the range: with a range of 500, an offset of -400 leaves 100 ≤ 100 and shows
     * the title, while -300 leaves 200 and sets a single space instead.
     */
    protected void onAppBarOffsetChanged(AppBarLayout layout, int verticalOffset) {
        if (layout.getTotalScrollRange() + verticalOffset <= layout.getTotalScrollRange() * 0.2) {
            collapsingToolbar.setTitle(getTitle());
        } else
            collapsingToolbar.setTitle(" ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = AnalyticsTracker.getInstance(this);

        setContentView(Layouts.activity_about);
        toolbar = findViewById(Ids.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FloatingActionButton fab = findViewById(Ids.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        // The LinkHandler movement method routes taps on links in the description to this
        // activity's onLinkClicked and onLongClick.
        descriptionView = findViewById(Ids.long_textview);
        versionView = findViewById(Ids.version_textView);
        descriptionView.setLinksClickable(true);
        descriptionView.setMovementMethod(
                new LinkHandler(this, this));
        // Any failure reading or parsing the raw HTML is only printed, so the description stays
        // empty while the rest of the screen still loads.
        try {
            String html = StreamUtils.readToString(getResources().openRawResource(RawFiles.about));
            html = html.replace("$appname", getString(Strings.app_name));

            // No image getter is given. A new ListTagHandler for each parse starts its list state
            // fresh.
            descriptionView.setText(Html.fromHtml(html, null, new ListTagHandler()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionView.setText(String.format(getString(Strings.version_format), "3.7.4"));

        initAppBar();

        // Taps on the version label go through the throttled listener helper with an argument of
        // 7; the action deploys the demo account state and shows a short toast.
        QuasatroViewUtils.setThrottledClickListener(versionView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QcmMaker.getInstance2().getAccountState().deployDemo();
                ToastHelper.makeToast(AboutActivity.this, "Demo deployed...", Toast.LENGTH_SHORT).show();
            }
        }, 7);

        QuasatroViewUtils.setThrottledClickListener(findViewById(Ids.licence_refresh_view),
                new LicenceRefreshClickListener(this), 7);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.menu_about, menu);
        // When the store app is present, both share entries are hidden; the null checks keep this
        // working if the inflated menu lacks either item.
        if (QcmMaker.isPlayStoreInstalled()) {
            MenuItem item = menu.findItem(Ids.action_share);
            MenuItem shareapkMenu = menu.findItem(Ids.action_share_apk);

            if (shareapkMenu != null) shareapkMenu.setVisible(false);
            if (item != null) item.setVisible(false);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLinkClicked(String name, LinkHandler.LinkInfo data, String raw) {
        // Checks run in order on the raw link text, so a link that matches several patterns takes
        // the first branch. Anything unmatched opens with a generic view intent.
        if (raw.contains("mailto")) {
            sendFeedbackMail();
        } else if (raw.contains("fb.me")) {
            openFacebook();
        } else if (raw.contains("details?id=com.quasatro.qcm.maker"))
            openGooglePlay("about_link_gplay_rate_us");
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(raw));
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(String raw) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The share-link item only shares when the store app is installed, while the plain share
        // item always does.
        if (id == Ids.action_share || (QcmMaker.isPlayStoreInstalled() && id == Ids.action_share_link)) {
            ShareUtils.shareTextFromResources(this, Strings.share_title, Strings.share_subject, Strings.share_text, Strings.share_chooser);
            ToastHelper.makeToastFromResource(this, Strings.share_started, Toast.LENGTH_SHORT).show();
            tracker.logShareAppLink("AboutActivity");
        } else if (id == Ids.action_share_apk) {
            QuasatroApp.getDocumentsEngine().shareApk(null);
            ToastHelper.makeToastFromResource(this, Strings.apk_shared, Toast.LENGTH_LONG).show();
            tracker.logShareApk("AboutActivity");
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == Ids.action_mail) {
            sendFeedbackMail();
        } else if (id == Ids.action_facebook) {
            openFacebook();
        } else if (id == Ids.action_rate) {
            openGooglePlay("about_menu_gplay_rate_us");
        }

        // Every branch falls through to the superclass, and its result is returned even for
        // handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Html.fromHtml calls this only for tags it does not handle itself, once when the tag opens
     * and once when it closes. The handler ignores the opening flag and flips itemToggle instead,
     * so it relies on each li arriving as an open and close pair.
     */
    public class ListTagHandler implements Html.TagHandler {
        boolean itemToggle = true;
        String listType = null;
        int itemIndex = 1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {

            // The last ul or ol seen decides how the li tags after it render.
            if (tag.equals("ul"))
                listType = "ul";
            else if (tag.equals("ol"))
                listType = "ol";

            // In a ul each item starts a new line with three tabs and a bullet. In an ol it starts
            // with a tab and a running number, so the first two items read "1. " and "2. ". The
            // toggled-back call, which matches the closing tag, appends nothing.
            if (tag.equals("li")) {
                if (listType.equals("ul")) {
                    if (itemToggle) {
                        output.append("\n\t\t\t•");
                        itemToggle = false;
                    } else {
                        itemToggle = true;
                    }
                } else {
                    if (itemToggle) {
                        output.append("\n\t" + itemIndex + ". ");
                        itemToggle = false;
                        itemIndex++;
                    } else {
                        itemToggle = true;
                    }
                }
            }
        }
    }
}
