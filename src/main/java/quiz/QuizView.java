package quiz;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.utils.Rating;

import app.page.ExercisePageFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The overlay of the quiz player: once a question is over it counts down the swipe to the next
 * one, showing an arrow; a tap on its touch area pauses the countdown. Listeners hear its states:
 * 0 ready (a question waits for its answer), 1 stopped (the question is over), 2 counting (the
 * swipe countdown runs), 4 elapsed (the countdown is over, the host moves on), 5 reset (cleared for
 * the next question), 6 idle (the countdown was paused by a tap). The display mode is the
 * visibility of the overlay (View.VISIBLE, View.INVISIBLE...).
 */
public class QuizView {
    public static final int STATE_READY = 0, STATE_STOPPED = 1, STATE_COUNTING = 2, STATE_ELAPSED = 4, STATE_RESET = 5, STATE_IDLE = 6;

    public interface Listener {
        void onStateChanged(int newState);
    }

    public interface StateListener extends Listener {
    }

    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    View rootView, leftArrow, rightArrow, touchArea;
    int leftDrawable, rightDrawable;
    ExerciseActivity host;
    View.OnClickListener pauseListener;
    int state = STATE_READY;
    int displayMode = View.VISIBLE;
    int animationDuration;
    long swipeDelay = -1;
    long countdownEnd;
    long remainingOnPause;
    boolean idle;

    final Runnable elapsed = () -> {
        countdownEnd = 0;
        setState(STATE_ELAPSED);
    };

    QuizView() {
    }

    /**
     * Once configured, stopping a question starts a countdown of delay milliseconds (0 swipes at
     * once); the arrow appears over animationDuration.
     */
    public void configureSwipe(int animationDuration, long delay) {
        this.animationDuration = animationDuration;
        this.swipeDelay = delay;
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
        if (rootView != null)
            rootView.setVisibility(mode);
    }

