package matcher;

import model.Event;

/**
 * A test on an event.
 */
@FunctionalInterface
public interface Filter2 {
    boolean matches(Event event);
}
