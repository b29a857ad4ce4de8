package io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes text content, UTF-8 encoded, to a stream that the caller closes.
 */
public final class ContentWriter {

    private ContentWriter() {
    }

    public static void write(String content, OutputStream out) throws IOException {
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
