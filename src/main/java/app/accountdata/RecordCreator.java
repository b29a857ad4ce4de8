/*
 * Rebuilds a RecordData from a parcel by walking its safe-parcel fields up to the end offset given
 * by the header: 1 version, 2 a long count, 3 an entity name, 4 a type, 5 a target and 6 a central
 * name. Unknown ids are skipped and fields that never appear stay 0 or null.
 */
package app.accountdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RecordCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;long count = 0;
        int type = 0;int target = 0;
        String entityName = null; String centralName = null;

        while(parcel.dataPosition() < validate) {
            int valueContent = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(valueContent)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, valueContent);
                    break;
                case 2:
                    // Field 2 must be written as a long, since readLong expects an eight-byte
                    // payload.
                    count = SafeParcelReader.readLong(parcel, valueContent);
                    break;
                case 3:
                    entityName = SafeParcelReader.createString(parcel, valueContent);
                    break;
                case 4:
                    type = SafeParcelReader.readInt(parcel, valueContent);
                    break;
                case 5:
                    target = SafeParcelReader.readInt(parcel, valueContent);
                    break;
                case 6:
                    centralName = SafeParcelReader.createString(parcel, valueContent);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, valueContent);
            }
        }

        // Rejects the parcel if reading did not end exactly at the declared end offset.
        SafeParcelReader.ensureAtEnd(parcel, validate);
        return new RecordData(version, count, entityName, type, target, centralName);
    }

    public final Object[] newArray(int size) {
        return new RecordData[size];
    }
}
