/*
 * Exception that doubles as a Response: isSuccess always answers false, and the constructors take
 * either a code with an explicit message and details, or a cause from which both are filled in.
 */
package com.quasatro.survey.core.engines;

/**
 * A failure reported by a survey back-end: its code, message and details, about a source (an
 * order, a form).
 */
public class Error extends Exception implements Response {
    final int code;
    final String details;
    /**
     * Transient, so Java serialization of the exception drops the source.
     */
    final transient Object source;

    public Error(int code, String message, String details, Object source) {
        super(message);
        this.code = code;
        this.details = details;
        this.source = source;
    }

    public Error(Throwable cause, String message, int code, Object source) {
        // A null message falls back to the cause's message, and details becomes the cause's
        // toString.
        super(message != null ? message : (cause != null ? cause.getMessage() : null), cause);
        this.code = code;
        this.details = cause != null ? cause.toString() : null;
        this.source = source;
    }

    public int getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }
}
