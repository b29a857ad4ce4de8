/*
 * Caches strings, used as package passwords, under a key that a pluggable decoder derives from
 * each package. Each entry is kept both in a preference store and in two in-memory maps, with an
 * optional absolute expiry timestamp stored under the key prefixed with "expiration_time_". Writes
 * go through store(String, ...), which persists or deletes the entry and mirrors it in memory
 * unless the mode is DISABLE. Reads go through getIfFresh, where the mode decides whether memory
 * or the store is consulted first, and an expired entry is deleted from the store and reported as
 * null.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.android.quasatro.core.interfaces.PasswordProvider;
import crypto.ExceptionType;
import app.storage.PreferenceStore;
import app.util2.StringUtils;

public class ExpiringCache implements PasswordProvider<QPackage> {

    /**
     * Sets the read order in getIfFresh. DISABLE reads only the store and also stops store() from
     * touching the in-memory maps, CHECK_FIRST tries memory before the store, and CHECK_SECOND
     * tries the store before memory.
     */
    public enum ExpiryMode {
        DISABLE, CHECK_FIRST, CHECK_SECOND
    }

    PreferenceStore store;
    /**
     * In-memory copies keyed by the decoded key; expirations holds absolute millisecond
     * timestamps, not durations.
     */
    HashMap values = new HashMap();
    HashMap expirations = new HashMap();
    // Uses the package URI as the cache key
    public Decoder defaultDecoder = new Decoder() {
        @Override
        public Object decode(Object adapter) {
            return ((QPackage) adapter).getUriString();
        }
    };

    /**
     * Turns a package into the string key used by every map and store entry; setDecoder restores
     * the default when given null.
     */
    Decoder decoder = defaultDecoder;

    ExpiryMode mode = ExpiryMode.CHECK_FIRST;

    public ExpiringCache(PreferenceStore store) {
        this.store = store;
    }

    /**
     * The cast happens before getIfFresh's try block, so an argument that is not a QPackage throws
     * ClassCastException instead of returning null.
     */
    public String get(Object objKey) {
        return getIfFresh((QPackage) objKey);
    }

    public String getIfFresh(QPackage key) {
        if (key == null) {
            return null;
        }

        // Any exception, including a decoder result that is not a String, is printed and turned
        // into null.
        try {
            String realKey = (String) decoder.decode(key);
            long now = System.currentTimeMillis();
            String value = null;

            if (mode == ExpiryMode.CHECK_FIRST) {
                Long expirationTime = (Long) expirations.get(realKey);
                long ms = now;

                // An in-memory expiry of 1000 with now at 1500 counts as expired; an entry with no
                // in-memory timestamp is never expired here.
                if (expirationTime != null && expirationTime < ms) {
                    store.remove(realKey);
                    store.remove("expiration_time_" + realKey);

                    return null;
                }

                value = (String) values.get(realKey);

                if (StringUtils.isEmpty(value)) {
                    ms = now;
                    // When no timestamp was persisted, the default is now itself, and now < now is
                    // false, so an entry without an expiry never expires.
                    expirationTime = store.getLong("expiration_time_" + realKey, ms);

                    if (expirationTime < ms) {
                        store.remove(realKey);
                        store.remove("expiration_time_" + realKey);

                        return null;
                    }

                    value = store.getString(realKey);
                }


            } else if (mode == ExpiryMode.CHECK_SECOND) {
                long ms = now;
                Long expirationTime = store.getLong("expiration_time_" + realKey, ms);

                if (expirationTime < ms) {
                    store.remove(realKey);
                    store.remove("expiration_time_" + realKey);

                    return null;
                }

                value = store.getString(realKey);

                // An empty persisted value falls back to memory, with the same expiry test applied
                // to the in-memory timestamp.
                if (StringUtils.isEmpty(value)) {
                    expirationTime = (Long) expirations.get(realKey);

                    if (expirationTime != null && expirationTime < now) {
                        store.remove(realKey);
                        store.remove("expiration_time_" + realKey);

                        return null;
                    }

                    value = (String) values.get(realKey);
                }

            } else {
                long ms = now;
                Long expirationTime = store.getLong("expiration_time_" + realKey, ms);

                if (expirationTime < ms) {
                    store.remove(realKey);
                    store.remove("expiration_time_" + realKey);

                    return null;
                }

                value = store.getString(realKey);
            }

            return value;
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Persists the value without an expiry; a timestamp written earlier for the same key is
     * neither overwritten nor removed.
     */
    public String put(QPackage key, String value)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, ExceptionType {
        return putSaved(key, value, true);
    }

    public String putSaved(QPackage key, String value, boolean saved)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, ExceptionType {
        Object realKey = decoder.decode(key);

        return this.store((String) realKey, value, saved, null);
    }

    /**
     * expiration is a duration in milliseconds from now, or null for none; for example, 60000 at
     * time 1000000 stores 1060000. A null key returns null before decoding.
     */
    public String putExpiring(QPackage key, String value, boolean saved, Long expiration)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, ExceptionType {
        if (key == null) {
            return null;
        }

        Object realKey = decoder.decode(key);

        return this.store((String) realKey, value, saved, expiration);
    }

    /**
     * An empty key or value returns null and changes nothing. Otherwise this returns the previous
     * value: the persisted one when saved is true, falling back to the previous in-memory one when
     * none was persisted or saved is false, as long as the mode is not DISABLE.
     */
    public String store(String key, String value, boolean saved, Long expiration) {
        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            Long expirationTime = null;
            String key2 = null;

            if (expiration != null) {
                expirationTime = System.currentTimeMillis() + expiration;
            }

            key2 = "expiration_time_" + key;
            String old = null;
            if (saved == true) {
                old = this.store.getString(key);
                this.store.putString(key, value);

                if (expirationTime != null) {
                    this.store.putLong(key2, expirationTime);
                }
            } else {
                // With saved false, any persisted value and timestamp are deleted, so the entry
                // then lives only in this object's maps.
                this.store.remove(key);
                this.store.remove(key2);
            }

            if (mode != ExpiryMode.DISABLE) {
                if (expirationTime != null) {
                    this.expirations.put(key, expirationTime);
                }

                String old2 = (String) this.values.put(key, value);
                if (old == null) {
                    old = old2;
                }
            }

            return old;
        } else {
            return null;
        }
    }

    /**
     * Touches the persisted value and the in-memory maps, not the persisted timestamp. Reports
     * whether the key existed beforehand.
     */
    public boolean remove(String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        } else {
            boolean removed = this.store.contains(key);
            this.store.remove(key);
            this.values.remove(key);
            this.expirations.remove(key);
            return removed;
        }
    }

    public void setMode(ExpiryMode mode) {
        this.mode = mode;
    }

    public void setDecoder(Decoder decoder) {
        if (decoder == null) {
            decoder = defaultDecoder;
        }

        this.decoder = decoder;
    }

    /**
     * The password kept for the package, or null when none is kept or it expired.
     */
    public String getPassword(QPackage qPackage) {
        return getIfFresh(qPackage);
    }

    /**
     * Persists the value with no expiry through put, returning the previous value, or null on any
     * failure.
     */
    public String remember(QPackage qPackage, String password) {
        return store(qPackage, password);
    }

    /**
     * Takes the already decoded key, such as the URI string under the default decoder, not a
     * package.
     */
    public boolean forget(String key) {
        return remove(key);
    }

    public boolean clear(String key) {
        return remove(key);
    }

    /**
     * Swallows every exception from put, printing it and returning null.
     */
    public String store(QPackage qPackage, String value) {
        try {
            return put(qPackage, value);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }
}
