/*
 * Holds a public key decoded from its encoded key info, keeping only the parsed key parameters.
 * Equality and hashing use the algorithm code and key data, and getEncoded rebuilds the encoded
 * form from those parameters alone.
 */
package app.crypto.keys;

import factory.PublicKeyEncoder;

import java.io.IOException;
import java.security.PublicKey;

public class X509PublicKey implements PublicKey {
    private transient params.PublicKeyParams keyParams;


    public X509PublicKey(x509.EncodedPublicKey keyInfo) throws IOException {
        load(keyInfo);
    }

    private void load(x509.EncodedPublicKey keyInfo) throws IOException {

        this.keyParams = (params.PublicKeyParams) factory.PublicKeyParser.parse(keyInfo);

    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof X509PublicKey) {
            X509PublicKey other = (X509PublicKey) obj;
            if (keyParams.getAlgorithmCode() != other.keyParams.getAlgorithmCode() ||
                    !util.ArrayCompare.equal(keyParams.getKeyData(), other.keyParams.getKeyData())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final String getAlgorithm() {
        return params.AlgorithmNames.nameOf(this.keyParams.getAlgorithmCode());
    }

    public byte[] getEncoded() {
        try {
            // An encoding failure yields null instead of an exception.
            return PublicKeyEncoder.encode(this.keyParams).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    public String getFormat() {
        return "X.509";
    }

    public int hashCode() {
        // The hash is the algorithm code plus 37 times the key data hash, in wrapping int
        // arithmetic; for code 2 and data hash 5 it gives 2 + 185 = 187.
        return this.keyParams.getAlgorithmCode() + (util.ArrayCompare.hash(this.keyParams.getKeyData()) * 37);
    }
}
