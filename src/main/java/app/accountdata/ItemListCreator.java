/*
 * Rebuilds an ItemListRequest from a parcel: field 1 is the version, field 2 a typed list of
 * RecordData created through RecordData.CREATOR, and unknown fields are skipped until the end
 * offset from the header.
 */
package app.accountdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        ArrayList record = null;int version = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 2:
                    record = SafeParcelReader.createTypedList(parcel, header, RecordData.CREATOR);
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // When field 2 is absent, record stays null and the ItemListRequest constructor's
        // checkNotNull throws instead of returning a request.
        return new ItemListRequest(version, record);
    }

    public final Object[] newArray(int size) {
        return new ItemListRequest[size];
    }
}
