/*
 * Wraps a record-patch type, 0 to 3, and lets Android send it through a Parcel as one int.
 * writeToParcel and the Parcel constructor must read and write that int in the same order.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RecpatchType型を定義するクラス。
 *
 */
public class RecpatchType implements Parcelable {
	
	/** KVS要素の値 */
	public int value;
	
	/**
	 * Sets NONE explicitly; since NONE is 0, the result matches the field's default.
	 */
	public RecpatchType() {
		this.value = NONE;
	}

	public RecpatchType(int value) {
		this.value = value;
	}

	public static final int NONE                   = 0;
	public static final int FIELDLEVEL_UPDATE      = 1;
	public static final int FIELDLEVEL_SUBSTITUTE  = 2;
	public static final int RESERVE_3              = 3;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<RecpatchType> CREATOR = new Parcelable.Creator<RecpatchType>() {
		// Android calls this through CREATOR when it unparcels; it hands off to the Parcel
		// constructor.
		public RecpatchType createFromParcel(Parcel in) {
			return new RecpatchType(in);
		}

		public RecpatchType[] newArray(int size) {
			return new RecpatchType[size];
		}
	};

	/**
	 * Reads the int that writeToParcel wrote; no range check is made on it.
	 */
	public RecpatchType(Parcel in) {
		this.value = in.readInt();
	}

}
