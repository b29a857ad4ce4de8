/*
 * FragmentActivity counterpart of IstatActionBarActivity. It uses the same content-then-hooks
 * setup, but declares the four hooks abstract, so every concrete subclass must implement all of
 * them, even as empty methods.
 */
package com.android.qmaker.core.uis.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import istat.android.base.tools.ToolKits;

public abstract class IstatActivity extends FragmentActivity {

    protected void showExitDialog(String posButtonLabel, String negBuutonLabel) {
        ToolKits.Dialogs.displayExitDialog(this, new String[]{posButtonLabel, negBuutonLabel});
    }

    protected void showExitDialog(int posButtonLabel, int negBuutonLabel) {
        ToolKits.Dialogs.displayExitDialog(this, new int[]{posButtonLabel, negBuutonLabel});
    }

    /**
     * Every setContentView override here ends in this call, so the hooks run again each time
     * content is replaced.
     */
    protected void initComponents() {
        linkToXml();
        onPrepare();
        addListener();
        onInit();
    }


    Bundle savedInstanceState;


    /**
     * Returns true only when the system recreated the activity with a saved bundle, not on a first
     * launch.
     */
    public boolean hasRestoreStateOneTime() {

        return savedInstanceState != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initComponents();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initComponents();
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initComponents();
    }

    /**
     * Runs third, after the views are linked and prepared, so listeners can reference fields set
     * by the earlier hooks.
     */
    protected abstract void addListener();

    protected abstract void linkToXml();

    protected abstract void onPrepare();

    protected abstract void onInit();

    /**
     * Returns the root of the decor view, not the layout passed to setContentView.
     */
    public View getRootLayout() {
        return getWindow().getDecorView().getRootView();
    }


    public void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    public void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }


    public IstatActivity getCurrentActivity(){
        return this;
    }
}
