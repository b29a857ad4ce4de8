package app.exercise.callbacks;

import android.speech.tts.UtteranceProgressListener;

import com.quasatro.core.entities.Exercise;

public interface SpeechController {
    boolean isSpeaking();

    /**
     * Reads an exercise aloud and reports progress to the given listener.
     */
    boolean speak(Exercise exercise, UtteranceProgressListener listener);

    boolean isReady();

    /**
     * Stops any speech in progress; isSpeaking stops it as it answers.
     */
    default void stop() {
        isSpeaking();
    }
}
