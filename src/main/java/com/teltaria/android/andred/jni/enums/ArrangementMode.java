/*
 * Wraps one of four arrangement-mode ints in a mutable object that Android can send through a
 * Parcel. writeToParcel and the Parcel constructor move only the value field, as one int, so the
 * two must keep the same order.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class ArrangementMode implements Parcelable {
	
	public int value;
	
	public ArrangementMode(int value) {
		this.value = value;
	}

	/**
	 * These are plain ints, and neither constructor checks that value is one of them.
	 */
	public static final int MINIMAL = 0;
	public static final int MINIMAL_RECHDR = 1;
	public static final int MAXIMAL = 2;
	public static final int MAXIMAL_RECHDR = 3;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<ArrangementMode> CREATOR = new Parcelable.Creator<ArrangementMode>() {
		public ArrangementMode createFromParcel(Parcel in) {
			return new ArrangementMode(in);
		}

		public ArrangementMode[] newArray(int size) {
			return new ArrangementMode[size];
		}
	};

	public ArrangementMode(Parcel in) {
		this.value = in.readInt();
	}

}
