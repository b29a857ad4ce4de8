package callbacks;

/**
 * Content that can load itself again; the result tells when the reload is done.
 */
public interface Reloadable {
    PendingResult reload(Object... args);
}
