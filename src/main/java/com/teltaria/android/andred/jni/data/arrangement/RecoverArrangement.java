/*
 * Arrangement holding only a retrieval mode, parcelled after the inherited type tag; it is
 * Parcelable through its Arrangement superclass.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementType;

public class RecoverArrangement extends Arrangement {


    /**
    * specifies how the common flag shall be handled for the retrieved data record
    */
    public ArrangementMode retrievalMode;

    /**
     * Sets no type code, so type remains null until the caller assigns it or a parcel supplies it.
     */
    public RecoverArrangement()
    {
    }

    public RecoverArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        retrievalMode = in.readParcelable(ArrangementMode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null type or mode is written as a null entry and read back as null by the Parcel
        // constructor, which reads them in this same order.
        out.writeParcelable(type, flags);
        out.writeParcelable(retrievalMode, flags);
    }

    public static final Parcelable.Creator<RecoverArrangement> CREATOR = new Parcelable.Creator<RecoverArrangement>() {

        @Override
        public RecoverArrangement createFromParcel(Parcel in) {
            return new RecoverArrangement(in);
        }

        @Override
        public RecoverArrangement[] newArray(int size) {
            return new RecoverArrangement[size];
        }
    };
}
