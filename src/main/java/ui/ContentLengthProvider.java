package ui;

/**
 * A page that can tell how many items it shows, for the screen-view log.
 */
public interface ContentLengthProvider {
    int getContentLength();
}
