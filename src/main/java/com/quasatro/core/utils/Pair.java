/*
 * Mutable generic pair of two values, with equality and hash based on both components.
 */
package com.quasatro.core.utils;

import java.io.Serializable;
import java.util.Objects;

public class Pair<F, S> implements Serializable {
    /**
     * Fields are public and mutable; changing them after a Pair is used as a hash key changes its
     * hashCode.
     */
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // The type parameters are not checked: any Pair whose components are equal under
        // Objects.equals matches, nulls included.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, as both use the same two components.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "Pair{" + first + ", " + second + "}";
    }
}
