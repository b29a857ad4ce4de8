package crypto;

/**
 * A failure of a cipher of this package (bad key, bad data).
 */
public class ExceptionType extends Exception {
    public ExceptionType(String message) {
        super(message);
    }

    public ExceptionType(String message, Throwable cause) {
        super(message, cause);
    }

    public ExceptionType(Throwable cause) {
        super(cause);
    }
}
