/*
 * Contract for one running push: proceed starts it for an order and reports to a Pusher.Callback,
 * and getResponse gives the outcome. Its Error type is a push failure that also answers as a
 * PushResponse.
 */
package com.quasatro.survey.core.interfaces;

import com.quasatro.survey.core.engines.PushResponse;
import com.quasatro.survey.core.engines.Response;
import com.quasatro.survey.core.entities.PushOrder;

/**
 * One push of an order, running; the callback learns how it ends.
 */
public interface PushProcess {
    boolean proceed(PushOrder order, Pusher.Callback callback);

    Response getResponse();

    class Error extends com.quasatro.survey.core.engines.Error implements PushResponse {
        public Error(int code, String message, String details, PushOrder order) {
            super(code, message, details, order);
        }

        public Error(Throwable cause, String message, int code, PushOrder order) {
            super(cause, message, code, order);
        }

        @Override
        public PushOrder getOrder() {
            // The cast holds for errors built by these constructors, which only take a PushOrder
            // as source.
            return (PushOrder) super.getSource();
        }

        @Override
        public Object getSource() {
            return super.getSource();
        }
    }

    /**
     * The push was stopped before its end.
     */
    class AbortionException extends Exception {
        public AbortionException() {
            // Carries a fixed message when none is given.
            super("The push process was aborted");
        }

        public AbortionException(String message) {
            super(message);
        }
    }
}
