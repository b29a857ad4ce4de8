/*
 * Maps each element of the wrapped sequence through a Func1, lazily, as the iterator advances.
 * Every iterator() call opens a new iterator on the wrapped sequence, and the returned iterator is
 * read-only.
 */
package util.sequence;

import functions.Func1;
import intrinsics.Checks;
import markers.ReadOnlyMarker;

import java.util.Iterator;

public final class TransformingSequence implements Sequence {
    private final Sequence sequence;
    private final Func1 transformer;

    public TransformingSequence(Sequence sequence, Func1 transformer) {
        Checks.requireNotNull(sequence, "sequence");
        Checks.requireNotNull(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    public static final Sequence getSequence(TransformingSequence transformingSequence) {
        return transformingSequence.sequence;
    }

    public static final Func1 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }

    @Override
    public Iterator iterator() {

        final class TransformingIterator implements Iterator, ReadOnlyMarker {
            private final Iterator iterator;

            TransformingIterator() {
                // Reads the outer instance through the static accessor and opens a new source
                // iterator for each TransformingIterator.
                this.iterator = getSequence(TransformingSequence.this).iterator();
            }

            @Override
            public boolean hasNext() {
                // Asks only the source, so hasNext never runs the transformer.
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                // The transformer runs on every next call and its results are not cached, so a
                // second traversal calls it again for each element.
                return getTransformer(TransformingSequence.this).invoke(iterator.next());
            }

            @Override
            public void remove() {
                // Removal is refused in every case.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }

        return new TransformingIterator();
    }
}
