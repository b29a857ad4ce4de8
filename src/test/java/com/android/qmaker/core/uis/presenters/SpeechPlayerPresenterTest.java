package com.android.qmaker.core.uis.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechPlayerPresenterTest {

    /** The toggle button has the engine write the text to a file, and the player prepares and plays it;
     * a second click pauses it. */
    @Test
    public void theToggleButtonPlaysTheSynthesizedText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView button = new ImageView(activity);
        button.setId(android.R.id.button1);
        activity.setContentView(button);
        SpeechPlayerPresenter presenter = new SpeechPlayerPresenter.Builder().setTogglePlayButtonId(android.R.id.button1)
                .setTextToSpeech("Capital of Cameroon?").create(activity);
        shadowOf(presenter.getTts()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Capital of Cameroon?", shadowOf(presenter.getTts()).getLastSynthesizeToFileText());
        // isReady turns true in the player's onPrepared, which starts it as the click unpaused it.
        assertTrue(presenter.isReady());
        assertTrue(presenter.isPlaying());
        button.performClick();
        assertFalse(presenter.mediaPlayer.isPlaying());
    }
}
