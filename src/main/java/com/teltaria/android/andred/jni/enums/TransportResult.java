/*
 * Wraps a transport result code from -1 to 2 and passes it through an Android Parcel as one int.
 * CREATOR calls the Parcel constructor, which reads the int that writeToParcel wrote.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportResult implements Parcelable {
	
	public int value;
    
    /**
     * Leaves value at 0, which is OK, not NONE; pass NONE, -1, to the int constructor to mark no
     * result.
     */
    public TransportResult() {}
    
    public TransportResult(int value) {
        this.value = value;
    }
	
	public static final int NONE = -1;
    public static final int OK = 0;
    public static final int NG = 1;
    public static final int USER = 2;
	
    public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}
	
	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<TransportResult> CREATOR = new Parcelable.Creator<TransportResult>() {
		public TransportResult createFromParcel(Parcel in) {
			return new TransportResult(in);
		}

		public TransportResult[] newArray(int size) {
			return new TransportResult[size];
		}
	};
	
	/**
	 * Reads the single int written by writeToParcel, with no range check.
	 */
	public TransportResult(Parcel in) {
    	this.value = in.readInt();
    }
}
