package errors;

/**
 * An error about a given object (the target), kept with the error.
 */
public class ErrorWithTarget extends RuntimeException {
    final Object target;

    public ErrorWithTarget(String message) {
        this(message, null);
    }

    public ErrorWithTarget(String message, Object target) {
        super(message);
        this.target = target;
    }

    public ErrorWithTarget(String message, Object target, Throwable cause) {
        super(message, cause);
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
