/*
 * Describes a sort range: an arrangement id, a data type id, a property name, the sort direction,
 * and a Bundle of condition values. It is parcelled in declaration order, and EndSessionParam
 * holds arrays of these objects.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SortListRange extends ActionParam {

    public static final String LOWER_VALUE = "lowerValue";
    public static final String UPPER_VALUE = "upperValue";

    public String arrangementId;
    public String dataTypeId;
    public String propName;
    public boolean isAscending;

    // 各条件の値
    public Bundle values;

    public SortListRange(){}

    /**
     * Reads in the write order: three strings, the direction as an int, then the Bundle.
     */
    public SortListRange(Parcel in) {
        arrangementId = in.readString();
        dataTypeId = in.readString();
        propName = in.readString();
        // The direction travels as an int; any non-zero value reads back as true, and
        // writeToParcel writes only 1 or 0.
        isAscending = in.readInt() == 0 ? false: true;
        values = in.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(arrangementId);
        dest.writeString(dataTypeId);
        dest.writeString(propName);
        dest.writeInt(isAscending?1:0);
        // writeBundle accepts a null Bundle, and readBundle then returns null, so values can be
        // null after a round trip.
        dest.writeBundle(values);
    }

    public static final Parcelable.Creator<SortListRange> CREATOR =
        new Parcelable.Creator<SortListRange>() {
        public SortListRange createFromParcel(Parcel in) {
            return new SortListRange(in);
        }

        public SortListRange[] newArray(int size) {
            return new SortListRange[size];
        }
    };
}
