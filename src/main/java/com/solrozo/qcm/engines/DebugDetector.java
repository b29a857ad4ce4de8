package com.solrozo.qcm.engines;

import android.content.Context;
import android.os.Debug;

/**
 * Tells whether the application runs under a debugger or with the device in safe mode.
 */
public class DebugDetector {
    static Context context;

    public static void init(Context context) {
        DebugDetector.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public static boolean isSafeMode() {
        return context != null && context.getPackageManager().isSafeMode();
    }
}
