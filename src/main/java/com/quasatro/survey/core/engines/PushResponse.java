package com.quasatro.survey.core.engines;

import com.quasatro.survey.core.entities.PushOrder;

/**
 * The answer to a push order.
 */
public interface PushResponse extends Response {
    PushOrder getOrder();

    @Override
    default Object getSource() {
        return getOrder();
    }
}
