package crypto;

/**
 * Text encryption salted with a name (an application package name...).
 */
public class StringCipher {
    final CipherUtils cipher;

    public StringCipher(String salt) {
        this.cipher = new CipherUtils(salt).setRounds(1000);
    }

    public String encrypt(String text, String key) {
        return cipher.encrypt(text, key);
    }

    public String decrypt(String text, String key) {
        return cipher.decrypt(text, key);
    }
}
