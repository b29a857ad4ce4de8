package app.callbacks;

import app.pager.scroll.PageScroller;

/**
 * Host of a pager that a page can ask to move one page in a direction (PageScroller.FORWARD or
 * BACKWARD); the listener is told when the scroll has finished.
 */
public interface PagerHost {
    void movePage(int direction, PageScroller.ScrollListener listener);
}
