/*
 * Fills an answer field from speech on a long press. startListening checks that input is enabled
 * and that a recognizer exists. It creates one SpeechRecognizer the first time and reuses it,
 * asking for a single free-form result. onResults writes the first result into the field.
 * Detaching the view destroys the recognizer, and a later long press creates a fresh one. The
 * other RecognitionListener callbacks do nothing, so errors and partial results leave the text as
 * it was.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Answer field that is filled by speech: a long press listens, and the best result replaces the
 * text. Without a recognition service on the device, the field is only typed in.
 */
public class SpeechRecognitionPropositionEditText extends ExercisePropositionEditText implements RecognitionListener {
    /**
     * Null until the first successful startListening, and null again after the view is detached.
     */
    SpeechRecognizer recognizer;

    public SpeechRecognitionPropositionEditText(Context context) {
        this(context, null);
    }

    public SpeechRecognitionPropositionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press; false lets the default long-press
                // handling of the text field run.
                return startListening();
            }
        });
    }

    /**
     * @return false when input is disabled or the device has no recognition service.
     */
    public boolean startListening() {
        if (!isInputEnable() || !SpeechRecognizer.isRecognitionAvailable(getContext()))
            return false;
        if (recognizer == null) {
            // The listener is attached only when the recognizer is created, so later calls reuse
            // both.
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only one result is asked for, which is why onResults reads index 0 only.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(intent);
        return true;
    }

    @Override
    public void onResults(Bundle results) {
        List<String> texts = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        if (texts != null && !texts.isEmpty()) {
            setText(texts.get(0));
            // Moves the cursor to the end of the new text; without this the cursor could sit
            // inside or before the inserted words.
            setSelection(length());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null reset lets startListening create a new recognizer if the view is attached
        // again.
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
