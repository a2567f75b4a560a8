/*
 * Pairs a client-side PendedRecord with the server's ContentValues for that record. Both fields
 * are final and are parcelled as nested Parcelables, the record first. Reading the record goes
 * through PendedRecord's CREATOR, so that class's layout is part of this one.
 */
package com.teltaria.android.pfscsdk.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class PendedRecordInformation implements Parcelable {

    /** 待機状態ペンディングレコード情報 */
    public final PendedRecord clientRecord;
    /** サーバ側でのペンディングレコード内容 */
    public final ContentValues serverValues;
    
    public PendedRecordInformation(PendedRecord clientRecord, ContentValues serverValues) {
        this.clientRecord = clientRecord;
        this.serverValues = serverValues;
    }

    /**
     * Parcelableのためのコンストラクター
     * 
     * @param in 読み込み元のParcel
     */
    public PendedRecordInformation(Parcel in) {
        // The record comes before the server values, matching writeToParcel; either value can read
        // back as null if null was written.
        this.clientRecord = in.readParcelable(PendedRecord.class.getClassLoader());
        this.serverValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(clientRecord, flags);
        // writeParcelable stores the class name, so the reader passes matching class loaders.
        dest.writeParcelable(serverValues, flags);
    }

    public static final Parcelable.Creator<PendedRecordInformation> CREATOR =
        new Parcelable.Creator<PendedRecordInformation>() {

            @Override
            public PendedRecordInformation createFromParcel(Parcel source) {
                PendedRecordInformation retval = new PendedRecordInformation(source);
                return retval;
            }

            @Override
            public PendedRecordInformation[] newArray(int size) {
                PendedRecordInformation[] retval = new PendedRecordInformation[size];
                return retval;
            }
        };
}
