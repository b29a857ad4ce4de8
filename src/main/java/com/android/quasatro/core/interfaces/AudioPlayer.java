/*
 * Declares audio playback control (start, pause, cancel, looping) and queries for playing, paused,
 * ready and preparing states.
 */
package com.android.quasatro.core.interfaces;

public interface AudioPlayer
{
    boolean startPlaying();

    boolean pausePlaying();

    void setLooping(boolean looping);

    boolean cancel();

    boolean isPlaying();

    boolean isPaused();

    boolean isReady();

    boolean isPreparing();

    boolean isAudioPlaying();
}
