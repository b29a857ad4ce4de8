/*
 * Checks that WorkerTask runs execute on its own worker thread, exposed by getWorker, and that the
 * task's state follows what that thread does. If the thread calls resolve, the task succeeds with
 * that result. If it throws, the task fails with the same exception object. If cancel is called,
 * the worker is interrupted and the task is marked canceled. Each test joins the worker with a 5 s
 * limit, so state is final before the asserts.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WorkerTaskTest {

    @Test
    public void theTaskResolvesWithWhatItsWorkerThreadResolves() throws Exception {
        WorkerTask task = new WorkerTask() {
            @Override
            protected void execute(TaskContext context) {
                // "demo@true" encodes both the first launch argument, read by getString(0), and
                // the fact that execute ran on the worker thread.
                resolve(context.getString(0) + "@" + (Thread.currentThread() == getWorker()));
            }
        };
        task.launch("demo");
        // Join waits for the worker to end, so success and result are settled; 5000 ms bounds a
        // hang.
        task.getWorker().join(5000);
        assertTrue(task.isSuccess());
        assertEquals("demo@true", task.getResult());
    }

    @Test
    public void anExceptionOfTheWorkerRejectsTheTask() throws Exception {
        IllegalStateException failure = new IllegalStateException("no workspace");
        WorkerTask task = new WorkerTask() {
            @Override
            protected void execute(TaskContext context) {
                throw failure;
            }
        };
        task.launch();
        task.getWorker().join(5000);
        assertTrue(task.isFailed());
        // The same instance is expected, so the rejection carries the thrown exception itself, not
        // a wrapper.
        assertEquals(failure, task.getError());
    }

    @Test
    public void cancellingInterruptsTheWorker() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // A one-element array, because the anonymous class can only capture effectively final
        // locals but may change an element.
        boolean[] interrupted = new boolean[1];
        WorkerTask task = new WorkerTask() {
            @Override
            protected void execute(TaskContext context) {
                started.countDown();
                try {
                    // The long sleep keeps the worker busy, so cancel lands mid-execution and only
                    // an interrupt ends it early.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted[0] = true;
                }
            }
        };
        task.launch();
        // Cancelling before execute starts would not exercise the interrupt, so this waits for the
        // latch first.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // cancel returns true here, meaning it took effect on the running task.
        assertTrue(task.cancel());
        task.getWorker().join(5000);
        assertTrue(interrupted[0]);
        assertTrue(task.isCanceled());
    }
}
