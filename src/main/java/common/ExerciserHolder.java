package common;

import com.quasatro.core.engines.TestManager;

/**
 * A host (the player activity) that runs a test.
 */
public interface ExerciserHolder {
    TestManager getTestManager();

    default TestManager getExerciser() {
        return getTestManager();
    }

    void showCorrection();

    void finish();
}
