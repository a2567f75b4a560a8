/*
 * Arrangement tagged with type code 5 that carries a Luid and a transmission mode, and round-trips
 * them through a Parcel in the order type, luid, mode.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementType;

public class PutArrangement extends Arrangement implements Parcelable {

    /**
    * identifies the temporary identifier
    */
    public Luid luid;
    /**
    * specifies how the common flag shall be handled for the retrieved data record
    */
    public ArrangementMode transmissionMode;

    public PutArrangement()
    {
        super(new ArrangementType(5));
    }

    /**
     * The implicit call to the protected base constructor leaves type unset, so it is taken from
     * the parcel rather than defaulting to 5; the read order must mirror writeToParcel.
     */
    public PutArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        luid = in.readParcelable(Luid.class.getClassLoader());
        transmissionMode = in.readParcelable(ArrangementMode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeParcelable(luid, flags);
        // transmissionMode is written last and read last; a field added here must be added at the
        // same position in the Parcel constructor.
        out.writeParcelable(transmissionMode, flags);
    }

    public static final Parcelable.Creator<PutArrangement> CREATOR = new Parcelable.Creator<PutArrangement>() {

        @Override
        public PutArrangement createFromParcel(Parcel in) {
            return new PutArrangement(in);
        }

        @Override
        public PutArrangement[] newArray(int size) {
            return new PutArrangement[size];
        }
    };
    
}
