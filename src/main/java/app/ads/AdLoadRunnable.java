/*
 * Holds a context, ad unit id, listener and preference helper given at construction, and when run,
 * builds a zzboj from the context and ad unit id and calls its zza with the preferences and
 * listener.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzboj;
import com.google.android.gms.internal.ads.zzbwj;

public final class AdLoadRunnable implements Runnable {
    /**
     * All four fields are set once by the constructor, and nothing here checks them for null.
     */
    public final Context context;
    public final String adUnitId;
    public final AdListener listener;
    public final PreferenceHelper preferences;

    public AdLoadRunnable(Context context,
                          String adUnitId,
                          AdListener listener,
                          PreferenceHelper preferences) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.preferences = preferences;
    }

    /**
     * An IllegalStateException from constructing zzboj or from its load is passed to
     * zzbwj.zza(context).zzh with the load label, and then the run returns.
     */
    @Override
    public final void run() {

        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdListener listener = this.listener;
        PreferenceHelper preferences = this.preferences;

        try {
            // A new loader is built on every call, so running this twice starts two separate
            // loads.
            new zzboj(context, adUnitId).zza(preferences, listener);

        } catch (IllegalStateException e) {
            zzbwj.zza(context).zzh(e, "AdManagerInterstitialAd.load");
            return;
        }
    }
}
