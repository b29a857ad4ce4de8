package app.util;

import java.util.Objects;

/**
 * Holds three references. The fields are final, but the objects they point to are not copied.
 */
public class Triplet {
    public static Triplet of(Object first, Object second, Object third) {
        return new Triplet(first, second, third);
    }

    public final Object first, second, third;

    public Triplet(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Triplet))
            return false;

        Triplet triplet = (Triplet) obj;

        return Objects.equals(triplet.first, this.first) && Objects.equals(triplet.second, this.second) &&
                Objects.equals(triplet.third, this.third);
    }

    @Override
    public int hashCode() {
        // XOR makes swapped fields hash the same. equals still tells the order apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode()) ^
                (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "Triplet{" + first + " " + second + " " + third + "}";
    }
}
