/*
 * Starts an ad load on one of two paths chosen by two runtime flags: on a background executor, or
 * inline on the calling thread. It also exposes a value from the n1 instance it wraps. The static
 * load path needs no AdLoader object.
 */
package ads.loader;

import adtypes.AdKind;
import adtypes.AdOptions;

import android.content.Context;

import com.google.android.gms.ads.internal.client.A_2;
import com.google.android.gms.ads.internal.client.n1;
import com.google.android.gms.internal.ads.zzbep;
import com.google.android.gms.internal.ads.zzbgi;
import com.google.android.gms.internal.ads.zzbvx;

import executors.AdExecutors;

public class AdLoader {
    private final n1 adManager;
    public AdLoader(n1 adManager) {
        this.adManager = adManager;
    }
    public static void load(Context context, AdKind adRequest, AdOptions adCallback,
                            AdLoadCallback adLoadCallback) {
        // The public entry point always passes a null ad unit id.
        loadInternal(context, adRequest, adCallback, null, adLoadCallback);
    }

    private static void loadInternal(Context context, AdKind adRequest,
                                     AdOptions adCallback, String adUnitId, AdLoadCallback adLoadCallback) {
        // zzbep.zza(context) runs before the flags are read, so it runs on both paths.
        zzbep.zza(context);

        // Both checks must be true to defer the load; the second is read through zza with the zzlg
        // key.
        if (((Boolean)zzbgi.zzk.zze()).booleanValue() && ((Boolean)A_2.c().zza(zzbep.zzlg)).booleanValue()) {

            AdExecutors.background.execute(new AdLoadTask(context, adRequest, adCallback,
                    adUnitId, adLoadCallback));
            return;
        }

        // Otherwise the load runs on the calling thread, with the same null handling of adCallback
        // as AdLoadTask.run.
        new zzbvx(context, adRequest,
                adCallback == null ? null : adCallback.toInternal(),
                adUnitId).zzb(adLoadCallback);
    }

    /**
     * Delegates to a() on the wrapped n1 and returns its result unchanged.
     */
    public String getResponseInfo() {
        return this.adManager.a();
    }
}
