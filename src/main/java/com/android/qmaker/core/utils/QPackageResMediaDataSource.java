/*
 * Serves a package resource entry to Android media playback by reading the whole entry into a byte
 * array on the first readAt and copying slices of that array on each later call. getSize asks the
 * entry for its length once and keeps it in streamLength, where -1 means not yet known. close
 * drops the buffer, so a readAt after close reads the entry again.
 */
package com.android.qmaker.core.utils;

import android.annotation.TargetApi;
import android.media.MediaDataSource;

import com.quasatro.core.io.QPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A MediaDataSource that reads a package resource entry into memory and serves it from there.
 */
@TargetApi(23)
public class QPackageResMediaDataSource extends MediaDataSource {

    QPackage.Section.Entry resEntry;
    byte[] soundBuffer;
    long streamLength = -1;

    InputStream inputStream;

    public QPackageResMediaDataSource(QPackage.Section.Entry resEntry) {
        this.resEntry = resEntry;
    }

    @Override
    public long getSize() {
        if (streamLength >= 0)
            return streamLength;
        streamLength = resEntry.length();
        return streamLength;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {

        if (soundBuffer == null) {
            inputStream = resEntry.openInputStream();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            copyStream(inputStream, outputStream, 4096);
            inputStream.close();
            inputStream = null;

            soundBuffer = outputStream.toByteArray();

        }

        synchronized (soundBuffer) {
            // A position at or past the end returns -1, which MediaDataSource treats as end of
            // data.
            if (position >= soundBuffer.length) {
                return -1;
            }
            // Clamps size to the bytes left: with 100 bytes buffered, position 90 and size 20,
            // size becomes 10 and that is the count returned.
            if (position + size > soundBuffer.length) {
                size -= (position + size) - soundBuffer.length;
            }
            System.arraycopy(soundBuffer, (int) position, buffer, offset, size);

        }
        return size;
    }

    @Override
    public void close() throws IOException {
        soundBuffer = null;
        if (inputStream != null)
            inputStream.close();
    }


    /**
     * Copies is into os in chunks of buffer_size bytes until read returns -1; neither stream is
     * closed here.
     */
    final static long copyStream(InputStream is, OutputStream os, int buffer_size) throws IOException {
        byte[] bytes = new byte[buffer_size];

        long read = 0;
        long total = 0;

        while (true) {
            read = is.read(bytes, 0, buffer_size);
            total += read;

            if (read == -1)
                break;

            os.write(bytes, 0, (int) read);
        }

        return total;
    }
}
