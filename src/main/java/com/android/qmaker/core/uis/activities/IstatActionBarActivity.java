/*
 * Base AppCompat activity that runs a fixed set of setup hooks whenever content is set, and adds
 * toast, vibration and exit-dialog shortcuts. Each setContentView override installs the layout and
 * then calls initComponents, which runs linkToXml, onPrepare, addListener and onInit in that
 * order. Each hook is empty here, so subclasses override only the ones they need. The bundle
 * passed to onCreate is stored so later code can tell a fresh start from a recreation.
 */
package com.android.qmaker.core.uis.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import istat.android.base.tools.ToolKits;

public abstract class IstatActionBarActivity extends AppCompatActivity {

    protected void showExitDialog(String posButtonLabel, String negBuutonLabel) {
        ToolKits.Dialogs.displayExitDialog(this, new String[]{posButtonLabel, negBuutonLabel});
    }

    protected void showExitDialog(int posButtonLabel, int negBuutonLabel) {
        ToolKits.Dialogs.displayExitDialog(this, new int[]{posButtonLabel, negBuutonLabel});
    }

    /**
     * This order lets views be looked up before they are prepared, and listeners be attached
     * before final initialisation runs. A subclass that overrides this must call the hooks itself.
     */
    protected void initComponents() {
        linkToXml();
        onPrepare();
        addListener();
        onInit();
    }


    Bundle savedInstanceState;


    /**
     * Content is normally set after super.onCreate, so the hooks can already use this to skip work
     * that a restored state makes redundant.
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

    /**
     * Passing false installs the layout without running the hooks, the same as setContentViewOnly.
     * Passing true behaves like the single-argument override.
     */
    public void setContentView(int layoutResID, boolean initComponents) {
        super.setContentView(layoutResID);
        if (initComponents)
            initComponents();
    }


    public void setContentViewOnly(int layoutResID) {
        super.setContentView(layoutResID);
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

    protected void addListener() {
    }

    protected void linkToXml() {

    }

    protected void onPrepare() {
    }

    protected void onInit() {
    }


    /**
     * Returns the window's decor view, so the result covers the action bar as well as the content.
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

    /**
     * Same call as doFeedback(int), with a fixed duration of 90 instead of a caller value.
     */
    protected void doFeedback(){
        ToolKits.Hardware.vibrate(this,90);
    }
    protected void doFeedback(int millis){
        ToolKits.Hardware.vibrate(this,millis);
    }

    public IstatActionBarActivity getCurrentActivity(){
        return this;
    }
}
