/*
 * Binds a MediaPlayer to a toggle button, a rewind button, a seek bar and a preparing indicator,
 * all found inside one view. The Builder collects view ids, icons and a source of the player, and
 * create looks up the views, fills in defaults and wires the listeners through initialize. The
 * player is fetched lazily from a Callable, prepared asynchronously on the first start, and
 * started directly on later starts. The paused, ready and preparing flags are shared by the click
 * handler, the MediaPlayer callbacks and the public methods. While playing, a self-reposting
 * runnable on a main-looper handler copies the position into the seek bar.
 */
package com.android.qmaker.core.uis.presenters;

import android.app.Activity;
import android.media.MediaPlayer;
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

import java.util.concurrent.Callable;

/**
 * This is Presenter class helping to control media player playing
 */
public class AudioPlayerPresenter implements AudioPlayer {

    /**
     * Seek bar refresh period in milliseconds, and also the lowest interval that create accepts.
     */
    public static final int DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL = 800;

    int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;

    Activity activity;

    /**
     * targetView is the root in which the Builder looked up the other views; any of them is null
     * when its id was not set, so every use checks for null.
     */
    View targetView, preparingIndicatorView, togglePlayButton, rewindButton;
    SeekBar seekBar;

    /**
     * Called by getMediaPlayer whenever no player is cached, including after an error or cancel
     * has cleared it.
     */
    Callable<MediaPlayer> mediaPlayerCallable;

    /**
     * Bound to the main looper, so posted icon updates and the position loop run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * paused holds the user's intent and is read by onPrepared to decide whether to start; ready
     * becomes true only in onPrepared and is cleared by an error or by cancel.
     */
    boolean paused = true, ready = false, looping = false;

    /**
     * True from the call to prepareAsync until onPrepared, onError or cancel; while it is set,
     * isReady returns false.
     */
    boolean preparing = false;
    MediaPlayer mediaPlayer;
    /**
     * Drawable resource ids; create replaces a zero with a built-in default.
     */
    int playIcon, pauseIcon, errorIcon;

    private AudioPlayerPresenter(Activity activity){
        this.activity = activity;
    }

