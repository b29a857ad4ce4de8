package errors;

/**
 * Something needed before the operation is missing; key names what (for example
 * "owner_password"), or is null.
 */
public class InitializationException extends RuntimeException {
    public final String key;

    public InitializationException(String message) {
        this(message, null);
    }

    public InitializationException(String message, String key) {
        super(message);
        this.key = key;
    }

    public InitializationException(String message, String key, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
