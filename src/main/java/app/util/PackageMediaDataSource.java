/*
 * Serves a package entry's bytes to Android media playback as a MediaDataSource. The first readAt
 * reads the whole entry into a byte array, and every later read copies from that array. getSize
 * asks the entry for its length once and caches the answer. close drops the array, so a read after
 * close reloads the entry.
 */
package app.util;

import android.media.MediaDataSource;

import com.quasatro.core.io.QPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageMediaDataSource extends MediaDataSource {

    QPackage.Section.Entry entry;

    InputStream stream;

    byte[] cachedBytes;

    /**
     * -1 means the length has not been asked for yet.
     */
    long size = -1L;

    public PackageMediaDataSource(QPackage.Section.Entry entry) {
        this.entry = entry;
    }

    /**
     * Copies until end of stream and returns the total number of bytes copied.
     */
    static final long copyStream(InputStream input, OutputStream output, int bufferLength) throws IOException {
        long count = 0L;
        byte[] buffer = new byte[bufferLength];
        int read;
        while ((read = input.read(buffer, 0, bufferLength)) != -1) {
            count += read;
            output.write(buffer, 0, read);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        cachedBytes = null;
        if (stream != null)
            stream.close();
    }

    @Override
    public long getSize() {
        if (size >= 0L)
            return size;
        else
            return size = entry.length();
    }

    // The whole entry is read into memory on the first call.
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (cachedBytes == null) {
            stream = entry.openInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            copyStream(stream, byteArrayOutputStream, 4096);
            stream.close();
            // The stream is closed and cleared once it has been buffered, so close has only the
            // array left to drop.
            stream = null;
            cachedBytes = byteArrayOutputStream.toByteArray();
        }
        synchronized (cachedBytes) {
            byte[] bytes = cachedBytes;
            if (position < bytes.length) {
                // Clamps a read that would run past the end. Example: 100 cached bytes, position
                // 90, size 20 gives 90+20-100 = 10 bytes to drop. Size becomes 10, so bytes 90 to
                // 99 are copied and 10 is returned.
                if (position + size > bytes.length) {
                    size -= (int) ((position + (long) size) - (long) bytes.length);
                }
                System.arraycopy(bytes, (int) position, buffer, offset, size);
                return size;
            }
            // A position at or past the end returns -1, which signals end of data.
            return -1;
        }
    }
}
