package istat.android.base.utils;

/**
 * Stands in for istat.android.base's Result: either a value or an error with the code of its source.
 */
public class Result<T, E> {
    protected T value;
    protected E error;
    protected int errorSource;

    public Result(T value) {
        this.value = value;
    }

    public Result(E error, int errorSource) {
        this.error = error;
        this.errorSource = errorSource;
    }

    public T getValue() {
        return value;
    }

    public E getError() {
        return error;
    }

    public int getErrorSource() {
        return errorSource;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
