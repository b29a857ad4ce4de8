package app.callbacks;

import common.Overrides;
import ui.ContentLengthProvider;

/**
 * A page that lists items by position. Pages name the count getCount or getItemCount and the
 * emptiness isContentEmpty or isEmptyContent; each name answers with the one the page implements.
 * Its content length, for the screen-view log, is that count.
 */
public interface ContentPage<T> extends ContentLengthProvider {
    T getItem(int position);

    default int getContentLength() {
        return getCount();
    }

    default int getCount() {
        return (Integer) Overrides.call(this, ContentPage.class, new String[]{"getCount", "getItemCount"},
                new Class[0], new Object[0], 0);
    }

    default int getItemCount() {
        return getCount();
    }

    default boolean isContentEmpty() {
        Object empty = Overrides.call(this, ContentPage.class, new String[]{"isContentEmpty", "isEmptyContent"},
                new Class[0], new Object[0], null);
        return empty != null ? (Boolean) empty : getCount() == 0;
    }

    default boolean isEmptyContent() {
        return isContentEmpty();
    }

    default boolean isActive() {
        return true;
    }
}
