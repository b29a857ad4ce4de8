/*
 * Keeps one process-wide instance that, when created, hooks into the QRunner, so each finished
 * package that is a valid survey is published without any caller. Pushers live in a map keyed by
 * access type: addPusher fills it directly, and getPusher fills it lazily with built-in pushers on
 * first use. publish turns a result into push orders and sends each through push. The push
 * callbacks gather responses into shared synchronized lists, and dispatch hands every listener
 * event to the main thread. release undoes the hook and clears all shared state, so the next
 * getInstance builds a fresh manager.
 */
package survey;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.survey.core.engines.PushResponse;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;
import com.quasatro.survey.core.pushers.CPSFilePusher;
import com.quasatro.survey.core.utils.ThreadPushProcess;
import com.solrozo.qcm.plugins.survey.FirebaseCloudFireStorePusher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.survey.push.FirebasePusher;
import app.survey.push.RealtimeDatabasePusher;

/**
 * Sends the copy sheets of surveys to their repositories. Each repository goes to the pusher of its
 * access type (or of its URI scheme when it names none); a type nobody registered is served by the
 * known pusher of that name. When the runner finishes a survey package, its result is published to
 * every repository of the survey and the publish listeners follow the progress.
 */
public class PushManager {
    /**
     * The single shared manager. Only getInstance and release read or write it, both under the
     * PushManager class lock.
     */
    static PushManager instance;

    final Context context;
    /**
     * Guarded by locking the map itself. It holds both the registered pushers and the built-in
     * pushers created on demand.
     */
    final Map<String, Pusher> pushers = new LinkedHashMap<>();
    final List<Object> formats = new ArrayList<>();
    /**
     * A copy-on-write list lets dispatch iterate on the main thread while other threads add or
     * remove listeners.
     */
    final List<PublishListener> publishListeners = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Survey.from rejects a package that is not a survey, and that package is silently skipped. A
     * valid one is published at once, on whatever thread the runner reports from.
     */
    final QRunner.StateListener runnerListener = new QRunner.DefaultStateListener() {
        @Override
        public boolean onFinishRunning(QPackage qPackage, Test test) {
            try {
                publish(Survey.from(qPackage).getResult(test));
            } catch (Survey.InvalidSurveyException ignored) {
            }
            return false;
        }
    };

