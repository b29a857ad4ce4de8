/*
 * Exposes one raw resource ID from R.raw; raw resources are read as byte streams.
 */
package res;

public abstract class RawFiles {
    public static final int about = com.solrozo.qcm.R.raw.about;
}
