/*
 * Keeps the app's trial state as a LicenseInfo record, cached in memory and in secure storage,
 * checked against the device clock and synchronized with a remote trial record. Creation calls
 * initState, which starts a PrepareTask. That task reads the stored record through ReadLocaleTask
 * and accepts it if the clock checks pass and it is not expired; otherwise it calls synchronize,
 * which runs SynchronizeTask against a Firebase database or RemoteSyncTask over HTTP. Tasks are
 * queued on taskQueue under keys built from the instance id, so a second request for the same step
 * reuses the queued task. Results update state and the flag bit sets in onSyncResult, are saved
 * back to storage, and are pushed to TrialListener callbacks.
 */
package com.solrozo.qcm.monetizations.core;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.util.CommonUtils;
import app.util.DefaultPromise;
import common.PromiseFuture;

import callbacks.PendingResult;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import tasks.Executor;
import tasks.Promise;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quasatro.core.interfaces.Provider;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import json.JsonMapper;

import com.google.firebase.FirebaseApp;

import app.licence.RequestTask;

import tasks.TaskManager;

import app.util2.StreamUtils;

import background.BackgroundTask;

public class TrialManager extends SecureStorage {

    /**
     * Values for state: STATE_INITIAL is 0, pending while preparing, ready after a usable result,
     * and failed when no source answered.
     */
    public static int STATE_INITIAL;
    public static int STATE_PENDING = 1;
    public static int STATE_READY = 2;
    public static int STATE_FAILED = 3;

    /**
     * FLAG_LOCAL, FLAG_SERVER and FLAG_FETCHED each carry bit 2 plus their own bit, so they equal
     * 6, 10 and 18. The remaining flags are single bits.
     */
    public static int FLAG_LOCAL = 2 | 4;
    public static int FLAG_SERVER = 2 | 8;
    public static int FLAG_FETCHED = 2 | 0x10;
    public static int FLAG_PREPARING = 1;
    public static int FLAG_SYNCHRONIZED = 32;
    public static int FLAG_RECOVERED = 64;
    public static int FLAG_STARTED = 128;
    static TrialManager _this;
    static final String KEY_RESTORE_ATTEMPTS = "trial_restore_attempts";
    static final String KEY_RESTORE_TIME = "trial_restore_time";

    /**
     * Raw queue of TrialListener objects; notifyListeners casts each element back when calling it.
     */
    ConcurrentLinkedQueue listeners;
    /**
     * In-memory copy of the trial record. getInfo fills it lazily from storage, and clear and
     * reset set it to null.
     */
    LicenseInfo currentInfo;

    TaskManager taskQueue;
    int state = STATE_INITIAL;
    /**
     * flags holds the current source bits, while seenFlags only accumulates every bit ever
     * reported.
     */
    int flags = STATE_INITIAL;
    int seenFlags = STATE_INITIAL;

    private TrialManager(Context context) {
        super(context, "TrialManager");
        listeners = new ConcurrentLinkedQueue();
        taskQueue = new TaskManager("TrialManager");
    }


    /**
     * Marks the record as touched now and saves it in the background, but only when the clock
     * checks pass. A record read with a rolled-back clock therefore keeps its older touch time.
     */
    private void refreshIfValid(LicenseInfo currentInfo) {
        if (currentInfo != null) {
            if (isUsable(currentInfo)) {
                currentInfo.touch();
                runInQueue(currentInfo);
            }
        }
    }

    /**
     * Runs the save on taskQueue, so the storage write stays off the caller's thread.
     */
    private void runInQueue(final Object object) {
        taskQueue.execute(new BackgroundTask() {
            @Override
            protected Void doInBackground(Promise.TaskContext p) {
                saveInfo(object);
                return null;
            }
        } , object);
    }

