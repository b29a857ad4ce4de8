package com.quasatro.core.io;

import java.io.IOException;

public class QException extends IOException {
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
