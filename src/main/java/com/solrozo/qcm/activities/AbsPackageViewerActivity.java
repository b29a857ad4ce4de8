/*
 * Shows a QPackage: setContentView inflates the layout, sets up the toolbar and app bar, hides the
 * content behind a loading view, builds a QPackageViewerPresenter and then loads the package for a
 * uri. Loading first checks a static cache keyed by uri. On a miss it starts a read process from
 * QcmFileManager, or reuses one already running, and the result reaches notifyContentChanged or
 * notifyContentLoadError. Subclasses hook in through onPrepare, onViewPresenterCreated,
 * onQPackageReadCompleted and onQPackageReadError. When the activity is finishing, onDestroy
 * cancels the read process and drops the uri from the cache.
 */
package com.solrozo.qcm.activities;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.entities.Property;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.exercise.interfaces.QpackageHolder;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.managers.QcmFileManager;
import com.solrozo.qcm.presenters.QPackageViewerPresenter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.ProcessManager;
import com.quasatro.core.io.QPackage;

import istat.android.network.utils.Connectivity;

import java.util.HashMap;

public abstract  class AbsPackageViewerActivity extends AppCompatActivity implements QPackageViewerPresenter.EventListener,QpackageHolder {
    /**
     * Shared by every instance in the process and keyed by uri string, so a package read once is
     * shown again without a new read. Entries stay until removeToCache, which onDestroy calls only
     * when finishing, and null packages are never stored.
     */
    final static  HashMap<String,QPackage> qPackageCache=new HashMap<>();
    protected QPackageViewerPresenter mPresenter;
    protected String packageUri;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBarLayout;
    View contentView,loadingView;

    protected void setContentView(int layoutId, QContentHandler contentHandler)
    {
        // The uri comes from the intent's data string, which is null when the intent carries no
        // data.
        setContentView(layoutId,contentHandler,getIntent().getDataString());
    }
    /**
     * The order matters. prepare finds the views and hides the content before the presenter
     * exists, and populate runs last because a cache hit calls notifyContentChanged, and so
     * mPresenter.update, synchronously.
     */
    protected void setContentView(int layoutId, QContentHandler contentHandler,String uri){

        super.setContentView(layoutId);
        Log.d("preview","uri to preview:"+uri);
        this.packageUri=uri;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The layout must contain R.id.toolbar, otherwise getSupportActionBar returns null here.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        prepare();
        mPresenter=new QPackageViewerPresenter(this,contentHandler);
        onViewPresenterCreated(mPresenter);
        populate(packageUri);
    }

    /**
     * Reloads from packageUri, which notifyContentChanged may have replaced with the package's own
     * uri. A cache hit returns the stored package without reading again.
     */
    public void reset() {
        populate(packageUri);
    }
    protected void refresh()
    {
        // Pushes the presenter's current package back into it without any read, so it needs a
        // presenter already created.
        mPresenter.update(mPresenter.getQPackage());
    }


    protected void onViewPresenterCreated(QPackageViewerPresenter presenter){}