    /**
     * Stores the record's toString form under LicenseInfo.TAG. Returns false for null or when the
     * write throws.
     */
    private boolean saveInfo(Object object) {
        if (object != null) {
            try {
                putSafe(LicenseInfo.TAG, object.toString());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Any clock-check bit makes the status positive, so usable means status 0, or -1 for no info.
     */
    private boolean isUsable(LicenseInfo info) {
        return getInfoStatus(info) <= 0;
    }

    /**
     * Keys include the prefixed instance id, so tasks for different instances get different queue
     * entries.
     */
    private String taskKey(String condition) {
        return "TrialManager:" + condition + ":" + getInstanceId();
    }

    private void notifyListeners(LicenseInfo info) {
        if (!listeners.isEmpty()) {
            for (Object listener : listeners)
                ((TrialListener) listener).onChanged(info);
        }
    }

    // -1: no info, 2: device clock set before the last known server time, 4: device clock set before the last use
    private int getInfoStatus(LicenseInfo trialInfo) {
        // Example: if the last known server time is T, a device clock at T minus 25 hours sets bit
        // 2 and one at T minus 23 hours does not. Bit 4 is set whenever now is earlier than the
        // last touch time.
        if (trialInfo != null) {
            long lastKnownServerTime = trialInfo.getLastKnownServerTime(), now = System.currentTimeMillis();
            boolean hasTimeChanged = now < lastKnownServerTime - (24 * 60 * 60 * 1000);
            boolean tamperedUsage = now < trialInfo.getLastInTouchTime();
            int status = 0;
            if (hasTimeChanged)
                status |= 2;
            if (tamperedUsage)
                status |= 4;
            return status;
        }
        return -1;
    }

    /**
     * Throws rather than returning null; callers that may run before creation check isCreated
     * first.
     */
    public static TrialManager getInstance() {
        TrialManager trialManager = _this;
        if (trialManager == null)
            throw new IllegalStateException("TrialManager not yet initialized, you should call initialize(cotext) method first");
        return trialManager;
    }

    /**
     * Each call replaces the singleton and immediately starts preparation. The provider, when
     * given, supplies the retry bits for that first prepare, which default to 0.
     */
    public static synchronized TrialManager createInstance(Context context, String instanceId, Provider provider) {
        if (context == null)
            throw new IllegalArgumentException("The given context can't be null");

        TrialManager trialManager = new TrialManager(context);
        _this = trialManager;
        if (!TextUtils.isEmpty(instanceId)) trialManager.setInstanceId(instanceId, false);
        Integer state = provider != null ? (Integer) provider.get(trialManager) : null;
        trialManager.initState(state != null ? state : 0);

        return trialManager;
    }


    /**
     * When executeWithId throws ExecutorException, the task already registered under the key is
     * looked up and reused. Either way, onSyncResult is attached as its done callback.
     */
    private PrepareTask createPrepareTask(int retryCount) {
        PrepareTask task;
        String key = taskKey("prepare");
        try {

            task = new PrepareTask();
            taskQueue.executeWithId(key, task, retryCount);
        } catch (Executor.ExecutorException ignored) {
            task = (PrepareTask) taskQueue.getExecutor().findTask(key, PrepareTask.class);
        }

        if (task != null) {
            task.addDoneCallback(result -> onSyncResult((Promise) result));
        }

        return task;
    }

    /**
     * Started means preparation has finished, whether it succeeded or failed.
     */
    public static final boolean isStarted() {
        return _this != null && (_this.state == STATE_READY || _this.state == STATE_FAILED);
    }

    public static boolean isCreated() {
        return _this != null;
    }

    private void onSyncResult(Promise result) {
        if (result.isSuccess()) {
            state = STATE_READY;
            // FLAG_SERVER ^ FLAG_LOCAL is 12, so this toggles bits 4 and 8. Starting from flags 1
            // (preparing) it gives 13, and OR-ing FLAG_FETCHED (18) then yields 31.
            int maskReplace = flags ^ FLAG_SERVER ^ FLAG_LOCAL;
            flags = maskReplace | FLAG_FETCHED;
            seenFlags |= FLAG_FETCHED;

            LicenseInfo info = (LicenseInfo) result.getResult();
            // The info's source adds one more bit: synchronized 32, recovered 64, started 128.
            if (info != null && info.source == LicenseInfo.LicenseSource.SYNCHRONIZED) {
                flags |= FLAG_SYNCHRONIZED;
                seenFlags |= FLAG_SYNCHRONIZED;
            } else if (info != null && info.source == LicenseInfo.LicenseSource.RECOVERED) {
                flags |= FLAG_RECOVERED;
                seenFlags |= FLAG_RECOVERED;
            } else if (info != null && info.source == LicenseInfo.LicenseSource.STARTED) {
                flags |= FLAG_STARTED;
                seenFlags |= FLAG_STARTED;
            }

        } else if (result.isFailed()) {
            // Code -2 comes from TrialUnavailableException when the server has no record and none
            // may be started. It still counts as a completed fetch, so state becomes ready.
            if (result.getError() instanceof TrialException && ((TrialException) result.getError()).code == -2) {
                state = STATE_READY;
                int maskReplace = flags ^ FLAG_SERVER ^ FLAG_LOCAL;
                flags = maskReplace | FLAG_FETCHED;
                seenFlags |= FLAG_FETCHED;
            } else {
                // A failure never downgrades a state that is already ready.
                if (state != STATE_READY) {
                    state = STATE_FAILED;
                    flags ^= FLAG_LOCAL;
                    flags |= FLAG_SERVER;
                }
                seenFlags |= FLAG_SERVER;
            }
        } else {
            // The result is neither a success nor a failure, so readiness depends on whether any
            // earlier fetch succeeded.
            if (state != STATE_READY) {
                state = hasFetchedInfo() ? STATE_READY : STATE_FAILED;
                flags ^= FLAG_SERVER;
                flags |= FLAG_LOCAL;
            }
            seenFlags |= FLAG_LOCAL;
        }

        // The timestamp key written here is what hasFetchedInfo checks on later runs.
        if ((seenFlags & FLAG_FETCHED) == FLAG_FETCHED)
            putValueAsync("last_successful_trial_info_fetching_time", System.currentTimeMillis());
    }


    private void setCurrentInfo(LicenseInfo currentInfo) {
        this.currentInfo = currentInfo;
    }

    /**
     * Unlike refreshIfValid, this stores the record without the clock checks or a touch.
     */
    private void applyInfo(LicenseInfo info) {
        currentInfo = info;
        runInQueue(info);
    }

    /**
     * A stored record is discarded when its instance id differs from the current prefixed id, so
     * records of another instance are ignored.
     */
    private LicenseInfo readLocalInfo() {
        final LicenseInfo info = LicenseInfo.fromJson(getString2(LicenseInfo.TAG), LicenseInfo.LicenseSource.LOCAL);
        return info != null && info.instanceId != null && Objects.equals(info.instanceId, getInstanceId()) ? info : null;
    }

    /**
     * Joins a prepare already queued under the same key by updating its retry bits, and otherwise
     * creates one. Only a newly created task gets the listener notification, so listeners are
     * notified once per task.
     */
    private PendingResult startPrepare(int retryCount) {
        seenFlags |= FLAG_PREPARING;
        String key = taskKey("prepare");

        Promise prepareTask = null;

        if (taskQueue.getExecutor().contains(key)) {
            prepareTask = (PrepareTask) taskQueue.getExecutor().findTask(key, PrepareTask.class);
            if (prepareTask != null)
                prepareTask.updateArguments(retryCount);
        } else {
            prepareTask = createPrepareTask(retryCount);
            prepareTask.then(info -> notifyListeners((LicenseInfo) info));
        }
        return new PromiseFuture(prepareTask);

    }

    /**
     * Uses the same reuse pattern as createPrepareTask. A successful read also becomes
     * currentInfo.
     */
    private ReadLocaleTask createReadLocaleTask() {
        ReadLocaleTask task;
        String key = taskKey("read_locale");
        try {
            task = new ReadLocaleTask();
            taskQueue.executeWithId(key, task);
        } catch (Executor.ExecutorException ignored) {
            task = (ReadLocaleTask) taskQueue.getExecutor().findTask(key, ReadLocaleTask.class);
        }
        if (task != null)
            task.then(info -> setCurrentInfo((LicenseInfo) info));

        return task;
    }

    /**
     * Synchronous counterpart of refreshIfValid that returns whether the save succeeded.
     */
    private boolean saveIfValid(final LicenseInfo info) {
        if (info != null) {
            if (isUsable(info)) {
                info.touch();
                return saveInfo(info);
            }
        }
        return false;
    }

    /**
     * Picks SynchronizeTask when the current date is after a fixed calendar date and
     * RemoteSyncTask otherwise. The prefixed instance id and the retry bits are the task
     * arguments, and the result is applied to memory and storage. If a synchronize is already
     * queued, that task is returned without a second applyInfo.
     */
    public Promise synchronize(int retryCount) {
        Promise task;
        String key = taskKey("synchronize");

        try {
            boolean newly = new Date().after(new GregorianCalendar(2021, 2, 14).getTime());
            task = newly ? new SynchronizeTask() : new RemoteSyncTask();

            taskQueue.executeWithId(key, task, getInstanceId(), retryCount);
            task.then(info -> applyInfo((LicenseInfo) info));

        } catch (Executor.ExecutorException e) {
            task = (Promise) taskQueue.getExecutor().getTask(key);
        }

        return task;
    }

    /**
     * Throws when no stored record matches the instance, which sends PrepareTask down its failure
     * path. Otherwise it re-saves a touched copy if the clock checks pass.
     */
    public class ReadLocaleTask extends BackgroundTask {

        @Override
        protected LicenseInfo doInBackground(Promise.TaskContext p) throws Exception {
            TrialManager.this.getInstanceId();
            LicenseInfo trialInfo = TrialManager.this.readLocalInfo();
            if (trialInfo == null)
                throw new Exception("Info data not found, may be it was not fetched first.");

            TrialManager.this.saveIfValid(trialInfo);
            return trialInfo;
        }
    }

    /**
     * Completes with a usable cached record or falls back to synchronize. The low bits of
     * retryCount choose how a missing local record and a missing server record are handled.
     */
    private class PrepareTask extends Promise {

        Integer retryCount;
        boolean retried = false;
        private boolean running = false;

        @Override
        protected void onExecute(Promise.TaskContext p) {
            retryCount = p.getInt(0);
            createReadLocaleTask().then(info -> onCachedInfo((LicenseInfo) info))
                    .catchException(e -> onPrepareFailure((Throwable) e))
                    .onCancelled(v -> onCompleted((Void) v));
        }


        /**
         * An unusable or expired cached record forces a server sync with the same retry bits.
         */
        private void onCachedInfo(LicenseInfo trialInfo) {
            if (trialInfo != null && isUsable(trialInfo) && !trialInfo.isExpired())
                notifySuccess(trialInfo);
            else {
                retried = true;
                synchronizeNow(retryCount);
            }
        }

        /**
         * With bit 0 of the retry bits set, a missing local record triggers a sync whose result is
         * relabelled as recovered. Otherwise the error ends the prepare.
         */
        private void onPrepareFailure(Throwable e) {
            if ((retryCount & 1) == 1)
                synchronizeWith(retryCount, LicenseInfo.LicenseSource.RECOVERED);
            else
                notifyError(e);
        }

        private void onCompleted(Void v) {
            cancel();
        }

        /**
         * New retry bits from a joining startPrepare are accepted only until a synchronize has
         * begun.
         */
        @Override
        protected void onUpdate(Promise.TaskContext p) {

            if (!running && p.hasArgument(0)) {
                retryCount = p.getInt(0);
            }
        }

        private promise.Promise synchronizeNow(int retryCount) {
            return synchronizeWith(retryCount, null);
        }

        private promise.Promise synchronizeWith(int retryCount, LicenseInfo.LicenseSource source) {
            running = true;
            return TrialManager.this.synchronize(retryCount)
                    .then(source != null
                            ? (Promise.PromiseCallback) info -> applySource(source, (LicenseInfo) info)
                            : (Promise.PromiseCallback) info -> notifySuccess(info))
                    .catchError(e -> notifyError((Throwable) e))
                    .catchFailure(e -> notifyFailure((Throwable) e))
                    .onCancelled(o -> cancel());
        }

        /**
         * Only synchronized or unknown sources are relabelled, so a freshly started trial keeps
         * STARTED.
         */
        private void applySource(LicenseInfo.LicenseSource source, LicenseInfo o) {
            LicenseInfo info = o;
            LicenseInfo.LicenseSource s = info.source;
            if (s == LicenseInfo.LicenseSource.SYNCHRONIZED || s == LicenseInfo.LicenseSource.UNKNOWN)
                info = new LicenseInfo(info, source);
            notifySuccess(info);
        }


    }

    /**
     * HTTP variant of synchronization. The server URL comes from a system property, the call may
     * take up to 60 seconds, and an error response becomes a TrialException carrying the HTTP
     * status code.
     */
    public static class RemoteSyncTask extends RequestTask {
        String url = System.getProperty("qcm.trial_server_url", "http://localhost/trialInfosynchonization");

        @Override
        protected LicenseInfo parseResponse(Response response) {
            String json = StreamUtils.readToString(response.body().byteStream());
            return LicenseInfo.fromJson(json);
        }

        @Override
        protected void configureClient(OkHttpClient.Builder builder, Promise.TaskContext p) {
            builder.callTimeout(60L, TimeUnit.SECONDS);
            super.configureClient(builder, p);
        }

        @Override
        protected void buildRequest(Request.Builder builder, Promise.TaskContext p) {
            // Argument 0 is the prefixed instance id passed by synchronize. The query also sends
            // the current time, a fixed version code and the SDK level.
            String instanceId = p.getString(0);
            builder.url(HttpUrl.parse(url).newBuilder()
                    .addQueryParameter("currentTime", "" + System.currentTimeMillis())
                    .addQueryParameter("instanceId", instanceId)
                    .addQueryParameter("versionCode", "159")
                    .addQueryParameter("sdk", "" + Build.VERSION.SDK_INT)
                    .build()).build();
        }

        @Override
        protected TrialException extractError(Response response) {
            return new TrialException(response.message(), response.code());
        }
    }

    /**
     * Reads the instance's record from the Firebase database once and writes it back updated. A
     * timer on the main looper ends the attempt with a TimeoutException after 15 seconds.
     */
    public class SynchronizeTask extends Promise {

        FirebaseRemoteConfig remoteConfig;
        Runnable syncAction, retryAction;
        com.google.firebase.database.FirebaseDatabase database;
        com.google.firebase.database.DatabaseReference databaseRef;

        @Override
        protected void onExecute(Promise.TaskContext p) {
            String instanceId = p.getString(0);

            int retryCount = p.getInt(1);

            FirebaseApp appInstance = FirebaseApp.getInstance();

            database = com.google.firebase.database.FirebaseDatabase.getInstance(appInstance);
            remoteConfig = FirebaseRemoteConfig.getInstance(appInstance);

            ValueEventListener valueListener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    SynchronizeTask.this.notifyFailure(new TrialException(databaseError.getMessage(), databaseError.getCode()));
                }

                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    handleSnapshot(dataSnapshot, retryCount);
                }
            };

            // The record lives under a child named by the instance id.
            databaseRef = database.getReference(base64Decode("")).child(instanceId);
            databaseRef.addListenerForSingleValueEvent(valueListener);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout(valueListener);
                }
            }, 15000L);
        }

        /**
         * Detaches the listener so that a late answer is not delivered.
         */
        private void onTimeout(ValueEventListener valueListener) {
            databaseRef.removeEventListener(valueListener);
            notifyError(new TimeoutException("The process took too long to complete"));
        }

        /**
         * Builds both the map written back to the server and the LicenseInfo returned. The server
         * clock time from the database repo goes only into the parsed copy, not into the written
         * map.
         */
        void handleSnapshot(com.google.firebase.database.DataSnapshot dataSnapshot, int retryCount) {
            final Map<String, Object> objectMap = new LinkedHashMap<>();
            long lastKnownServerTime = database.getReference().getRepo().getServerTime();
            boolean newly;

            if (!dataSnapshot.exists()) {
                newly = true;
                // A missing record is created only when both low retry bits are set, as with the
                // value 3 used by prepareFast and restoreTrial. Retry bits 0, 1 or 2 end the task
                // with code -2 instead.
                if ((retryCount & 3) != 3) {
                    notifyFailure(new TrialUnavailableException("The trial is not yet started or was not found on the trial server repository. The trial data synchronization will not complete.", -2));
                    return;
                }

                // A new record holds the instance id, the server time and the current time as its
                // start.
                objectMap.put(base64Decode(""), getInstanceId());

                objectMap.put(base64Decode(""), lastKnownServerTime);
                objectMap.put(base64Decode(""), System.currentTimeMillis());

            } else {
                newly = false;
                Map<String, Object> objectMap2 = (Map<String, Object>) dataSnapshot.getValue();
                if (objectMap2 != null)
                    objectMap.putAll(objectMap2);
            }
            // Every sync stamps the current device time onto the record.
            objectMap.put(base64Decode(""), System.currentTimeMillis());

            Map<String, Object> objectMap2 = new LinkedHashMap<>(objectMap);
            objectMap2.put(base64Decode(""), lastKnownServerTime);

            final LicenseInfo info = LicenseInfo.fromJson(new JsonMapper().toJson(objectMap2), newly ? LicenseInfo.LicenseSource.STARTED : LicenseInfo.LicenseSource.SYNCHRONIZED, retryCount);
            // Fields added after parsing go only to the server: a fixed version code, the record's
            // last touch time and the SDK level.
            objectMap.put(base64Decode(""), 159);
            objectMap.put(base64Decode(""), info.lastInTouchTimeMillis);
            objectMap.put("sdk", Build.VERSION.SDK_INT);


            // Writes the map. Success completes the task only when both the duration and the
            // refresh interval are positive; otherwise retryAction fills them first. The isRunning
            // checks drop results that arrive after the task has ended, for example after a
            // timeout.
            syncAction = new Runnable() {
                @Override
                public void run() {
                    databaseRef.setValue(objectMap, (databaseError, databaseReference) -> {
                        if (databaseError != null) {
                            if (SynchronizeTask.this.isRunning()) {
                                SynchronizeTask.this.notifyFailure(new TrialException(databaseError.getMessage(), databaseError.getCode()));
                            }
                        } else {
                            if (SynchronizeTask.this.isRunning()) {
                                if (info.trialDurationDays > 0 && info.refreshIntervalMillis > 0)
                                    SynchronizeTask.this.notifySuccess(info);
                                else
                                    retryAction.run();
                            }
                        }
                    });
                }
            };

            // fills the durations missing on the server from the remote configuration before saving
            retryAction = new Runnable() {
                @Override
                public void run() {
                    // Values already set are kept. The fetched duration is also written into the
                    // map, while the refresh interval only updates the returned info.
                    remoteConfig.fetchAndActivate().addOnFailureListener(e -> {
                        if (SynchronizeTask.this.isRunning()) {
                            SynchronizeTask.this.notifyFailure(new TrialException(e.getMessage(), 500, e));
                        }
                    }).addOnSuccessListener(isSuccess -> {
                        if (info.trialDurationDays <= 0) {
                            info.trialDurationDays = (int) remoteConfig.getLong(base64Decode(""));
                            objectMap.put(base64Decode(""), info.trialDurationDays);
                        }
                        if (info.refreshIntervalMillis <= 0) {
                            info.refreshIntervalMillis = remoteConfig.getLong(base64Decode(""));
                        }
                        syncAction.run();
                    });
                }
            };

            // New records fetch their durations before the first write. Existing ones are written
            // first and fetch only when a value is missing.
            if (newly)
                retryAction.run();
            else
                syncAction.run();
        }
    }

    public interface TrialListener {
        void onChanged(LicenseInfo info);
    }

    /**
     * The code carries an HTTP status, a database error code, 500 for a remote configuration
     * failure, or -2 for an unavailable trial.
     */
    public static class TrialException extends Exception {
        public final int code;

        public TrialException(String msg, int code) {
            this(msg, code, null);
        }

        public TrialException(String msg, int code, Throwable cause) {
            super(msg, cause);
            this.code = code;
        }
    }

    /**
     * The trial server has no trial for this instance and none may be started now.
     */
    public static class TrialUnavailableException extends TrialException {
        public TrialUnavailableException(String msg, int code) {
            super(msg, code);
        }
    }

    /**
     * Rounds to the nearest day: 36 hours left gives 36 / 24 = 1.5, rounded to 2, while 11 hours
     * gives 0.46, rounded to 0. A stale record always gives 0.
     */
    public int getRemainingDays() {
        if (isStale()) {
            return 0;
        } else {
            LicenseInfo info = getInfo();
            if (info != null) {
                long timeLeft = info.getTrialEndTime() - System.currentTimeMillis();
                if (timeLeft <= 0) return 0;
                // round on days
                int remainHours = (int) TimeUnit.HOURS.convert(timeLeft, TimeUnit.MILLISECONDS);
                float remainDays = remainHours / 24f;
                return Math.round(remainDays);
            }
            return 0;
        }
    }

    /**
     * Unlike getRemainingDays, the result can be negative once the end time has passed without the
     * record being stale.
     */
    public long getRemainingMillis() {
        if (isStale())
            return 0L;
        else {
            final LicenseInfo info = getInfo();
            return info != null ? info.getTrialEndTime() - System.currentTimeMillis() : 0;
        }
    }

    public boolean removeListener(TrialListener o) {
        return this.listeners.remove(o);
    }

    /**
     * True once any fetch has succeeded, on this run or an earlier one, until reset clears the
     * store.
     */
    public boolean hasFetchedInfo() {
        return containsKey("last_successful_trial_info_fetching_time");
    }

    public PendingResult prepareNow() {
        return prepare(0);
    }

    public PendingResult prepare(int retryCount) {
        return startPrepare(retryCount);
    }

    /**
     * Removes the stored record and tells listeners there is no trial. The restore counters and
     * the fetch time stay.
     */
    public boolean clear() {
        currentInfo = null;
        boolean saved = putSafe(LicenseInfo.TAG, null);
        notifyListeners(null);
        return saved;
    }

    public int getStatus() {
        return getInfoStatus(getInfo());
    }

    /**
     * Falls back to the device time when no record exists.
     */
    public long getLastInTouchTimeMillis() {
        final LicenseInfo info = getInfo();
        return info != null ? (info.currentServerTime()) : System.currentTimeMillis();
    }

    /**
     * Reads storage only while no record is cached. A stored record that passes the clock checks
     * is touched and re-saved on the way, and any exception while reading yields null.
     */
    public LicenseInfo getInfo() {
        try {
            if (currentInfo != null)
                return currentInfo;

            setCurrentInfo(currentInfo = readLocalInfo());
            refreshIfValid(currentInfo);
            return currentInfo;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public int getFlags() {
        return flags;
    }

    public int getState() {
        return state;
    }

    /**
     * Uses the whole span from creation to trial end, not the time passed so far. The division is
     * on longs, so 47 hours gives 1.
     */
    public int getElapsedDays() {
        long elapsed = getElapsedMillis();
        return elapsed <= 0 ? 0 : (int) Math.round((double) (elapsed / (24 * 60 * 60 * 1000)));
    }

    public long getElapsedMillis() {
        return getEndTimeMillis() - getStartTimeMillis();
    }

    public long getEndTimeMillis() {
        final LicenseInfo info = getInfo();
        return info != null ? info.getTrialEndTime() : System.currentTimeMillis();
    }

    public long getStartTimeMillis() {
        final LicenseInfo info = getInfo();
        return info != null ? info.getCreatedTime() : System.currentTimeMillis();
    }

    /**
     * Marks the instance as pending and starts the first prepare with the given retry bits.
     */
    void initState(int retryCount) {
        state = STATE_PENDING;
        flags |= FLAG_PREPARING;
        startPrepare(retryCount);
    }

    public boolean isTrialValid() {
        return isUsable(getInfo());
    }

    /**
     * Every stored record check, task key and server path uses this prefixed id.
     */
    @Override
    public String getInstanceId() {
        return "pro_" + super.getInstanceId();
    }

    public boolean isTrialUnavailable() {
        return !isTrialValid();
    }

    public boolean isTrialOver() {
        final LicenseInfo info = getInfo();
        // The trial is over when there is no record, a clock check fails, or the record is
        // expired.
        return !(info != null && isUsable(info)) || info.isExpired();
    }

    /**
     * Stale when nothing is cached in memory, when the last known server time or the last touch
     * lies beyond the trial end, or when a clock check fails.
     */
    public boolean isStale() {
        return currentInfo == null
                || currentInfo.getLastKnownServerTime() > getEndTimeMillis()
                || !isTrialValid()
                || getLastInTouchTimeMillis() > getEndTimeMillis();
    }

    /**
     * Counts a stored record even before it is read into memory, without checking its instance id.
     */
    public boolean hasInfo() {
        return currentInfo != null || containsKey(LicenseInfo.TAG);
    }

    public boolean addListener(final TrialListener o) {
        return addListenerAt(o, -1);
    }

    public boolean addListenerAt(final TrialListener o, int index) {
        return CommonUtils.addToQueue(listeners, o, true, index);
    }

    /**
     * Retry bits 3 allow both the recovery relabelling and the creation of a new server record.
     */
    public PendingResult prepareFast() {
        return startPrepare(3);
    }

    /**
     * Asks the trial server again (a new trial is started if none exists) and resolves with the
     * number of restore attempts made so far; each attempt pushes the next one a minute further.
     */
    public promise.Promise restoreTrial() {
        // Example: after two earlier attempts, attempts is 3 and nextAttempt lies three minutes
        // ahead. The counter and time are stored before the sync, so they count even if it fails.
        int attempts = getInt2(KEY_RESTORE_ATTEMPTS) + 1;
        long nextAttempt = System.currentTimeMillis() + attempts * 60000L;
        try {
            putValue(KEY_RESTORE_ATTEMPTS, attempts);
            putValue(KEY_RESTORE_TIME, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        DefaultPromise promise = new DefaultPromise();
        // Uses retry bits 3, so a missing server record is created, and errors reject the returned
        // promise.
        synchronize(3).then(info -> promise.resolve(new TrialRecord(attempts, nextAttempt, (LicenseInfo) info)))
                .catchError(error -> promise.reject((Throwable) error));
        return promise;
    }

    public Executor getExecutor() {
        return taskQueue.getExecutor();
    }

    public static boolean isEnabled() {
        return isCreated();
    }

    public boolean isCached() {
        return hasInfo();
    }

    public int getDurationDays() {
        final LicenseInfo info = getInfo();
        return info != null ? info.getTrialDurationDays() : 0;
    }

    public boolean hasTrialStarted() {
        return hasInfo();
    }

    public boolean isTrialExpired() {
        return hasInfo() && isTrialOver();
    }

    public boolean isTrialRunning() {
        return hasInfo() && !isStale();
    }

    /**
     * 1 when the device clock was turned back before the trial's last contact, else 0.
     */
    public int getClockTamperFlags() {
        final LicenseInfo info = getInfo();
        return info != null && System.currentTimeMillis() < info.getLastInTouchTime() ? 1 : 0;
    }

    public long getRestoreTimeMillis() {
        return getLong(KEY_RESTORE_TIME);
    }

    public boolean isExpired() {
        return isTrialOver();
    }

    public long getDurationMillis() {
        return getEndTimeMillis() - getStartTimeMillis();
    }

    public long getExpirationTime() {
        return getEndTimeMillis();
    }

    /**
     * Clears the whole store, including the restore counters and the fetch timestamp, not only the
     * record.
     */
    public void reset() {
        getStore().clear();
        currentInfo = null;
        notifyListeners(null);
    }
}
