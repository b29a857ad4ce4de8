/*
 * Runs a tick-based countdown shown on a circular progress bar. A Builder finds the play, pause,
 * toggle, rewind and progress views under a target view and gives them to a presenter. The
 * presenter then reposts one runnable on a main-thread Handler every interval. Each tick advances
 * a counter and redraws the progress percentage; on the last tick it reports completion and then
 * either restarts or stops. start, play, pause and stop change the flags, swap the button icons,
 * add or remove the pending runnable and pass the new state constant to an optional StateListener.
 */
package com.android.qmaker.exercise.presenters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.qmaker.core.R;
import com.brkckr.circularprogressbar.CircularProgressBar;

public class CountDownTimerPresenter {

    /**
     * State codes passed to StateListener and returned by getState; the value is whichever
     * constant the last start, play, pause, stop or completion assigned.
     */
    public static final int STATE_IDLE = 0x00, STATE_PAUSED = 0x01, STATE_STARTED = 0x02, STATE_RUNNING = 0x03, STATE_COMPLETED = 0x04, STATE_STOPPED = 0x05, STATE_RESUME = 0x06;


    /**
     * Minimum tick interval in milliseconds; Builder.create raises any interval of 200 or less to
     * this value.
     */
    public static final int DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL = 200;

    View targetView;
    int pauseIcon, playIcon;
    View rewindButton, togglePlayButton;
    View playButton, pauseButton;
    Activity activity;
    private int tickCount;
    StateListener stateListener;

    public View getTargetView() {
        return targetView;
    }

    public CountDownTimerPresenter setVisibility(int visibility) {
        // Skips the window's decor view, so a presenter whose target defaulted to the window never
        // hides the whole screen.
        if (getTargetView() != null && targetView != activity.getWindow().getDecorView()) {
            getTargetView().setVisibility(visibility);
        }
        return this;
    }

    private CountDownTimerPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called once by Builder.create after the views are found; null views are skipped. The pause
     * button starts with the play icon and the play button with the pause icon; pause and
     * internalPlay later swap these icons.
     */
    private void initialize() {
        if (togglePlayButton != null) {
            togglePlayButton.setOnClickListener(mOnClickListener);
        }
        if (rewindButton != null) {
            rewindButton.setOnClickListener(mOnClickListener);
        }
        if (pauseButton != null) {
            setButtonIcon(pauseButton, playIcon);
            pauseButton.setOnClickListener(mOnClickListener);
        }
        if (playButton != null) {
            setButtonIcon(playButton, pauseIcon);
            playButton.setOnClickListener(mOnClickListener);
        }
    }

    int state = STATE_IDLE;

    public View getTogglePlayButton() {
        // While playing, the visible toggle is the pause control; otherwise it is the play
        // control.
        return (isPlaying() ? pauseButton : playButton);
    }

    public CountDownTimerPresenter setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    public int getState() {
        return state;
    }

    public int toogleState() {
        // TODO
        return 0;

    }

    /**
     * ImageViews get the icon as their image; any other view gets it as its background.
     */
    private void setButtonIcon(View button, int icon) {
        if (button == null) {
            return;
        }
        if (button instanceof ImageView) {
            ((ImageView) button).setImageResource(icon);
        } else {
            button.setBackgroundResource(icon);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isPlaying is checked as well as the view, so one view used as both play and pause
            // button alternates between the two actions.
            if (!isPlaying() && v == playButton) {
                play();
            } else if (isPlaying() && pauseButton == v) {
                pause();
            }
        }
    };

    public boolean start() {
        // Zeroes the tick count and progress first, so start always runs from the beginning,
        // unlike play, which resumes from elapsedTickCount.
        reset();
        return internalPlay(STATE_STARTED);
    }

    /**
     * Always returns false, as play, start and stop do. Removing every callback and message
     * cancels the pending tick while keeping elapsedTickCount for a later play.
     */
    public boolean pause() {
        paused = true;
        playing = false;
        state = STATE_PAUSED;
        handler.removeCallbacksAndMessages(null);
        setButtonIcon(pauseButton, playIcon);
        if (stateListener != null) {
            stateListener.onStateChanged(STATE_PAUSED);
        }
        return false;
    }

    public boolean play() {
        return internalPlay(STATE_RESUME);
    }

    /**
     * The existing runnable is removed before posting so repeated play calls do not queue two
     * ticks per interval; the first tick fires one full interval after the call.
     */
    private boolean internalPlay(int notifyState) {
        paused = false;
        playing = true;
        state = notifyState;
        setButtonIcon(playButton, pauseIcon);
        handler.removeCallbacks(mTimerRunnable);
        handler.postDelayed(mTimerRunnable, updateViewStateTimeInterval);
        if (stateListener != null) {
            stateListener.onStateChanged(notifyState);
        }
        return false;
    }

    /**
     * Zeroes the counter but leaves the progress bar and the paused flag untouched.
     */
    public boolean stop() {
        playing = false;
        state = STATE_STOPPED;
        handler.removeCallbacks(mTimerRunnable);
        this.elapsedTickCount = 0;
        if (stateListener != null) {
            stateListener.onStateChanged(STATE_STOPPED);
        }
        return false;
    }