    @Override
    protected void onDestroy(){
        if(mPresenter!=null)
        {
            mPresenter.destroy();
            // Only a real finish clears things. A destroy for a configuration change keeps both
            // the running read and the cache entry, so a recreated instance can pick them up.
            if(isFinishing())
            {
                // The id has to match the one built in onReadQPackage for the cancel to find the
                // process.
                QcmFileManager.getInstance().getProcessManager().cancelProcess("read->"+packageUri);
                Log.d("absPreview","qpremoved="+removeToCache(packageUri));
            }
        }
        super.onDestroy();
    }
    private void populate(final String uri)
    {
        if(qPackageCache.containsKey(uri))
        {
            notifyContentChanged(qPackageCache.get(uri));
            return;
        }
        onReadQPackage(uri).then(new Process.PromiseCallback<QPackage>() {
            @Override
            public void onPromise(QPackage qp) {
                notifyContentChanged(qp);

            }
        }).catchException(new Process.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable qp) {
                notifyContentLoadError(uri,qp);

            }
        });
    }

    /**
     *
     * @return
     * <p>QPackage or any subclass of it</p>
     * <p>Throwable or any subclass of it</p>
     */
    protected Process<QPackage,Exception> onReadQPackage(String uri){
        String processId="read"+"->"+uri;
        QcmFileManager qcmFileManager= QcmFileManager.getInstance();
        // When a read for this uri is still running, for instance after the activity was
        // recreated, that process is returned instead of starting a second read.
        if(qcmFileManager.getProcessManager().isRunningPID(processId))
        {
            return qcmFileManager.getProcessManager().getProcessById(processId);
        }
        Process process=qcmFileManager.read(uri,null);
        process.compromise();
        try {
            // Renaming the process is what lets isRunningPID and cancelProcess find it later. If
            // the rename fails, the error is only printed and the process is still returned under
            // its old id.
            process.changeId(processId);
        } catch (ProcessManager.ProcessException processException) {
            processException.printStackTrace();
        }
        return process;
    }
   /**
    * Ignored once the activity is finishing. The package is cached under its own uri, which can
    * differ from the requested one, and packageUri follows it. A null package skips the cache but
    * still reaches the hook and the presenter.
    */
   protected final void notifyContentChanged(QPackage qPackage){
        if(!isFinishing()) {
            if(qPackage!=null)
            {
                packageUri=qPackage.getUriString();
                qPackageCache.put(qPackage.getUriString(),qPackage);
            }
            // When a subclass returns true, the content stays hidden and the loading view stays
            // visible, so showing them is up to the subclass.
            if(!onQPackageReadCompleted(qPackage))
            {
                if(contentView!=null)
                contentView.setVisibility(View.VISIBLE);
                if(loadingView!=null)
                loadingView.setVisibility(View.GONE);
                mPresenter.update(qPackage, this);
            }
        }

    }
   /**
    * Hides the loading view but never shows the content view, and then leaves the rest to
    * onQPackageReadError.
    */
   protected final void notifyContentLoadError(String uri, Throwable throwable){
        if(!isFinishing()) {
            if(loadingView!=null)
            loadingView.setVisibility(View.GONE);
            onQPackageReadError(uri,throwable);
            throwable.printStackTrace();
        }

    }

    protected void onQPackageReadError(String uri,Throwable throwable)
    {
        throwable.printStackTrace();
        String title=getString(R.string.title_error);
        // The no-connection title is used only for http or https uris while the device reports no
        // connectivity.
        if(uri!=null&&(uri.startsWith("http://")||uri.startsWith("https://"))&&!Connectivity.isConnected(this))
        {
            title = getString(R.string.title_error_no_connection);
        }
        // The dialog has a single OK button, and closing it finishes the activity. Because it
        // cannot be cancelled, the user has to press OK.
        MessageDialog dialog=MessageDialog.show(this, title, getString(R.string.message_error_while_loading_qp_at,uri), new String[]{
                        getString(R.string.action_ok)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        finish();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutSide(false);
    }


    /**
     *
     * @return
     * <p>return true, to cancel default action</p>
     */
    protected boolean onQPackageReadCompleted(QPackage qPackage)
    {
        return false;
    }


    /**
     * prepare user interface.
     */
    private void prepare(){
        // The layout must contain R.id.app_bar and R.id.toolbar_layout, because both are used
        // without null checks.
        collapsingToolbarLayout= findViewById(R.id.toolbar_layout);
        appBarLayout=findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                onAppLayoutOffsetChanged(appBarLayout,i);
            }
        });
        contentView=findViewById(R.id.contentView);
        loadingView=findViewById(R.id.loadingView);
        if(contentView!=null)
        contentView.setVisibility(View.GONE);
        if(loadingView!=null)
        loadingView.setVisibility(View.VISIBLE);
        onPrepare();
    }
    /**
     * prepare user interface.
     */
    protected void onPrepare(){

    }
    protected void onAppLayoutOffsetChanged(AppBarLayout appBarLayout, int i)
    {
        // The offset is 0 when the bar is expanded and minus the scroll range when it is
        // collapsed. With a range of 500 and i=-420, 80 <= 100 and the title shows; with i=-300,
        // 200 > 100 and the title is blanked. The title therefore appears only in the last fifth
        // of the collapse.
        if (appBarLayout.getTotalScrollRange() + i <=appBarLayout.getTotalScrollRange() * 0.2)
                collapsingToolbarLayout.setTitle(getTitle());
            else
                collapsingToolbarLayout.setTitle(" ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
        {
            // Home triggers back navigation, and the item is still passed on to super.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    public String getPackageUri()
    {
        return packageUri;
    }
    @Override
    public <T extends QPackage> T getQPackage() {
        // The cast is unchecked, so a caller expecting the wrong subtype fails at its own
        // assignment. It also needs mPresenter, which exists only after setContentView.
        return (T)mPresenter.getQPackage();
    }

    @Override
    public void onRefresh(final View view, QContentHandler handler, QPackage qp, boolean isRestartEvent) {
        //do nothing
    }
    protected boolean isReady()
    {
        // True once a non-null package has reached the presenter.
        return mPresenter!=null&&mPresenter.getQPackage()!=null;
    }

    protected QPackage removeToCache(String uri)
    {
        // Returns the removed package, or null when the uri was not cached.
        return qPackageCache.remove(uri);
    }

    @Override
    public boolean onClickQPackageConfigPropertyItemView(View view, Property property, int position) {
        return false;
    }
}
