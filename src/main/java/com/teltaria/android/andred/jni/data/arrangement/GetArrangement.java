/*
 * Arrangement tagged with type code 4 that names one record by Luid plus a retrieval mode, and
 * round-trips them through a Parcel in the fixed order type, luid, mode.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementType;

public class GetArrangement extends Arrangement implements Parcelable {

    /**
    * the Luid of the data record whose content shall be retrieved
    */
    public Luid luid;
    /**
    * specifies how the common flag shall be handled for the retrieved data record
    */
    public ArrangementMode retrievalMode;

    public GetArrangement()
    {
        super(new ArrangementType(4));
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side alone would
     * misassign luid and mode. The type is restored from the parcel, not reset to 4.
     */
    public GetArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        luid = in.readParcelable(Luid.class.getClassLoader());
        retrievalMode = in.readParcelable(ArrangementMode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable stores each field with its class marker, so a null luid or mode is written
     * as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeParcelable(luid, flags);
        out.writeParcelable(retrievalMode, flags);
    }

    public static final Parcelable.Creator<GetArrangement> CREATOR = new Parcelable.Creator<GetArrangement>() {

        @Override
        public GetArrangement createFromParcel(Parcel in) {
            return new GetArrangement(in);
        }

        @Override
        public GetArrangement[] newArray(int size) {
            return new GetArrangement[size];
        }
    };
    
}
