/*
 * Helpers that build sequences and pass each one through constrain, which wraps it in a
 * ConstrainedSequence unless it already is one.
 */
package util.sequence;

import functions.Func0;
import functions.Func1;
import intrinsics.Checks;
import intrinsics.LambdaBase;

import java.util.Iterator;

abstract class Sequences extends SequenceSupport {
    public static Sequence asSequence(final Iterator iterator) {
        Checks.requireNotNull(iterator, "<this>");
        return constrain(new Sequence() {
            @Override
            public Iterator iterator() {
                // Returns the same iterator on every call, so elements consumed by one traversal
                // are not seen by the next.
                return iterator;
            }
        });
    }

    public static final Sequence constrain(Sequence sequence) {
        Checks.requireNotNull(sequence, "<this>");
        // Input that is already constrained is returned unchanged, so repeated calls never stack
        // wrappers.
        return sequence instanceof ConstrainedSequence ? sequence : new ConstrainedSequence(sequence);
    }

    public static Sequence generateSequence(final Func0 nextFunction) {
        Checks.requireNotNull(nextFunction, "nextFunction");

        // The step function requires a non-null argument, ignores it and calls nextFunction again.
        // nextFunction is therefore given to GeneratorSequence directly and, through this wrapper,
        // as the step function too.
        final class NextCallFunction extends LambdaBase implements Func1 {
            NextCallFunction() {
                super(1);
            }

            @Override
            public final Object invoke(Object it) {
                Checks.requireNotNull(it, "it");
                return nextFunction.call();
            }
        }

        return constrain(new GeneratorSequence(nextFunction, new NextCallFunction()));
    }
}
