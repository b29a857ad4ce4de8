/*
 * Splits data into blocks small enough for RSA with PKCS#1 v1.5 padding, encrypts each separately
 * with a public key, joins them and Base64-encodes the whole. Decryption reverses this, cutting
 * the decoded bytes at the key's full modulus length in bytes, since each encrypted block is that
 * long. Keys arrive as encoded bytes and are rebuilt through KeyFactory; a bad private key spec is
 * reported as InvalidKeyException.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA (PKCS#1 padding) by blocks: encryption with a public key (X.509 encoded), decryption with
 * a private key (PKCS#8 encoded); the encrypted form is Base64 text.
 */
public final class RSAUtils {
    static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RSAUtils() {
    }

    public static byte[] encrypt(byte[] data, byte[] publicKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key gives 256 - 11 = 245
        // plaintext bytes per block; 600 bytes go out as blocks of 245, 245 and 110, each becoming
        // 256 bytes.
        int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block)
            out.writeBytes(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        return Base64.getEncoder().encode(out.toByteArray());
    }

    public static byte[] decrypt(byte[] data, byte[] privateKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
        byte[] raw = Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Each encrypted block is exactly the modulus length, so 768 decoded bytes under a
        // 2048-bit key split into three 256-byte blocks.
        int block = ((RSAKey) key).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < raw.length; offset += block)
            out.writeBytes(cipher.doFinal(raw, offset, Math.min(block, raw.length - offset)));
        return out.toByteArray();
    }
}
