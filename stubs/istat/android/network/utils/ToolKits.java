package istat.android.network.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for istat.android.network's ToolKits: stream copy and text checks.
 */
public final class ToolKits {
    private ToolKits() {
    }

    public static final class Text {
        private Text() {
        }

        public static boolean isEmpty(CharSequence text) {
            return text == null || text.length() == 0;
        }
    }

    public static final class Stream {
        private Stream() {
        }

        public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
            long total = 0;
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[Math.max(1, bufferSize)];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    total += n;
                }
                output.flush();
            }
            return total;
        }
    }
}
