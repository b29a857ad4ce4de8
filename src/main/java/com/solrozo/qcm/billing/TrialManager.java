/*
 * Tracks a time-limited trial and keeps the trial data both in memory and as an AES-encrypted JSON
 * preference entry, keyed by the MD5 of a persisted install id. initialize() builds a singleton
 * and starts a prepare process. That process reads the stored data and, when the data is missing,
 * expired or the clock looks tampered with, fetches fresh data over HTTP. All processes run
 * through one ProcessUnit with ids built from the action and the instance id, so a repeated
 * request joins a run already in progress. Trial checks compare an estimated server time against
 * the trial end and flag device clocks that move backwards.
 */
package com.solrozo.qcm.billing;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.android.quasatro.core.interfaces.Promise;
import app.storage.PreferenceStore;
import com.android.quasatro.core.utils.ProcessPromise;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.process.OkHttpProcess;
import com.google.gson.Gson;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.ProcessManager;
import com.istat.freedev.processor.abs.AbsThreadRunnableProcess;
import com.istat.freedev.processor.utils.ProcessUnit;

import istat.android.base.security.AES;
import istat.android.base.security.MD5;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.network.utils.Connectivity;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class TrialManager {

    public static final String TAG = "TrialManager";

    public static final String PROCESS_ACTION_PREPARE = "prepare";
    public static final String PROCESS_ACTION_SYNCHRONIZE = "synchronize";
    public static final String PROCESS_ACTION_READ_LOCALE = "read_locale";


    public static int STATE_IDLE = 0;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_INITIALIZED_SUCCESSFULLY = 2;
    public static int STATE_INITIALIZATION_FAILED = 3;
    /**
     * One minute (60,000 ms), used as the refresh interval when the info carries no positive value
     * of its own.
     */
    static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 1000 * 60;//every minute
    /**
     * 24 hours (86,400,000 ms) of tolerance before a last known server time ahead of the device
     * clock is flagged.
     */
    static final long TIME_MILLISEC_ACCEPTABLE_PADDING = 24 * 60 * 60 * 1000;//24H interval
    public static final int DEFAULT_OFFERED_TRIAL_DURATION_DAYS = 7;
    /**
     * Clock states are bit flags: 2 and 4 can combine into 6, and 0 means no problem was found.
     */
    public static final  int CLOCK_STATE_TRUSTY = 0;
    public static final  int CLOCK_STATE_CORRUPTED_SERVER_TIME = 2;
    public static final  int CLOCK_STATE_CORRUPTED_DEVICE_TIME = 4;

    /**
     * Replaced on every initialize() call; getInstance() throws until it is set.
     */
    static TrialManager instance;

    ProcessUnit processUnit;
    int state = STATE_IDLE;

    /**
     * In-memory cache of the trial info, filled lazily by getInfo() and overwritten by successful
     * read or sync processes.
     */
    Info lastKnowInfo;

    String instanceId = null;

    public static final String PREF_ENTRY_INSTANCE_ID = "instanceId";

    AES aes = new AES();
    Context context;

    public TrialManager(Context context) {
        this.context = context.getApplicationContext();
        this.processUnit = new ProcessUnit(TAG);
    }

    /**
     * Produces ids such as TrialManager:prepare:<instance id>, which lets the process manager
     * detect a run already in progress for the same action and install.
     */
    private String computeProcessId(String action) {
        return TAG + ":" + action + ":" + getInstanceId();
    }

    /**
     * Tries ANDROID_ID first, then the MAC address, and finally a random UUID, which differs on
     * each call.
     */
    private static String computeUserId(Context context) {
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        if (TextUtils.isEmpty(id) && context != null) {
            id = Connectivity.getMacAddress();
        }
        if (TextUtils.isEmpty(id)) id = UUID.randomUUID().toString();
        return id;
    }

    /**
     * The AES key is the MD5 checksum of the persisted instance id, so it stays stable as long as
     * the stored id does.
     */
    public static String cryptoKey(Context context) throws Exception {
        String instanceId = getInstanceId(context);
        return MD5.getMD5Checksum(instanceId.getBytes());
    }

    /**
     * Reads the id from the TrialManager preference namespace; on first use it computes and saves
     * one, so later calls return the same value.
     */
    public static String getInstanceId(Context context) {

        PreferenceStore preferences = QcmMaker.getInstance().getPreferences(TAG);
        String userId = preferences.get(PREF_ENTRY_INSTANCE_ID);
        if (TextUtils.isEmpty(userId)) {
            userId = computeUserId(context);
            preferences.save(PREF_ENTRY_INSTANCE_ID, userId);
        }
        return userId;
    }

    /**
     * Synchronized so concurrent callers cannot interleave creation; each call builds a fresh
     * instance and starts preparation without requesting a trial.
     */
    public static synchronized TrialManager initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("given context can't be null");
        instance = new TrialManager(context);
        instance.initialize();
        return instance;
    }

    /**
     * Null info gives -1, which passes this test.
     */
    private boolean isClockTrusty(Info info) {
        return getClockTrustyState(info) <= 0;
    }

    /**
     * Returns -1 for null info, otherwise a mask. Example: with a device time of 100 h and a last
     * server time of 130 h, 130 minus 24 is 106, which exceeds 100, so bit 2 is set. A device time
     * earlier than the last touch adds bit 4.
     */
    private int getClockTrustyState(Info info) {
        int state = 0;
        if (info == null) return -1;
        long lastKnownServerTime = info.getLastKnownServerTime();
        long deviceTime = System.currentTimeMillis();

        boolean isServerTimeInFuture = deviceTime < (lastKnownServerTime - TIME_MILLISEC_ACCEPTABLE_PADDING);
        boolean isDeviceTimeInPast = deviceTime < info.getLastInTouchTimeMillis();

        if (isServerTimeInFuture) {
            state |= CLOCK_STATE_CORRUPTED_SERVER_TIME;
        }
        if (isDeviceTimeInPast) {
            state |= CLOCK_STATE_CORRUPTED_DEVICE_TIME;
        }

        return state;
    }

    public static TrialManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("" + TrialManager.class.getSimpleName() + " not yet initialized, you should call initialize(cotext) method first");
        }
        return instance;
    }

    public static final boolean isInitialized() {
        return instance != null && instance.state == STATE_INITIALIZED_SUCCESSFULLY;
    }

    private PreferenceStore getPreferences() {
        return QcmMaker.getInstance().getPreferences(TAG);
    }

    /**
     * Marks the manager as initializing; state changes again only when the prepare process
     * finishes.
     */
    void initialize() {
        this.state = STATE_INITIALIZING;
        getInstanceId();
        prepare(false);
    }

    public String cryptoKey() throws Exception {
        return cryptoKey(context);
    }


    public String getInstanceId() {
        if (instanceId != null) return instanceId;
        instanceId = getInstanceId(context);
        return instanceId;
    }

    public int getState() {
        return state;
    }

    /**
     * Missing info or a suspect clock counts as expired before the info's own expiry is consulted.
     */
    public boolean isInfoExpired() {
        Info info = getInfo();
        if (info == null || !isClockTrusty(info)) return true;
        return info.isExpired();
    }

    /**
     * Expired when the cached last server time is already past the trial end, when the clock is
     * not trusty, or when the estimated current server time is past the end. The first check reads
     * only the cached field and does not trigger a load.
     */
    public boolean isTrialExpired() {
        if (lastKnowInfo != null && lastKnowInfo.getLastKnownServerTime() > getTrialEndingTime()) {
            return true;
        }
        if (!isClockTrusty() || (getComputedServerTime() > getTrialEndingTime())) {
            return true;
        }
        return false;
    }

    public int getClockTrustyState() {
        return getClockTrustyState(getInfo());
    }

    public boolean isClockTrusty() {
        return isClockTrusty(getInfo());
    }

    public boolean isTrialStarted() {
        return getInfo() != null;
    }

    /**
     * Uses the device clock, not the estimated server time, and rounds to the nearest day: 2.5
     * days left gives 3, and 1.4 gives 1.
     */
    public int getRemainingTrialDays() {
        if (isTrialExpired()) return 0;
        Info info = getInfo();
        if (info != null) {
            double remainingMillis = info.getTrialEndingTime() - System.currentTimeMillis();
            if (remainingMillis <= 0) return 0;
            int remainingDays = (int) Math.round(remainingMillis / (24d * 60 * 60 * 1000));
            return remainingDays;
        }
        return 0;
    }

    /**
     * This getter and the two time getters below fall back to the current device time when no info
     * is available.
     */
    public long getComputedServerTime() {
        Info info = getInfo();
        if (info != null) return info.getComputedServerTime();
        return System.currentTimeMillis();
    }


    public long getTrialStartedTime() {
        Info info = getInfo();
        if (info != null) return info.getCreatedTime();
        return System.currentTimeMillis();
    }

    public long getTrialEndingTime() {
        Info info = getInfo();
        if (info != null) return info.getTrialEndingTime();
        return System.currentTimeMillis();
    }

    /**
     * Loads once and caches the result; on the first load the info is touched and saved in the
     * background. Any exception is printed and null is returned without caching, so the next call
     * retries.
     */
    public Info getInfo() {
        try {
            if (lastKnowInfo != null) return lastKnowInfo;
            lastKnowInfo = loadInfoData();
            saveWhenTouchAsync(lastKnowInfo);
            return lastKnowInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The write runs on a ProcessUnit worker thread rather than the caller's thread.
     */
    private void saveInfoAsync(final Object info) {
        processUnit.execute(new AbsThreadRunnableProcess<Void, Exception>() {
            @Override
            protected Void run(ExecutionVariables executionVariables) throws Exception {
                saveInfoData(info);
                return null;
            }
        }, info);

    }

    /**
     * Accepts either an Info or a raw JSON string, because both produce the stored JSON through
     * toString(). Returns false for null input or when encryption or saving throws.
     */
    private boolean saveInfoData(Object info) {
        try {
            if (info != null) {
                getPreferences().save(Info.TAG, aes.encrypt(info.toString(), cryptoKey()));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Touches only when the clock is trusty. Touching while the device clock is set back would
     * lower lastInTouchTimeMillis and erase the evidence that getClockTrustyState relies on.
     */
    private boolean saveWhenTouch(Info info) {
        if (info != null && isClockTrusty(info)) {
            info.touch();
            return saveInfoData(info);
        }
        return false;
    }

    /**
     * Same rule as saveWhenTouch, but the touch happens immediately and the write happens later on
     * a worker.
     */
    private void saveWhenTouchAsync(Info info) {
        if (info != null && isClockTrusty(info)) {
            info.touch();
            saveInfoAsync(info);
        }
    }

    /**
     * Decrypts the stored entry with the instance key.
     */
    private Info loadInfoData() throws Exception {
        String esncrypted = getPreferences().get(Info.TAG);
        Info info = Info.from(aes.decrypt(esncrypted, cryptoKey()));
        // Keeps the info only when its instanceId is non-null and equals this install's id;
        // anything else is treated as absent.
        if (!(info == null || (info.instanceId != null && Objects.equals(info.instanceId, getInstanceId())))) {
            info = null;
        }
        return info;
    }


    public Promise<Info> requestTrial() {
        return prepare(true);
    }

    /**
     * If a prepare run is already in progress, the caller gets a promise on that run and the
     * requestTrial flag passed now has no effect.
     */
    private Promise<Info> prepare(boolean requestTrial) {
        final String processId = computeProcessId(PROCESS_ACTION_PREPARE);
        if (processUnit.getProcessManager().isRunningPID(processId)) {
            return new ProcessPromise<Info>(processUnit.getProcessManager().getProcessById(processId, PrepareProcess.class));
        }
        return new ProcessPromise<Info>(internalPrepare(requestTrial));
    }

    /**
     * A ProcessException from execute means the id is already running, so the existing process is
     * reused. The finish callback sets state to succeeded or failed, whichever outcome occurs.
     */
    public PrepareProcess internalPrepare(boolean requestTrial) {
        final String processId = computeProcessId(PROCESS_ACTION_PREPARE);
        PrepareProcess process;
        try {
            process = new PrepareProcess();
            processUnit.execute(processId, process, requestTrial);
        } catch (ProcessManager.ProcessException e) {
            process = processUnit.getProcessManager().getProcessById(processId, PrepareProcess.class);
        }
        process.finish(new Process.PromiseCallback<Process>() {
            @Override
            public void onPromise(Process process) {
                state = process != null && process.hasSucceed() ? STATE_INITIALIZED_SUCCESSFULLY : STATE_INITIALIZATION_FAILED;
            }
        });
        return process;
    }

    public SynchronizationProcess synchronize() {
        return synchronize(null);
    }

    /**
     * Passes the instance id as the process argument. The callback is attached even to a reused
     * running process, and a successful result replaces the cached info.
     */
    public SynchronizationProcess synchronize(OkHttpProcess.Callback<Info> callback) {
        final String processId = computeProcessId(PROCESS_ACTION_SYNCHRONIZE);
        SynchronizationProcess process;
        try {
            process = new SynchronizationProcess();
            processUnit.execute(processId, process, getInstanceId());
        } catch (ProcessManager.ProcessException e) {
            process = processUnit.getProcessManager().getProcessById(processId, SynchronizationProcess.class);
        }
        if (process != null && callback != null) {
            process.addCallback(callback);
        }
        process.then(new Process.PromiseCallback<Info>() {
            @Override
            public void onPromise(Info info) {
                lastKnowInfo = info;
            }
        });
        return process;
    }

    /**
     * Follows the same reuse-on-conflict pattern as synchronize; a successful read replaces the
     * cached info.
     */
    private ReadLocaleInfoProcess readLocaleInfo() {
        final String processId = computeProcessId(PROCESS_ACTION_READ_LOCALE);
        ReadLocaleInfoProcess process;
        try {
            process = new ReadLocaleInfoProcess();
            processUnit.execute(processId, process);
        } catch (ProcessManager.ProcessException e) {
            process = processUnit.getProcessManager().getProcessById(processId, ReadLocaleInfoProcess.class);
        }
        process.then(new Process.PromiseCallback<Info>() {
            @Override
            public void onPromise(Info info) {
                lastKnowInfo = info;
            }
        });
        return process;
    }

    /**
     * Trial record serialized to and from JSON with Gson; the times are in milliseconds.
     */
    public static final class Info {
        public static String TAG = "Info";
        /**
         * Pairs with lastKnownServerTime to give the offset between device and server clocks; it
         * defaults to the construction time.
         */
        long deviceReferenceTime = System.currentTimeMillis();
        long lastKnownServerTime;
        long createdTime;
        long deviceCreatedTime;
        long refreshIntervalMillis;
        int trialDurationDays;
        String instanceId;
        String primarySubscriptionSku;

        /**
         * Starts equal to deviceReferenceTime, and touch() moves it to the current device time.
         */
        long lastInTouchTimeMillis = deviceReferenceTime;

        public static Info from(String json) {
            return new Gson().fromJson(json, Info.class);
        }

        /**
         * Shifts a device time by deviceReferenceTime minus lastKnownServerTime, or by
         * deviceCreatedTime minus createdTime when no reference time is set. Example: a reference
         * of 1,000 and a server time of 400 give an offset of 600, so a device time of 1,500 maps
         * to 900. With no server time yet, it returns the current device time and ignores the
         * argument.
         */
        public long computedServerTime(long deviceTime) {
            if (this.lastKnownServerTime <= 0)
                return System.currentTimeMillis();
            long deltaTime = deviceReferenceTime <= 0 ? deviceCreatedTime - createdTime : deviceReferenceTime - lastKnownServerTime;
            return deviceTime - deltaTime;
        }

        public long getComputedServerTime() {
            return computedServerTime(System.currentTimeMillis());
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public long getDeviceCreatedTime() {
            return deviceCreatedTime;
        }

        public long getDeviceReferenceTime() {
            return deviceReferenceTime;
        }

        /**
         * Last known server time plus the refresh interval; for example, a server time of 400 with
         * the default interval gives 60,400.
         */
        public long getExpirationTime() {
            return getLastKnownServerTime() + getRefreshIntervalMillis();
        }

        public String getInstanceId() {
            return instanceId;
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

        public long getRefreshIntervalMillis() {
            return getRefreshIntervalMillis(DEFAULT_REFRESH_INTERVAL_MILLIS);
        }

        public long getRefreshIntervalMillis(long defaultRefreshDuration) {
            return refreshIntervalMillis > 0 ? refreshIntervalMillis : defaultRefreshDuration;
        }

        public int getTrialDurationDays() {
            return getTrialDurationDays(DEFAULT_OFFERED_TRIAL_DURATION_DAYS);
        }

        public int getTrialDurationDays(int defaultTrialDurationDays) {
            return trialDurationDays > 0 ? trialDurationDays : defaultTrialDurationDays;
        }

        /**
         * 24L forces long arithmetic so days times milliseconds cannot overflow an int; the
         * default 7 days adds 604,800,000 ms.
         */
        public long getTrialEndingTime() {
            return this.getCreatedTime() + this.getTrialDurationDays() * 24L * 60 * 60 * 1000;
        }

        /**
         * Negative estimates count as expired. The expiration time goes through the same
         * device-to-server shift as the current time before the two are compared.
         */
        public boolean isExpired() {
            long now = getComputedServerTime();
            if (now < 0) return true;
            long expirationTime = computedServerTime(getExpirationTime());
            if (expirationTime < 0) return true;
            return now > expirationTime;
        }

        @NonNull
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        void touch() {
            lastInTouchTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Fails when no valid entry is stored; in that case the prepare process synchronizes only if a
     * trial was requested.
     */
    public class ReadLocaleInfoProcess extends AbsThreadRunnableProcess<Info, Exception> {
        @Override
        protected Info run(ExecutionVariables executionVariables) throws Exception {
            Info info = loadInfoData();
            if (info == null) throw new Exception("Info data not found, may be it was not fetched first.");
            saveWhenTouch(info);
            return info;
        }
    }

    public class SynchronizationProcess extends OkHttpProcess<Info> {

        String url = "https://trial-sync.example/trialInfosynchonization";

        @Override
        protected void onPrepareRequest(Request.Builder builder, ExecutionVariables executionVariables) {
            String instanceId = executionVariables.getStringVariable(0);
            HttpUrl httpUrl = HttpUrl.get(url).newBuilder().addQueryParameter("currentTime", "" + System.currentTimeMillis())
                    .addQueryParameter("instanceId", instanceId)
                    .addQueryParameter("versionCode", "15")
                    .build();
            builder.url(httpUrl).get();
        }

        @Override
        protected Info onCreateResultResponse(Response response) throws IOException {
            String stringResult = ToolKits.Stream.streamToString(response.body().byteStream());
            saveInfoData(stringResult);
            return new Gson().fromJson(stringResult, Info.class);
        }

    }

    /**
     * Stored info that exists, has a trusty clock and has not expired finishes the process at
     * once; otherwise the process synchronizes. When nothing valid is stored, it synchronizes only
     * if its boolean argument, the requestTrial flag, is true, and otherwise it fails.
     */
    private class PrepareProcess extends Process<Info, Exception> {

        @Override
        protected void onExecute(final ExecutionVariables executionVariables) throws Exception {
            readLocaleInfo()
                    .then(new PromiseCallback<Info>() {
                        @Override
                        public void onPromise(Info info) {
                            if (info != null && isClockTrusty(info) && info.isExpired() == false) {
                                notifySucceed(info);
                            } else {
                                beginSynchronization();
                            }
                        }
                    }).catchException(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    if (executionVariables.getBooleanVariable(0)) {
                        beginSynchronization();
                    } else {
                        notifyFailed(error);
                    }
                }
            }).abortion(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void param) {
                    // Aborting the local read cancels this process as well.
                    cancel();
                }
            });
        }

        /**
         * Forwards the sync result, failure or abort to this process, so callers of prepare see
         * the outcome of the sync.
         */
        private void beginSynchronization() {
            synchronize().then(new PromiseCallback<Info>() {
                @Override
                public void onPromise(Info info) {
                    notifySucceed(info);
                }
            }).catchException(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    notifyFailed(error);
                }
            }).abortion(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void param) {
                    cancel();
                }
            });
        }
    }
}
