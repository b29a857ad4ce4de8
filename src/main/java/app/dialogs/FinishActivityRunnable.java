/*
 * Finishes the host activity of the given IntentPromiseHandler when run.
 */
package app.dialogs;

class FinishActivityRunnable implements Runnable {
    final IntentPromiseHandler handler;

    FinishActivityRunnable(IntentPromiseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.host.finish();
    }
}
