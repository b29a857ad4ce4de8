/*
 * A mutable box around one value that can travel in a Parcel: writeToParcel stores the value's
 * class and its JSON from JsonMapper, and the Parcel constructor reads them back in the same order
 * to rebuild an instance of that class. A null value round-trips as an empty holder. Static
 * helpers compare and test holders, and EMPTY is a shared holder whose setters throw.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import json.JsonMapper;

import java.util.Objects;

public class ParcelableHolder<T> implements Parcelable {
    T v;

    public ParcelableHolder() {
        this((T) null);
    }

    public ParcelableHolder(T v) {
        this.v = v;
    }

    protected ParcelableHolder(Parcel in) {
        // A parcel with no data leaves v null. So does the null class and string that
        // writeToParcel writes for a null value.
        if (in != null && in.dataSize() > 0) {
            JsonMapper jsonMapper = new JsonMapper();
            // Read order must mirror writeToParcel: the class first, then the JSON.
            Class clazz = (Class) in.readSerializable();
            String json = in.readString();
            if (clazz != null) {
                this.v = (T) jsonMapper.fromJson(json, clazz);
            }
        }
    }

    public static final Creator<ParcelableHolder> CREATOR = new Creator<ParcelableHolder>() {
        @Override
        public ParcelableHolder createFromParcel(Parcel in) {
            return new ParcelableHolder(in);
        }

        @Override
        public ParcelableHolder[] newArray(int size) {
            return new ParcelableHolder[size];
        }
    };


    /**
     * ParcelableHolder does not override equals, so the first test is identity or both null;
     * otherwise two holders match when their wrapped values are equal.
     */
    public static boolean valuesEqual(ParcelableHolder ph1, ParcelableHolder ph2) {
        return Objects.equals(ph1, ph2) || (ph1 != null && ph2 != null && Objects.equals(ph1.v, ph2.v));
    }

    public static boolean isNullOrEmpty(ParcelableHolder ph) {
        return ph == null || ph.isEmpty();
    }

    public T getValue() {
        return v != null ? v : null;
    }

    public Object getValueOfType(Class clazz) {
        return clazz != null && v != null && clazz.isAssignableFrom(v.getClass()) ? getValue() : null;
    }

    /**
     * A null clazz with a non-null value throws inside the try and yields defaultValue.
     */
    public Object getValueOfTypeOr(Class clazz, Object defaultValue) {
        try {
            return v != null && clazz.isAssignableFrom(v.getClass()) ? getValue() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isInstanceOf(Class clazz) {
        return v != null && clazz != null && clazz.isAssignableFrom(v.getClass());
    }

    public boolean isEmpty() {
        return v == null;
    }

    public T get() {
        return getValue();
    }

    public T set(T v) {
        return setValue(v);
    }

    public T setValue(T v) {
        return this.v = v;
    }

    @Override
    public String toString() {
        // Returns null, not the text null, for an empty holder.
        return v != null ? v.toString() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null value writes a null class and a null string, and the reading constructor
        // depends on that.
        JsonMapper jsonMapper = new JsonMapper();
        dest.writeSerializable(v != null ? v.getClass() : null);
        dest.writeString(v != null ? jsonMapper.toJson(v) : null);
    }

    /**
     * set delegates to setValue, so both throw here; the getters still work and report an empty
     * value.
     */
    public static final ParcelableHolder EMPTY = new ParcelableHolder(){
        @Override
        public Object setValue(Object v) {
            throw new UnsupportedOperationException("Yu can't set any value to an already NULL instance");
        }
    };
}
