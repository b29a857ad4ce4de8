/*
 * An immutable triple of values with equality over all three positions.
 */
package app.util;

import java.util.Objects;

public class Triplet<A, B, C> {
    public static <A, B, C> Triplet<A, B, C> of(A first, B second, C third) {
        return new Triplet<>(first, second, third);
    }

    public final A first;
    public final B second;
    public final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object obj) {
        // Type parameters are not compared, so any Triplet with equal components matches.
        if (!(obj instanceof Triplet))
            return false;

        Triplet triplet = (Triplet) obj;

        return Objects.equals(triplet.first, this.first) && Objects.equals(triplet.second, this.second) &&
                Objects.equals(triplet.third, this.third);
    }

    @Override
    public int hashCode() {
        // XOR keeps the hashes of equal triplets equal but ignores position and cancels matching
        // parts: Triplet.of(x, x, y) hashes the same as y alone.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode()) ^
                (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "Triplet{" + first + " " + second + " " + third + "}";
    }
}
