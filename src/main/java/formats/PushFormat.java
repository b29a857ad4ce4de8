package formats;

import com.quasatro.survey.core.entities.PushOrder;

/**
 * A way of writing the copy sheet of a push order for a repository.
 */
public interface PushFormat {
    String getName();

    String format(PushOrder order);
}
