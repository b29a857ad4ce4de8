package tuple;

/**
 * Two values kept together, read through the first and second fields.
 */
public class Pair2<F, S> extends android.util.Pair<F, S> {
    public Pair2(F first, S second) {
        super(first, second);
    }

    public static <A, B> Pair2<A, B> of(A first, B second) {
        return new Pair2<>(first, second);
    }
}
