/*
 * Updates from an object of type T, returning a boolean result.
 */
package com.android.quasatro.core.interfaces;

public interface Updatable<T>
{
    boolean update(T object);
}
