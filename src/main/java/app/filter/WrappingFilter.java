/*
 * Adapts a single Condition to Filter2 by testing the event's value against it.
 */
package app.filter;

import model.Event;

import matcher.Filter2;

import matcher.Condition;

public class WrappingFilter implements Filter2 {
    private Condition filter;

    public WrappingFilter(Condition filter) {
        this.filter = filter;
    }

    @Override
    public boolean matches(Event event) {
        return filter.matches(event.getValue());
    }
}
