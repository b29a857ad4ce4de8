/*
 * Plays one audio source in a looping player inside a platform dialog. The static show sets the
 * provider and URI before calling show(), because onCreate, which runs when the dialog is first
 * shown, reads both to build an AudioPlayerPresenter. That presenter is bound to the layout's seek
 * bar, toggle button and progress views, and playback starts at once. Detaching from the window
 * cancels the presenter.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.MediaPlayerProvider;
import com.android.qmaker.core.uis.presenters.AudioPlayerPresenter;

public class AudioPlayerDialog extends android.app.Dialog {
    AudioPlayerPresenter audioPlayerPresenter;
    View targetLayout;
    String audioUri;
    private MediaPlayerProvider mediaPlayerProvider;

    public AudioPlayerDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_simple_audio_player_and_editor);
        targetLayout = findViewById(R.id.linearLayout);

        targetLayout.setMinimumWidth(getContext().getResources().getDimensionPixelSize(R.dimen.dialog_audio_player_min_width));

        // The dialog passes getOwnerActivity() to create. The platform sets that activity only
        // when the constructor's context is an Activity.
        audioPlayerPresenter = new AudioPlayerPresenter.Builder()
                .setMediaPlayer(mediaPlayerProvider, audioUri)
                .setLooping(true)
                .setSeekBarId(R.id.seekBar)
                .setTogglePlayButtonId(R.id.actionButton)
                .setPreparingIndicatorViewId(R.id.progressBar)
                .setTargetView(targetLayout).create(getOwnerActivity());

        audioPlayerPresenter.startPlaying();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // onCreate has not run if the dialog was never shown, so the presenter can still be null
        // here.
        if (audioPlayerPresenter != null)
            audioPlayerPresenter.cancel();
    }

    public static final AudioPlayerDialog show(Context context, MediaPlayerProvider mediaPlayerProvider, String audioUri) {
        AudioPlayerDialog audioPlayerDialog = new AudioPlayerDialog(context);
        audioPlayerDialog.mediaPlayerProvider = mediaPlayerProvider;
        audioPlayerDialog.audioUri = audioUri;
        audioPlayerDialog.show();
        return audioPlayerDialog;
    }
}
