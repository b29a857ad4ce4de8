/*
 * A mutable box that lets a lambda or callback read and replace one value; EMPTY holds null and
 * throws UnsupportedOperationException from setValue, so it stays empty.
 */
package app.util;

public class Holder {
    Object v;

    public Holder() {
        this(null);
    }

    public Holder(Object v) {
        this.v = v;
    }

    public Object getValue() {
        return v;
    }

    public boolean isEmpty() {
        return v == null;
    }

    public Object setValue(Object v) {
        return this.v = v;
    }

    @Override
    public String toString() {
        return v != null ? v.toString() : null;
    }

    public static final Holder EMPTY = new Holder(){
        @Override
        public Object setValue(Object v) {
            throw new UnsupportedOperationException("Yu can't set any value to an already NULL instance");
        }
    };
}
