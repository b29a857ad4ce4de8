package app.contracts;

/**
 * A page whose list can be scrolled to a position.
 */
public interface ScrollableContent {
    void scrollToPosition(int page, int position);
}
