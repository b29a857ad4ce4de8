/*
 * Builds an output by running the n_2 step once per counter and reprocessing each result in place
 * through a second f_2 a number of times set by params.g(). Part of each result goes to a third
 * f_2, whose result is returned.
 */
package ca;

import Q9.f_2;

abstract class l_2 {

    static byte[] a(e_2 params, byte[] pass, int parent, byte[] info) {

        f_2 merger = b_2.a(params.b());
        byte[] block = a_2.f()
                .d(pass)
                .i(parent)
                .h(-32640)
                .g(0, 22)
                .b();
        merger.a(block, 0, block.length);

        f_2 outerDigest = b_2.a(params.b());
        byte[] innerBlock = a_2.f()
                .d(pass)
                .i(parent)
                .g(0, outerDigest.f() + 23)
                .b();

        n_2 digest = new n_2(pass, info, b_2.a(params.b()));
        digest.d(parent);
        digest.c(0);

        int outputLength = params.d();
        int keygenCost = params.c();
        // A params.g() of 3 gives 7 inner passes, and a value of 0 gives none.
        int rounds = (1 << params.g()) - 1;
        for (int counter = 0; counter < outputLength; counter++) {

            // n_2 writes at offset 23 and advances its own counter after every call but the last.
            digest.a(innerBlock, counter < outputLength - 1, 23);
            wa.e_2.k((short) counter, innerBlock, 20);

            for (int iteration = 0; iteration < rounds; iteration++) {
                innerBlock[22] = (byte) iteration;
                outerDigest.a(innerBlock, 0, innerBlock.length);
                outerDigest.b(innerBlock, 23);
            }

            merger.a(innerBlock, 23, keygenCost);
        }

        byte[] merged = new byte[merger.f()];
        merger.b(merged, 0);

        return merged;
    }

}
