/*
 * An abstract property map that is also Closeable; subclasses supply close().
 */
package util.props;

import java.io.Closeable;

public abstract class CloseablePropertyMap extends AbstractPropertyMap implements Closeable {

}
