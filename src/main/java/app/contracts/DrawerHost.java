package app.contracts;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A screen with a navigation drawer.
 */
public interface DrawerHost {
    DrawerLayout getDrawerLayout();
}
