/*
 * Pair2 with its two values given at construction, nothing added.
 */
package data;

import tuple.Pair2;

public class ValuePair<F, S> extends Pair2<F, S> {
    public ValuePair(F first, S second) {
        super(first, second);
    }
}
