/*
 * Keeps one process-wide synchronizer that runs sync work through a ProcessUnit and hands out a
 * stable identifier for this install. initialize must be called with a Context before getInstance
 * or synchronize are used, because the ProcessUnit is only built there. synchronize submits a
 * SyncProcess with the instance id as its argument, and that process reports success at once. The
 * id is read from the QcmMaker preference store under this class's tag, and it is generated and
 * saved on first use.
 */
package com.solrozo.qcm.managers;

import android.content.Context;
import android.provider.Settings;

import app.storage.PreferenceStore;
import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.utils.ProcessUnit;

import istat.android.base.tools.TextUtils;
import istat.android.network.utils.Connectivity;

import java.util.UUID;

public class SynchronizationManager {
    public static final String TAG = "SynchronizationManager";
    public static final String PREF_FIELD_INSTANCE_ID = "instanceId";
    public static final String PREF_GLOBAL_CONFIGURATION_NAME_SPACE = "grobal.configurations";
    public static int STATE_IDLE = 0;
    public static int STATE_SYNCHRONIZING = 1;
    public static int STATE_SYNCHONIZED = 2;
    public static int STATE_SINCHONIZATION_FAILED = 3;


    /**
     * Set by the first call to initialize(Context); later calls return this instance and ignore
     * their context.
     */
    static SynchronizationManager instance;
    ProcessUnit processUnit;
    String instanceId = null;
    int state = STATE_IDLE;
    Context context;

    SynchronizationManager(Context context) {
        this.context = context;
    }

    public static SynchronizationManager initialize(Context context) {
        if (instance == null) {
            instance = new SynchronizationManager(context);
            instance.initialize();
        }
        return instance;
    }

    public static SynchronizationManager getInstance() {
        return instance;
    }

    private void initialize() {
        processUnit = new ProcessUnit(TAG);
    }

    public SyncProcess synchronize() {
        SyncProcess syncProcess = new SyncProcess();
        // getInstanceId is evaluated before execute is called, so a first-time id is computed and
        // saved before the process is handed over.
        processUnit.execute(syncProcess, getInstanceId());
        return syncProcess;
    }

    public String getInstanceId() {
        if (instanceId != null) return instanceId;
        PreferenceStore preferences = getPreferences();
        instanceId = preferences.get(PREF_FIELD_INSTANCE_ID);
        // A missing or empty saved value triggers generation; the result is cached in the field,
        // so later calls skip the store.
        if (TextUtils.isEmpty(instanceId)) {
            instanceId = computeUserId();
            preferences.save(PREF_FIELD_INSTANCE_ID, instanceId);
        }
        return instanceId;
    }

    private String computeUserId() {
        // Sources are tried in order: ANDROID_ID, then a MAC address from Connectivity when a
        // context exists, then a random UUID, so a non-empty string is always returned.
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        if (TextUtils.isEmpty(id) && context != null)
            id = Connectivity.getMacAddress();
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    public int getState() {
        return state;
    }

    public class SyncProcess extends Process<Void, Exception> {

        @Override
        protected void onExecute(Process<Void, Exception>.ExecutionVariables executionVariables) throws Exception {
            notifySucceed(null);
        }
    }

    private PreferenceStore getPreferences() {
        return QcmMaker.getInstance().getPreferences(TAG);
    }
}
