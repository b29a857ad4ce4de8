package common;

/**
 * Holds one value, which may be replaced.
 */
public class ValueHolder<T> {
    T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
