package async;

import android.os.Handler;
import android.os.Looper;

import platform.Platform;

/**
 * schedule a Runnable with an optional delay in millis.
 */
public interface Scheduler {
    /**
     * used to schedule tasks in proper thread; a null runnable is ignored.
     *
     * @param millis > 0 : delay millis to run this runnable, <= 0 : no delay
     */
    void schedule(Runnable runnable, long millis);

    /**
     * release this Scheduler.
     */
    void release();

    /**
     * on MainThread
     */
    Scheduler mainThreadScheduler = new Scheduler() {
        // Without a main looper, this falls back to the looper of the thread that first
        // initializes this field.
        Handler handler = Platform.hasMainLooper() ? new Handler(Looper.getMainLooper()) : new Handler();

        @Override
        public void schedule(Runnable runnable, long millis) {
            if (null != runnable) {
                // A delay of zero or less posts to the back of the queue instead of running
                // inline.
                if (millis <= 0) {
                    handler.post(runnable);
                } else {
                    handler.postDelayed(runnable, millis);
                }
            }
        }

        @Override
        public void release() {
            // A null token removes every pending callback and message of this handler, delayed
            // ones included.
            handler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * on current Thread, if you call schedule(Runnable), it will be called by current Thread
     */
    Scheduler immediateScheduler = new Scheduler() {
        @Override
        public void schedule(Runnable runnable, long millis) {
            if (null != runnable) {
                // Runs synchronously on the calling thread, and the delay is ignored.
                runnable.run();
            }
        }

        @Override
        public void release() {
            // do nothing
        }
    };

    /**
     * auto decide the scheduler
     */
    Scheduler autoScheduler = new Scheduler() {
        // The choice is made on every call, not once.
        private Scheduler selectScheduler() {
            return Platform.hasMainLooper() ? mainThreadScheduler : immediateScheduler;
        }

        @Override
        public void schedule(Runnable runnable, long millis) {
            selectScheduler().schedule(runnable, millis);
        }

        @Override
        public void release() {
            selectScheduler().release();
        }
    };

}
