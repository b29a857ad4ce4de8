package app.filter;

import java.util.List;

/**
 * Decides on a whole result list; accept returning true takes the list out of the normal path.
 */
@FunctionalInterface
public interface ResultFilter {
    boolean accept(List result);
}
