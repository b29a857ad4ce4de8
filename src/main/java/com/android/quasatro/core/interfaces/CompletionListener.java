/*
 * Receives one completion result of the type T chosen by the implementer.
 */
package com.android.quasatro.core.interfaces;

public interface CompletionListener<T extends Object>
{
    void onComplete(T result);
}
