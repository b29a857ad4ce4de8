/*
 * Rebuilds a ProfileData from a Parcel by reading entries while the data position is below N and
 * switching on b_2.w(i). Ids 1 to 4 and 6 to 8 are strings, id 5 is a Uri read with Uri.CREATOR
 * and id 9 is a ProfileExtra read with its CREATOR. Any other id goes to b_2.L.
 */
package auth.parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import profile.ProfileExtra;
import w3.b_2;

public final class ProfileDataCreator implements Parcelable.Creator<ProfileData> {
    @Override
    public final ProfileData createFromParcel(Parcel parcel) {
        int N = b_2.M(parcel);
        // Every value starts null and stays null when its id is absent. For example, a parcel
        // holding only ids 1 and 6 yields a ProfileData with just the id and locale set.
        String id = null;
        String displayName = null;
        String name = null;
        String familyName = null;
        Uri photoUri = null;
        String locale = null;
        String languageCode = null;
        String regionCode = null;
        ProfileExtra userForRecordingSession = null;
        while (parcel.dataPosition() < N) {
            int i = b_2.D(parcel);
            switch (b_2.w(i)) {
                case 1:
                    id = b_2.q(parcel, i);
                    break;
                case 2:
                    displayName = b_2.q(parcel, i);
                    break;
                case 3:
                    name = b_2.q(parcel, i);
                    break;
                case 4:
                    familyName = b_2.q(parcel, i);
                    break;
                case 5:
                    photoUri = b_2.p(parcel, i, Uri.CREATOR);
                    break;
                case 6:
                    locale = b_2.q(parcel, i);
                    break;
                case 7:
                    languageCode = b_2.q(parcel, i);
                    break;
                case 8:
                    regionCode = b_2.q(parcel, i);
                    break;
                case 9:
                    userForRecordingSession = b_2.p(parcel, i, ProfileExtra.CREATOR);
                    break;
                default:
                    b_2.L(parcel, i);
                    break;
            }
        }

        b_2.v(parcel, N);
        // Arguments follow id order 1 to 9, and this order has to match the parameter order of the
        // ProfileData constructor.
        return new ProfileData(id, displayName, name, familyName, photoUri, locale, languageCode, regionCode, userForRecordingSession);
    }

    @Override
    public final ProfileData[] newArray(int i) {
        return new ProfileData[i];
    }
}
