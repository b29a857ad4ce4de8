/*
 * Derives an identifier for each install, stores it inside a preference namespace and turns it
 * into an encryption key. The static methods read the stored id from the QcmMaker preference store
 * for the given namespace, and generate and save one on first use. Instance methods bind a context
 * and namespace to those calls and cache the id after the first lookup.
 */
package com.solrozo.qcm.billing;

import android.content.Context;
import android.provider.Settings;

import app.storage.PreferenceStore;
import com.solrozo.qcm.engines.QcmMaker;

import istat.android.base.security.MD5;
import istat.android.base.tools.TextUtils;
import istat.android.network.utils.Connectivity;

import java.util.UUID;

class SecuredManager {


    public static final String PREF_ENTRY_INSTANCE_ID = "instanceId";

    Context context;
    String nameSpace;

    protected SecuredManager(Context context, String nameSpace) {
        this.context = context;
        this.nameSpace = nameSpace;
    }

    String instanceId = null;


    /**
     * Falls back in order from the platform ANDROID_ID to the MAC address to a random UUID, so it
     * returns a value even with a null context, though the UUID differs on each call.
     */
    private static String computeUserId(Context context) {
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        if (TextUtils.isEmpty(id) && context != null) {
            id = Connectivity.getMacAddress();
        }
        if (TextUtils.isEmpty(id)) id = UUID.randomUUID().toString();
        return id;
    }

    public static String cryptoKey(Context context, String nameSpace) throws Exception {
        String instanceId = getInstanceId(context, nameSpace);
        return MD5.getMD5Checksum(instanceId.getBytes());
    }

    /**
     * Once an id has been saved, later calls return it unchanged even if computeUserId would now
     * give a different one.
     */
    public static String getInstanceId(Context context, String nameSpace) {

        PreferenceStore preferences = QcmMaker.getInstance().getPreferences(nameSpace);
        String userId = preferences.get(PREF_ENTRY_INSTANCE_ID);
        if (TextUtils.isEmpty(userId)) {
            userId = computeUserId(context);
            preferences.save(PREF_ENTRY_INSTANCE_ID, userId);
        }
        return userId;
    }

    public String cryptoKey() throws Exception {
        return cryptoKey(context, nameSpace);
    }


    /**
     * Only a non-null result is cached, so the preference store is read just once per instance.
     */
    public String getInstanceId() {
        if (instanceId != null) return instanceId;
        instanceId = getInstanceId(context, nameSpace);
        return instanceId;
    }

    protected PreferenceStore getPreferences() {
        return QcmMaker.getInstance().getPreferences(nameSpace);
    }

}
