/*
 * Puts an analytics report in front of the process-wide uncaught-exception handler. attach wraps
 * whatever default handler is set, and every uncaught error is logged first and then passed on to
 * that wrapped handler.
 */
package com.solrozo.qcm.engines;

import com.solrozo.qcm.utils.AnalyticsTracker;

/**
 * Reports the exceptions no thread caught to the analytics, then lets the handler that was in
 * place before deal with them.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    final AnalyticsTracker tracker;
    final Thread.UncaughtExceptionHandler previous;

    ErrorReporter(AnalyticsTracker tracker, Thread.UncaughtExceptionHandler previous) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public static void attach(AnalyticsTracker tracker) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Unwrapping an earlier reporter keeps repeated attach calls from stacking reporters,
        // which would log each crash more than once.
        if (current instanceof ErrorReporter)
            current = ((ErrorReporter) current).previous;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter(tracker, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // A failing tracker must not break the chain, so its exception is only printed and the
        // previous handler still runs.
        try {
            tracker.logError("uncaught_exception", error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no earlier handler, the error ends here once it is logged.
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
