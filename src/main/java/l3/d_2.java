/*
 * Client builder for the Google API client framework. It builds a zbo client from the connection
 * arguments and options of type a_2.a_3.
 */
package l3;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth_api.zbo;

final class d_2 extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Options of any other type fail the cast with a ClassCastException.
        a_2.a_3 apiOptions = (a_2.a_3) options;
        return new zbo(context, looper, clientSettings, apiOptions, connectedListener, connectionFailedListener);
    }
}
