/*
 * Compares an expected value with a given one, both of type T.
 */
package com.quasatro.core.interfaces;

public interface Evaluator<T> {
    boolean equals(T expected, T given);
}
