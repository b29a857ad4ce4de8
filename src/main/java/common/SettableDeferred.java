package common;

import async.Deferred;

/**
 * A Deferred that its creator settles itself.
 */
public class SettableDeferred<T> extends Deferred<T> {
}
