/*
 * Wraps a session outcome code from 0 to 5 that Android can pass through a Parcel as one int. DONE
 * is 0, the two STOPPED codes are 1 and 2, and the three FAILED codes are 3 to 5. CREATOR rebuilds
 * an instance by calling the Parcel constructor.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SessionResult型を定義するクラス。
 *
 */
public class SessionResult implements Parcelable {
	
	/** KVS要素の値 */
	public int value;
	
	/**
	 * A new instance holds 0, DONE, until value is set.
	 */
	public SessionResult() {}
	
	/**
	 * Reads back the int that writeToParcel wrote, with no range check.
	 */
	public SessionResult(Parcel in) {
		this.value = in.readInt();
	}

	public static final int DONE = 0;

	public static final int STOPPED_NORMALLY = 1;

	public static final int STOPPED_FORCIBLY = 2;

	public static final int FAILED_GENERALERROR = 3;

	public static final int FAILED_PROTOCOLERROR = 4;

	public static final int FAILED_TRANSPORTERROR = 5;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<SessionResult> CREATOR = new Parcelable.Creator<SessionResult>() {
		public SessionResult createFromParcel(Parcel in) {
			return new SessionResult(in);
		}

		public SessionResult[] newArray(int size) {
			return new SessionResult[size];
		}
	};
}
