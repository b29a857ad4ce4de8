/*
 * Helpers that hand an f_2 a whole array, or a short's two or an int's four bytes, highest byte
 * first.
 */
package ca;

import Q9.f_2;

abstract class m_2 {

    static void a(byte[] source, f_2 digest) {
        digest.a(source, 0, source.length);
    }

    static void b(short s, f_2 digest) {
        digest.c((byte) (s >>> 8));
        digest.c((byte) s);
    }

    static void c(int i, f_2 digest) {
        digest.c((byte) (i >>> 24));
        digest.c((byte) (i >>> 16));
        digest.c((byte) (i >>> 8));
        digest.c((byte) i);
    }

}
