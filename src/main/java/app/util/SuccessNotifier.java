package app.util;

/**
 * Posted on success. It calls onCompleted(false), the same as the error path.
 */
class SuccessNotifier implements Runnable {
    final ValidationThread thread;

    SuccessNotifier(ValidationThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.listener.onSuccess(thread.qp);
        thread.listener.onCompleted(false);
    }
}
