/*
 * Push-specific failure whose constructors all tie the error to a PushOrder, which is what lets
 * getOrder cast its source.
 */
package com.quasatro.survey.core.engines;

import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;

/**
 * A push order failed.
 */
public class PushError extends PushProcess.Error {
    public PushError(Throwable cause, PushOrder order) {
        // Uses code -1, and the message comes from the cause.
        super(cause, null, -1, order);
    }

    public PushError(Throwable cause, String message, int code, PushOrder order) {
        super(cause, message, code, order);
    }

    public PushError(int code, String message, String details, PushOrder order) {
        super(code, message, details, order);
    }
}
