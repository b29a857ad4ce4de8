package com.android.quasatro.core.interfaces;

public interface Scrollable {
    /**
     * should be called to scroll this scrollable element
     *
     * @param scrollX scroll along the x(horizontal) axis of the view field
     * @param scrollY scroll along the y(vertical) axis of the view field
     */
    void scroll(int scrollX, int scrollY);
}
