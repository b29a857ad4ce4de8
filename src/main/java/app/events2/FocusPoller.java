/*
 * Polls an activity's window focus on a background thread and reports changes to a listener.
 * startWatching sets the listener and starts the loop in run, which calls checkFocus after an
 * optional sleep. Changes are posted to the handler created on the constructing thread.
 */
package app.events2;

import android.app.Activity;
import android.os.Handler;

public final class FocusPoller extends Thread {
    Activity activity;
    FocusListener listener;
    /**
     * With the default of -1 the loop never sleeps and polls continuously.
     */
    long pollIntervalMillis = -1;
    private volatile boolean running = false;
    boolean hasFocus = false;
    /**
     * Bound to the Looper of the thread that constructs the poller, so listener calls arrive
     * there; construction needs a thread with a Looper.
     */
    private Handler handler = new Handler();

    public interface FocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    public FocusPoller(Activity activity) {
        this.activity = activity;
    }

    private void checkFocus() {
        boolean focus = this.activity.hasWindowFocus();
        // Reports only while running with a listener set. hasFocus starts false, so a window that
        // already has focus is reported as true on the first check.
        if (!(focus == this.hasFocus || this.listener == null || !this.running)) {
            this.handler.post(new Runnable() {
                public void run() {
                    FocusListener l = FocusPoller.this.listener;
                    if (l != null) {
                        l.onFocusChanged(focus);
                    }
                }
            });
        }
        this.hasFocus = focus;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Returns the previous running state. A thread starts only once, so calling this after
     * stopWatching makes Thread.start throw IllegalThreadStateException.
     */
    public boolean startWatching(FocusListener listener) {
        boolean wasRunning = isRunning();
        if (!wasRunning) {
            this.listener = listener;
            start();
        }
        return wasRunning;
    }

    public void stopWatching() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            if (this.pollIntervalMillis > 0) {
                try {
                    Thread.sleep(this.pollIntervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            checkFocus();
        }
    }

    /**
     * Sets running before the thread starts so the loop in run does not exit at once.
     */
    public synchronized void start() {
        this.running = true;
        super.start();
    }
}
