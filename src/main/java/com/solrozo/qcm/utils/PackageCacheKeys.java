/*
 * Expiring cache for per-package strings that encrypts values on store and decrypts them on read.
 * The cipher key is the app instance id, or a fixed fallback text when that id is empty. A decoder
 * turns packages into cache keys by joining the summary id and the code version. Reads accept only
 * QPackage keys, while writes take the already-built string key.
 */
package com.solrozo.qcm.utils;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import app.storage.PreferenceStore;

import crypto.CipherUtils;

import app.util2.StringUtils;

public class PackageCacheKeys extends ExpiringCache {
    String key;

    public PackageCacheKeys(PreferenceStore store) {
        super(store);
        key = QcmMaker.getInstanceId();
        if (StringUtils.isEmpty(key))
            key = "without-real-secure";

        setDecoder(new Decoder() {
            public String toKey(QPackage qp) {
                QSummary summary = qp.getSummary();
                // For example, id abc with code version 3 gives abc_3.
                return summary.getId() + "_" + summary.getConfig().getCodeVersion();
            }

            @Override
            public Object decode(Object a) {
                return toKey((QPackage) a);
            }
        });
    }

    /**
     * Builds a new cipher helper with key size 50 and the fixed secret on every encrypt and
     * decrypt.
     */
    private static final CipherUtils createCipherConfig() {
        CipherUtils utils = new CipherUtils();
        utils.setKeySize(50).setSecret("YOUR_CIPHER_SECRET");
        return utils;
    }

    @Override
    public String get(Object key) {
        // The cast means a key that is not a QPackage throws ClassCastException.
        return getIfFresh((QPackage) key);
    }

    /**
     * The parent's value, stored encrypted by store, is decrypted before it is returned. Empty
     * values, or a failed decryption, return the parent's value unchanged.
     */
    @Override
    public String getIfFresh(QPackage realKey) {
        String value = super.getIfFresh(realKey);
        try {
            if (!StringUtils.isEmpty(key))
                if (!StringUtils.isEmpty(value))
                    value = createCipherConfig().decrypt(value, key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public String store(String realKey, String value, boolean readable, Long expire) {
        // Encrypts only while key is non-empty; the stored text is what getIfFresh later decrypts
        // with the same key.
        String data = !StringUtils.isEmpty(key) ? createCipherConfig().encryptForStore(value, key) : value;
        return super.store(realKey, data, readable, expire);
    }
}
