/*
 * Asks each ImageHeaderParser in list order for an image's orientation or its type and returns the
 * first definite answer. Each public method wraps its input (a rewindable file descriptor, an
 * InputStream or a ByteBuffer) in a small callback: f_2 for orientation, g_2 for type. The private
 * loops c and g then call that callback once per parser. Every parser must see the data from its
 * start, so stream callbacks reset to a mark and descriptor callbacks rewind before and after each
 * attempt.
 */
package com.bumptech.glide.load;

import descriptors.FileDescriptorRewinder;

import pools.BufferPool;

import streams.PooledBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {
    /**
     * Opens a fresh stream over the rewound descriptor for each parser, so one parser's reads
     * never move another's start point. The descriptor is rewound again after the attempt, whether
     * it succeeds or fails.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, final FileDescriptorRewinder byteArrayPool, final BufferPool arrayPool) throws IOException {
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                int orientation;
                try {
                    is = new PooledBufferedInputStream(new FileInputStream(byteArrayPool.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = parser.getOrientation(is, arrayPool);
                } catch (Throwable th) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                    byteArrayPool.rewindAndGet();
                    throw th;
                }
                // A failing close is ignored here because the orientation has already been read.
                try {
                    is.close();
                } catch (IOException e) {
                }
                byteArrayPool.rewindAndGet();
                return orientation;
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, BufferPool byteArrayPool) throws IOException {
        // A null stream gives -1, the same value the loop returns when no parser has an answer.
        if (is == null) {
            return -1;
        }
        // Streams without mark support are wrapped in a pooled buffered stream so the mark and
        // reset calls below work.
        final InputStream bufferedIs = is.markSupported() ? is : new PooledBufferedInputStream(is, byteArrayPool);
        // The read limit is 5242880 bytes (5 × 1024 × 1024). A parser that reads past it before
        // reset may cause reset to fail.
        bufferedIs.mark(5242880);
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(bufferedIs, byteArrayPool);
                } finally {
                    // Reset runs in finally so the next parser starts at the mark even after a
                    // parser throws.
                    bufferedIs.reset();
                }
            }
        });
    }

    /**
     * Stops at the first parser that returns anything other than -1. For parsers returning -1 and
     * then 6, the answer is 6 and later parsers are not called. An empty list, or a list where
     * every parser returns -1, gives -1, and a parser's exception ends the loop.
     */
    private static int c(List<ImageHeaderParser> parsers, f_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            int orientation = parser.a(imageHeaderParser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final FileDescriptorRewinder byteArrayPool, final BufferPool arrayPool) throws IOException {
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                ImageHeaderParser.ImageType certainType;
                try {
                    is = new PooledBufferedInputStream(new FileInputStream(byteArrayPool.rewindAndGet().getFileDescriptor()), arrayPool);
                    certainType = parser.getType(is);
                } catch (Throwable th) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                    byteArrayPool.rewindAndGet();
                    throw th;
                }
                try {
                    is.close();
                } catch (IOException e) {
                }
                byteArrayPool.rewindAndGet();
                return certainType;
            }
        });
    }

    /**
     * Uses the same mark-and-reset scheme as the stream overload of getOrientation, with UNKNOWN
     * as the no-answer value.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is, BufferPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final InputStream bufferedIs = is.markSupported() ? is : new PooledBufferedInputStream(is, byteArrayPool);
        bufferedIs.mark(5242880);
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(bufferedIs);
                } finally {
                    bufferedIs.reset();
                }
            }
        });
    }

    /**
     * The same buffer object is passed to every parser, with no rewinding between calls.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN in list order. An empty list, or a list where no
     * parser recognises the data, gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers, g_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            ImageHeaderParser.ImageType type = parser.a(imageHeaderParser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * One orientation attempt with one parser; -1 means no answer.
     */
    private interface f_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * One type attempt with one parser; UNKNOWN means no answer.
     */
    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
