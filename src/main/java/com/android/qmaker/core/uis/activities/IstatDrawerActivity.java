/*
 * Extends the action-bar base activity with a navigation drawer whose settings live in one inner
 * DrawerComponent. When content is set, initComponents inserts initDrawer between addListener and
 * onInit. initDrawer builds a component, lets the subclass configure it in onInitDrawer, then
 * applies its flags to the action bar and creates an ActionBarDrawerToggle for the chosen
 * DrawerLayout. The toggle forwards each drawer event to the component's current listener, which
 * by default swaps the action-bar title. Lifecycle overrides later sync the toggle, pass
 * configuration changes to it and let it consume the home-button tap.
 */
package com.android.qmaker.core.uis.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.android.qmaker.core.R;

public abstract class IstatDrawerActivity extends IstatActionBarActivity {

    /***
     * DrawerLayout
     */

    public class DrawerComponent {


        DrawerLayout drawerLayout;

        CharSequence drawerTitle;
        ActionBarDrawerToggle drawerToggle;
        boolean drawerMenuPopUpOnTouch = true;
        boolean showHomeAsUp = true, homeButtonEnabled = true;


        public int getDefaultDrawerIcon() {
            return R.drawable.ic_drawer;
        }

        /**
         * A drawerIcon of this value makes initDrawer build the toggle with getDefaultDrawerIcon,
         * and makes onPostCreate skip syncState.
         */
        public final static int ICON_DRAWER_NON = 0;

        int drawerIcon = R.drawable.ic_drawer;


        /**
         * Inside onInitDrawer the toggle does not exist yet, so no toggle is registered here.
         * initDrawer adds it to the layout afterwards through addDrawerListener.
         */
        public DrawerComponent setDrawerLayout(DrawerLayout drawerLayout) {
            this.drawerLayout = drawerLayout;
            this.drawerLayout.setDrawerListener(drawerToggle);
            return this;
        }

        /**
         * Requires drawerLayout to be set first, because the toggle is registered on that layout
         * immediately.
         */
        public DrawerComponent setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
            this.drawerToggle = drawerToggle;
            this.drawerLayout.setDrawerListener(this.drawerToggle);
            return this;
        }

        /**
         * Looks the layout up in the installed content, so it only works after setContentView.
         * Unlike the other overload, it registers no listener.
         */
        public DrawerComponent setDrawerLayout(int drawerLayoutId) {
            this.drawerLayout = findViewById(drawerLayoutId);
            return this;
        }

        public void setDrawerIcon(int drawerIcon) {
            this.drawerIcon = drawerIcon;
        }

        public void setDrawerMenuPopUpOnTouch(boolean drawerMenuPopUpOnTouch) {
            this.drawerMenuPopUpOnTouch = drawerMenuPopUpOnTouch;
        }

        public boolean isDrawerMenuPopUpOnTouch() {
            return drawerMenuPopUpOnTouch;
        }

        /**
         * Sets showHomeAsUp, which initDrawer passes to setDisplayHomeAsUpEnabled.
         */
        public DrawerComponent setDisplayShowHomeAsUp(boolean displayShowHomeAsUp){
            this.showHomeAsUp=displayShowHomeAsUp;
            return this;
        }


        public DrawerComponent setDrawerTitle(CharSequence drawerTitle) {
            this.drawerTitle = drawerTitle;
            return this;
        }

        public DrawerComponent setHomeButtonEnabled(boolean homeButtonEnabled)  {
            this.homeButtonEnabled = homeButtonEnabled;
            return this;
        }

        public ActionBarDrawerToggle getDrawerToggler() {

            return drawerToggle;
        }

        public DrawerLayout getDrawerLayout() {
            return drawerLayout;
        }

        public void closeDrawer() {

            drawerLayout.closeDrawers();

        }

        public void closeDrawer(int gravity) {

            drawerLayout.closeDrawer(gravity);

        }

        public void openDrawer(int gravity) {

            drawerLayout.openDrawer(gravity);

        }

        public void openRightMenuDrawer() {
            openDrawer(Gravity.END);
        }

        public void openLeftMenuDrawer() {
            openDrawer(Gravity.START);
        }

        public boolean isLeftDrawerOpen() {
            return drawerLayout.isDrawerVisible(Gravity.START);
        }

        public boolean isRightDrawerOpen() {

            return drawerLayout.isDrawerVisible(Gravity.END);
        }

        /**
         * Returns true when a drawer on either side is visible, including one that is only partly
         * slid in.
         */
        public boolean isDrawerOpen() {

            return drawerLayout.isDrawerVisible(Gravity.START) || drawerLayout.isDrawerVisible(Gravity.END);

        }

        /**
         * Reads the activity's drawerComponent and activityTitle at the moment each event fires,
         * so it always shows the latest titles. Invalidating the options menu makes the activity
         * rebuild its menu for the new drawer state.
         */
        public DrawerLayout.DrawerListener DEFAULT_DRAWER_LISTENER =
                new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {

                        getSupportActionBar().setTitle(drawerComponent.drawerTitle);
                        ActivityCompat.invalidateOptionsMenu(IstatDrawerActivity.this);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        getSupportActionBar().setTitle(activityTitle);
                        ActivityCompat.invalidateOptionsMenu(IstatDrawerActivity.this);

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                };

