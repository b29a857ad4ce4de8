package com.quasatro.survey.core.engines;

/**
 * What a survey operation answered: a result or an error, about a source (an order, a form).
 */
public interface Response {
    Object getSource();

    boolean isSuccess();
}
