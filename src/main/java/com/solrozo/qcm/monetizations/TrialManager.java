/*
 * Tracks a time-limited trial for one app instance. It keeps a JSON record locally through the
 * inherited variable store and refreshes that record from a remote HTTP endpoint. initialize
 * creates the singleton and starts a prepare process. That process first reads the stored record
 * on a worker thread, then falls back to a server synchronization when the record is untrusted or
 * stale, or when it is missing and a start is forced. Both paths write the shared lastKnowInfo
 * cache, which the query methods read through getInfo. Clock checks compare device time with the
 * last server time and the last recorded touch, to catch a clock set backwards.
 */
package com.solrozo.qcm.monetizations;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.quasatro.core.interfaces.Promise;
import com.android.quasatro.core.utils.ProcessPromise;
import com.solrozo.qcm.process.OkHttpProcess;
import com.google.gson.Gson;
import com.istat.freedev.processor.ProcessManager;
import com.istat.freedev.processor.tools.ThreadRunnableProcess;
import com.istat.freedev.processor.utils.ProcessUnit;

import istat.android.base.tools.ToolKits;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton whose getInstance works only after the static initialize has run; every background
 * process it starts is keyed by computeProcessId, so a repeated request joins the run already
 * under way.
 */
public class TrialManager extends SecuredManager {
    /**
     * Replaced on every call to initialize(Context); only that method assigns it.
     */
    static TrialManager instance;
    public static final String TAG = "TrialManager";
    public static final String PROCESS_ACTION_PREPARE = "prepare";
    public static final String PROCESS_ACTION_SYNCHRONIZE = "synchronize";
    public static final String PROCESS_ACTION_READ_LOCALE = "read_locale";
    /**
     * Values held in state: initialize() sets INITIALIZING, and the finish callback of a prepare
     * run sets SUCCESSFULLY or FAILED.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_INITIALIZED_SUCCESSFULLY = 2;
    public static int STATE_INITIALIZATION_FAILED = 3;
    public static final int DEFAULT_OFFERED_TRIAL_DURATION_DAYS = 7;

    /**
     * One day in milliseconds: the device clock may lag the last server time by up to this much
     * before the server time is flagged as corrupted.
     */
    static final long TIME_MILLISEC_ACCEPTABLE_PADDING = 86_400_000;
    /**
     * Fallback refresh interval for records without a positive refreshIntervalMillis.
     */
    static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 60_000;
    /**
     * Clock states are bit flags that getClockTrustyState ORs together, so both problems at once
     * give 2 | 4 = 6.
     */
    public static final int CLOCK_STATE_TRUSTY = 0;
    public static final int CLOCK_STATE_CORRUPTED_SERVER_TIME = 2;
    public static final int CLOCK_STATE_CORRUPTED_DEVICE_TIME = 4;

    int state = STATE_IDLE;
    ProcessUnit processUnit = new ProcessUnit(TAG);
    /**
     * Cached record shared by getInfo and by the read and sync processes; once it is set, getInfo
     * stops reading storage.
     */
    Info lastKnowInfo;

    private TrialManager(Context context) {
        super(context, TAG);
    }

