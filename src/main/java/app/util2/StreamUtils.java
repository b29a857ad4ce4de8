package app.util2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The Class StreamUtils.
 * 
 */
public abstract class StreamUtils {

    /**
     * Copy file.
     * 
     * @param sourceFile
     *            the source file
     * @param destFile
     *            the dest file
     * @return the output stream
     * @throws IOException
     */
    public static OutputStream copyFile(final File sourceFile, final File destFile) throws IOException {
        // The returned stream has already been closed and is not usable for writing.
        return copyFileByPath(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
    }

    /**
     * Copy file by path.
     * 
     * @param sourceFile
     *            the source file
     * @param destFile
     *            the dest file
     * @return the output stream
     * @throws IOException
     */
    public final static OutputStream copyFileByPath(final String sourceFile, final String destFile) throws IOException {
        final InputStream in = new FileInputStream(sourceFile);
        final OutputStream out;
        try {
            // An existing destination file is truncated.
            out = new FileOutputStream(destFile);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return out;
    }

    /**
     * Copy stream. I/O errors are rethrown unchecked.
     * 
     * @param in
     *            the in
     * @param out
     *            the out
     * @return the long
     */
    public final static long copyStream(final InputStream in, final OutputStream out) {
        // Neither stream is closed here. The return value is the number of bytes copied.
        try {
            long Count = 0;
            int len = 0;
            final byte[] buffer = new byte[8192];
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                Count += len;
                out.write(buffer, 0, len);
            }
            return Count;
        } catch (final IOException e) {
            // sneakyThrow always throws. The throw keyword only ends the branch for Java's flow
            // rules, and the original IOException reaches the caller unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the whole stream into a string and closes it.
     * 
     * @param in
     *            The instance of {@link InputStream}
     * @return The {@link String} that represent of data that contain in instance
     */
    public final static String readToString(final InputStream in) {
        // Decodes with the platform default charset. On a read error, the text gathered so far is
        // returned.
        String result = "";
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > -1) {
                bytes.write(buf, 0, read);
            }
            in.close();
        } catch (final Exception nothing) {
        }
        result = bytes.toString();
        return result;
    }

    /**
     * Reads the stream line by line into a string and closes it.
     * 
     * @param in
     *            The instance of {@link InputStream}
     * @param encoding
     *            the charset name
     * @return The {@link String} that represent of data that contain in instance
     */
    public final static String readLinesToString(final InputStream in, final String encoding) {
        String result = "";
        String line = "";
        int lineCount = 0;

        final StringBuilder temp = new StringBuilder();
        try {
            // Line terminators are normalised to "\n" and no trailing newline is kept, so
            // "a\r\nb\n" reads as "a\nb".
            final BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding));
            while ((line = br.readLine()) != null) {
                if (lineCount++ > 0) {
                    temp.append("\n");
                }
                temp.append(line);
            }
            result = temp.toString();
            in.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception escapes
        // without a throws clause.
        throw (T) thrown;
    }

    /**
     * Copies the whole stream; neither stream is closed.
     */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }
}
