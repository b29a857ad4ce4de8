/*
 * Tests one item of type T, answering true or false.
 */
package com.quasatro.core.interfaces;

public interface Filter<T> {
    boolean apply(T item);
}
