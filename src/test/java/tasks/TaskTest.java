package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import androidx.fragment.app.FragmentActivity;

import app.util.DecodingPromise;
import app.util.DefaultPromise;
import app.util.DelegatingPromise;
import app.util.ResultPromise;
import app.util.TaskPromise;
import async.Deferred;
import background.BackgroundTask;
import com.quasatro.core.utils.Pair;
import editor.DocumentFactory;
import org.robolectric.Robolectric;
import progress.ProgressIndicator;
import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskTest {

    static void settle(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isCompleted(); i++)
            Thread.sleep(10);
        assertTrue("task did not settle", task.isCompleted());
        // The worker posts the listener calls to the main looper right after settling.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void executedTaskResolvesWithItsArgumentsAndTellsListenersInOrder() throws Exception {
        List<String> events = new ArrayList<>();
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            protected String doInBackground(TaskContext context) {
                return context.getString(0) + context.getInt(1);
            }
        };
        task.onSuccess(value -> events.add("success " + value))
                .onComplete(result -> events.add("complete " + result.getState()));
        new Executor("test").execute(task, "v", 7);
        settle(task);

        assertEquals(Arrays.asList("success v7", "complete " + Promise.STATE_SUCCESS), events);
        task.reject(new IOException("late"));
        assertTrue(task.isSuccess());
        assertEquals("v7", task.getResult());

        // A listener added after settling is called at once.
        List<Object> late = new ArrayList<>();
        task.then(late::add);
        assertEquals(Arrays.asList("v7"), late);
        // Added from a worker, as the editor's load adds its page filler, it runs on the main thread.
        Thread[] caller = new Thread[1];
        Thread worker = new Thread(() -> task.then(value -> caller[0] = Thread.currentThread()));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), caller[0]);
    }

    @Test
    public void exceptionFromTheWorkFailsTheTaskAndReachesEveryErrorName() throws Exception {
        IOException cause = new IOException("broken");
        BackgroundTask<Void> task = new BackgroundTask<Void>() {
            @Override
            protected Void execute(TaskContext context) throws IOException {
                throw cause;
            }
        };
        List<Object> seen = new ArrayList<>();
        task.onSuccess(value -> seen.add("success"));
        task.catchError(seen::add);
        task.onFailure(seen::add);
        new Executor("test").execute(task);
        settle(task);

        assertEquals(Arrays.asList(cause, cause), seen);
        assertTrue(task.isFailed());
        assertSame(cause, task.getFailure());
    }

    @Test
    public void cancelEndsAPendingTaskOnceAndSkipsSuccess() {
        Deferred<String> deferred = new Deferred<>();
        List<String> events = new ArrayList<>();
        deferred.onSuccess(value -> events.add("success"));
        deferred.onCancel(nothing -> events.add("cancelled"));

        assertTrue(deferred.cancel());
        assertFalse(deferred.cancel());
        deferred.complete("too late");

        assertEquals(Arrays.asList("cancelled"), events);
        assertTrue(deferred.isCanceled());
    }

    @Test
    public void deferredFollowsTheOutcomeOfAnotherPromise() {
        Deferred<String> source = new Deferred<>();
        Deferred<String> follower = new Deferred<String>().follow(source);
        List<String> seen = new ArrayList<>();
        follower.onSuccess(seen::add);

        assertFalse(follower.isCompleted());
        source.complete("done");
        assertEquals(Arrays.asList("done"), seen);
    }

    @Test
    public void callbackGetsTheValueInTheMethodItDeclares() {
        Deferred<String> deferred = new Deferred<>();
        List<String> seen = new ArrayList<>();
        deferred.then(new Promise.Callback() {
            public void handleSuccess(String value) {
                seen.add(value);
            }
        });
        deferred.complete("picked");
        assertEquals(Arrays.asList("picked"), seen);
    }

    @Test
    public void aNameTakenByARunningTaskIsRefused() throws Exception {
        Executor executor = new Executor("test");
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask<Void> first = new BackgroundTask<Void>() {
            @Override
            protected Void compute(TaskContext context) throws InterruptedException {
                release.await();
                return null;
            }
        };
        executor.executeNamed("scan", first);
        try {
            executor.executeNamed("scan", BackgroundTask.fromCallable(() -> null));
            fail("a second task ran under the same name");
        } catch (Executor.ExecutorException expected) {
            assertTrue(executor.isRunning("scan"));
        } finally {
            release.countDown();
        }
        settle(first);
        assertFalse(executor.contains("scan"));
    }

    @Test
    public void aTaskHandsEachRegistrationTheValueItsCallersCastTo() throws Exception {
        BackgroundTask task = BackgroundTask.fromCallable(() -> "quiz");
        List<Object> seen = new ArrayList<>();
        // As QcmLocationDialog, UriRoutingActivity, SplashActivity, QcmMaker and FileManager use it.
        task.then(value -> seen.add((String) value))
                .onDone(next -> seen.add((Void) next))
                .onComplete(value -> seen.add(((Promise) value).getResult()))
                .onComplete(value -> seen.add(((Promise.PromiseResult) value).getState()))
                .whenDone(value -> seen.add(((Promise.Result) value).getValue()))
                .onFinish(new Promise.PromiseCallback<Void>() {
                    @Override
                    public void onPromise(Void nothing) {
                        seen.add(nothing);
                    }
                });
        new Executor("test").execute(task);
        settle(task);

        assertEquals(Arrays.asList("quiz", null, "quiz", Promise.STATE_SUCCESS, "quiz", null), seen);
    }

    @Test
    public void aSaveWrappedByTheSnackbarHelperReportsItsOutcomeAndItsValue() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask<String> save = BackgroundTask.fromCallable(() -> {
            release.await();
            return "saved";
        });
        List<Object> seen = new ArrayList<>();
        // As EditorActivity.startSave: the request's own then casts the value, DocumentFactory's
        // casts the outcome and runs onTaskCompleted, the returned promise gives a Pair.
        Promise promise = DocumentFactory.showTaskWithSnackbar(activity, new ProgressIndicator(), null, 1000L, 0,
                () -> TaskPromise.runTask(save).then(value -> seen.add((String) value)),
                "saving", "saving", () -> seen.add("completed"))
                .then(pair -> seen.add(((Pair) pair).first));
        release.countDown();
        settle(save);

        assertEquals(Arrays.asList("saved", "saved", "completed"), seen);
        assertTrue(promise.isCompleted());
    }

    @Test
    public void aDefaultPromiseHandsWhenDoneTheValueOnlyOnSuccess() {
        List<Object> seen = new ArrayList<>();
        // As ActivationCodeActivity: a refused code reaches catchError, not whenDone.
        Promise.PromiseCallback showDialog = licence -> seen.add((String) licence);
        DefaultPromise refused = new DefaultPromise();
        refused.catchError(error -> seen.add(((Throwable) error).getMessage()))
                .whenDone(showDialog);
        refused.reject(new IOException("refused"));

        DefaultPromise accepted = new DefaultPromise();
        accepted.whenDone(showDialog);
        // As QcmMaker: a callback that declares the outcome gets it.
        accepted.whenDone(new Promise.Callback() {
            public void handle(Promise.Result result) {
                seen.add(result.getState());
            }

            @Override
            public void onPromise(Object value) {
                handle((Promise.Result) value);
            }
        });
        accepted.resolve("licence");

        assertEquals(Arrays.asList("refused", Promise.STATE_SUCCESS, "licence"), seen);
    }

    @Test
    public void aPromiseDoneWithNothingFailedOrDelegatedHandsTheOutcome() throws Exception {
        List<Object> seen = new ArrayList<>();
        // As MonetizationSettingsFragment on AdManager.showConsentDialog: done with nothing, or failed, whenDone gets the outcome.
        ResultPromise.newSuccessPromise(null).whenDone(r -> seen.add(((Promise.PromiseResult) r).getState()));
        DefaultPromise reset = new DefaultPromise();
        reset.whenDone(r -> seen.add(((Promise.PromiseResult) r).getState()));
        reset.reject(new IOException("no consent"));
        // As SplashActivity on IntegrityChecker's promise: then gets the outcome of the delegate.
        BackgroundTask<String> check = BackgroundTask.fromCallable(() -> "valid");
        new DelegatingPromise(TaskPromise.runTask(check)).then(r -> seen.add(((Promise.PromiseResult) r).getValue()));
        settle(check);

        assertEquals(Arrays.asList(Promise.STATE_SUCCESS, Promise.STATE_FAILED, "valid"), seen);
    }

    @Test
    public void aValueItsDecoderRejectsReachesTheErrorListeners() {
        List<Object> seen = new ArrayList<>();
        IOException unreadable = new IOException("unreadable");
        // Listeners added while the source runs, as on PromiseWaiter's result...
        DefaultPromise running = new DefaultPromise();
        new DecodingPromise(running, value -> { throw unreadable; }).onSuccess(seen::add).onError(seen::add);
        running.resolve("raw");
        // ...and after it succeeded.
        new DecodingPromise(ResultPromise.newSuccessPromise("raw"), value -> { throw unreadable; }).onSuccess(seen::add).onError(seen::add);
        assertEquals(Arrays.asList(unreadable, unreadable), seen);
    }
}
