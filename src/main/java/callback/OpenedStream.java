/*
 * Marker interface with no members; it only names a type.
 */
package callback;

public interface OpenedStream {
}
