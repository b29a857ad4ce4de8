/*
 * Successful push answer: records the order and the moment it was built, in milliseconds since the
 * epoch, and always reports success.
 */
package com.quasatro.survey.core.engines;

import com.quasatro.survey.core.entities.PushOrder;

/**
 * A push order done.
 */
public class PushResult implements PushResponse {
    final PushOrder order;
    final long time;

    public PushResult(PushOrder order) {
        this.order = order;
        this.time = System.currentTimeMillis();
    }

    @Override
    public PushOrder getOrder() {
        return order;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