    /**
     * The value is stored so that a player fetched later gets the same setting; an existing player
     * is updated at once.
     */
    @Override
    public void setLooping(boolean looping){
        this.looping = looping;
        if(mediaPlayer != null) mediaPlayer.setLooping(looping);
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
     * Initialize the presenter
     */
    private void initialize() {

        if(togglePlayButton != null)
            togglePlayButton.setOnClickListener(mOnClickListener);
        if(rewindButton != null)
            rewindButton.setOnClickListener(mOnClickListener);
        if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.GONE);

        // The bar stays non-clickable until onPrepared enables it.
        if(seekBar != null) {
            setSeekBarEnable(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here, because the position loop's own setProgress calls
                    // also arrive in this method. Progress is in milliseconds, since onPrepared
                    // sets the max to the duration.
                    if (fromUser) {
                        // Before preparation ends, a drag snaps the thumb back to zero;
                        // getMediaPlayer below may create the player if none is cached.
                        if (!isReady() ) seekBar.setProgress(0);
                        MediaPlayer mp = getMediaPlayer();
                        if(mp != null && ready) mp.seekTo(progress);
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

    public boolean isPaused() {
        return paused;
    }

    /**
     * Asks the player itself, so this is false while preparing and after playback completes.
     */
    public boolean isAudioPlaying(){
        return ready && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Follows the paused flag rather than the player, and needs a prepared player.
     */
    public boolean isPlaying(){
        return ready && mediaPlayer != null && !paused;
    }

    public boolean isPreparing() {
        return preparing;
    }

    private void updateViewState(){
        MediaPlayer mp = getMediaPlayer();
        // Returns early until onPrepared has run, so the bar is moved only for a prepared player.
        if(mp == null || !ready || preparing) return;
        if(seekBar != null) seekBar.setProgress(mp.getCurrentPosition());
    }

    /**
     * Caches the first non-null player the callable returns. An exception is printed and yields
     * null, and a null result is not cached, so the next call asks the callable again.
     */
    private MediaPlayer getMediaPlayer(){
        if(mediaPlayer != null) return mediaPlayer;
        try {
            mediaPlayer = mediaPlayerCallable.call();
            return mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false and does nothing when the player is not prepared or is already paused.
     */
    public boolean pausePlaying(){
        if(!isPlaying()) return false;
        internalPausePlaying();
        return true;
    }

    /**
     * Returns true even when this call only starts preparation or the player is still preparing.
     */
    public boolean startPlaying(){
        if(getMediaPlayer() == null) return false;
        internalStartPlaying();
        return true;
    }

    private void internalPausePlaying(){
        paused = true;

        if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.GONE);
        // If the player is not actually playing, only the flag and the indicator change.
        if(!isAudioPlaying()) return;
        mediaPlayer.pause();

        handler.removeCallbacks(updateViewStateLooperRunnable);
        applyToggleButtonIcon(playIcon);
    }

    /**
     * Start Audio playing, this may be the first time playing or a resume from pausing
     */
    private void internalStartPlaying(){
        // While preparing, a start only shows the indicator. Before the first preparation it
        // installs the prepared, completion and error listeners and calls prepareAsync; once
        // prepared it calls start. In both of the last two cases it then shows the pause icon,
        // restarts the position loop and clears paused, which onPrepared reads.
        MediaPlayer mp = getMediaPlayer();
        if(mp == null) return;
        if(preparing) {
            if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.VISIBLE);
            return;
        }

        if(!isReady()){
            mp.setOnPreparedListener(mOnPreparedListener);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds to the start, so the next toggle replays from zero, and refreshes
                    // the bar to show it.
                    if(mp.getCurrentPosition() > 0) {
                        mp.seekTo(0);
                    }
                    updateViewState();
                    paused = true;
                    handler.removeCallbacks(updateViewStateLooperRunnable);
                    applyToggleButtonIcon(playIcon);
                }
            });

            if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.VISIBLE);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Clearing mediaPlayer makes the next getMediaPlayer ask the callable again.
                    // The failed player is released and the error is reported as handled.
                    notifyPlayError(what, extra);
                    ready = false;
                    preparing = false;
                    mp.release();
                    return true;
                }
            });
            // Setting preparing makes a click during preparation toggle paused instead of
            // preparing again.
            preparing = true;
            mp.setLooping(looping);
            mp.prepareAsync();
        } else {
            mp.start();
        }
        applyToggleButtonIcon(pauseIcon);
        // Removing before posting keeps a single loop running even when start is called
        // repeatedly.
        handler.removeCallbacks(updateViewStateLooperRunnable);
        handler.postDelayed(updateViewStateLooperRunnable, updateViewStateTimeInterval);

        paused = false;
    }

    private void notifyPlayError(int what, int extra) {
        // Falls back to playIcon when errorIcon is not a positive id.
        applyToggleButtonIcon(errorIcon > 0? errorIcon: playIcon);
        if(seekBar != null) seekBar.setProgress(0);
        if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.GONE);
        setSeekBarEnable(false);
        mediaPlayer = null;
    }

    private void setSeekBarEnable(boolean enable) {
        if(seekBar == null) return;
        seekBar.setClickable(enable);
        seekBar.setFocusable(enable);
        seekBar.setFocusableInTouchMode(enable);
    }

    //Cancel the current Media playing,  second calling of this method will always return false
    public boolean cancel(){
        // isReady is captured before the flags are cleared, so the result tells whether a prepared
        // player was dropped; for example, cancelling while preparing returns false.
        boolean ready = isReady();
        this.ready = false;
        this.preparing = false;
        if(seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Drops the position loop and every pending post, including earlier icon updates; the play
        // icon is posted after this call, so it survives.
        handler.removeCallbacksAndMessages(null);
        // Releasing and clearing the player makes the next getMediaPlayer ask the callable for a
        // new one.
        if(mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        applyToggleButtonIcon(playIcon);
        if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.GONE);

        return ready;
    }

    public boolean isReady() {
        return ready && !preparing;
    }

    /**
     * Serves both buttons and tells them apart by identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaPlayer mp = getMediaPlayer();
            if(v == togglePlayButton) {

                // On API 19 or lower no playback is tried: a FragmentActivity shows a caution
                // dialog, and any other activity shows a toast.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if(activity instanceof FragmentActivity){
                        DialogFactory.showObsoleteAndroidVersionCautionDialog((FragmentActivity) activity,
                                activity.getString(R.string.message_android_v_obsolete_can_not_play_sound), null);
                    } else {
                        Toast.makeText(activity, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if(mp == null) return;
                if(isPlaying())
                    internalPausePlaying();
                else {
                    // While preparing, a click only flips the intent. For example, start and then
                    // click again before preparation ends: paused becomes true, the indicator
                    // hides, and onPrepared does not start the sound.
                    if(preparing){
                        paused = !paused;
                        if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(paused? View.GONE: View.VISIBLE);
                        applyToggleButtonIcon(paused? playIcon: pauseIcon);
                        return;
                    }

                    internalStartPlaying();
                }
            } else if(v == rewindButton && mp != null && isReady()){
                mp.seekTo(0);
                updateViewState();
            }
        }
    };

    /**
     * Enables seeking, hides the indicator and starts the player unless a pause was requested
     * meanwhile. The bar's max becomes the duration in milliseconds, so progress values map
     * directly to seekTo positions.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AudioPlayerPresenter.this.ready = true;
            if(seekBar != null) seekBar.setProgress(0);
            setSeekBarEnable(true);
            if(preparingIndicatorView != null) preparingIndicatorView.setVisibility(View.GONE);
            preparing = false;
            if(!paused) mp.start();
            if(seekBar != null) seekBar.setMax(mp.getDuration());
        }
    };

    /**
     * This runnable reposts itself; only the removeCallbacks calls in pause, start, completion and
     * cancel stop it.
     */
    private Runnable updateViewStateLooperRunnable= new Runnable() {
        @Override
        public void run() {
            updateViewState();
            // The delay is the configured interval, which create keeps at 800 ms or more.
            handler.postDelayed(this, updateViewStateTimeInterval);
        }
    };

    public void applyToggleButtonIcon(final int iconRes){
        if(togglePlayButton == null) return;
        // Posting to the main-looper handler makes the view change on the main thread, whatever
        // thread calls this method, and in order after earlier posted icons.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(togglePlayButton == null) return;
                // An ImageView shows the icon as its image; any other view shows it as its
                // background.
                if(togglePlayButton instanceof ImageView) {
                    ((ImageView) togglePlayButton).setImageResource(iconRes);
                } else {
                    togglePlayButton.setBackgroundResource(iconRes);
                }
            }
        });
    }

    /**
     * Ids of -1 mean the view is not looked up, since create only looks up ids above zero.
     */
    public static class Builder {
        View targetView;
        int playIcon, pauseIcon, errorIcon;
        Callable<MediaPlayer> mediaPlayerCallable;
        int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
        int togglePlayButtonId = -1, rewindButtonId = -1;
        int seekBarId = -1;
        int preparingIndicatorViewId = -1;

        boolean looping = false;

        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public Builder setMediaPlayer(Callable<MediaPlayer> provider){
            this.mediaPlayerCallable = provider;
            return this;
        }

        /**
         * The provider is called with the URI each time the presenter needs a new player.
         */
        public Builder setMediaPlayer(final MediaPlayerProvider mediaPlayerProvider, final String uriString){
            this.mediaPlayerCallable = new Callable<MediaPlayer>() {
                @Override
                public MediaPlayer call() throws Exception {
                    return mediaPlayerProvider.getMediaPlayer(uriString);
                }
            };
            return this;
        }

        /**
         * The callable returns this one instance every time, so a presenter that has cleared its
         * player gets the same object back.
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

        public AudioPlayerPresenter create(Activity activity){

            // Without a target view, the ids are searched from the root of the activity window.
            View targetView = this.targetView == null? activity.getWindow().getDecorView().getRootView(): this.targetView;

            AudioPlayerPresenter presenter = new AudioPlayerPresenter(activity);
            presenter.targetView = targetView;
            if(togglePlayButtonId > 0) presenter.togglePlayButton = presenter.targetView.findViewById(togglePlayButtonId);
            if(rewindButtonId > 0) presenter.rewindButton = targetView.findViewById(rewindButtonId);
            if(seekBarId > 0) presenter.seekBar = targetView.findViewById(seekBarId);
            if(preparingIndicatorViewId > 0) presenter.preparingIndicatorView = targetView.findViewById(preparingIndicatorViewId);

            presenter.mediaPlayerCallable = mediaPlayerCallable;
            // Intervals at or below the default become the default: 500 gives 800, and 1200 stays
            // 1200.
            presenter.updateViewStateTimeInterval = updateViewStateTimeInterval <= DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL?
                    DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL: updateViewStateTimeInterval;
            presenter.playIcon = playIcon == 0? R.drawable.ic_action_dark_gray_play_arrow: playIcon;
            presenter.pauseIcon = pauseIcon == 0? R.drawable.ic_action_dark_gray_pause: pauseIcon;
            presenter.errorIcon = errorIcon == 0? R.drawable.ic_action_red_error_outline: errorIcon;
            presenter.looping = looping;

            // initialize runs last because it wires listeners onto the views looked up above.
            presenter.initialize();

            return presenter;
        }
    }
}
