package ads;

/**
 * Supplies a value on demand: for the ads engine, a promise whose value is the activity that hosts
 * the consent request.
 */
public interface AdConfig<T> {
    T get();
}
