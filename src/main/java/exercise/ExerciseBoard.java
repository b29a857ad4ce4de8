package exercise;

/**
 * An exercise view whose proposition text size can be set.
 */
public interface ExerciseBoard {
    void setTextSize(float sizeInPixels);
}
