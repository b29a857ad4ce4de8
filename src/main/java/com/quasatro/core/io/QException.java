package com.quasatro.core.io;

/**
 * A failure of the package system (no system for a location, a missing or invalid entry...).
 */
public class QException extends RuntimeException {
    public QException() {
        super();
    }

    public QException(String message) {
        super(message);
    }

    public QException(String message, Throwable cause) {
        super(message, cause);
    }

    public QException(Throwable cause) {
        super(cause);
    }
}
