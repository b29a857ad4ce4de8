/*
 * Rebuilds an AccountRequest from a parcel by reading fields until the end offset taken from the
 * object header, matching each field id to the one AccountRequest.writeToParcel used. Unknown ids
 * are skipped, and fields that never appear keep 0 or null.
 */
package app.accountdata;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        int version = 0;
        int item = 0;
        String name = null;
        Account account = null;

        int start = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < start) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    item = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    name = SafeParcelReader.createString(parcel, header);
                    // continue and break behave the same here because the switch is the loop's
                    // last statement.
                    continue;
                case 4:
                    account = (Account)(SafeParcelReader.createParcelable(parcel, header, (Parcelable.Creator)(Account.CREATOR)));
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails if the reads did not stop exactly at the end offset, so a malformed length is
        // rejected rather than returning partial data.
        SafeParcelReader.ensureAtEnd(parcel, start);
        // A missing account is rebuilt from the name by the constructor.
        return new AccountRequest(version, item, name, account);
    }

    public final Object[] newArray(int size) {
        return new AccountRequest[size];
    }
}
