/*
 * Gives the SHA-256 digest as hex text, turning the algorithm-lookup checked exception into an
 * unchecked IllegalStateException.
 */
package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hashes {
    private Hashes() {
    }

    /**
     * The SHA-256 hex digest.
     */
    public static String hash(byte[] data) {
        try {
            return HashUtils.hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
