/*
 * Builds iterators and sequences from a block. The block is null-checked and turned into a
 * continuation bound to a new BuilderIterator, which then receives the continuation as its next
 * step.
 */
package util.sequence;

import continuation.Resumable;
import functions.Func2;
import intrinsics.Checks;
import suspension.Suspension;

import java.util.Iterator;

abstract class SequenceBuilders {
    public static Iterator buildIterator(Func2 block) {
        Checks.requireNotNull(block, "block");
        BuilderIterator iterator = new BuilderIterator();
        Resumable nextStep = Suspension.createContinuation(block, iterator, iterator);
        iterator.setNextStep(nextStep);
        return iterator;
    }

    public static Sequence buildSequence(Func2 block) {
        Checks.requireNotNull(block, "block");

        // Each iterator() call builds a new iterator from the same block through
        // SequenceScopeBase.buildIterator.
        return new Sequence() {
            @Override
            public Iterator iterator() {
                return SequenceScopeBase.buildIterator(block);
            }
        };
    }
}
