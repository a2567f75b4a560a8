/*
 * Carries a pause-reason code from 0 to 2 across Android Parcels as a single int. The class is
 * final, so no subclass can add fields to that one-int Parcel format.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public final class PauseReason implements Parcelable {
	public int value;
	
    /**
     * A new instance holds 0, NORMALLY, until value is set.
     */
    public PauseReason() {}
    
    /**
     * Reads back the one int that writeToParcel wrote; the two must change together.
     */
    public PauseReason(Parcel in) {
		this.value = in.readInt();
	}
	
	public static final int NORMALLY = 0;
	public static final int FORCIBLY = 1;
	public static final int AUTOMATICALLY = 2;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<PauseReason> CREATOR = new Parcelable.Creator<PauseReason>() {
		public PauseReason createFromParcel(Parcel in) {
			return new PauseReason(in);
		}

		public PauseReason[] newArray(int size) {
			return new PauseReason[size];
		}
	};
}
