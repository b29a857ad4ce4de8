/*
 * Serves as a key whose instances all count as equal: equals accepts any ClientKey, and hashCode
 * depends only on the class.
 */
package auth.parcel;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.internal.Objects;

public final class ClientKey implements a_2.d_2 {

    @Override
    public final boolean equals(Object o) {
        return o instanceof ClientKey;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(ClientKey.class);
    }
}