    public void reset() {
        elapsedTickCount = 0;
        if (progressBar != null) {
            progressBar.setProgressValue(0);
        }
    }


    /**
     * Bound to the main looper so the runnable updates views on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean paused = true;
    boolean ready = false;
    boolean looping = false;
    private int updateViewStateTimeInterval;
    boolean playing = false;
    CircularProgressBar progressBar;

    /**
     * Converts a total duration into whole ticks, e.g. interval 200 and total 10000 give 50 ticks;
     * any remainder is dropped. Unlike Builder.create, no minimum interval is applied here.
     */
    public CountDownTimerPresenter setTickTime(int updateViewStateTimeInterval, int totalTime) {
        return setTick(updateViewStateTimeInterval, totalTime / updateViewStateTimeInterval);
    }

    public CountDownTimerPresenter setTick(int updateViewStateTimeInterval, int tickCount) {
        this.updateViewStateTimeInterval = updateViewStateTimeInterval;
        this.tickCount = tickCount;
        return this;
    }

    private int elapsedTickCount = 0;
    /**
     * Ticks stop being reposted once playing is false, so a tick already queued after stop or
     * completion returns at once.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            elapsedTickCount++;
            // With tickCount 0 the first tick already completes.
            if (elapsedTickCount >= tickCount) {
                if (progressBar != null) progressBar.setProgressValue(100);
                state = STATE_COMPLETED;
                if (stateListener != null) stateListener.onStateChanged(STATE_COMPLETED);
                // In looping mode the counter restarts and ticking continues, with STATE_COMPLETED
                // reported at the end of each cycle.
                if (looping) {
                    elapsedTickCount = 0;
                    handler.postDelayed(this, updateViewStateTimeInterval);
                } else {
                    playing = false;
                }
            } else {
                if (progressBar != null) {
                    // Percentage of ticks done, e.g. 3 of 10 ticks gives 30.
                    float progress = (elapsedTickCount * 100) / tickCount;
                    progressBar.setProgressValue(progress);
                }
                handler.postDelayed(this, updateViewStateTimeInterval);
            }
        }
    };

    /**
     * Only zeroes the counter; if playing, ticking goes on from zero.
     */
    public void cancel() {
        elapsedTickCount = 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getElapsedTickCount() {
        return elapsedTickCount;
    }

    public static class Builder {
        private int playButtonId;
        private int pauseButtonId;
        int pauseIcon, playIcon;
        View targetView;
        /**
         * Default interval in milliseconds, used when setTick or setTickTime is not called.
         */
        int updateViewStateTimeInterval = 800;
        /**
         * -1 means the view is not looked up; create only searches for ids greater than zero.
         */
        int togglePlayButtonId = -1, rewindButtonId = -1, progressBarId = -1;
        boolean looping = false;
        int tickCount = 0;

        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public Builder setTickTime(int updateViewStateTimeInterval, int totalTime) {
            return setTick(updateViewStateTimeInterval, totalTime / updateViewStateTimeInterval);
        }

        public Builder setTick(int updateViewStateTimeInterval, int tickCount) {
            this.updateViewStateTimeInterval = updateViewStateTimeInterval;
            this.tickCount = tickCount;
            return this;
        }

        public Builder setProgressBarId(int progressBarId) {
            this.progressBarId = progressBarId;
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

        public Builder setPauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public CountDownTimerPresenter create(Activity activity) {
            // With no target view, ids are looked up from the root of the activity window's decor
            // view.
            targetView = targetView == null ? activity.getWindow().getDecorView().getRootView() : targetView;
            CountDownTimerPresenter presenter = new CountDownTimerPresenter(activity);
            presenter.targetView = targetView;
            if (togglePlayButtonId > 0) {
                presenter.togglePlayButton = targetView.findViewById(togglePlayButtonId);
            }
            if (rewindButtonId > 0) {
                presenter.rewindButton = targetView.findViewById(rewindButtonId);
            }
            if (progressBarId > 0) {
                presenter.progressBar = targetView.findViewById(progressBarId);
            }
            // Intervals of 200 or less become 200, e.g. 150 becomes 200 and 800 is kept.
            presenter.updateViewStateTimeInterval = updateViewStateTimeInterval <= 200 ? DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL : updateViewStateTimeInterval;
            presenter.tickCount = tickCount;
            // A zero icon id selects the library's dark gray play or pause drawable.
            presenter.playIcon = playIcon == 0 ? R.drawable.ic_action_dark_gray_play_arrow : playIcon;
            presenter.pauseIcon = pauseIcon == 0 ? R.drawable.ic_action_dark_gray_pause : pauseIcon;
            presenter.looping = presenter.looping = looping;
            // Unlike the other ids, the play and pause ids are looked up with no check on their
            // value.
            presenter.playButton = targetView.findViewById(playButtonId);
            presenter.pauseButton = targetView.findViewById(pauseButtonId);
            presenter.initialize();
            return presenter;
        }

        public Builder setPlayButtonId(int playButtonId) {
            this.playButtonId = playButtonId;
            return this;
        }


        public Builder setPauseButtonId(int pauseButtonId) {
            this.pauseButtonId = pauseButtonId;
            return this;
        }
    }

    public interface StateListener {
        void onStateChanged(int state);
    }
}
