package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES-GCM: the key comes from the password by PBKDF2 (salted with the secret and
 * the scope, over the rounds set); the text form is Base64 of the random IV followed by the
 * cipher text.
 */
public class CipherUtils {
    static final int IV_LENGTH = 12;
    static final int TAG_LENGTH = 128;

    String secret = "crypto.CipherUtils";
    String scope = "";
    int rounds = 1000;
    int keySize = 128;

    public CipherUtils() {
    }

    public CipherUtils(String secret) {
        this.secret = secret;
    }

    public CipherUtils setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public CipherUtils setScope(String scope) {
        this.scope = scope != null ? scope : "";
        return this;
    }

    public CipherUtils setRounds(int rounds) {
        this.rounds = Math.max(1, rounds);
        return this;
    }

    /**
     * The key size in bits when it is one of AES's (128, 192, 256), else the default 128.
     */
    public CipherUtils setKeySize(int keySize) {
        this.keySize = keySize == 192 || keySize == 256 ? keySize : 128;
        return this;
    }

    SecretKeySpec key(String password) throws GeneralSecurityException {
        if (password == null)
            throw new GeneralSecurityException("No password given");
        byte[] salt = (secret + ":" + scope).getBytes(StandardCharsets.UTF_8);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, keySize);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    public String encrypt(byte[] data, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(TAG_LENGTH, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to encrypt", e);
        }
    }

    public String encrypt(String text, String password) {
        return encrypt(text.getBytes(StandardCharsets.UTF_8), password);
    }

    /**
     * The encrypted form to store as a value (a single line of text).
     */
    public String encryptForStore(String text, String password) {
        return encrypt(text, password);
    }

    /**
     * @param data the text form (Base64) written by encrypt
     * @throws IllegalArgumentException when the password is not the one used, or the data is
     *                                  not of this cipher
     */
    public String decrypt(byte[] data, String password) {
        try {
            byte[] raw = Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim());
            if (raw.length <= IV_LENGTH)
                throw new GeneralSecurityException("Data too short");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(TAG_LENGTH, raw, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Unable to decrypt", e);
        }
    }

    public String decrypt(String text, String password) {
        return decrypt(text.getBytes(StandardCharsets.US_ASCII), password);
    }
}
