/*
 * Three ints (a total count and start and end indexes) parcelled in declaration order. No range
 * check is made between the values.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SortListInfo extends ActionParam {

    public int totalCount;
    public int startIndex;
    public int endIndex;

    public SortListInfo(){}

    /**
     * Reads in the order totalCount, startIndex, endIndex, matching writeToParcel.
     */
    public SortListInfo(Parcel in) {
        this.totalCount = in.readInt();
        this.startIndex = in.readInt();
        this.endIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalCount);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.endIndex);
    }

    public static final Parcelable.Creator<SortListInfo> CREATOR =
        new Parcelable.Creator<SortListInfo>() {
            public SortListInfo createFromParcel(Parcel in) {
                return new SortListInfo(in);
            }

            public SortListInfo[] newArray(int size) {
                return new SortListInfo[size];
            }
        };
}
