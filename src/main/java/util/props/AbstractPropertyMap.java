/*
 * Stores properties in a HashMap keyed by the boxed int; set replaces any earlier value for the
 * same key.
 */
package util.props;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPropertyMap implements PropertySetter {
    protected Map values = new HashMap();

    @Override
    public void set(int key, Object value) {
        values.put(key, value);
    }
}
