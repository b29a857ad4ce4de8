/*
 * Rebuilds a TokenPair from a Parcel. While the data position is below N, id 1 goes to the token,
 * id 2 to the secret, and any other id to b_2.L.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import w3.b_2;

public final class TokenPairCreator implements Parcelable.Creator<TokenPair> {
    @Override
    public final TokenPair createFromParcel(Parcel parcel) {
        int N = b_2.M(parcel);
        // Both stay null when their id is missing, so a pair can come back half or fully empty.
        String token = null;
        String secret = null;
        while (parcel.dataPosition() < N) {
            int i = b_2.D(parcel);
            switch (b_2.w(i)) {
                case 1:
                    token = b_2.q(parcel, i);
                    break;
                case 2:
                    secret = b_2.q(parcel, i);
                    break;
                default:
                    b_2.L(parcel, i);
                    break;
            }
        }

        b_2.v(parcel, N);
        return new TokenPair(token, secret);
    }

    @Override
    public final TokenPair[] newArray(int i) {
        return new TokenPair[i];
    }
}