    PushManager(Context context) {
        this.context = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when there is one, so the long-lived singleton holds
            // no shorter-lived context such as an activity.
            instance = new PushManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            // The runner hook is registered only when an instance is created, so each instance has
            // exactly one registration until release.
            QRunner.getInstance().registerStateListener(instance.runnerListener);
        }
        return instance;
    }

    public PushManager addFormat(Object format) {
        synchronized (formats) {
            formats.add(format);
        }
        return this;
    }

    public List<Object> getFormats() {
        synchronized (formats) {
            // A copy is returned so callers can iterate without holding the lock.
            return new ArrayList<>(formats);
        }
    }

    /**
     * Registers the pusher for its access type, in place of any other pusher of that type.
     */
    public PushManager addPusher(Pusher pusher) {
        synchronized (pushers) {
            pushers.put(pusher.getSupportedAccessType(), pusher);
        }
        return this;
    }

    public Pusher getPusher(Repository repository) {
        String type = getAccessType(repository);
        // A null repository, or one with neither an access type nor a URI, gets no pusher.
        if (type == null)
            return null;
        synchronized (pushers) {
            Pusher pusher = pushers.get(type);
            // A type nobody registered falls back to a built-in pusher. It is cached so later
            // calls reuse the same object, and building it under the lock keeps two threads from
            // creating two.
            if (pusher == null && (pusher = createKnownPusher(type)) != null)
                pushers.put(type, pusher);
            return pusher;
        }
    }

    static String getAccessType(Repository repository) {
        if (repository == null)
            return null;
        if (!TextUtils.isEmpty(repository.getAccessType()))
            return repository.getAccessType();
        return repository.getUri() != null ? Uri.parse(repository.getUri()).getScheme() : null;
    }

    Pusher createKnownPusher(String accessType) {
        // accessType must not be null, because a string switch throws on null; getPusher checks
        // this before calling.
        switch (accessType) {
            case "firebase":
                return new FirebasePusher(context);
            case "firebasedatabase":
                return new RealtimeDatabasePusher(context);
            case FirebaseCloudFireStorePusher.TYPE:
                return new FirebaseCloudFireStorePusher(context);
            case CPSFilePusher.ACCEPTED_GRAND_TYPE:
                // File pushers write under a "Collects" folder of the app's private files; mkdirs
                // leaves an existing folder as it is.
                File root = new File(context.getFilesDir(), "Collects");
                root.mkdirs();
                return new CPSFilePusher(root);
        }
        // Any other type has no built-in pusher.
        return null;
    }

    /**
     * Pushes the order with the pusher of its repository. When no process starts, the callback is
     * told of the failure and null is returned.
     */
    public PushProcess push(PushOrder order, Pusher.Callback callback) {
        Pusher pusher = getPusher(order.getRepository());
        PushProcess process = null;
        Throwable failure = null;
        // An exception from the pusher is caught, so publish carries on with its other orders
        // instead of stopping at the first bad repository.
        try {
            if (pusher != null)
                process = pusher.push(order, callback);
        } catch (Exception e) {
            failure = e;
        }
        // Once a process starts, the pusher owns the callback. Otherwise the callback is ended
        // here with the caught exception or a generic failure, followed by onFinish, so publish
        // still counts this order. With no callback, only the null return reports the failure.
        if (process == null && callback != null) {
            callback.onFailed(failure != null ? failure
                    : new IllegalStateException("No pusher serves the repository " + order.getRepository().getUri()));
            callback.onFinish(ThreadPushProcess.STATE_FAILED);
        }
        return process;
    }

    /**
     * Pushes the copy sheet of the result to every repository of its survey. The publish listeners
     * get a PayLoad of (result, responses so far, orders still pending).
     */
    public List<PushOrder> publish(final Survey.Result result) {
        final List<PushOrder> orders = result.createPushOrders();
        // pending starts as a copy of all orders and loses an order only on success, so at
        // completion it lists the orders that did not go through.
        final List<PushOrder> pending = Collections.synchronizedList(new ArrayList<>(orders));
        final List<PushResponse> responses = Collections.synchronizedList(new ArrayList<>());
        // The started event carries the live lists, which keep changing as the pushes report.
        dispatch(listener -> listener.onPublishStarted(PayLoad.using(result, responses, pending)));
        // With no orders, no callback will ever finish, so completion is reported right away.
        if (orders.isEmpty())
            dispatch(listener -> listener.onPublishCompleted(PayLoad.using(result, responses, pending)));
        for (final PushOrder order : orders) {
            // When a repository has no pusher, push may call this callback synchronously, before
            // the later orders are even pushed.
            push(order, new Pusher.Callback() {
                @Override
                public void onSuccess(PushResult response) {
                    responses.add(response);
                    pending.remove(order);
                }

                @Override
                public void onError(PushProcess.Error error) {
                    // An error counts as a response but leaves the order in pending.
                    responses.add(error);
                }

                @Override
                public void onFailed(Throwable error) {
                    responses.add(new com.quasatro.survey.core.engines.PushError(error, order));
                }

                @Override
                public void onFinish(int state) {
                    boolean done;
                    synchronized (responses) {
                        // Completion relies on each order adding one response before its onFinish.
                        // Example: with three orders, the first two finishes see 2 < 3 and report
                        // progress only; the third sees 3 and reports progress, then completion.
                        done = responses.size() >= orders.size();
                    }
                    // Copies are taken so that listeners, which may run later on the main thread,
                    // see the state as it was at this finish.
                    PayLoad payLoad = PayLoad.using(result, new ArrayList<>(responses), new ArrayList<>(pending));
                    dispatch(listener -> listener.onPublishProgress(payLoad));
                    if (done)
                        dispatch(listener -> listener.onPublishCompleted(payLoad));
                }
            });
        }
        return orders;
    }

    void dispatch(ListenerCall call) {
        // With no listeners, nothing is built or posted.
        if (publishListeners.isEmpty())
            return;
        Runnable runnable = () -> {
            // The listener list is read when the runnable runs, so a listener added between
            // posting and running is called too.
            for (PublishListener listener : publishListeners)
                call.call(listener);
        };
        // The call runs inline on the main thread and is posted otherwise, so publish listeners
        // are only ever called on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }

    public void addPublishListener(PublishListener listener) {
        // null and duplicates are ignored; duplicates are found through the listener's equals.
        if (listener != null && !publishListeners.contains(listener))
            publishListeners.add(listener);
    }

    public boolean removePublishListener(PublishListener listener) {
        return publishListeners.remove(listener);
    }

    public void release() {
        // After this, finished runner packages no longer reach this manager.
        QRunner.getInstance().unregisterStateListener(runnerListener);
        synchronized (pushers) {
            pushers.clear();
        }
        synchronized (formats) {
            formats.clear();
        }
        publishListeners.clear();
        synchronized (PushManager.class) {
            // Only the current singleton clears the field, so releasing an older manager leaves a
            // newer one in place. The next getInstance builds a new manager and registers it with
            // the runner again.
            if (instance == this)
                instance = null;
        }
    }

    /**
     * Lets dispatch apply one listener method to every listener inside a single runnable.
     */
    interface ListenerCall {
        void call(PublishListener listener);
    }

    /**
     * Follows the publication of a survey result. Called on the main thread.
     */
    public interface PublishListener {
        void onPublishStarted(PayLoad payLoad);

        void onPublishProgress(PayLoad payLoad);

        void onPublishCompleted(PayLoad payLoad);
    }
}
