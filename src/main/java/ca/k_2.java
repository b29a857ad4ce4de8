/*
 * Holds five fixed parameter sets, each with a level, output length, cost and shared o_2 value,
 * and finds a set by its level through a map.
 */
package ca;

import G9.o_2;

import java.util.HashMap;
import java.util.Map;

public class k_2 {

    /**
     * Cost rises by 5 per level, from 5 at level 5 to 25 at level 9, while the output length stays
     * 32.
     */
    public static final k_2 e = new k_2(5, 32, 5, K9.a_2.c);
    public static final k_2 f = new k_2(6, 32, 10, K9.a_2.c);
    public static final k_2 g = new k_2(7, 32, 15, K9.a_2.c);
    public static final k_2 h = new k_2(8, 32, 20, K9.a_2.c);
    public static final k_2 i = new k_2(9, 32, 25, K9.a_2.c);

    private final o_2 d;

    private final int a;

    private final int c;

    private final int b;

    protected k_2(int level, int outputLength, int cost, o_2 digest) {
        this.a = level;
        this.b = outputLength;
        this.c = cost;
        this.d = digest;
    }

    /**
     * Returns null for any level outside 5 to 9, because the map holds only those keys.
     */
    static k_2 e(int i) {
        return (k_2) j.get(i);
    }

    /**
     * Declared after the five constants, so their levels are already set when this initializer
     * copies them in as keys.
     */
    private static Map j = new HashMap() {
        {
            put(k_2.e.a, k_2.e);
            put(k_2.f.a, k_2.f);
            put(k_2.g.a, k_2.g);
            put(k_2.h.a, k_2.h);
            put(k_2.i.a, k_2.i);
        }
    };

    public o_2 b() {
        return d;
    }

    public int c() {
        return c;
    }

    public int d() {
        return b;
    }

    public int f() {
        return a;
    }

}
