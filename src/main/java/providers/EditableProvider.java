package providers;

/**
 * A store that tells which of its items may be changed or removed.
 */
public interface EditableProvider {
    boolean isEditable(Object item);
}
