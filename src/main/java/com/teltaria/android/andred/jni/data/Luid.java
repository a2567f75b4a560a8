/*
 * Wraps one record ID string and parcels it as that single string.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Luid implements Parcelable {
	
	public String recordId;
	
	public Luid(){
	}
	
	public Luid(String id){
		recordId = id;
	}
	
	public Luid(Parcel in){
		// A null ID written by writeString reads back as null.
		recordId = in.readString();
	}
	
	@Override	
	public String toString(){
		
		// Gives "recordId:abc" for ID abc and "recordId:null" when the ID is unset.
		return String.format("recordId:%s", recordId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(recordId);
	}
	
	/**
	 * CREATOR routes unparceling to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Luid> CREATOR = new Parcelable.Creator<Luid>() {

		@Override
		public Luid createFromParcel(Parcel in) {
			return new Luid(in);
		}

		@Override
		public Luid[] newArray(int size) {
			return new Luid[size];
		}
		
	};
}
