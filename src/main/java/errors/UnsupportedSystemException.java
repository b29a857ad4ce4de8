package errors;

/**
 * The item (a package) belongs to a system this app does not support.
 */
public class UnsupportedSystemException extends RuntimeException {
    final Object target;

    public UnsupportedSystemException(String message, Object target) {
        super(message);
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
