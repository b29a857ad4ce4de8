/*
 * An empty marker type that declares no methods for implementers.
 */
package app.api;

public interface PageHost {
}
