/*
 * Each call passes a fixed prefix, the 32-bit value d, the low 16 bits of e, a constant 255 byte
 * and a fixed suffix to its f_2, in that order, and has it write into the caller's buffer.
 */
package ca;

import Q9.f_2;

class n_2 {

    private final byte[] a;

    private final byte[] b;

    private final f_2 c;

    private int d;

    private int e;

    public n_2(byte[] prefix, byte[] suffix, f_2 digest) {
        this.a = prefix;
        this.b = suffix;
        this.c = digest;
    }

    /**
     * e is incremented only after writing, so each call uses the value left by the call before it.
     */
    public void a(byte[] out, boolean partialFinish, int initialCount) {
        b(out, initialCount);
        if (partialFinish) {
            e++;
        }
    }

    public byte[] b(byte[] outBuffer, int numIv) {

        if (outBuffer.length < c.f()) {
            throw new IllegalArgumentException("target length is less than digest size.");
        }

        c.a(a, 0, a.length);
        c.c((byte) (d >>> 24));
        c.c((byte) (d >>> 16));
        c.c((byte) (d >>> 8));
        c.c((byte) d);
        // Only the low 16 bits of e are used, so e values of 65536 and 0 give the same bytes.
        c.c((byte) (e >>> 8));
        c.c((byte) e);
        c.c((byte) 255);
        c.a(b, 0, b.length);
        c.b(outBuffer, numIv);

        return outBuffer;
    }

    public void c(int counter) {
        this.e = counter;
    }

    public void d(int blockIndex) {
        this.d = blockIndex;
    }
}
