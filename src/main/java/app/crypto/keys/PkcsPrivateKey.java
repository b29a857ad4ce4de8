/*
 * Holds a private key decoded from its encoded key info. The constructor keeps the algorithm id
 * and the parsed key parameters, and the other methods read only these two fields. Equality and
 * hashing use the algorithm code and key data, while getEncoded rebuilds the encoded form from
 * both fields.
 */
package app.crypto.keys;

import encoding.AlgorithmId;

import java.io.IOException;
import java.security.PrivateKey;

public class PkcsPrivateKey implements PrivateKey {
    private transient AlgorithmId algorithmId;
    private transient params.PrivateKeyParams keyParams;

    public PkcsPrivateKey(pkcs.EncodedPrivateKey keyInfo) throws IOException {
        load(keyInfo);
    }

    private void load(pkcs.EncodedPrivateKey keyInfo) throws IOException {
        algorithmId = keyInfo.getAlgorithmId();
        // The parser's result is cast, so a parser returning another type fails here with
        // ClassCastException.
        this.keyParams = (params.PrivateKeyParams) factory.PrivateKeyParser.parse(keyInfo);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PkcsPrivateKey) {
            PkcsPrivateKey other = (PkcsPrivateKey) obj;
            // Keys match only when both the algorithm code and the key data bytes match; the
            // stored algorithm id takes no part.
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
            // An IOException from encoding is swallowed and reported as a null result.
            return factory.PrivateKeyEncoder.encode(keyParams, algorithmId).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public int hashCode() {
        return keyParams.getAlgorithmCode() + (util.ArrayCompare.hash(keyParams.getKeyData()) * 37);
    }
}
