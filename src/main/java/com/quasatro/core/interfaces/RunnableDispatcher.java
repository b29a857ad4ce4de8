/*
 * Schedules runnables with a delay, cancels them, and releases the dispatcher.
 */
package com.quasatro.core.interfaces;

public interface RunnableDispatcher {
    void dispatch(Runnable runnable, int delay);

    void cancel(Runnable runnable);

    void release();
}
