/*
 * Runnable for one deferred ad load: the constructor keeps the context, ad unit id, request
 * builder and callback, and run() creates a zzbzu for the context and id and passes it the built
 * request and callback through zza. Any IllegalStateException from these steps goes with a load
 * tag to zzbwj.zza(context).zzh instead of escaping run().
 */
package app.ads2;

import ads.AdRequestBuilder;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbwj;
import com.google.android.gms.internal.ads.zzbzu;

public final class RewardedInterstitialAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequestBuilder request;
    public final RewardedAdCallback callback;

    public RewardedInterstitialAdLoadTask(Context context, String adUnitId, AdRequestBuilder request, RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }


    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequestBuilder request = this.request;
        RewardedAdCallback callback = this.callback;
        try {
            zzbzu rewardedAd = new zzbzu(context, adUnitId);
            rewardedAd.zza(request.build(), callback);
        } catch (IllegalStateException e) {
            zzbwj.zza(context).zzh(e, "RewardedInterstitialAd.load");
        }
    }
}
