/*
 * Loads a rewarded interstitial ad when run. The context and ad unit id captured at construction
 * go to a new zzbzu, and the request and callback go to its zza call. The load therefore happens
 * on whichever thread executes this Runnable.
 */
package app.ads2;

import android.content.Context;

import app.ads.AdRequest;

import com.google.android.gms.internal.ads.zzbwj;
import com.google.android.gms.internal.ads.zzbzu;

public final class RewardedInterstitialLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest request;
    public final RewardedAdCallback callback;

    /**
     * Stores the four values as given; nothing is checked until run.
     */
    public RewardedInterstitialLoadTask(Context context, String adUnitId, AdRequest request, RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }


    @Override
    public final void run() {
        Context context = this.context;
        String str = this.adUnitId;
        // An IllegalStateException from the constructor or its load is reported under
        // "RewardedInterstitialAdManager.load" and ends the run normally.
        try {
            new zzbzu(context, str).zza(this.request, this.callback);
        } catch (IllegalStateException e) {
            zzbwj.zza(context).zzh(e, "RewardedInterstitialAdManager.load");
            return;
        }
    }
}
