/*
 * Wraps a status code that Android can send through a Parcel as one int and that prints in hex. OK
 * is 0, and each other constant has its top bit set, so all of them are negative as Java ints.
 * CREATOR's createFromParcel calls the Parcel constructor, which reads the int that writeToParcel
 * wrote.
 */
package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

public class Result implements Parcelable {
	public int value;
	
	/**
	 * A new instance holds 0, OK, until value is set.
	 */
	public Result() {}
	
	public Result(int value) {
		this.value = value;
	}
	
	public Result(Parcel in) {
		this.value = in.readInt();
	}
	
	/**
	 * %x prints a negative int as its unsigned 32-bit hex form, so NG gives "Result:80000001" and
	 * OK gives "Result:0".
	 */
	@Override
	public String toString() {
		return String.format("Result:%x", this.value);
	}
	
	public static final int OK = 0;
	/**
	 * The non-OK constants fall into groups that share the upper 16 bits, from 0x8000 to 0x8004,
	 * numbered from 1 within each group. New codes should keep that layout.
	 */
	public static final int NG = 0x80000001;
	public static final int ASSERT = 0x80000002;
	public static final int NOTIMPL = 0x80000003;
	public static final int INVARGS = 0x80010001;
	public static final int NULLREF = 0x80010002;
	public static final int OUTRANGE = 0x80010003;
	public static final int BADTOKEN = 0x80010004;
	public static final int RESOURCE = 0x80020001;
	public static final int MEMORY = 0x80020002;
	public static final int IO = 0x80020003;
	public static final int BUSY = 0x80020004;
	public static final int NOTFOUND = 0x80020005;
	public static final int SESSION_NOTFOUND = 0x80030001;
	public static final int SESSION_RUNNING = 0x80030002;
	public static final int SESSION_PAUSED = 0x80030003;
	public static final int DETECT_DUPLICATION = 0x80040001;
	public static final int DETECT_COLLISION = 0x80040002;
	public static final int DETECT_INCONSISTENCY = 0x80040003;
	public static final int LUID_ALREADY_INUSE = 0x80040004;
	public static final int PENDED_WRITE_RECHDR = 0x80040005;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(value);
	}

	/**
	 * Creator<T> should be set to public static final.
	 */
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		// Android calls this through CREATOR when it unparcels; it delegates to the Parcel
		// constructor.
		public Result createFromParcel(Parcel in) {
			return new Result(in);
		}

		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
}
