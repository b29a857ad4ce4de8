/*
 * Both setContentView overloads run a fixed series of steps: findViews, setupToolbar, building a
 * DrawerControl over the first DrawerLayout in the window, setupDashboard with that control, and
 * then bindViews. onPostCreate runs loadData and the optional start-up opening only when a content
 * view was set, which it checks by a non-null drawerControl. Subclasses override the empty hooks.
 * DrawerControl stores the settings and turns each drawer step into nothing when the layout has no
 * DrawerLayout.
 */
package base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * An activity built in steps: once its content view is set it finds its views, sets up its
 * toolbar and drawer, binds its views; its data is loaded when creation completes.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Stays null until a content view is set; onPostCreate relies on that to skip loading.
     */
    DrawerControl drawerControl;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentViewSet();
    }

    private void onContentViewSet() {
        findViews();
        setupToolbar();
        // Built before setupDashboard so the hook can configure it. The layout passed in may be
        // null when the window has no DrawerLayout.
        drawerControl = new DrawerControl(this, findDrawerLayout(getWindow().getDecorView()));
        // Settings made here, such as setOpenOnStart, are read later in onPostCreate.
        setupDashboard(drawerControl);
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // An activity that never set a content view skips both loadData and the drawer opening.
        if (drawerControl != null) {
            loadData();
            if (drawerControl.openOnStart)
                drawerControl.open();
        }
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order, and the
     * first DrawerLayout found wins.
     */
    static DrawerLayout findDrawerLayout(View view) {
        if (view instanceof DrawerLayout)
            return (DrawerLayout) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout found = findDrawerLayout(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected void findViews() {
    }

    protected void setupToolbar() {
    }

    protected void setupDashboard(DrawerControl drawerControl) {
    }

    protected void bindViews() {
    }

    protected void loadData() {
    }

    public DrawerControl drawerControl() {
        return drawerControl;
    }

    public DrawerControl getDrawerControl() {
        return drawerControl;
    }

    public Activity getHostActivity() {
        return this;
    }

    public void closeActivity() {
        finish();
    }

    /**
     * The drawer of the screen, if its layout has one; without a drawer every step does nothing and
     * isOpen answers false.
     */
    public static class DrawerControl {
        final AppCompatActivity activity;
        final DrawerLayout drawerLayout;
        CharSequence title;
        /**
         * Kept so that setting a new listener removes the previous one. Listeners added through
         * addDrawerListener are not tracked and stay registered.
         */
        DrawerLayout.DrawerListener navigationListener;
        /**
         * 0 means no container is set, and open then falls back to the END drawer.
         */
        int containerId;
        boolean openOnStart;

        public DrawerControl(AppCompatActivity activity, DrawerLayout drawerLayout) {
            this.activity = activity;
            this.drawerLayout = drawerLayout;
        }

        public DrawerLayout getDrawerLayout() {
            return drawerLayout;
        }

        public CharSequence getTitle() {
            return title;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setNavigationListener(DrawerLayout.DrawerListener listener) {
            // Without a drawer the listener is not even stored.
            if (drawerLayout == null)
                return;
            if (navigationListener != null)
                drawerLayout.removeDrawerListener(navigationListener);
            navigationListener = listener;
            if (listener != null)
                drawerLayout.addDrawerListener(listener);
        }

        public void setNavigationMode(int lockMode) {
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(lockMode);
        }

        public void setLockMode(int lockMode) {
            setNavigationMode(lockMode);
        }

        /**
         * The id of the view that slides in as the drawer; open() opens that view.
         */
        public void setContainerId(int containerId) {
            this.containerId = containerId;
        }

        public void setOpenOnStart(boolean openOnStart) {
            this.openOnStart = openOnStart;
        }

        public void addDrawerListener(DrawerLayout.DrawerListener listener) {
            if (drawerLayout != null)
                drawerLayout.addDrawerListener(listener);
        }

        /**
         * The view with this id toggles the drawer when clicked.
         */
        public void setNavigationIcon(int viewId) {
            // The view is looked up when this is called, so the content view must already hold it;
            // otherwise nothing is set.
            View view = activity.findViewById(viewId);
            if (view != null)
                view.setOnClickListener(v -> {
                    if (isOpen())
                        close();
                    else
                        open();
                });
        }

        public void setDisplayHomeAsUp(boolean displayHomeAsUp) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);
        }

        public boolean isOpen() {
            // A drawer open on either side counts as open.
            return drawerLayout != null && (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END));
        }

        public void open() {
            // For example, with containerId 0, or with an id not found inside the drawer layout,
            // this calls open(GravityCompat.END).
            View container = containerId != 0 && drawerLayout != null ? drawerLayout.findViewById(containerId) : null;
            if (container != null)
                drawerLayout.openDrawer(container);
            else
                open(GravityCompat.END);
        }

        public void open(int gravity) {
            if (drawerLayout != null)
                drawerLayout.openDrawer(gravity);
        }

        public void close() {
            // Closes every open drawer, whichever side it is on.
            if (drawerLayout != null)
                drawerLayout.closeDrawers();
        }
    }
}
