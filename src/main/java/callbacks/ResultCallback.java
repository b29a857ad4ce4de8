package callbacks;

import com.quasatro.core.interfaces.ResultListener;

/**
 * Receives each result as it comes (a found package, a loaded price...).
 */
@FunctionalInterface
public interface ResultCallback<T> extends ResultListener<T> {
}
