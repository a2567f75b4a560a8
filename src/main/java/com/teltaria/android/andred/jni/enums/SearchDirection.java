/*
 * Wraps a search direction, two-way as 0 or one of the one-way codes 1 and 2, for passing through
 * an Android Parcel. writeToParcel writes value as one int, and CREATOR rebuilds the object
 * through the Parcel constructor, which reads it back.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchDirection implements Parcelable {
	
	public int value;
	
	/**
	 * Stores any int unchecked; there is no no-argument constructor.
	 */
	public SearchDirection(int value) {
		this.value = value;
	}
	
	public static final int TWOWAY           = 0;
	public static final int ONEWAY_FROM_CLIENT   = 1;
	public static final int ONEWAY_FROM_SERVER   = 2;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<SearchDirection> CREATOR = new Parcelable.Creator<SearchDirection>() {
		public SearchDirection createFromParcel(Parcel in) {
			return new SearchDirection(in);
		}

		public SearchDirection[] newArray(int size) {
			return new SearchDirection[size];
		}
	};

	/**
	 * Reads the single int that writeToParcel wrote; adding a field means changing both sides in
	 * the same order.
	 */
	public SearchDirection(Parcel in) {
		this.value = in.readInt();
	}
}
