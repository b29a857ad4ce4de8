package istat.android.base.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for istat.android.base's AES: password-based AES/CBC text encryption (PBKDF2 key from the
 * password, salt and iteration count; a random IV is kept in front of the cipher text; Base64 out).
 */
public class AES {
    private int iterations = 1000;
    private String salt = "istat.android.base.security.AES";
    private int keyLength = 128;

    public AES setIterations(int iterations) {
        this.iterations = iterations;
        return this;
    }

    public AES setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public AES setKeyLength(int keyLength) {
        this.keyLength = keyLength;
        return this;
    }

    public String encrypt(String text, String password) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encrypted, String password) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        if (data.length < 17) throw new IllegalArgumentException("Not an encrypted text");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private SecretKeySpec key(String password) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), Math.max(1, iterations), keyLength);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }
}
