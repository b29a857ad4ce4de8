/*
 * Runs each task's work on a Thread that the subclass builds when the task starts. Cancelling
 * interrupts that thread, and pausing or resuming throws. The done and running checks combine the
 * promise state with the thread's state.
 */
package app.task;

public abstract class ThreadTask extends TaskBase {

    Thread worker;

    @Override
    public boolean isDone() {
        // Done when the promise is done, or when a worker exists that is not interrupted, not
        // alive and in the TERMINATED state. With no worker and an unsettled promise, the answer
        // is false.
        if(!super.isDone() && (worker==null || worker.isInterrupted() || worker.isAlive() || worker.getState() !=Thread.State.TERMINATED))
            return false;

        return true;
    }

    @Override
    public boolean isRunning() {
        // Running requires both the promise's running state and a live worker thread.
        if(!super.isRunning())
            return false;

        if(worker!=null && worker.isAlive())
            return true;

        return false;
    }



    @Override
    protected void onCancel() {

        if(worker!=null)
            worker.interrupt();

    }


    protected abstract Thread createThread(final TaskContext TaskContext);

    @Override
    protected final void start(TaskContext TaskContext) {

        worker = createThread(TaskContext);
        // A null thread is never started, and an already running one is not started twice.
        if(worker!=null && !worker.isAlive())
            worker.start();
    }

    @Override
    protected void onPause() {

        throw new RuntimeException("Not yet supported.");
    }

    @Override
    protected void onResume() {

        throw new RuntimeException("Not yet supported.");
    }

    public Thread getWorker() {
        return worker;
    }
}
