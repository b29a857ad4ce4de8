package callbacks;

import android.view.Menu;

/**
 * Told each time its host prepares the options menu, so it can add or update items.
 */
public interface MenuListener {
    void onPrepareMenu(Menu menu);
}
