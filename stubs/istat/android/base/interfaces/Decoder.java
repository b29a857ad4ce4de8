package istat.android.base.interfaces;

/**
 * Stands in for istat.android.base's Decoder: makes a value of the first type from one of the second.
 */
public interface Decoder<Out, In> {
    Out decode(In in) throws Exception;
}
