/*
 * Returns an Android MediaPlayer for a source string; the call may throw IOException.
 */
package com.android.quasatro.core.interfaces;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaPlayerProvider
{
    MediaPlayer getMediaPlayer(String source) throws IOException;
}
