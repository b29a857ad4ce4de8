/*
 * Runnable that keeps a context, ad unit id and callback and, when run, constructs a zzbzu for
 * that context and id. An IllegalStateException from the construction is passed with a manager
 * load tag to zzbwj.zza(context).zzh.
 */
package app.ads2;

import android.content.Context;

import app.ads.AdRequest;

import com.google.android.gms.internal.ads.zzbwj;
import com.google.android.gms.internal.ads.zzbzu;

public final class RewardedInterstitialLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final RewardedAdCallback callback;

    public RewardedInterstitialLoadTask(Context context, String adUnitId, AdRequest request, RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.callback = callback;
    }


    @Override
    public final void run() {
        Context context = this.context;
        String str = this.adUnitId;
        try {
            new zzbzu(context, str);
        } catch (IllegalStateException e) {
            zzbwj.zza(context).zzh(e, "RewardedInterstitialAdManager.load");
            // Returning here is the only way run() completes without throwing.
            return;
        }
        // Once the ad object is created this path always ends in a NullPointerException.
        throw null;
    }
}
