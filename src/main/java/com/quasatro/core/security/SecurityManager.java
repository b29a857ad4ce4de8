/*
 * Encrypts, decrypts and hashes byte data by looking up a named algorithm in one of three static
 * registries, then running the registered Decoder. The registries come pre-filled with the
 * built-in AES, RC4 and RSA ciphers and the hash_code, sha1 and md5 hashes. Callers can add,
 * replace or remove entries at runtime, and every caller in the process sees the change. Null data
 * or a null algorithm passes straight through; an unknown name or a failing decoder becomes one of
 * the nested SecurityException subclasses. The same class also checks permissions: a QPackage
 * leads to its summary, then to its config, which decides the permission.
 */
package com.quasatro.core.security;

import android.util.Base64;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import crypto.CipherUtils;
import crypto.ExceptionType;
import crypto.HashUtils;
import crypto.RC4Utils;
import crypto.RSAUtils;
import crypto.SHA1Utils;

import app.util2.StringUtils;

public class SecurityManager {
    public static final String ENCRYPTION_ALGORITHM_DEFAULT = "quasatro-aes-1";

    public static final String ENCRYPTION_ALGORITHM_AES_1 = "quasatro-aes-1",
            ENCRYPTION_ALGORITHM_RC4_1 = "quasatro-rc4-1",
            ENCRYPTION_ALGORITHM_RSA_1 = "quasatro-rsa-1";

    public static final String DEFAULT_HASHING_ALGORITHM = "sha1";

    public static final String HASHING_ALGORITHM_HASH_CODE = "hash_code",
            HASHING_ALGORITHM_SHA1 = "sha1",
            HASHING_ALGORITHM_MD5 = "md5";

