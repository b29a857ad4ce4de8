package core;

import android.media.MediaPlayer;

import java.io.IOException;

import common.Overrides;

/**
 * Makes a MediaPlayer for a sound uri. Hosts name the step createPlayer, createSoundPlayer or
 * createMediaPlayer; each name makes the player with the one the host implements.
 */
public interface AudioPlayerFactory {
    String[] NAMES = {"createPlayer", "createSoundPlayer", "createMediaPlayer"};

    default MediaPlayer createPlayer(String uri) throws IOException {
        try {
            return (MediaPlayer) Overrides.call(this, AudioPlayerFactory.class, NAMES, new Class[]{String.class},
                    new Object[]{uri}, null);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw e;
        }
    }

    default MediaPlayer createSoundPlayer(String uri) throws IOException {
        return createPlayer(uri);
    }

    default MediaPlayer createMediaPlayer(String uri) throws IOException {
        return createPlayer(uri);
    }
}
