/*
 * Rebuilds a PendingIntentHolder from a Parcel by reading entries while the data position is below
 * N. Id 1 is read with PendingIntent.CREATOR, and every other id goes to b_2.L.
 */
package auth.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import w3.b_2;

public final class PendingIntentCreator implements Parcelable.Creator<PendingIntentHolder> {
    @Override
    public final PendingIntentHolder createFromParcel(Parcel parcel) {
        int N = b_2.M(parcel);
        // Stays null when id 1 is absent, so the holder can receive a null intent.
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < N) {
            int i = b_2.D(parcel);
            switch (b_2.w(i)) {
                case 1:
                    pendingIntent = b_2.p(parcel, i, PendingIntent.CREATOR);
                    break;
                default:
                    b_2.L(parcel, i);
                    break;
            }
        }

        b_2.v(parcel, N);
        return new PendingIntentHolder(pendingIntent);
    }

    @Override
    public final PendingIntentHolder[] newArray(int i) {
        return new PendingIntentHolder[i];
    }
}
