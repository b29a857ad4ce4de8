/*
 * Saves and reads per-package passwords in a Preferences store, turning each package into a key
 * with a replaceable decoder that defaults to the package's URI string. The package-keyed put and
 * remove decode the key and delegate to their string-keyed versions.
 */
package com.solrozo.qcm.utils;

import com.android.quasatro.core.interfaces.PasswordProvider;
import com.android.quasatro.core.memories.Preferences;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.TextUtils;

public class PreferencePasswordProvider implements PasswordProvider<QPackage> {

    Preferences preferences;
    /**
     * Declared as an instance field, so each provider holds its own default, which setKeyDecoder
     * falls back to.
     */
    public Decoder<String, QPackage> DEFAULT_KEY_DECODER = new Decoder<String, QPackage>() {
        @Override
        public String decode(QPackage obj) {
            return obj.getUriString();
        }
    };
    Decoder<String, QPackage> keyDecoder = DEFAULT_KEY_DECODER;

    public PreferencePasswordProvider(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getPassword(QPackage qPackage) {
        if (qPackage == null)
            return null;
        // Any failure while decoding or loading is printed and reported as null, the same as a
        // missing password.
        try {
            String key = keyDecoder.decode(qPackage);
            return preferences.load(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String put(QPackage key, String password) throws Exception {
        if (key == null)
            return null;

        // Unlike remove, this lets decoder exceptions reach the caller.
        return put(keyDecoder.decode(key), password);
    }


    public boolean remove(QPackage qPackage) {
        if (qPackage == null)
            return false;

        try {
            return remove(keyDecoder.decode(qPackage));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean remove(String packageUri) {
        if (TextUtils.isEmpty(packageUri))
            return false;

        // Read before clearing so the result tells whether an entry existed.
        boolean v = preferences.contain(packageUri);

        preferences.clear(packageUri);
        return v;
    }

    public String put(String packageUri, String password) throws Exception {
        // An empty key or password is refused and nothing is stored; otherwise the previous
        // password, or null, is returned.
        if (TextUtils.isEmpty(packageUri) || TextUtils.isEmpty(password))
            return null;
        String old = preferences.load(packageUri);
        preferences.save(packageUri, password);
        return old;
    }

    public void setKeyDecoder(Decoder<String, QPackage> keyDecoder) {
        // Passing null restores the URI-based default.
        this.keyDecoder = keyDecoder != null ? keyDecoder : DEFAULT_KEY_DECODER;
    }
}
