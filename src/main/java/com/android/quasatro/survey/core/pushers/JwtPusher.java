/*
 * Declares a pusher for the jwt access type, pairing the Pusher contract with a nested
 * AsyncHttpPushProcess subclass whose onCreateAsyncHttp returns null.
 */
package com.android.quasatro.survey.core.pushers;

import com.android.quasatro.survey.core.utils.process.AsyncHttpPushProcess;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

import istat.android.network.http.AsyncHttp;

public class JwtPusher implements Pusher {
    @Override
    public String getSupportedAccessType() {
        return "jwt";
    }

    /**
     * Unlike the http_digest pusher, push declares no checked exception, and it returns null
     * without using callback.
     */
    @Override
    public PushProcess push(PushOrder query, Callback callback) {
        return null;
    }

    class  Process extends AsyncHttpPushProcess{

        @Override
        protected AsyncHttp onCreateAsyncHttp(PushOrder query) {
            return null;
        }

    }
}
