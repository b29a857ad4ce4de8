package chardet;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a byte stream (juniversalchardet's detector): feed handleData until
 * isDone, call dataEnd, then read getDetectedCharset (null when unknown).
 */
public class EncodingDetector extends UniversalDetector {

    public EncodingDetector() {
        super();
    }

    public EncodingDetector(CharsetListener listener) {
        super(listener);
    }
}
