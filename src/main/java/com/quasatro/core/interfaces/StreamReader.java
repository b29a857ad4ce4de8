package com.quasatro.core.interfaces;

import java.io.InputStream;

import app.util2.StreamUtils;

/**
 * Use this to read the data
 * from a stream
 */
public interface StreamReader {
    String DEFAULT_ENCODING = "UTF-8";

    String readStream(InputStream stream);

    StreamReader DEFAULT = new StreamReader() {
        @Override
        public String readStream(InputStream stream) {
            // Reads the whole stream into one string as UTF-8.
            return StreamUtils.readLinesToString(stream, DEFAULT_ENCODING);
        }
    };
}
