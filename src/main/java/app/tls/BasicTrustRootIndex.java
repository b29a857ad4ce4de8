/*
 * Indexes trusted CA certificates by subject name for OkHttp's TrustRootIndex and finds the one
 * that signed a given certificate. The constructor groups certificates into insertion-ordered sets
 * keyed by subject principal; findByIssuerAndSignature looks up the set for the certificate's
 * issuer and returns the first candidate whose public key verifies its signature, or null.
 * Equality and hash code follow the map contents.
 */
package app.tls;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
    /**
     * Insertion-ordered, so candidates sharing a subject are tried in the order given; a
     * certificate passed twice is kept once, by its equals.
     */
    private final Map certsBySubject = new LinkedHashMap();

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        // The Intrinsics checks throw on a null argument or a null subject principal.
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        for (X509Certificate caCert : caCerts) {
            X500Principal x500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(x500Principal, "caCert.subjectX500Principal");
            Object obj = this.certsBySubject.get(x500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                this.certsBySubject.put(x500Principal, obj);
            }
            ((Set) obj).add(caCert);
        }
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        Set certs = (Set) this.certsBySubject.get(cert.getIssuerX500Principal());
        Object next = null;
        if (certs == null) {
            return null;
        }
        Iterator it = certs.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object obj = it.next();
            X509Certificate candidate = (X509Certificate) obj;
            try {
                // verify throws when this key did not make the signature, so a throw just moves on
                // to the next candidate.
                cert.verify(candidate.getPublicKey());
                next = obj;
                break;
            } catch (Exception e) {
                // not signed by this candidate; try the next one
            }
        }
        X509Certificate x509Certificate = (X509Certificate) next;
        if (x509Certificate != null) {
            return x509Certificate;
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other != this) {
            return other instanceof BasicTrustRootIndex && Intrinsics.areEqual(((BasicTrustRootIndex) other).certsBySubject, this.certsBySubject);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.certsBySubject.hashCode();
    }
}
