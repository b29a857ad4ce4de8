/*
 * Declares a chain-cleaning operation and, through its Companion, obtains OkHttp's own
 * CertificateChainCleaner for a trust manager from the active Platform.
 */
package app.tls;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.platform.Platform;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
    public static final Companion Companion = new Companion(null);

    public abstract List clean(List list, String str);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public entry to the private constructor; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final okhttp3.internal.tls.CertificateChainCleaner forTrustManager(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            // Returns OkHttp's cleaner type, not this class, chosen by whichever Platform is
            // current.
            return Platform.Companion.get().buildCertificateChainCleaner(trustManager);
        }
    }
}
