/*
 * Rebuilds an AccountResult from a Parcel. The loop reads entries while the data position is below
 * N and switches on b_2.w(i). Id 1 becomes the TokenPair, id 2 the account name and id 3 the
 * status code, and any other id is passed to b_2.L.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import w3.b_2;

public final class AccountResultCreator implements Parcelable.Creator<AccountResult> {
    @Override
    public final AccountResult createFromParcel(Parcel parcel) {
        int N = b_2.M(parcel);
        TokenPair tokenPair = null;
        String accountName = null;
        // An id missing from the parcel keeps its default, which is 0 here and null for the other
        // two.
        int statusCode = 0;
        while (parcel.dataPosition() < N) {
            int i = b_2.D(parcel);
            switch (b_2.w(i)) {
                case 1:
                    tokenPair = b_2.p(parcel, i, TokenPair.CREATOR);
                    break;
                case 2:
                    accountName = b_2.q(parcel, i);
                    break;
                case 3:
                    statusCode = b_2.F(parcel, i);
                    break;
                default:
                    b_2.L(parcel, i);
                    break;
            }
        }

        b_2.v(parcel, N);
        return new AccountResult(tokenPair, accountName, statusCode);
    }

    @Override
    public final AccountResult[] newArray(int i) {
        return new AccountResult[i];
    }
}
