/*
 * Carries a Result plus an int file ID, an int line number and a long parameter, and copies all
 * four through a Parcel in a fixed order.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.Result;

public class ErrorInfo implements Parcelable {

	public Result result;
	
	public int fileId;
	
	public int lineNum;
	
	public long param;

	public ErrorInfo() {
	}

	public ErrorInfo(Parcel in) {
		// Same order as writeToParcel: the Result first, then the two ints, then the long.
		result = in.readParcelable(Result.class.getClassLoader());
		fileId = in.readInt();
		lineNum = in.readInt();
		param = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(result, flags);
		dest.writeInt(fileId);
		dest.writeInt(lineNum);
		dest.writeLong(param);
	}

	/**
	 * Parcelable requires this; it routes unparceling to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>() {

		@Override
		public ErrorInfo createFromParcel(Parcel in) {
			return new ErrorInfo(in);
		}

		@Override
		public ErrorInfo[] newArray(int size) {
			return new ErrorInfo[size];
		}
		
	};

}
