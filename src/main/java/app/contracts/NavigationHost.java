package app.contracts;

import app.pager.scroll.PageScroller;

/**
 * Marks the screens that host the app's main navigation; they scroll their pager on request.
 */
public interface NavigationHost {
    void scrollPage(int position, PageScroller.ScrollListener scrollListener);
}
