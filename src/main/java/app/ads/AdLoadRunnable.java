/*
 * Builds a zzboj for the stored context and ad unit id when run. An IllegalStateException from
 * that constructor is passed to zzbwj under the "AdManagerInterstitialAd.load" label.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzboj;
import com.google.android.gms.internal.ads.zzbwj;

public final class AdLoadRunnable implements Runnable {
    public final Context context;
    public final String adUnitId;

    public AdLoadRunnable(Context context,
                          String adUnitId,
                          AdListener listener,
                          PreferenceHelper preferences) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public final void run() {

        Context context = this.context;
        String adUnitId = this.adUnitId;

        try {
            new zzboj(context, adUnitId);

        } catch (IllegalStateException e) {
            // The failure is reported for this context and the run ends there, without rethrowing.
            zzbwj.zza(context).zzh(e, "AdManagerInterstitialAd.load");
            return;
        }
        throw null;
    }
}
