/*
 * Contract for assigning an Object value to an integer key.
 */
package util.props;

public interface PropertySetter {
    void set(int key, Object value);
}
