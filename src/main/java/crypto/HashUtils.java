/*
 * Turns byte arrays or a whole stream into lowercase hex digests through MessageDigest. digest
 * picks the algorithm by name and hex renders the result; Hashes and SHA1Utils reuse hex too. hash
 * and md5 reject null with IOException before digesting, while hashStream reads in chunks and
 * turns any read or algorithm failure into null.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf after the
     * shift drops sign extension, so the byte 0xA5 (-91) gives "a5".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    public static String digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /**
     * The SHA-256 hex digest.
     */
    public static String hash(byte[] data) throws IOException, NoSuchAlgorithmException {
        if (data == null)
            throw new IOException("No data to hash");
        return digest("SHA-256", data);
    }

    public static String md5(byte[] data) throws IOException, NoSuchAlgorithmException {
        if (data == null)
            throw new IOException("No data to hash");
        return digest("MD5", data);
    }

    /**
     * The SHA-256 hex digest of what the stream holds (the stream is closed), null when it can't
     * be read.
     */
    public static String hashStream(InputStream stream) {
        if (stream == null)
            return null;
        try (InputStream in = stream) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream; only the bytes just read are fed, since the
            // last chunk is usually shorter than the buffer.
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
