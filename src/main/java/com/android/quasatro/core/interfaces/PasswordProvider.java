/*
 * Supplies a password string for a given object of type T.
 */
package com.android.quasatro.core.interfaces;

public interface PasswordProvider<T extends Object>
{
    String getPassword(T obj);
}