        /**
         * The toggle reads this field on every event, so a listener set after initDrawer still
         * receives later events.
         */
        DrawerLayout.DrawerListener drawerListener = DEFAULT_DRAWER_LISTENER;

        public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
            this.drawerListener = drawerListener;
        }

        public DrawerLayout.DrawerListener getDefaultDrawerListener() {
            return DEFAULT_DRAWER_LISTENER;
        }

        public CharSequence getDrawerTitle() {
            return drawerTitle;
        }
    }



    /**
     * Title shown while the drawers are closed. It is set from getTitle in initDrawer and from
     * setTitle.
     */
    private CharSequence activityTitle;
    private DrawerComponent drawerComponent;

    /**
     * initDrawer runs after addListener and before onInit, so onInit can already use
     * getDrawerComponent and its toggle.
     */
    @Override
    protected void initComponents() {

        linkToXml();
        onPrepare();
        addListener();
        initDrawer();
        onInit();
    }

    private void initDrawer() {
        // Example: for an activity titled "Notes", both the drawer title and activityTitle start
        // as "Notes" until onInitDrawer sets another drawer title.
        DrawerComponent component = new DrawerComponent();
        component.drawerTitle = activityTitle = getTitle();

        onInitDrawer(component);
        // Assigned only after onInitDrawer returns, so on the first setup getDrawerComponent is
        // still null inside that hook. The subclass must work through the argument instead.
        drawerComponent = component;

        getSupportActionBar().setDisplayHomeAsUpEnabled(drawerComponent.showHomeAsUp);
        getSupportActionBar().setHomeButtonEnabled(drawerComponent.homeButtonEnabled);

        // A drawerIcon of 0 falls back to getDefaultDrawerIcon. drawer_open and drawer_close are
        // the accessibility descriptions the toggle gives for the two states.
        drawerComponent.drawerToggle = new ActionBarDrawerToggle(this, drawerComponent.drawerLayout, drawerComponent.drawerIcon != 0 ? drawerComponent.drawerIcon : drawerComponent.getDefaultDrawerIcon(), R.string.drawer_open, R.string.drawer_close) {

            // Each override first lets the toggle update its indicator, then passes the same event
            // on to drawerListener.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerComponent.drawerListener.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerComponent.drawerListener.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                drawerComponent.drawerListener.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                drawerComponent.drawerListener.onDrawerStateChanged(newState);
            }
        };

        // Set the drawer toggle as the DrawerListener
        if (drawerComponent.drawerLayout != null)
            drawerComponent.drawerLayout.addDrawerListener(drawerComponent.drawerToggle);

    }

    /**
     * Keeps activityTitle and the drawer title in step with the visible title. For example, after
     * setTitle("Inbox"), both opening and closing the drawer show "Inbox".
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        activityTitle = title;
        getSupportActionBar().setTitle(title);
        if (drawerComponent != null) {
            drawerComponent.setDrawerTitle(title);
        }
    }

    /***
     * this method should be overrided to make some link to drawer layout with drawer components
     * <p>
     * using the default code
     * <p>
     * drawerComponent.setDrawerLayout(your drawer Layout)
     * <p>
     * will be necessary
     *
     * @param drawerComponent : the drawer component
     * @see DrawerComponent
     */
    protected abstract void onInitDrawer(DrawerComponent drawerComponent);

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // The superclass restores state first, so the toggle's indicator can then match whether
        // the drawer came back open or closed.
        super.onPostCreate(savedInstanceState);

        // With drawerIcon set to ICON_DRAWER_NON, the indicator is not synced, even though a
        // layout and a toggle exist.
        if (drawerComponent != null && drawerComponent.drawerLayout != null && drawerComponent.drawerIcon != 0 && drawerComponent.drawerToggle != null)
            drawerComponent.drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // initDrawer creates the toggle right after assigning drawerComponent, so a non-null
        // component here already has its toggle.
        if (drawerComponent != null) {

            // Pass any configuration change to the drawer toggle
            drawerComponent.drawerToggle.onConfigurationChanged(newConfig);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When drawerMenuPopUpOnTouch is false, the home-button tap does not open the drawer and
        // goes to the superclass instead.
        if (drawerComponent != null && drawerComponent.drawerMenuPopUpOnTouch && drawerComponent.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public DrawerComponent getDrawerComponent() {
        return drawerComponent;
    }

    /**
     * Delegates to the component that initDrawer creates, so it only takes effect once content has
     * been set.
     */
    public void setDrawerMenuPopUpOnTouch(boolean drawerPopUpOnTouch) {
        drawerComponent.setDrawerMenuPopUpOnTouch(drawerPopUpOnTouch);
    }

    public boolean isDrawerMenuPopUpOnTouch() {
        return drawerComponent.isDrawerMenuPopUpOnTouch();
    }

}
