/*
 * Callback that receives one result of type T through onResult.
 */
package com.quasatro.core.interfaces;

public interface ResultListener<T> {
    void onResult(T result);
}
