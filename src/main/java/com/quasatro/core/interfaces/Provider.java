/*
 * Maps one input of type T to a result of type R.
 */
package com.quasatro.core.interfaces;

public interface Provider<T, R> {
    R get(T input);
}
