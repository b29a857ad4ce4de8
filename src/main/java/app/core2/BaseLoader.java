package app.core2;

import markers.ConstructorMarker;

import core.LoadResult;
import core.Loader;

/**
 * Abstract, so only a subclass can be instantiated; callers reach loadFrom statically.
 */
public abstract class BaseLoader extends Loader {
    /**
     * Built once when the class loads, through the marker overload. The null marker is fine
     * because that constructor never reads it.
     */
    private static final Token sentinel = new Token(null);

    // Stub body: always throws.
    public static final LoadResult loadFrom(BaseLoader loader) {
        // Throwing a null reference raises NullPointerException, so callers get that exception.
        // The loader argument is never read.
        throw null;
    }

    /**
     * Private and nested, so both constructors are reachable only from inside BaseLoader.
     */
    private static final class Token {
        private Token() {
        }

        // Marker overload that delegates to the private constructor.
        public Token(ConstructorMarker marker) {
            this();
        }
    }
}
