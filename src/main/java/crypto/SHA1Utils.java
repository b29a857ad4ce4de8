/*
 * Gives the SHA-1 digest as hex text, turning the algorithm-lookup checked exception into an
 * unchecked IllegalStateException.
 */
package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1Utils {
    private SHA1Utils() {
    }

    /**
     * The SHA-1 hex digest.
     */
    public static String hash(byte[] data) {
        try {
            return HashUtils.hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
