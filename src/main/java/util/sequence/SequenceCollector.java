/*
 * An abstract collector: collect runs collectFrom over a sequence's iterator, and subclasses
 * supply emit and collectFrom.
 */
package util.sequence;

import continuation.Resumable;
import suspension.Suspension;
import units.UnitValue;

import java.util.Iterator;

public abstract class SequenceCollector {
    public abstract Object emit(Object value, Resumable continuation);

    public final Object collect(Sequence sequence, Resumable continuation) {
        Object result = collectFrom(sequence.iterator(), continuation);
        // The suspension marker is passed through so the caller suspends; any other result is
        // replaced by UnitValue.INSTANCE.
        return result == Suspension.suspendedMarker() ? result : UnitValue.INSTANCE;
    }

    public abstract Object collectFrom(Iterator iterator, Resumable continuation);
}
