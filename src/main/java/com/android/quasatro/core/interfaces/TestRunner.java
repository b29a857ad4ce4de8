/*
 * Extends TestHolder with a TestManager plus eval, correct, finish and
 * display-exercise-by-position operations.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.engines.TestManager;

public interface TestRunner extends TestHolder
{
    TestManager getTestManager();

    boolean eval();

    void correct();

    void finish();

    void displayExercise(int position);
}
