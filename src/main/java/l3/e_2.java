/*
 * Client builder for Google Play services sign-in. It creates an i_2 client from
 * GoogleSignInOptions and reports which scopes those options imply.
 */
package l3;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

import s3.i_2;

final class e_2 extends Api.AbstractClientBuilder {
    @Override

    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Options that are not GoogleSignInOptions fail the cast with a ClassCastException.
        GoogleSignInOptions options2 = (GoogleSignInOptions) options;
        return new i_2(context, looper, clientSettings, options2, connectedListener, connectionFailedListener);
    }

    @Override
    public final List getImpliedScopes(Object obj) {
        GoogleSignInOptions options = (GoogleSignInOptions) obj;
        // Null options imply no scopes and yield an empty list; otherwise the list comes from
        // options.j().
        return options == null ? (List) Collections.emptyList() : options.j();
    }
}
