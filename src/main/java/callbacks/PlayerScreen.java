package callbacks;

/**
 * Marks the activities that play a quiz.
 */
public interface PlayerScreen {
}
