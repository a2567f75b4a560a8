/*
 * Wraps a single PauseReason so it can be sent through a Parcel; the Parcel constructor reads back
 * exactly the one field that writeToParcel writes.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.PauseReason;

public class PauseSessionReport implements Parcelable {

	public PauseReason pauseReason;

	public PauseSessionReport() {

	}

	public PauseSessionReport(Parcel in) {
		// The class loader lets the Parcel resolve the PauseReason class when rebuilding it, and a
		// reason written as null reads back as null.
		pauseReason = in.readParcelable(PauseReason.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(pauseReason, flags);
	}

	public static final Parcelable.Creator<PauseSessionReport> CREATOR = new Parcelable.Creator<PauseSessionReport>() {

		@Override
		public PauseSessionReport createFromParcel(Parcel in) {
			return new PauseSessionReport(in);
		}

		@Override
		public PauseSessionReport[] newArray(int size) {
			return new PauseSessionReport[size];
		}

	};

}
