/*
 * A pusher that accepts any order but does nothing: it reports no supported access type, and its
 * push always returns null without starting a process.
 */
package app.survey.push;

import android.content.Context;

import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

public class NoOpPusher implements Pusher{
    public NoOpPusher(Context context) {
    }

    @Override
    public String getSupportedAccessType() {
        return null;
    }

    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        return null;
    }
}
