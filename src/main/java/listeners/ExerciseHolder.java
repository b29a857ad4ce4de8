package listeners;

import com.quasatro.core.engines.TestManager;

import java.util.List;

/**
 * The player screen as its dashboard drives it: pages, reset and finish of the running test.
 */
public interface ExerciseHolder {
    TestManager getTestManager2();

    void setCurrentPage(int index);

    boolean reset();

    boolean requestFinish();

    void onCorrectionRequested();

    List getExercises();
}
