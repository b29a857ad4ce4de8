/*
 * Marker interface with no members; it only names a type.
 */
package callbacks;

public interface ActivityListener {
}
