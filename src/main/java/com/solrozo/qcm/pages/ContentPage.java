/*
 * Page that reports content changes to one optional listener.
 */
package com.solrozo.qcm.pages;

public abstract class ContentPage<T> extends AbsPage  {
    OnContentChangeListener onContentChangeListener;

    public interface OnContentChangeListener<T> {
        void onContentChanged(T content);
    }

    public void setOnContentChangeListener(OnContentChangeListener<T> onContentChangeListener) {
        this.onContentChangeListener = onContentChangeListener;
    }

    protected void notifyContentChanged() {
        // The listener receives null through this overload.
        notifyContentChanged(null);
    }

    protected void notifyContentChanged(T content) {
        if (onContentChangeListener != null)
            onContentChangeListener.onContentChanged(content);
    }

}
