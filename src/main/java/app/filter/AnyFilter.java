/*
 * Matches an event when any of the given conditions accepts the event's value, checking them in
 * order and stopping at the first match.
 */
package app.filter;

import java.util.Arrays;
import java.util.List;

import model.Event;

import matcher.Filter2;

import matcher.Condition;

public class AnyFilter implements Filter2 {
    private List filters;

    /**
     * With no conditions, matches always returns false.
     */
    public AnyFilter(Condition... filters) {
        this.filters = Arrays.asList(filters);
    }

    @Override
    public boolean matches(Event event) {
        for (Condition filter : (List<Condition>) filters) {
            if (filter.matches(event.getValue())) {
                return true;
            }
        }
        return false;
    }
}
