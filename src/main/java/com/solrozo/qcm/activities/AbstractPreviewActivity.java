package com.solrozo.qcm.activities;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.QEngine;
import app.dialogs.MessageDialog;
import app.summary.PackageSummaryHolder;
import app.util.DefaultPromise;
import callbacks.PendingResult;
import promise.Promise;

import com.android.quasatro.core.entities.Property;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.R;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the screens that show one package read from the intent URI: it reads the package off the
 * main thread, keeps it in a cache shared by every preview screen, binds it to the summary card and
 * reports each step to its subclass.
 */
public abstract class AbstractPreviewActivity extends AppCompatActivity implements PackageSummaryHolder.PackageSummaryListener {
    /**
     * Shared by every preview screen and keyed by URI string, so reopening a URI shows the package
     * without a new read. Entries leave through takeCachedPackage.
     */
    static final Map<String, QPackage> packageCache = new ConcurrentHashMap<>();
    static final ExecutorService reader = Executors.newSingleThreadExecutor();
    protected PackageSummaryHolder previewController;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected Toolbar toolbar;
    protected String currentUriString;
    protected QEngine engine;
    QPackage qPackage;
    DefaultPromise promise = new DefaultPromise();
    String promisedUri;

    /**
     * Removes and returns the cached package of that URI, or null when none is cached.
     */
    public static QPackage takeCachedPackage(String uri) {
        return uri == null ? null : packageCache.remove(uri);
    }

    protected void initFromIntent(int layoutId, QEngine engine) {
        initLayout(layoutId, engine, getIntent().getDataString());
    }

    /**
     * Order matters: the layout is ready before the summary holder looks its views up, and the
     * read starts last because a cache hit delivers the package at once.
     */
    protected void initLayout(int layoutId, QEngine engine, String uri) {
        setContentView(layoutId);
        this.engine = engine;
        this.currentUriString = uri;
        toolbar = findViewById(R.id.toolbar);
        // The toolbar stands in for the action bar only when the theme gives none.
        if (toolbar != null && getSupportActionBar() == null)
            setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        onLayoutReady();
        previewController = new PackageSummaryHolder(this, engine);
        onControllerCreated(previewController);
        load(uri, true);
    }

    protected void onLayoutReady() {

    }

    protected void onControllerCreated(PackageSummaryHolder controller) {

    }

    /**
     * A new promise is made for each load, so getPromise always answers for the package being
     * loaded.
     */
    protected Promise load(final String uri, final boolean showAfter) {
        final DefaultPromise current = promise = new DefaultPromise();
        promisedUri = uri;
        QPackage cached = uri == null ? null : packageCache.get(uri);
        if (cached != null) {
            deliver(current, uri, cached, showAfter);
        } else {
            readPackage(uri)
                    .then(result -> deliver(current, uri, (QPackage) result, showAfter))
                    .catchException(error -> onReadFailed(current, uri, (Throwable) error));
        }
        return current;
    }

    /**
     * Reads with the engine given to initLayout, on a worker thread. The promise settles on the
     * main thread.
     */
    protected Promise readPackage(final String uri) {
        final DefaultPromise read = new DefaultPromise();
        reader.execute(() -> {
            try {
                final QPackage p = engine.getSystem().read(uri);
                runOnUiThread(() -> read.resolve(p));
            } catch (final Exception e) {
                runOnUiThread(() -> read.reject(e));
            }
        });
        return read;
    }

    private void onReadFailed(DefaultPromise current, String uri, Throwable error) {
        if (isFinishing())
            return;
        showErrorDialog(uri, error);
        current.reject(error);
    }

    /**
     * Ignored once finishing. The package is cached under its own URI string, which can differ
     * from the one requested, and that URI becomes the current one.
     */
    private void deliver(DefaultPromise current, String uri, QPackage p, boolean showAfter) {
        if (isFinishing())
            return;
        if (p == null) {
            onReadFailed(current, uri, new FileNotFoundException(uri));
            return;
        }
        qPackage = p;
        if (p.getUriString() != null) {
            currentUriString = promisedUri = p.getUriString();
            packageCache.put(currentUriString, p);
        }
        onPackageReady(p);
        handlePackage(p, showAfter);
        invalidateOptionsMenu();
        current.resolve(p);
    }

    protected void onPackageReady(QPackage qPackage) {

    }

    /**
     * Binds the package to the summary card unless it already shows it.
     */
    protected boolean handlePackage(QPackage qPackage, boolean showAfter) {
        if (previewController.getPackage() != qPackage)
            refreshViews();
        return true;
    }

    protected void showErrorDialog(String uri, Throwable e) {
        e.printStackTrace();
        MessageDialog dialog = MessageDialog.show(this, 0, getString(R.string.title_error), String.valueOf(uri));
        if (dialog != null)
            dialog.setOnDismissListener(d -> finish());
    }

    /**
     * The promise of the package at the current URI. Once the last read has settled, the package
     * is read again when the current URI changed or its package left the cache.
     */
    public Promise getPromise() {
        if (promise.isSettled() && currentUriString != null
                && (!currentUriString.equals(promisedUri) || !packageCache.containsKey(currentUriString)))
            load(currentUriString, true);
        return promise;
    }

    /**
     * Shows the package of the URI given as first payload, or reads the current URI again.
     */
    public PendingResult onPayloadReceived(Object... payload) {
        if (payload.length > 0 && payload[0] != null)
            currentUriString = String.valueOf(payload[0]);
        takeCachedPackage(currentUriString);
        return getPromise();
    }

    public QPackage getPackage() {
        return qPackage;
    }

    public String getUriString() {
        return currentUriString;
    }

    public Uri getUri() {
        return currentUriString == null ? null : Uri.parse(currentUriString);
    }

    /**
     * Reads the current URI again, skipping the cache. Call refreshViews to show the result.
     */
    public void reload() {
        takeCachedPackage(currentUriString);
        QPackage p = engine.getSystem().read(currentUriString);
        if (p != null) {
            qPackage = p;
            packageCache.put(currentUriString, p);
        }
    }

    public void refreshViews() {
        if (previewController != null)
            previewController.bind(qPackage, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when leaving for good; on a configuration change the cached package is kept.
        if (isFinishing())
            takeCachedPackage(currentUriString);
    }

    @Override
    public void onDetailsRequested(View sender, QEngine controller, QPackage pack, boolean sync) {

    }

    @Override
    public void onEditRequested(View sender, QEngine controller, QPackage pack) {

    }

    @Override
    public boolean onPropertyClicked(View v, Property item, int position) {
        return false;
    }

    @Override
    public boolean onCardClicked(View v, QEngine controller, QPackage item) {
        return false;
    }
}
