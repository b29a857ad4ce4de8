/*
 * Declares querying, requesting and clearing focus on an implementing element.
 */
package com.android.quasatro.core.interfaces;

public interface Focusable
{
    boolean hasFocus();

    void requestFocus();

    void clearFocus();
}