    public static TrialManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TrialManager not yet initialized, you should call initialize(cotext) method first");
        }
        return instance;
    }

    /**
     * True only after a prepare run has finished successfully, not merely when the singleton
     * exists.
     */
    public static final boolean isInitialized() {
        return instance != null && instance.state == STATE_INITIALIZED_SUCCESSFULLY;
    }

    /**
     * Each call builds a new instance and starts a prepare run without forcing a trial start, so a
     * missing local record makes that first run fail instead of contacting the server.
     */
    public static synchronized TrialManager initialize(@NonNull Context context) {
        if (context == null)
            throw new IllegalArgumentException("given context can't be null");

        instance = new TrialManager(context);
        instance.initialize();
        return instance;
    }

    void initialize() {
        this.state = STATE_INITIALIZING;
        this.prepare(false);
    }

    public int getState() {
        return state;
    }

    /**
     * Days are rounded, not floored: 129,600,000 ms left (1.5 days) gives 2, and 43,200,000 ms
     * (half a day) gives 1.
     */
    public int getRemainingTrialDays() {
        // This early return also covers an untrusted clock, since isTrialExpired counts that as
        // expired.
        if (isTrialExpired())
            return 0;
        int remainingDays = 0;

        Info info = getInfo();
        if (info != null) {
            double remainingMillis = info.getTrialEndingTime() - System.currentTimeMillis();

            if (remainingMillis <= 0) return 0;
            int oneDayMillis = 86_400_000;
            remainingDays = (int) Math.round(remainingMillis / oneDayMillis);
        }


        return remainingDays;
    }

    /**
     * With no record, this getter and the next two fall back to the current device time.
     */
    public long getTrialStartedTime() {
        Info info = getInfo();
        return info != null ? info.getCreatedTime() : System.currentTimeMillis();
    }

    public long getTrialEndingTime() {
        Info info = getInfo();
        return info != null ? info.getTrialEndingTime() : System.currentTimeMillis();
    }

    public long getComputedServerTime() {
        Info info = getInfo();
        return info != null ? info.getComputedServerTime() : System.currentTimeMillis();
    }

    /**
     * Expired if the server has already reported a time past the trial end, whatever the device
     * clock says; otherwise an untrusted clock counts as expired, and the last test compares the
     * estimated server time with the end.
     */
    public boolean isTrialExpired() {
        if (this.lastKnowInfo != null) {
            long trialEndingTime = getTrialEndingTime();
            long lastKnownServerTime = this.lastKnowInfo.getLastKnownServerTime();
            if (lastKnownServerTime > trialEndingTime) return true;
        }

        if (!isClockTrusty()) return true;
        long currentTime = getComputedServerTime();
        long trialEndingTime = getTrialEndingTime();

        return currentTime > trialEndingTime;
    }

    /**
     * Forces a trial start: when no local record exists, the prepare run goes to the server
     * instead of failing.
     */
    public Promise<Info> requestTrial() {
        return prepare(true);
    }

    public Promise<Info> checkUp() {
        return prepare(false);
    }

    /**
     * If a prepare run with the same id is still running, the caller gets a promise on that run
     * rather than a new one.
     */
    private Promise<Info> prepare(boolean forceTrialStart) {
        String prepareProcessPId = computeProcessId(PROCESS_ACTION_PREPARE);
        if (processUnit.getProcessManager().isRunningPID(prepareProcessPId)) {
            return new ProcessPromise<>(processUnit.getProcessManager().getProcessById(prepareProcessPId, PrepareProcess.class));
        }
        return new ProcessPromise<>(internalPrepare(forceTrialStart));
    }

    public boolean isTrialStarted() {
        return getInfo() != null;
    }

    public boolean isInfoLoaded() {
        return this.lastKnowInfo != null;
    }

    /**
     * execute throws ProcessException when the id is already taken; the existing run is then
     * looked up and gets the same finish callback.
     */
    public PrepareProcess internalPrepare(final boolean forceTrialStart) {
        String prepareProcessPId = computeProcessId(PROCESS_ACTION_PREPARE);
        PrepareProcess prepareProcess;
        try {
            prepareProcess = new PrepareProcess();
            processUnit.execute(prepareProcessPId, prepareProcess, forceTrialStart);
        } catch (ProcessManager.ProcessException e) {
            prepareProcess = processUnit.getProcessManager().getProcessById(prepareProcessPId, PrepareProcess.class);
        }
        prepareProcess.finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
            @Override
            public void onPromise(com.istat.freedev.processor.Process process) {
                TrialManager.this.state = process != null && process.hasSucceed() ? STATE_INITIALIZED_SUCCESSFULLY : STATE_INITIALIZATION_FAILED;
            }
        });
        return prepareProcess;
    }

    public SynchronizationProcess synchronize() {
        return synchronize(null);
    }

    /**
     * The instance id travels as execution variable 0, which onPrepareRequest reads back for the
     * query string; a successful sync replaces the cached record.
     */
    public SynchronizationProcess synchronize(OkHttpProcess.Callback<Info> callback) {
        String prepareProcessPId = computeProcessId(PROCESS_ACTION_SYNCHRONIZE);
        SynchronizationProcess process;
        try {
            process = new SynchronizationProcess();
            processUnit.execute(prepareProcessPId, process, getInstanceId());
        } catch (ProcessManager.ProcessException e) {
            process = processUnit.getProcessManager().getProcessById(prepareProcessPId, SynchronizationProcess.class);
        }

        if (process != null && callback != null)
            process.addCallback(callback);

        process.then(new com.istat.freedev.processor.Process.PromiseCallback<Info>() {
            @Override
            public void onPromise(Info data) {
                TrialManager.this.lastKnowInfo = data;
            }
        });
        return process;
    }

    /**
     * Runs loadInfoData on a worker thread, and on success replaces the cached record with the
     * stored one.
     */
    private ReadLocaleInfoProcess readLocaleInfo() {
        String prepareProcessPId = computeProcessId(PROCESS_ACTION_READ_LOCALE);
        ReadLocaleInfoProcess process;
        try {
            process = new ReadLocaleInfoProcess();
            processUnit.execute(prepareProcessPId, process);
        } catch (ProcessManager.ProcessException e) {
            process = processUnit.getProcessManager().getProcessById(prepareProcessPId, ReadLocaleInfoProcess.class);
        }
        process.then(new com.istat.freedev.processor.Process.PromiseCallback<Info>() {
            @Override
            public void onPromise(Info data) {
                TrialManager.this.lastKnowInfo = data;
            }
        });
        return process;
    }

    /**
     * Moves the touch mark to now and persists only while the clock looks trustworthy. After the
     * device clock is set back, the later mark stays in place, so getClockTrustyState keeps
     * reporting corruption until real time passes it.
     */
    private boolean saveWhenTouch(Info info) {
        if (info != null && isClockTrusty(info)) {
            info.touch();
            return saveInfoData(info);
        }
        return false;
    }

    private void saveWhenTouchAsync(Info info) {
        if (info == null || !isClockTrusty(info)) return;
        info.touch();
        saveInfoAsync(info);
    }

    /**
     * Stores data.toString() under Info.TAG, which is Gson JSON for an Info or the raw response
     * body for a String; failures are printed and reported as false.
     */
    private boolean saveInfoData(Object data) {
        if (data == null) return false;
        try {
            setVariable(Info.TAG, data.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void saveInfoAsync(final Object data) {
        processUnit.execute(new ThreadRunnableProcess<Void, Exception>() {
            @Override
            protected Void run(com.istat.freedev.processor.Process<Void, Exception>.ExecutionVariables executionVariables) throws Exception {
                saveInfoData(data);
                return null;
            }
        }, data);
    }

    public boolean isClockTrusty() {
        return isClockTrusty(getInfo());
    }

    public int getClockTrustyState() {
        return getClockTrustyState(getInfo());
    }

    private boolean isClockTrusty(Info info) {
        return getClockTrustyState(info) <= 0;
    }

    /**
     * Returns -1 for a null record, which isClockTrusty treats as trusty. A touch mark later than
     * now sets 4, and device time more than a day before the last server time adds 2.
     */
    private int getClockTrustyState(Info info) {
        if (info == null) return -1;
        long lastKnowServerTime = info.getLastKnownServerTime();
        long deviceTime = System.currentTimeMillis();
        boolean corruptedServerTime = deviceTime < lastKnowServerTime - TIME_MILLISEC_ACCEPTABLE_PADDING;
        boolean corruptedDeviceTime = deviceTime < info.getLastInTouchTimeMillis();
        int state = 0;
        if (corruptedServerTime)
            state |= CLOCK_STATE_CORRUPTED_SERVER_TIME;
        if (corruptedDeviceTime)
            state |= CLOCK_STATE_CORRUPTED_DEVICE_TIME;

        return state;
    }

    /**
     * Malformed stored JSON makes Gson throw, and getInfo catches that and returns null.
     */
    private Info loadInfoData() throws Exception {
        String infoStringData = getStringVariable(Info.TAG);
        Info info = Info.from(infoStringData);
        // stored info without an instance id, or belonging to another instance, is ignored
        if (info != null) {
            if (info.instanceId == null || !Objects.equals(info.instanceId, getInstanceId())) {
                info = null;
            }
        }
        return info;
    }

    /**
     * Storage is read only while the cache is empty; a record loaded this way is touched and saved
     * in a background process.
     */
    public Info getInfo() {
        try {
            if (this.lastKnowInfo != null) return this.lastKnowInfo;
            this.lastKnowInfo = loadInfoData();
            saveWhenTouchAsync(this.lastKnowInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return this.lastKnowInfo;
    }

    /**
     * A missing record or an untrusted clock counts as expired before the record itself is asked.
     */
    public boolean isInfoExpired() {
        Info info = getInfo();
        if (info == null || !isClockTrusty(info)) return true;
        return info.isExpired();
    }

    /**
     * Action "prepare" gives "TrialManager:prepare:" followed by the instance id, so ids are
     * unique per action and instance.
     */
    private String computeProcessId(String action) {
        return TAG + ":" + action + ":" + getInstanceId();
    }

    /**
     * Takes one execution variable, the forceTrialStart flag, read below as boolean variable 0.
     */
    private class PrepareProcess extends com.istat.freedev.processor.Process<Info, Exception> {


        @Override
        protected void onExecute(final com.istat.freedev.processor.Process<Info, Exception>.ExecutionVariables executionVariables) throws Exception {
            readLocaleInfo().then(new PromiseCallback<Info>() {
                @Override
                public void onPromise(Info info) {
                    // A usable local record ends the run at once; a missing, untrusted or stale
                    // one sends it to the server.
                    if (info == null || !isClockTrusty(info) || info.isExpired()) {
                        beginSynchronization();
                        return;
                    }
                    notifySucceed(info);
                }
            }).catchException(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable o) {
                    // Reading fails when nothing is stored; only a forced start then contacts the
                    // server, otherwise the run fails with the read error.
                    if (executionVariables.getBooleanVariable(0)) {
                        beginSynchronization();
                    } else {
                        notifyFailed(o);
                    }
                }
            }).abortion(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void o) {
                    cancel();
                }
            });
        }

        /**
         * Chains a synchronization and passes its result, failure or abortion on to this process.
         */
        private void beginSynchronization() {
            synchronize().then(new PromiseCallback<Info>() {
                @Override
                public void onPromise(Info info) {
                    notifySucceed(info);
                }
            }).catchException(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable o) {
                    notifyFailed(o);
                }
            }).abortion(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void o) {
                    cancel();
                }
            });
        }


    }

    /**
     * Record that Gson serializes both for storage and from the server response. Because it has a
     * no-argument constructor, fields missing from the JSON keep their initializer values, such as
     * deviceReferenceTime set to the current time.
     */
    @SuppressWarnings("unused")
    public static final class Info {

        String instanceId;
        long createdTime;
        long deviceCreatedTime;
        long deviceReferenceTime = System.currentTimeMillis();
        /**
         * Starts equal to deviceReferenceTime, so a fresh record does not carry a touch mark in
         * the future.
         */
        long lastInTouchTimeMillis = deviceReferenceTime;
        long lastKnownServerTime;
        long refreshIntervalMillis;
        int trialDurationDays;
        String primarySubscriptionSku;
        public static String TAG = "Info";

        public static Info from(String strData) {
            return new Gson().fromJson(strData, Info.class);
        }

        void touch() {
            lastInTouchTimeMillis = System.currentTimeMillis();
        }

        public String getInstanceId() {
            return instanceId;
        }

        public long getDeviceReferenceTime() {
            return deviceReferenceTime;
        }

        public long getTrialEndingTime() {
            // 24L keeps the product in long arithmetic; the default 7 days adds 604,800,000 ms to
            // createdTime.
            return getCreatedTime() + ((getTrialDurationDays() * 24L * 60 * 60) * 1000);
        }

        public long getRefreshIntervalMillis() {
            return getRefreshIntervalMillis(DEFAULT_REFRESH_INTERVAL_MILLIS);
        }

        public long getRefreshIntervalMillis(long def) {
            // Zero or negative stored values fall back to the default.
            return refreshIntervalMillis > 0 ? refreshIntervalMillis : def;
        }

        public int getTrialDurationDays() {
            return getTrialDurationDays(TrialManager.DEFAULT_OFFERED_TRIAL_DURATION_DAYS);
        }

        public int getTrialDurationDays(int def) {
            return trialDurationDays > 0 ? trialDurationDays : def;
        }

        public long getLastInTouchTimeMillis() {
            return lastInTouchTimeMillis;
        }

        public long getLastKnownServerTime() {
            return lastKnownServerTime;
        }

        public String getPrimarySubscriptionSku() {
            return primarySubscriptionSku;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public long getDeviceCreatedTime() {
            return deviceCreatedTime;
        }

        public long getComputedServerTime() {
            return computedServerTime(System.currentTimeMillis());
        }

        /**
         * Shifts refTime by the gap between device and server clocks: deviceReferenceTime
         * 1,000,000 and lastKnownServerTime 900,000 give an offset of 100,000, so a refTime of
         * 1,050,000 maps to 950,000. Without a server time, refTime is ignored and the current
         * device time is returned.
         */
        public long computedServerTime(long refTime) {
            if (lastKnownServerTime <= 0)
                return System.currentTimeMillis();
            // When no device reference time is stored, the offset comes from the two creation
            // times instead.
            long offsetTime = deviceReferenceTime <= 0 ? deviceCreatedTime - createdTime : deviceReferenceTime - lastKnownServerTime;
            return refTime - offsetTime;
        }

        /**
         * The record is due for refresh one refresh interval after the last server time.
         */
        public long getExpirationTime() {
            return getLastKnownServerTime() + getRefreshIntervalMillis();
        }

        public boolean isExpired() {
            if (getComputedServerTime() < 0) return false;
            long currentComputedServerTime = computedServerTime(getExpirationTime());
            if (currentComputedServerTime < 0)
                return false;
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }


    /**
     * Execution variable 0 must be the instance id string.
     */
    public class SynchronizationProcess extends OkHttpProcess<Info> {

        String url = "https://functions.example/trialInfosynchonization";

        @Override
        protected void onPrepareRequest(Request.Builder requestBuilder, com.istat.freedev.processor.Process<Info, OkHttpProcess.Error>.ExecutionVariables executionVariables) {
            String instanceId = executionVariables.getStringVariable(0);
            String versionCode = "23";
            HttpUrl url = HttpUrl.get(this.url).newBuilder()
                    .addQueryParameter("currentTime", System.currentTimeMillis() + "")
                    .addQueryParameter("instanceId", instanceId)
                    .addQueryParameter("versionCode", versionCode)

                    .build();


            requestBuilder.url(url)
                    .get();
        }

        @Override
        protected void onPrepareClient(OkHttpClient.Builder clientBuilder, com.istat.freedev.processor.Process<Info, OkHttpProcess.Error>.ExecutionVariables executionVariables) {
            // Caps the whole call, body reading included, at 60 seconds before the parent adds its
            // own settings.
            clientBuilder.callTimeout(60, TimeUnit.SECONDS);
            super.onPrepareClient(clientBuilder, executionVariables);
        }

        @Override
        protected Info onCreateResultResponse(Response response) throws IOException {
            // The raw body is stored before parsing, so whatever the server sent becomes the local
            // record that loadInfoData reads later.
            String strData = ToolKits.Stream.streamToString(response.body().byteStream());
            TrialManager.this.saveInfoData(strData);
            return new Gson().fromJson(strData, Info.class);
        }
    }

    public class ReadLocaleInfoProcess extends ThreadRunnableProcess<Info, Exception> {

        @Override
        protected Info run(com.istat.freedev.processor.Process<Info, Exception>.ExecutionVariables executionVariables) throws Exception {
            TrialManager.this.getInstanceId();

            Info info = loadInfoData();
            // This exception reaches the catchException handler in PrepareProcess, where the
            // forced-start flag decides what happens next.
            if (info == null)
                throw new Exception("Info data not found, may be it was not fetched first.");

            saveWhenTouch(info);

            return info;
        }
    }
}
