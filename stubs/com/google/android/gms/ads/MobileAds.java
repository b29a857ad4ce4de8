package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * Stands in for the Mobile Ads MobileAds entry point: initialisation completes at once, with no
 * mediation adapters. No ad network is ever reached.
 */
public class MobileAds {
    private static volatile InitializationStatus status;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        final InitializationStatus done = new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return Collections.emptyMap();
            }
        };
        status = done;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(done));
    }

    /** Throws IllegalStateException until initialize has been called. */
    public static InitializationStatus getInitializationStatus() {
        InitializationStatus s = status;
        if (s == null) throw new IllegalStateException("MobileAds.initialize() must be called prior to getting initialization status.");
        return s;
    }

    /**
     * Always returns this fixed text, while the Mobile Ads MobileAds.getVersion returns a
     * VersionInfo for the SDK that is running.
     */
    public static String getVersion() {
        return "0.0.0";
    }
}
