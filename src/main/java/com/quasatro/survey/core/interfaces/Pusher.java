package com.quasatro.survey.core.interfaces;

import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;

/**
 * Sends copy sheets (push orders) to the repositories of one access type.
 */
public interface Pusher {
    /**
     * The access type of the repositories this pusher serves (the same as the grand type).
     */
    default String getSupportedAccessType() {
        return getSupportedGrandType();
    }

    default String getSupportedGrandType() {
        return null;
    }

    PushProcess push(PushOrder order, Callback callback) throws Exception;

    interface Callback {
        void onSuccess(PushResult result);

        void onError(PushProcess.Error error);

        void onFailed(Throwable error);

        void onFinish(int state);
    }
}
