package com.quasatro.survey.core.interfaces;

import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.engines.Error;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;

/**
 * Registers who answers (an identity form) with a repository before pushing to it.
 */
public interface Authenticator {
    void authenticate(Repository repository, Form identity, Callback callback);

    interface Callback {
        void onSuccess(Bundle data);

        void onError(Error error);

        void onFailed(Throwable error);

        default void onFinish(int state) {
        }
    }
}
