/*
 * Holds a callback and a Triplet result, and hands the result to the callback when run, doing
 * nothing if the callback is null.
 */
package app.dialogs;

import app.callback.Callback2;
import app.util.Triplet;

class CompleteRunnable implements Runnable {
    final Callback2 callback;
    final Triplet result;

    CompleteRunnable(Callback2 callback, Triplet result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (callback != null)
            callback.onComplete(result);
    }
}
