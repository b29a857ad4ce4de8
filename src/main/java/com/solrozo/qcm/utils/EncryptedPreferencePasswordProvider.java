/*
 * Stores package passwords through PreferencePasswordProvider but AES-encrypts each value on put
 * and decrypts it on getPassword. The key is the app instance id, or a fixed fallback string when
 * that id is empty. The key decoder turns a package into its summary id joined to its code
 * version; for example, id "q1" with code version 3 gives "q1_3".
 */
package com.solrozo.qcm.utils;

import com.android.quasatro.core.memories.Preferences;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import istat.android.base.security.AES;
import istat.android.base.tools.TextUtils;

/**
 * Encrypt password value
 */
public class EncryptedPreferencePasswordProvider extends PreferencePasswordProvider {

    String encryptionKey;


    public EncryptedPreferencePasswordProvider(Preferences preferences) {
        super(preferences);
        encryptionKey = QcmMaker.getInstanceId();
        if (TextUtils.isEmpty(encryptionKey))
            encryptionKey = "without-real-secure";
        setKeyDecoder(new Decoder<String, QPackage>() {
            @Override
            public String decode(QPackage qPackage) {
                QSummary summary = qPackage.getSummary();
                return summary.getId() + "_" + summary.getConfig().getCodeVersion();
            }
        });
    }

    @Override
    public String put(String key, String valResult) throws Exception {
        String result = !TextUtils.isEmpty(encryptionKey) ? getAES().encrypt(valResult, encryptionKey) : valResult;
        return super.put(key, result);
    }

    @Override
    public String getPassword(QPackage container) {
        final String result = super.getPassword(container);
        try {
            // If decryption throws, the stored value is returned as read.
            return !TextUtils.isEmpty(encryptionKey) ? getAES().decrypt(result, encryptionKey) : result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new AES helper per call with 50 iterations and a fixed salt, so put and getPassword
     * use the same settings.
     */
    private static final AES getAES() {
        AES aes = new AES();
        aes.setIterations(50).setSalt("quasatro-android-app");
        return aes;
    }
}
