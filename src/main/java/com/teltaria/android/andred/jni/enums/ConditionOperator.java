/*
 * Wraps an int comparison-operator code in a Parcelable value. writeToParcel writes value as a
 * single int, and CREATOR rebuilds the object through the Parcel constructor, which reads that one
 * int back. The constants are the codes value is meant to hold, but nothing here checks that it
 * holds one of them.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class ConditionOperator implements Parcelable {

	public int value;

    public ConditionOperator() {}

    public ConditionOperator(int value) {
        this.value = value;
    }

    public static final int EQ = 0;
    public static final int NE = 1;
    public static final int LT = 2;
    public static final int GE = 3;
    public static final int LE = 4;
    public static final int GT = 5;

    public int describeContents() {
		return 0;
	}

	/**
	 * This write and the read in the Parcel constructor must stay symmetric, one int each, so a
	 * new field has to be added to both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	public static final Parcelable.Creator<ConditionOperator> CREATOR = new Parcelable.Creator<ConditionOperator>() {
		public ConditionOperator createFromParcel(Parcel in) {
			return new ConditionOperator(in);
		}

		public ConditionOperator[] newArray(int size) {
			return new ConditionOperator[size];
		}
	};

	public ConditionOperator(Parcel in) {
    	this.value = in.readInt();
    }
}
