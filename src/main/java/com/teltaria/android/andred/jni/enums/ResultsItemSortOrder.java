/*
 * Wraps a result-item sort order, NONE as 0 or GUVN_ASCENDING as 1, for passing through an Android
 * Parcel. The one int that writeToParcel writes is the one the Parcel constructor reads back,
 * through CREATOR.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultsItemSortOrder implements Parcelable {

	public int value;
	
	/**
	 * Stores any int unchecked; there is no no-argument constructor.
	 */
	public ResultsItemSortOrder(int value) {
		this.value = value;
	}
	
	public static final int NONE            = 0;
    public static final int GUVN_ASCENDING  = 1;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<ResultsItemSortOrder> CREATOR = new Parcelable.Creator<ResultsItemSortOrder>() {
		public ResultsItemSortOrder createFromParcel(Parcel in) {
			return new ResultsItemSortOrder(in);
		}

		public ResultsItemSortOrder[] newArray(int size) {
			return new ResultsItemSortOrder[size];
		}
	};

	/**
	 * Reads the single int that writeToParcel wrote; the two must change together.
	 */
	public ResultsItemSortOrder(Parcel in) {
		this.value = in.readInt();
	}
}
