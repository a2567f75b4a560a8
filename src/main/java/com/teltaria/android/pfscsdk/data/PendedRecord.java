/*
 * Immutable pair of a pending record's Uri and an int reason code, parcelled as the Uri followed
 * by the int. It implements Parcelable directly instead of extending ActionParam, so it declares
 * its own describeContents. PendedRecordInformation nests it.
 */
package com.teltaria.android.pfscsdk.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PendedRecord implements Parcelable {

    /** 待機状態ペンディングレコードのUri */
    public final Uri targetUri;
    /** 待機理由 */
    public final int pendedReason;
    
    /**
     * Both fields are final, so these are the only values an instance can ever hold.
     */
    public PendedRecord(Uri targetUri, int pendedReason) {
        this.targetUri = targetUri;
        this.pendedReason = pendedReason;
    }
    
    /**
     * Reads the Uri and then the reason, matching writeToParcel; the class loader is needed
     * because the Uri was written with writeParcelable.
     */
    public PendedRecord(Parcel in) {
        this.targetUri = in.readParcelable(Uri.class.getClassLoader());
        this.pendedReason = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(targetUri, flags);
        dest.writeInt(pendedReason);
    }

    public static final Parcelable.Creator<PendedRecord> CREATOR =
        new Parcelable.Creator<PendedRecord>() {

            @Override
            public PendedRecord createFromParcel(Parcel source) {
                PendedRecord retval = new PendedRecord(source);
                return retval;
            }

            @Override
            public PendedRecord[] newArray(int size) {
                PendedRecord[] retval = new PendedRecord[size];
                return retval;
            }
        };
}
