/*
 * Binds an Android MediaPlayer to optional views found under a target view (a toggle button, a
 * rewind button, a seek bar and a preparing indicator), and keeps the paused, ready and preparing
 * flags in step with the player's callbacks. Builder.create looks the views up by id, fills in
 * defaults and calls initialize, which attaches the click and seek listeners. The player is
 * fetched lazily through a Callable and cached. The first start runs prepareAsync, and onPrepared
 * starts playback only if the user has not paused in the meantime. While playing, a runnable that
 * reposts itself on a main-looper handler copies the position into the seek bar, and pause,
 * completion and cancel remove it.
 */
package com.android.qmaker.core.uis.presenters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.AudioPlayer;
import com.android.quasatro.core.interfaces.MediaPlayerProvider;
import com.android.qmaker.core.uis.dialogs.DialogFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

public class MediaPlayerPresenter implements AudioPlayer {
    /**
     * Minimum polling period in milliseconds; create raises any smaller interval to this value, so
     * 300 becomes 800.
     */
    public static final int DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL = 800;
    int playIcon;
    int pauseIcon;
    int errorIcon;
    View targetView;
    View togglePlayButton;
    View rewindButton;
    SeekBar seekBar;
    View preparingIndicatorView;
    Activity activity;
    /**
     * Bound to the main looper, so icon changes and seek-bar refreshes posted from player
     * callbacks run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the user's intent rather than the player's state: it starts true and
     * internalStartPlaying clears it even while preparation is still running, which lets
     * onPrepared decide whether to call start.
     */
    boolean paused = true;
    /**
     * Set in onPrepared and cleared by setMediaUri, the error listener and cancel; preparing is
     * true from prepareAsync until onPrepared or an error.
     */
    boolean ready = false;
    boolean looping = false;
    boolean preparing = false;
    int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
    /**
     * One listener serves both buttons, told apart by comparing the clicked view's identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaPlayer mp = getMediaPlayer();

            if (v == togglePlayButton) {
                // Sound playback is not supported on Android 4.4 and below
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // The caution dialog needs a FragmentActivity; any other activity gets a
                    // generic toast instead, and the player is never touched.
                    if ((activity instanceof FragmentActivity))
                        DialogFactory.showObsoleteAndroidVersionCautionDialog((FragmentActivity) activity, activity.getString(R.string.message_android_v_obsolete_can_not_play_sound), null);
                    else
                        Toast.makeText(activity, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                    return;
                }

                if (mp != null) {
                    // Three cases: if playing, pause; if not preparing, start, which may begin
                    // preparation; if preparing, only flip the intent flag, indicator and icon, so
                    // onPrepared later starts or stays silent.
                    if (isPlaying()) {
                        internalPausePlaying();
                    } else if (!preparing) {
                        internalStartPlaying();
                    } else {
                        // Two taps during preparation restore the original flag, so onPrepared
                        // then sees paused and does not start.
                        paused = !paused;
                        if (preparingIndicatorView != null)
                            preparingIndicatorView.setVisibility(paused ? View.GONE : View.VISIBLE);
                        applyToggleButtonIcon(paused ? playIcon : pauseIcon);
                    }
                }
            } else if (v == rewindButton) {
                if (mp != null) {
                    // Seeks to the start and refreshes the bar at once instead of waiting for the
                    // next poll; the play/pause state is unchanged.
                    mp.seekTo(0);
                    updateViewState();
                }
            }
        }
    };
    /**
     * Seek bar max is the duration in milliseconds, so progress and getCurrentPosition share one
     * scale; e.g. a 90 s clip gives max 90000.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            ready = true;
            if (seekBar != null) seekBar.setProgress(0);
            setSeekBarEnable(true);
            if (preparingIndicatorView != null)
                preparingIndicatorView.setVisibility(View.GONE);
            // Cleared before start so that isReady reports true from here on.
            preparing = false;
            if (!paused) mp.start();
            if (seekBar != null) seekBar.setMax(mp.getDuration());
        }
    };
    private Runnable updateViewStateLooperRunnable = new Runnable() {
        @Override
        public void run() {
            updateViewState();
            // Reposts itself until pause, cancel or completion removes it.
            handler.postDelayed(this, updateViewStateTimeInterval);
        }
    };
    /**
     * Cached player, null until the first getMediaPlayer and again after cancel or an error, after
     * which the next fetch calls the Callable again.
     */
    MediaPlayer mediaPlayer;
    Callable<MediaPlayer> mediaPlayerCallable;