    /**
     * Shows or hides the touch area and the arrows.
     */
    public void setPanelVisibility(int visibility) {
        for (View view : new View[]{touchArea, leftArrow, rightArrow})
            if (view != null)
                view.setVisibility(visibility);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getState() {
        return state;
    }

    /**
     * Ends the current question: listeners hear 1, then the swipe countdown starts when one is
     * configured.
     */
    public void stop() {
        handler.removeCallbacks(elapsed);
        idle = false;
        setState(STATE_STOPPED);
        if (swipeDelay >= 0)
            startCountdown(swipeDelay);
    }

    private void startCountdown(long duration) {
        countdownEnd = SystemClock.uptimeMillis() + Math.max(1, duration);
        showArrow(rightArrow, rightDrawable);
        handler.postDelayed(elapsed, duration);
        setState(STATE_COUNTING);
    }

    private void showArrow(View arrow, int drawable) {
        if (arrow == null)
            return;
        if (drawable != 0 && arrow instanceof ImageView)
            ((ImageView) arrow).setImageResource(drawable);
        arrow.setAlpha(0f);
        arrow.setVisibility(View.VISIBLE);
        arrow.animate().alpha(1f).setDuration(animationDuration).start();
    }

    /**
     * Pauses a running countdown; the view stays idle until resetIdle starts it again.
     */
    void pause(View v) {
        if (isRunning()) {
            handler.removeCallbacks(elapsed);
            remainingOnPause = Math.max(0, countdownEnd - SystemClock.uptimeMillis());
            countdownEnd = 0;
            idle = true;
            setState(STATE_IDLE);
        }
        if (pauseListener != null)
            pauseListener.onClick(v);
    }

    public boolean isRunning() {
        return countdownEnd > 0;
    }

    /**
     * The view that shows the countdown and takes the tap that pauses it.
     */
    public View getCorrectionTimerView() {
        return touchArea;
    }

    /**
     * Holds a running countdown, keeping the time left, without telling the pause listener.
     */
    public void pauseAutoPauseTimer() {
        if (isRunning()) {
            handler.removeCallbacks(elapsed);
            remainingOnPause = Math.max(0, countdownEnd - SystemClock.uptimeMillis());
            countdownEnd = 0;
            idle = true;
            setState(STATE_IDLE);
        }
    }

    /**
     * Starts a held countdown again with the time it had left.
     */
    public void resumeAutoPauseTimer() {
        if (!idle)
            return;
        idle = false;
        long remaining = remainingOnPause;
        remainingOnPause = 0;
        startCountdown(remaining);
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Leaves the idle state and starts the countdown again from its full delay.
     */
    public void resetIdle() {
        if (!idle)
            return;
        idle = false;
        remainingOnPause = 0;
        if (swipeDelay >= 0)
            startCountdown(swipeDelay);
    }

    /**
     * Milliseconds left before the swipe, 0 when no countdown runs.
     */
    public long getRemainingTime() {
        if (!isRunning())
            return idle ? remainingOnPause : 0;
        return Math.max(0, countdownEnd - SystemClock.uptimeMillis());
    }

    /**
     * Clears the view for the next question; listeners hear 5.
     */
    public void reset() {
        clearState();
        setState(STATE_RESET);
    }

    /**
     * Cancels any countdown and goes back to ready without telling listeners.
     */
    public void clearState() {
        handler.removeCallbacks(elapsed);
        countdownEnd = 0;
        remainingOnPause = 0;
        idle = false;
        state = STATE_READY;
        if (leftArrow != null)
            leftArrow.setVisibility(View.INVISIBLE);
        if (rightArrow != null)
            rightArrow.setVisibility(View.INVISIBLE);
    }

    public void refresh() {
        setDisplayMode(displayMode);
    }

    Exercise getCurrentExercise() {
        ExercisePageFragment fragment = host != null ? host.getCurrentExerciseFragment() : null;
        return fragment != null ? fragment.getExercise() : null;
    }

    /**
     * The number of expected answers found in the current exercise.
     */
    public int getAnsweredCount() {
        Exercise exercise = getCurrentExercise();
        if (exercise == null)
            return 0;
        Rating rating = exercise.rate();
        return rating != null ? rating.getSuccessCount() : 0;
    }

    /**
     * The number of answers the current exercise expects.
     */
    public int getTotalCount() {
        Exercise exercise = getCurrentExercise();
        return exercise != null ? exercise.getExpectedSuccessCount() : 0;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        addListener(listener);
    }

    void setState(int newState) {
        state = newState;
        for (Listener listener : listeners)
            listener.onStateChanged(newState);
    }

    public static class Builder {
        View rootView;
        int leftArrowId, rightArrowId, touchAreaId, leftDrawable, rightDrawable;
        ExerciseActivity host;
        Listener listener;
        int initialMode = View.VISIBLE;

        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public Builder setLeftArrowId(int id) {
            this.leftArrowId = id;
            return this;
        }

        public Builder setRightArrowId(int id) {
            this.rightArrowId = id;
            return this;
        }

        public Builder setTouchAreaId(int id) {
            this.touchAreaId = id;
            return this;
        }

        public Builder setLeftDrawable(int drawable) {
            this.leftDrawable = drawable;
            return this;
        }

        public Builder setRightDrawable(int drawable) {
            this.rightDrawable = drawable;
            return this;
        }

        public Builder setHost(ExerciseActivity host) {
            this.host = host;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialMode(int mode) {
            this.initialMode = mode;
            return this;
        }

        /**
         * Views are looked up in the root view, or in the host when there is no root view.
         */
        public QuizView build(View.OnClickListener pauseListener) {
            QuizView view = new QuizView();
            view.rootView = rootView;
            view.host = host;
            view.leftArrow = find(leftArrowId);
            view.rightArrow = find(rightArrowId);
            view.touchArea = find(touchAreaId);
            view.leftDrawable = leftDrawable;
            view.rightDrawable = rightDrawable;
            view.pauseListener = pauseListener;
            if (view.touchArea != null)
                view.touchArea.setOnClickListener(view::pause);
            view.addListener(listener);
            view.setDisplayMode(initialMode);
            return view;
        }

        private View find(int id) {
            if (id == 0)
                return null;
            if (rootView != null)
                return rootView.findViewById(id);
            return host != null ? host.findViewById(id) : null;
        }
    }
}
