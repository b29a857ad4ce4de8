/*
 * Deprecated variant of HomeActivity2 that adds page navigation and a workspace menu.
 * navigateToPage builds an intent that brings this activity to a given page, either at once or
 * after a delay on the main thread. The workspace item shows only on page 0 while QcmMaker's data
 * storage is available, and the menu is rebuilt when the pager leaves page 0. Choosing the item
 * opens a bottom sheet. When its option 2 promise settles, event 38 is sent to the first page's
 * fragment.
 */
package com.solrozo.qcm.activities;

import callbacks.EditorCallbacks;
import promise.Promise;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.dialogs.WorkspaceMenuBottomSheetDialog;
import res.ViewIds;

import com.solrozo.qcm.engines.QcmMaker;

@Deprecated
public class MySpaceActivity extends HomeActivity2
{

    /**
     * A page whose item layout is picked by a numbered disposition.
     */
    public interface IdDisposable {
        int getDispositionId();

        void setDispositionId(int dispositionId);

        int switchDisposition();
    }

    public static void navigateToPage(Activity activity, int pageIndex, int delayTime)
    {

        final Intent intent = new Intent(activity, MySpaceActivity.class);
        intent.setAction("action_goto_page");
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and clears the
        // activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A negative pageIndex adds no page_index extra.
        if (pageIndex >= 0) {
            intent.putExtra("page_index", pageIndex);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        };
        // With delayTime at or below zero, the activity starts at once on the calling thread.
        // Otherwise it is posted to the main looper after delayTime milliseconds.
        if(delayTime > 0)
        {
            new Handler(Looper.getMainLooper()).postDelayed(runnable, delayTime);
        }
        else
        {
            runnable.run();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == ViewIds.menu_workspace)
        {
            WorkspaceMenuBottomSheetDialog.createInstance(this, new WorkspaceMenuBottomSheetDialog.IndexMenuListener() {


                private void notifyFirstPage(Object result)
                {
                    Fragment f = getFragment(0);
                    if(f instanceof EditorCallbacks)
                    {
                        ((EditorCallbacks)f).onEvent(38);
                    }
                }

                @Override
                public boolean onIndexMenuClicked(DialogInterface dlg, int menuId, Promise p) {

                    // Only menu id 2 chains notifyFirstPage onto the promise, and false is
                    // returned for every id.
                    if(menuId == 2)
                    {
                        p.then(this::notifyFirstPage);
                    }
                    return false;
                }
            }, WorkspaceMenuBottomSheetDialog.FLAG_OPTION_THREE |WorkspaceMenuBottomSheetDialog.FLAG_OPTION_TWO);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The workspace item shows only on page 0, so the menu is rebuilt when leaving it.
     */
    protected void onLeaveFirstPage() {
        invalidateOptionsMenu();
    }

    @Override
    public void onPageSelected(int position) {

        if(position != 0)
        {
            onLeaveFirstPage();
        }
        super.onPageSelected(position);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuAdd = menu.findItem(ViewIds.menu_workspace);

        if(menuAdd != null)

        {
            // The item is hidden on other pages or when storage is unavailable; the null check
            // covers menus that lack the item.
            menuAdd.setVisible(QcmMaker.getDataStorage().isAvailable() && getCurrentPage() == 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
