/*
 * Wraps a protocol result code from 0 to 8, with OK as 0, and lets Android pass it through a
 * Parcel as one int. CREATOR's createFromParcel calls the Parcel constructor, which reads the int
 * that writeToParcel wrote, so those two must stay in step.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class ProtocolResult implements Parcelable {
	
	public int value;
    
    /**
     * A new instance holds 0, OK, until value is set.
     */
    public ProtocolResult() {}
    
    /**
     * Reads the next int in the Parcel, so the Parcel must be positioned where writeToParcel put
     * this object's int.
     */
    public ProtocolResult(Parcel in) {
    	this.value = in.readInt();
    }
	
	public static final int OK                                      = 0;
    public static final int INVALIDSTOREPATH                        = 1;
    public static final int AUTHFAILED                              = 2;
    public static final int TIMEOUT                                 = 3;
    public static final int SERVERREBUILD                           = 4;
    public static final int UNEXPECTEDSTATE                         = 5;
    public static final int SMALLMAXRESPMSGSIZE                     = 6;
    public static final int USEREXPIRED                             = 7;
    public static final int CONTINUEFAILED                          = 8;
    
    /**
     * Returning 0 tells Android that no file descriptors are held in the parcelled data.
     */
    public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}
	
	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<ProtocolResult> CREATOR = new Parcelable.Creator<ProtocolResult>() {
		// Android calls this through CREATOR when it rebuilds the object on the receiving side.
		public ProtocolResult createFromParcel(Parcel in) {
			return new ProtocolResult(in);
		}

		public ProtocolResult[] newArray(int size) {
			return new ProtocolResult[size];
		}
	};
}
