/*
 * Runs a paged welcome screen shown before migrating old files, with a dot indicator and two
 * buttons whose roles change on the last page. Next advances the pager until the last page. There
 * it either starts MigrationActivity or, with a single page, reports migration done and opens
 * MySpaceActivity. Previous goes back a page, but on the last page it offers deleting every listed
 * package instead. onPageSelected keeps the dots and the button labels in step with the pager, and
 * is called by hand from onStart.
 */
package com.solrozo.qcm.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.adapters.UpdateWelcomeAdapter;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.MigrationManager;
import com.solrozo.qcm.managers.QcmFileManager;
import com.quasatro.core.io.QPackage;

import istat.android.freedev.pagers.utils.PageTurner;

import java.util.List;
import java.util.concurrent.Callable;

public class    UpdateWelcomeActivity extends AppCompatActivity implements  ViewPager.OnPageChangeListener {

    static final boolean DEBUG=false;

    UpdateWelcomeAdapter mAdapter;
    TextView previousButton,nextButton;

    com.android.quasatro.core.uis.views.ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the content is laid out behind the system bars; older devices
        // instead get the plain AppCompat theme, applied before setContentView so the inflated
        // views use it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }else{
            setTheme(R.style.Theme_AppCompat);
        }
        setContentView(R.layout.activity_migration_welcome);

        viewPager = (com.android.quasatro.core.uis.views.ViewPager)findViewById(R.id.viewPager);
        mAdapter = new UpdateWelcomeAdapter(getSupportFragmentManager());

        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        // The turner drives page changes for the buttons, so button presses move the same pager
        // the user swipes.
        mTurner = new PageTurner(viewPager);
        mTurner.setTurnerConfiguration(new PageTurner.TurnConfiguration(3, 20));
        viewPager.setAdapter(mAdapter);
        nextButton=(TextView)findViewById(R.id.btn_positive);
        previousButton=(TextView)findViewById(R.id.btn_negative);
        // Registered here and removed in onDestroy, so the activity is not kept as a listener
        // after it is gone.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The current page is pushed through the listener by hand so the dots and labels match it
        // on first show and on return, before any swipe.
        onPageSelected(viewPager.getCurrentItem());
    }

    public void onNextClicked(View v){
        // With 3 pages, item 2 is the last: Next there launches the migration, and on items 0 and
        // 1 it only turns the page.
        if(viewPager.getCurrentItem()==mAdapter.getCount()-1){
            // A single page has no Recover/Delete step, so Next finishes the flow directly and
            // goes home.
            if(mAdapter.getCount()==1){
                MigrationManager.getInstance().notifyMigrationCompleted(0xff);
                gotoHome();
            }else{
                gotoMigrationActivity();
            }
        }else{
            mTurner.turnPageLeft();
        }
    }

    private void gotoMigrationActivity() {
        Toast.makeText(this, R.string.message_recover_qpm_starting, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this,MigrationActivity.class));
        // Finishing removes this screen from the back stack, so Back from the migration does not
        // return here.
        finish();
    }


    public void onPreviousClicked(View v){
        // The previous button is hidden on a lone last page, so this delete path is reached with
        // two or more pages.
        if(viewPager.getCurrentItem()==mAdapter.getCount()-1){
            showDeleteCautionDialog();
        }else{
            mTurner.turnPageRight();
        }
    }

    private void showDeleteCautionDialog() {
        MessageDialog.show(this,
                R.drawable.ic_action_white_warning,
                getString(R.string.title_migration_delete_all_qpm),
                getString(R.string.message_migration_delete_all_qpm),
                new String[]{
                        getString(R.string.action_delete),
                        getString(R.string.action_cancel)
                }, new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // -1 is the positive (delete) button
                        if(result==-1){
                            proceedDeletion();
                        }

                    }
                });
    }

    private void proceedDeletion() {
        Toast.makeText(this, R.string.message_delete_qpm, Toast.LENGTH_SHORT).show();
        // The package list is handed over as a Callable, so it is read only when the file manager
        // calls it, not at this point.
        QcmFileManager.getInstance().proceedDeletion(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() throws Exception {
                return QcmMaker.qpm().list();
            }
        });

        // Home opens right after the deletion is handed off; nothing here waits for it to finish.
        gotoHome();
    }

    private void gotoHome() {
        startActivity(new Intent(this, MySpaceActivity.class));
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        addBottomDots(position);
        // Example: with 3 pages, position 2 shows Delete and Recover. With 1 page, position 0
        // keeps Next and hides Previous, matching the single-page branch of onNextClicked.
        if(position==mAdapter.getCount()-1 && mAdapter.getCount()>1){
            previousButton.setText(R.string.action_delete);
            nextButton.setText(R.string.action_recover);
            previousButton.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the space, so the next button does not shift
            // between pages.
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.action_next);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * Rebuilt on every page selection; only the latest array is kept.
     */
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private PageTurner mTurner;

    /**
     * Clears the layout and adds one bullet per adapter page, then colours the current one green.
     * currentPage must be below the page count.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[mAdapter.getCount()];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.smooth_withe));
            dotsLayout.addView(dots[i]);
        }

        // With zero pages the array is empty and indexing it would throw, so the highlight is
        // skipped.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.greenUi));
    }
}
