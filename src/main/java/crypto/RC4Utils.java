/*
 * RC4 keyed by the password's UTF-8 bytes: rc4 runs key scheduling then the keystream XOR. encrypt
 * Base64-encodes its output, and decrypt Base64-decodes before running the same rc4, because XOR
 * with the same keystream undoes itself.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * RC4 over the password bytes; the encrypted form is Base64 text.
 */
public final class RC4Utils {
    private RC4Utils() {
    }

    static byte[] rc4(byte[] data, String password) throws ExceptionType {
        if (password == null || password.isEmpty())
            throw new ExceptionType("An RC4 key can't be empty");
        byte[] key = password.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        // Key scheduling: j adds s[i] and the next key byte, cycling through the key, then s[i]
        // and s[j] swap; & 0xff keeps indices in 0..255 and reads key bytes as unsigned.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    public static byte[] encrypt(byte[] data, String password) throws ExceptionType {
        return Base64.getEncoder().encode(rc4(data, password));
    }

    public static byte[] decrypt(byte[] data, String password) throws ExceptionType {
        byte[] raw;
        try {
            // Trimming first lets a trailing newline or spaces pass; input that is not Base64
            // becomes an ExceptionType.
            raw = Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            throw new ExceptionType("Not RC4 data of this package", e);
        }
        return rc4(raw, password);
    }
}
