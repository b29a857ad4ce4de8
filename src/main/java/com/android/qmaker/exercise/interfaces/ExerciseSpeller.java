/*
 * Contract for reading an exercise aloud with progress callbacks, stopping it, and reporting
 * readiness.
 */
package com.android.qmaker.exercise.interfaces;

import android.speech.tts.UtteranceProgressListener;

import com.quasatro.core.entities.Exercise;

public interface ExerciseSpeller {

    boolean startSpelling(Exercise exercise, UtteranceProgressListener progressListener);

    boolean stopSpelling();

    boolean isReady();
}