    /**
     * The password is Base64 text (no line wrapping) holding the RSA key bytes, not the raw key.
     */
    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_RSA_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) throws InvalidKeyException, java.security.NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] password = Base64.decode(bundle.password, Base64.NO_WRAP);
            return RSAUtils.encrypt(bundle.data, password);
        }
    };

    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_RC4_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) throws ExceptionType {
            // RC4 takes the password string unchanged; no padding or decoding happens here.
            return RC4Utils.encrypt(bundle.data, bundle.password);
        }
    };

    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_AES_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) {
            // Right-pads a short password with '0' characters to 16 characters, so "abc" becomes
            // "abc" followed by thirteen zeros. This overwrites bundle.password, which only
            // changes the fresh pair built inside encrypt and not the caller's string. A null
            // password is passed on as is.
            if (bundle.password != null && bundle.password.length() < 16) {
                while (bundle.password.length() < 16) bundle.password += "0";
            }
            // The AES helper from getAES() is built on a fixed literal, and its encrypt result is
            // text, so the ciphertext is returned as that text's UTF-8 bytes.
            return getAES().encrypt(bundle.data, bundle.password).getBytes(StandardCharsets.UTF_8);
        }
    };

    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_RSA_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) throws InvalidKeyException, java.security.NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] password = Base64.decode(bundle.password, Base64.NO_WRAP);
            return RSAUtils.decrypt(bundle.data, password);
        }
    };

    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_RC4_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) throws ExceptionType {
            return RC4Utils.decrypt(bundle.data, bundle.password);
        }
    };

    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_AES_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair bundle) {
            // Pads the password the same way as the AES encryptor, so the same password gives the
            // same 16-character key for both directions.
            if (bundle.password != null && bundle.password.length() < 16) {
                while (bundle.password.length() < 16) bundle.password += "0";
            }
            // The decrypted result comes back as text and is returned as its UTF-8 bytes.
            return getAES().decrypt(bundle.data, bundle.password).getBytes(StandardCharsets.UTF_8);
        }
    };

    static final Decoder<byte[], byte[]> HASH_DECODER_HASH_CODE = new Decoder<byte[], byte[]>() {
        @Override
        public byte[] decode(byte[] bundle) {
            // Decodes the bytes as UTF-8 and returns the decimal text of String.hashCode() as
            // UTF-8 bytes. For example, "a" has hash code 97, so the result is the two bytes of
            // "97", and negative codes keep their leading '-'.
            return ("" + new String(bundle, StandardCharsets.UTF_8).hashCode()).getBytes(StandardCharsets.UTF_8);
        }
    };

    static final Decoder<byte[], byte[]> HASH_DECODER_SHA1 = new Decoder<byte[], byte[]>() {
        @Override
        public byte[] decode(byte[] bundle) {
            // Returns the textual form produced by SHA1Utils, encoded as UTF-8, rather than a raw
            // digest.
            return SHA1Utils.hash(bundle).getBytes(StandardCharsets.UTF_8);
        }
    };

    static final Decoder<byte[], byte[]> HASH_DECODER_MD5 = new Decoder<byte[], byte[]>() {
        @Override
        public byte[] decode(byte[] bundle) throws IOException, java.security.NoSuchAlgorithmException {
            return HashUtils.md5(bundle).getBytes(StandardCharsets.UTF_8);
        }
    };

    /**
     * A plain static HashMap keyed by algorithm name, filled by an instance initializer. The
     * register and unregister methods change it for every later encrypt call in the process.
     */
    static final HashMap<String, Decoder<byte[], DataPasswordPair>> MAP_ENCRYPTOR = new HashMap<String, Decoder<byte[], DataPasswordPair>>() {{
        put(ENCRYPTION_ALGORITHM_AES_1, ENCRYPT_DECODER_AES_1);
        put(ENCRYPTION_ALGORITHM_RC4_1, ENCRYPT_DECODER_RC4_1);
        put(ENCRYPTION_ALGORITHM_RSA_1, ENCRYPT_DECODER_RSA_1);
    }};

    static final HashMap<String, Decoder<byte[], DataPasswordPair>> MAP_DECRYPTOR = new HashMap<String, Decoder<byte[], DataPasswordPair>>() {{
        put(ENCRYPTION_ALGORITHM_AES_1, DECRYPT_DECODER_AES_1);
        put(ENCRYPTION_ALGORITHM_RC4_1, DECRYPT_DECODER_RC4_1);
        put(ENCRYPTION_ALGORITHM_RSA_1, DECRYPT_DECODER_RSA_1);
    }};

    /**
     * Hash registry used by hash and match; the keys are the HASHING_ALGORITHM_* names.
     */
    static final HashMap<String, Decoder<byte[], byte[]>> MAP_HASH_ENCODER = new HashMap<String, Decoder<byte[], byte[]>>() {{
        put(HASHING_ALGORITHM_HASH_CODE, HASH_DECODER_HASH_CODE);
        put(HASHING_ALGORITHM_MD5, HASH_DECODER_MD5);
        put(HASHING_ALGORITHM_SHA1, HASH_DECODER_SHA1);
    }};

    public static void checkPermission(QPackage qPackage, int permissionCode) {
        checkPermission(qPackage.getSummary(), permissionCode);
    }

    /**
     * Converts the text with the platform default charset before decrypting. Unlike hash(String,
     * String), this overload needs non-null data.
     */
    public static final byte[] decrypt(String algorithm, String secret, String data) {
        return decrypt(algorithm, secret, data.getBytes());
    }

    public static final byte[] encrypt(String algorithm, String secret, String data) {
        return encrypt(algorithm, secret, data.getBytes());
    }

    /**
     * Every built-in AES call gets a fresh CipherUtils with the same fixed secret and round count,
     * so output from one run can be decrypted in another.
     */
    private static final CipherUtils getAES() {
        return getAES("quasatro");
    }

    public static final byte[] hash(String algorithm, String data) {
        // Null text stays null, so hash(algorithm, null) returns null instead of failing.
        return hash(algorithm, data != null ? data.getBytes() : null);
    }

    public static void checkPermission(QSummary summary, int permissionCode) {
        checkPermission(summary.getConfig(), permissionCode);
    }

    /**
     * If data or algorithm is null, the data is returned unchanged and no decoder runs. A name
     * missing from MAP_DECRYPTOR throws the nested NoSuchAlgorithmException before any work is
     * done.
     */
    public static final byte[] decrypt(String algorithm, String secret, byte[] data) {
        if (data != null && algorithm != null) {
            Decoder<byte[], DataPasswordPair> algo = MAP_DECRYPTOR.get(algorithm);

            if (algo == null)
                throw new NoSuchAlgorithmException(algorithm);

            // Any exception from the decoder, checked or not, is wrapped in EncryptionException,
            // even though this is the decryption path.
            try {
                return algo.decode(new DataPasswordPair(data, secret));
            } catch (Exception e) {
                throw new EncryptionException(algorithm, e);
            }
        }

        return data;
    }

    /**
     * Mirrors decrypt: null data or a null algorithm passes the input through, an unknown name
     * throws, and decoder failures become EncryptionException.
     */
    public static final byte[] encrypt(String algorithm, String secret, byte[] data) {
        if (data != null && algorithm != null) {
            Decoder<byte[], DataPasswordPair> algo = MAP_ENCRYPTOR.get(algorithm);

            if (algo == null)
                throw new NoSuchAlgorithmException(algorithm);

            try {
                return algo.decode(new DataPasswordPair(data, secret));
            } catch (Exception e) {
                throw new EncryptionException(algorithm, e);
            }
        }
        return data;
    }

    public static final CipherUtils getAES(String s) {
        CipherUtils cipherUtils = new CipherUtils();
        // Fixes the round count at 50; changing it would break decryption of data encrypted with
        // the old count.
        cipherUtils.setRounds(50).setSecret(s);
        return cipherUtils;
    }

    /**
     * Returns null, not the input, when data or algorithm is null, and wraps decoder failures in
     * HashingException.
     */
    public static final byte[] hash(String algorithm, byte[] data) {
        if (data != null && algorithm != null) {
            Decoder<byte[], byte[]> hash = MAP_HASH_ENCODER.get(algorithm);

            if (hash == null)
                throw new NoSuchAlgorithmException(algorithm);

            try {
                return hash.decode(data);
            } catch (Exception e) {
                throw new HashingException(algorithm, e);
            }
        }
        return null;
    }

    public static void checkPermission(QSummary.Config config, int permissionCode) {
        // Throws the nested SecurityException, which is unchecked, whenever the config denies the
        // permission code.
        if (!config.isUserHasPermission(permissionCode))
            throw new SecurityException("Sorry, you doesn't have permission to edit this field, you should request permission first with permission_code=<" + permissionCode + "> : qcmFile.requestPermission(permission_code)");
    }

    /**
     * Compares the stored hash text with the hash of data computed under the given algorithm. Two
     * empty-or-null strings count as a match without any hashing.
     */
    public static boolean match(String data, String hashed, String algorithm) {
        if (StringUtils.isEmpty(data) && StringUtils.isEmpty(hashed))
            return true;

        byte[] hashedData = hash(algorithm, data);
        // A null hash comes from null data or a null algorithm; against a non-null stored hash,
        // that is a mismatch.
        if (hashedData == null && hashed != null)
            return false;

        try {
            return Objects.equals(hashed, new String(hashedData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch only satisfies the
            // compiler.
            throw sneakyThrow(e);
        }
    }

    /**
     * @param algorithm the algorithm to register.
     * @param encoder   the encoder function
     * @return the old encoder if exists, otherwise will return null
     * @deprecated Please use #registerEncryptor(String, Decoder) instead.
     */
    @Deprecated
    public static Decoder<byte[], DataPasswordPair> putEncryptor(String algorithm, Decoder<byte[], DataPasswordPair> encoder) {
        // Same effect as registerEncryptor, and it also returns the replaced encoder or null.
        return MAP_ENCRYPTOR.put(algorithm, encoder);
    }

    /**
     * @param algorithm the algorithm to register.
     * @param decoder   the decoder function.
     * @return the old decoder if exists, otherwise will return null.
     * @deprecated Please use #registerDecryptor(String, Decoder) instead.
     */
    @Deprecated
    public static Decoder<byte[], DataPasswordPair> putDecryptor(String algorithm, Decoder<byte[], DataPasswordPair> decoder) {
        return MAP_DECRYPTOR.put(algorithm, decoder);
    }

    /**
     * @param algorithm the algorithm to register.
     * @param encoder   the encoder function
     * @return the old encoder if exists, otherwise will return null
     */
    public static Decoder<byte[], byte[]> putHashEncoder(String algorithm, Decoder<byte[], byte[]> encoder) {
        // Adds or replaces a hash algorithm for hash and match; the keys are the same names
        // callers pass as algorithm.
        return MAP_HASH_ENCODER.put(algorithm, encoder);
    }

    /**
     * This allow you to register your custom module to decrypt data
     *
     * @param algorithm the algorithm to register.
     * @param decoder   the decoder function.
     * @see #registerDecryptor(String, Decoder)
     * @see #unregisterDecryptor(String)
     * @see #unregisterEncryptor(String)
     */
    public static Decoder<byte[], DataPasswordPair> registerDecryptor(String algorithm, Decoder<byte[], DataPasswordPair> decoder) {
        // Returns the decryptor previously registered under that name, or null if there was none;
        // a built-in one can be replaced this way.
        return MAP_DECRYPTOR.put(algorithm, decoder);
    }

    /**
     * This allow you to register your custom module to encrypt data
     *
     * @param algorithm the algorithm to register.
     * @param encoder   the encoder function
     * @return the old encoder if exists, otherwise will return null
     * @see #unregisterEncryptor(String)
     */
    public static Decoder<byte[], DataPasswordPair> registerEncryptor(String algorithm, Decoder<byte[], DataPasswordPair> encoder) {
        return MAP_ENCRYPTOR.put(algorithm, encoder);
    }

    /**
     * Allow you to unregister decryptor you have previously registered
     *
     * @param algorithm the algorithm to unregister
     * @return null if the algorithm was not registered otherwise the previously registered decryptor
     */
    public static Decoder<byte[], DataPasswordPair> unregisterDecryptor(String algorithm) {
        return MAP_DECRYPTOR.remove(algorithm);
    }

    public static Decoder<byte[], DataPasswordPair> unregisterEncryptor(String algorithm) {
        // Removing a built-in name, such as the AES one, makes later encrypt calls with it throw
        // NoSuchAlgorithmException.
        return MAP_ENCRYPTOR.remove(algorithm);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast to T into a no-op, so the checked exception is rethrown
        // without being declared. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Unchecked, and it shadows java.lang.SecurityException for code inside this class; every
     * failure type here extends it.
     */
    public static class SecurityException extends RuntimeException {

        public SecurityException(String message) {
            super(message);
        }

        public SecurityException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public static class NoSuchAlgorithmException extends SecurityException {
        public NoSuchAlgorithmException(String algoType) {
            super("Given algorithm : " + algoType + ", is not supported.");
        }
    }

    public static class EncryptionException extends SecurityException {
        public EncryptionException(String algo, Throwable cause) {
            super("Encryption error using given algorithm : " + algo, cause);
        }
    }

    public static class HashingException extends SecurityException {
        /**
         * Callers in this class pass only the algorithm name as the message.
         */
        public HashingException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    public static class IncorrectPasswordException extends SecurityException {
        public IncorrectPasswordException(String password) {
            super("Given password : " + password + ", is not the correct password");
        }
    }

    /**
     * Mutable carrier handed to Decoders; the built-in AES decoders overwrite password in place.
     */
    public static class DataPasswordPair {
        public byte[] data;
        public String password;

        DataPasswordPair(byte[] data, String password) {
            this.data = data;
            this.password = password;
        }
    }
}
