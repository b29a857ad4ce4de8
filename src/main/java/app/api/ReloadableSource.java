package app.api;

/**
 * Content that loads again with the given options; the promise settles when it is done.
 */
public interface ReloadableSource {
    promise.Promise reloadData(Object... options);
}
