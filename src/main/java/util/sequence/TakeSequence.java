/*
 * Yields the wrapped sequence with its first count elements skipped. Each iterator opens a new
 * iterator on the wrapped sequence and skips lazily, on the first hasNext or next. drop folds
 * further skips into a single count while the int sum stays non-negative.
 */
package util.sequence;

import intrinsics.Checks;
import markers.ReadOnlyMarker;

import java.util.Iterator;

public final class TakeSequence implements Sequence, CountedSequence {
    private final Sequence sequence;
    private final int count;

    public TakeSequence(Sequence sequence, int count) {
        Checks.requireNotNull(sequence, "sequence");
        this.sequence = sequence;
        this.count = count;
        // A negative count throws; a count of zero yields every element.
        if (count < 0) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
        }
    }

    /**
     * Static accessors used by the local iterator class.
     */
    public static final int getCount(TakeSequence takeSequence) {
        return takeSequence.count;
    }

    public static final Sequence getSequence(TakeSequence takeSequence) {
        return takeSequence.sequence;
    }

    @Override
    public Sequence drop(int n) {
        // For example, count 3 and n 2 give one TakeSequence over the original sequence with count
        // 5.
        int newCount = count + n;
        // a negative sum means the count overflowed, so the drops are nested instead
        return newCount < 0 ? new TakeSequence(this, n) : new TakeSequence(this.sequence, newCount);
    }

    @Override
    public Iterator iterator() {
        final class TakeIterator implements Iterator, ReadOnlyMarker {
            private final Iterator iterator;
            private int remaining;

            TakeIterator(final TakeSequence takeSequence) {
                iterator = getSequence(takeSequence).iterator();
                remaining = getCount(takeSequence);
            }

            /**
             * The loop runs only while remaining is positive, so after the first call it does
             * nothing. For example, over a, b, c, d with count 2, the first hasNext consumes a and
             * b and returns true, and next then yields c.
             */
            private final void skipRemaining() {
                // A source shorter than count ends the loop early, after which hasNext returns
                // false.
                while (remaining > 0 && iterator.hasNext()) {
                    iterator.next();
                    remaining--;
                }
            }

            @Override
            public boolean hasNext() {
                skipRemaining();
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                skipRemaining();
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }

        return new TakeIterator(this);
    }
}