    /**
     * Private; instances come only from Builder.create, which fills the views and calls
     * initialize.
     */
    private MediaPlayerPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
        // Without a player yet, the flag is applied later in internalStartPlaying just before
        // prepareAsync.
        if (mediaPlayer != null) mediaPlayer.setLooping(looping);
    }

    /**
     * Returns false for a null uri or when no player can be obtained. reset returns the player to
     * idle so a new source can be set, and clearing ready sends the next start through
     * prepareAsync. IOException from setDataSource propagates to the caller.
     */
    public boolean setMediaUri(Uri uri) throws IOException {
        if (uri != null) {
            MediaPlayer mediaPlayer = getMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                ready = false;
                mediaPlayer.setDataSource(activity, uri);
                initialize();
                return true;
            }
        }

        return false;
    }

    public Activity getActivity() {
        return activity;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public View getTogglePlayButton() {
        return togglePlayButton;
    }

    public View getRewindButton() {
        return rewindButton;
    }

    public View getTargetView() {
        return targetView;
    }

    public View getPreparingIndicatorView() {
        return preparingIndicatorView;
    }

    /**
     * Called from create and from setMediaUri; the seek bar stays non-interactive until onPrepared
     * enables it.
     */
    private void initialize() {
        if (togglePlayButton != null) {
            togglePlayButton.setOnClickListener(mOnClickListener);
        }

        if (rewindButton != null) {
            rewindButton.setOnClickListener(mOnClickListener);
        }

        if (preparingIndicatorView != null)
            preparingIndicatorView.setVisibility(View.GONE);

        if (seekBar != null) {
            setSeekBarEnable(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                    if (fromUser) {
                        // A drag before the player is ready snaps back to 0; the seek itself
                        // checks only the ready flag.
                        if (!isReady()) seekBar.setProgress(0);
                        MediaPlayer mp = getMediaPlayer();
                        if (mp != null && ready) mp.seekTo(newProgress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isAudioPlaying() {
        // Asks the MediaPlayer itself, whereas isPlaying relies on the paused flag and is true as
        // soon as start was requested on a ready player.
        return ready && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isPlaying() {
        return ready && mediaPlayer != null && !paused;
    }

    @Override
    public boolean isPreparing() {
        return preparing;
    }

    private void updateViewState() {
        MediaPlayer mp = getMediaPlayer();
        // Skipped until preparation has finished, so the bar is never fed a position from an
        // unprepared player.
        if (mp != null && ready && !preparing && seekBar != null)
            seekBar.setProgress(mp.getCurrentPosition());
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null) return mediaPlayer;
        // A missing Callable ends in the same null result, because the NullPointerException is
        // caught with everything else.
        try {
            mediaPlayer = mediaPlayerCallable.call();
            return mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean pausePlaying() {
        if (isPlaying()) {
            internalPausePlaying();
            return true;
        }
        return false;
    }

    @Override
    public boolean startPlaying() {
        // Returns false only when no player can be obtained; true even if the call merely begins
        // or waits on preparation.
        if (getMediaPlayer() == null) return false;
        internalStartPlaying();
        return true;
    }

    private void internalPausePlaying() {
        // Set first so that a preparation already running will not start playback in onPrepared.
        paused = true;
        if (preparingIndicatorView != null)
            preparingIndicatorView.setVisibility(View.GONE);

        // When the player is not actually playing, this returns early and leaves the poller and
        // icon as they are.
        if (!isAudioPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(updateViewStateLooperRunnable);
        applyToggleButtonIcon(playIcon);
    }

    private void internalStartPlaying() {
        final MediaPlayer mp = getMediaPlayer();
        if (mp == null) return;

        // During preparation only the indicator is shown; paused is not cleared here, so the
        // onClick branch is what changes intent in this state.
        if (preparing) {
            if (preparingIndicatorView != null)
                preparingIndicatorView.setVisibility(View.VISIBLE);
            return;
        }

        // First start after creation or reset: register the callbacks and prepare asynchronously;
        // once prepared, a plain start suffices.
        if (!isReady()) {
            mp.setOnPreparedListener(mOnPreparedListener);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion rewinds to 0, shows that position, marks paused and stops the
                    // poller; the play icon returns only if the player is still ready.
                    if (mp.getCurrentPosition() > 0)
                        mp.seekTo(0);
                    updateViewState();
                    paused = true;
                    handler.removeCallbacks(updateViewStateLooperRunnable);
                    if (ready) applyToggleButtonIcon(playIcon);
                }
            });
            if (preparingIndicatorView != null)
                preparingIndicatorView.setVisibility(View.VISIBLE);

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer also invoke the completion listener;
                    // notifyPlayError also nulls the cached player, so the next fetch calls the
                    // Callable again.
                    notifyPlayError(what, extra);
                    ready = false;
                    preparing = false;
                    return false;
                }
            });
            preparing = true;
            mp.setLooping(looping);
            mp.prepareAsync();
        } else mp.start();

        // Runs for both branches; removing before posting leaves a single pending copy of the
        // poller, so repeated starts do not multiply refreshes.
        applyToggleButtonIcon(pauseIcon);
        handler.removeCallbacks(updateViewStateLooperRunnable);
        handler.postDelayed(updateViewStateLooperRunnable, updateViewStateTimeInterval);
        paused = false;
    }

    private void notifyPlayError(int what, int extra) {
        // create always gives errorIcon a non-zero default, so the play-icon fallback applies only
        // if the field is later set to 0.
        applyToggleButtonIcon(errorIcon > 0 ? errorIcon : playIcon);
        if (seekBar != null) seekBar.setProgress(0);
        if (preparingIndicatorView != null)
            preparingIndicatorView.setVisibility(View.GONE);
        setSeekBarEnable(false);
        mediaPlayer = null;
    }

    /**
     * Toggles only user interaction; progress can still be set from code while disabled.
     */
    private void setSeekBarEnable(boolean enable) {
        if (seekBar == null) return;

        seekBar.setClickable(enable);
        seekBar.setFocusable(enable);
        seekBar.setFocusableInTouchMode(enable);
    }

    @Override
    public boolean cancel() {
        // Captures readiness before clearing it, so the result tells whether a prepared player was
        // cancelled.
        boolean ready = isReady();
        this.ready = false;
        preparing = false;

        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Drops every pending callback on this handler, including the poller and queued icon
        // changes; the icon posted just below still runs.
        handler.removeCallbacksAndMessages(null);

        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;

        applyToggleButtonIcon(playIcon);

        if (preparingIndicatorView != null)
            preparingIndicatorView.setVisibility(View.GONE);

        return ready;
    }

    @Override
    public boolean isReady() {
        // True only between onPrepared and the next error, reset or cancel.
        return ready && !preparing;
    }

    /**
     * Posted rather than applied directly, so it also works from player callbacks; the button is
     * checked again when the runnable runs. ImageViews get the image, other views the background.
     */
    public void applyToggleButtonIcon(final int iconRes) {
        if (togglePlayButton == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (togglePlayButton == null) return;
                if (togglePlayButton instanceof ImageView)
                    ((ImageView) togglePlayButton).setImageResource(iconRes);
                else
                    togglePlayButton.setBackgroundResource(iconRes);
            }
        });
    }

    /**
     * Collects ids and options; an id of -1 or 0 means the view is not looked up and its field
     * stays null.
     */
    public static class Builder {
        View targetView;
        int playIcon;
        int pauseIcon;
        int errorIcon;
        int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
        int togglePlayButtonId = -1;
        int rewindButtonId = -1;
        int seekBarId = -1;
        int preparingIndicatorViewId = -1;
        boolean looping = false;

        Callable<MediaPlayer> mediaPlayerCallable;

        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public Builder setMediaPlayer(Callable<MediaPlayer> mediaPlayerProvider) {
            this.mediaPlayerCallable = mediaPlayerProvider;
            return this;
        }

        /**
         * The provider is asked on each fetch; since the presenter caches the result, that happens
         * on first use and again after cancel or an error.
         */
        public Builder setMediaPlayer(MediaPlayerProvider mediaPlayerProvider, String mediaPathName) {
            mediaPlayerCallable = new Callable<MediaPlayer>() {
                @Override
                public MediaPlayer call() throws Exception {
                    return mediaPlayerProvider.getMediaPlayer(mediaPathName);
                }
            };

            return this;
        }

        /**
         * Every fetch returns this same instance, including fetches after cancel.
         */
        public Builder setMediaPlayer(final MediaPlayer mediaPlayer) {
            this.mediaPlayerCallable = new Callable<MediaPlayer>() {
                @Override
                public MediaPlayer call() throws Exception {
                    return mediaPlayer;
                }
            };

            return this;
        }

        public Builder setUpdateViewStateTimeInterval(int updateViewStateTimeInterval) {
            this.updateViewStateTimeInterval = updateViewStateTimeInterval;
            return this;
        }

        public Builder setSeekBarId(int seekBarId) {
            this.seekBarId = seekBarId;
            return this;
        }

        public Builder setTogglePlayButtonId(int togglePlayButtonId) {
            this.togglePlayButtonId = togglePlayButtonId;
            return this;
        }

        public Builder setRewindButtonId(int rewindButtonId) {
            this.rewindButtonId = rewindButtonId;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setPlayIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        public Builder setPreparingIndicatorViewId(int preparingIndicatorViewId) {
            this.preparingIndicatorViewId = preparingIndicatorViewId;
            return this;
        }

        public Builder setPauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public Builder setErrorIcon(int errorIcon) {
            this.errorIcon = errorIcon;
            return this;
        }

        public MediaPlayerPresenter create(Activity activity) {
            // The chosen view stays local, so each create uses its own activity's root view.
            View targetView = this.targetView == null ? activity.getWindow().getDecorView().getRootView() : this.targetView;

            MediaPlayerPresenter mediaPlayerPresenter = new MediaPlayerPresenter(activity);
            mediaPlayerPresenter.targetView = targetView;

            // Only positive ids are searched, and only inside targetView; an id not found there
            // leaves the field null.
            if (this.togglePlayButtonId > 0) {
                mediaPlayerPresenter.togglePlayButton = targetView.findViewById(this.togglePlayButtonId);
            }

            if (this.rewindButtonId > 0) {
                mediaPlayerPresenter.rewindButton = targetView.findViewById(this.rewindButtonId);
            }

            if (this.seekBarId > 0) {
                mediaPlayerPresenter.seekBar = targetView.findViewById(this.seekBarId);
            }

            if (this.preparingIndicatorViewId > 0) {
                mediaPlayerPresenter.preparingIndicatorView = targetView.findViewById(preparingIndicatorViewId);
            }

            mediaPlayerPresenter.mediaPlayerCallable = this.mediaPlayerCallable;
            // Intervals at or below the default become the default; e.g. 1000 stays, 500 becomes
            // 800.
            mediaPlayerPresenter.updateViewStateTimeInterval = updateViewStateTimeInterval > DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL ? updateViewStateTimeInterval : DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
            // A zero resource id falls back to the library's bundled icons.
            mediaPlayerPresenter.playIcon = this.playIcon == 0 ? R.drawable.ic_action_dark_gray_play_arrow : this.playIcon;
            mediaPlayerPresenter.pauseIcon = this.pauseIcon == 0 ? R.drawable.ic_action_dark_gray_pause : this.pauseIcon;
            mediaPlayerPresenter.errorIcon = this.errorIcon == 0 ? R.drawable.ic_action_red_error_outline : this.errorIcon;
            mediaPlayerPresenter.looping = this.looping;

            // Only listeners are wired here; the player itself is not fetched until a click, seek,
            // startPlaying or setMediaUri needs it.
            mediaPlayerPresenter.initialize();

            return mediaPlayerPresenter;
        }
    }
}
