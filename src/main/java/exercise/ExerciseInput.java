package exercise;

/**
 * An exercise view with input rows whose default text color can be set.
 */
public interface ExerciseInput {
    void setInputEnable(boolean enable);

    void setPropositionTextDefaultColor(int color);
}
