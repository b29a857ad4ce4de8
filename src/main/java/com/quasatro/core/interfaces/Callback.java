/*
 * Receives a single result of type T once an operation completes.
 */
package com.quasatro.core.interfaces;

public interface Callback<T> {
    void onComplete(T result);
}
