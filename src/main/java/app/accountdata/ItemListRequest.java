/*
 * Holds a version and a list of items and writes them as a safe parcel, the version as field 1 and
 * the list as typed field 2, for ItemListCreator to read back.
 */
package app.accountdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public class ItemListRequest extends AbstractSafeParcelable{
    final int version;
    final List items;

    ItemListRequest(int version, List items){
        this.version = version;
        // A null list is rejected here, so writeToParcel always has a list to write.
        this.items = Preconditions.checkNotNull(items);
    }

    public static final Parcelable.Creator<ItemListRequest> CREATOR = (Parcelable.Creator<ItemListRequest>)new ItemListCreator();
    @Override
    public void writeToParcel(Parcel out, int flags) {
        final int parcelStart = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeTypedList(out, 2, items, false);
        SafeParcelWriter.finishObjectHeader(out, parcelStart);
    }
}
