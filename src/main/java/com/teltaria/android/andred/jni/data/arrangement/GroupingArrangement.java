/*
 * Arrangement that bundles other arrangements into one array and parcels them as a nested list, so
 * each element restores its own subclass. writeToParcel emits the type, an element count, then the
 * array, and the Parcel constructor reads them back in that order.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.ArrangementType;

public class GroupingArrangement extends Arrangement implements Parcelable {


    /**
    * a container for grouped arrangements 
    */
    public Arrangement[] arrangements;

    public GroupingArrangement()
    {
    }

    public GroupingArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        int arrangementCount = in.readInt();
        // The typed array is sized from the written count; if the parcel holds fewer elements the
        // remaining slots stay null, e.g. count 3 with 2 parcelled elements leaves arrangements[2]
        // null.
        arrangements = new Arrangement[arrangementCount];
        // the parcel yields a Parcelable[], so the elements are copied into the typed array
        Parcelable[] parcelables = in.readParcelableArray(Arrangement.class.getClassLoader());
        if (parcelables != null) {
            System.arraycopy(parcelables, 0, arrangements, 0, Math.min(parcelables.length, arrangementCount));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        // arrangements must be non-null here, since its length is written before the array itself.
        out.writeInt(arrangements.length);
        out.writeParcelableArray(arrangements, flags);
    }

    public static final Parcelable.Creator<GroupingArrangement> CREATOR = new Parcelable.Creator<GroupingArrangement>() {

        @Override
        public GroupingArrangement createFromParcel(Parcel in) {
            return new GroupingArrangement(in);
        }

        @Override
        public GroupingArrangement[] newArray(int size) {
            return new GroupingArrangement[size];
        }
    };

}
