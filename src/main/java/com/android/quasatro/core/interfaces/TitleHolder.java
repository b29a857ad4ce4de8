/*
 * Exposes a String title.
 */
package com.android.quasatro.core.interfaces;

public interface TitleHolder
{
    String getTitle();
}
