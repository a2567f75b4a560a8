package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementType;

/**
 * Parcel layout is type, sourceLuid, sourceStoreId, targetLuid, retrievalMode. The int sits
 * between the two Luids, so moving any line shifts every later field.
 */
public class CopyArrangement extends Arrangement implements Parcelable {

    /**
    * the Luid of the data record that shall be copied
    */
    public Luid sourceLuid;
    /**
    * the handle of the store from which the data record defined in "source" shall be retrieved
    */
    public int sourceStoreId;
    /**
    * the Luid of the data record that shall be created
    */
    public Luid targetLuid;
    /**
    * specifies how the common flag shall be handled for the retrieved data record
    */
    public ArrangementMode retrievalMode;

    /**
     * type stays unset until assigned or read from a parcel.
     */
    public CopyArrangement()
    {
    }

    public CopyArrangement(Parcel in)
    {
        // Same order as writeToParcel. sourceStoreId is a bare int with no presence marker, so it
        // takes whatever int sits at that position.
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        sourceLuid = in.readParcelable(Luid.class.getClassLoader());
        sourceStoreId = in.readInt();
        targetLuid = in.readParcelable(Luid.class.getClassLoader());
        retrievalMode = in.readParcelable(ArrangementMode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeParcelable(sourceLuid, flags);
        out.writeInt(sourceStoreId);
        out.writeParcelable(targetLuid, flags);
        out.writeParcelable(retrievalMode, flags);
    }

    public static final Parcelable.Creator<CopyArrangement> CREATOR = new Parcelable.Creator<CopyArrangement>() {

        @Override
        public CopyArrangement createFromParcel(Parcel in) {
            return new CopyArrangement(in);
        }

        @Override
        public CopyArrangement[] newArray(int size) {
            return new CopyArrangement[size];
        }
    };
}
