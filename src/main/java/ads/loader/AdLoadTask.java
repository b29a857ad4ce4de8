/*
 * Holds the arguments of one ad load so the load can run later as a Runnable. run() builds a zzbvx
 * from the context, request, converted options and unit id, then calls zzb with the stored
 * listener.
 */
package ads.loader;

import adtypes.AdKind;
import adtypes.AdOptions;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbvx;

public final class AdLoadTask implements Runnable {
    public final Context context;
    public final AdKind adRequest;
    public final AdOptions adCallback;
    public final String adUnitId;
    public final AdLoadCallback listener;
    public AdLoadTask(Context context, AdKind adRequest, AdOptions adCallback, String adUnitId, AdLoadCallback listener) {
        this.context = context;
        this.adRequest = adRequest;
        this.adCallback = adCallback;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }
    @Override
    public final void run() {
        AdOptions adCallback = this.adCallback;
        // adCallback may be null; a null is passed on as null rather than converted with
        // toInternal.
        new zzbvx(context, adRequest, adCallback == null ? null : adCallback.toInternal(), adUnitId).zzb(listener);
    }
}
