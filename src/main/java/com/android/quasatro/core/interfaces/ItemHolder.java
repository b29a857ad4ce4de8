/*
 * Exposes a count and index-based access to items of type T.
 */
package com.android.quasatro.core.interfaces;

public interface ItemHolder<T>
{
    int getItemCount();

    T getItem(int index);
}
