/*
 * Checked, so callers must catch or declare it; the second constructor keeps the underlying
 * failure as its cause.
 */
package errors;

/**
 * Data could not be decoded.
 */
public class DecodingException extends Exception {
    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
