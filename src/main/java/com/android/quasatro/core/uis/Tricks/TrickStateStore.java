/*
 * Static helpers that keep one boolean per trick in the "TricksManager" preference store, keyed by
 * group and name; clearing writes false rather than removing the key.
 */
package com.android.quasatro.core.uis.Tricks;

import app.core.QuasatroApp;
import app.storage.PreferenceStore;

public abstract class TrickStateStore {


    private static PreferenceStore getStateStore() {
        return QuasatroApp.getStorage("TricksManager");
    }

    private static String buildStateKey(String gid, String id) {
        // Example: group "home" and name "tip" give "TricksManager_home_tip_state".
        return "TricksManager_" + gid + "_" + id + "_state";
    }

    public static void resetTrick(Trick trick) {

        // A null trick is ignored.
        if (trick != null) {
            clearTrickState(trick.group, trick.name);
            trick.onReset();
        }
    }

    public static boolean clearTrickState(String groupId, String id) {

        getStateStore().putBoolean(buildStateKey(groupId, id), false);
        return true;
    }
}
