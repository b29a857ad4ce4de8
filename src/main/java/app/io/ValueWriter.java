package app.io;

import java.io.IOException;

/**
 * Receives the values an object writes of itself.
 */
public interface ValueWriter {
    void writeString(String value) throws IOException;
}
