/*
 * Holds an array of PropertyConditionVec, giving a two-level list of conditions that crosses a
 * Parcel in one piece.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PropertyConditionVecVec implements Parcelable{

	public PropertyConditionVec[] value;
	
	public PropertyConditionVecVec(){		
		// Starts with an empty array rather than null, unlike PropertyConditionVec's default
		// constructor, so callers can loop over it at once.
		value = new PropertyConditionVec[0];
	}
	
	public PropertyConditionVecVec(PropertyConditionVec[] v){
		value = v;
	}
	
	public PropertyConditionVecVec(Parcel in) {
		// the parcel hands back a plain Parcelable[], so copy it into the typed array
		Parcelable[] parcelables = in.readParcelableArray(PropertyConditionVec.class.getClassLoader());
		// A null array written by writeToParcel reads back as null, not as the empty array the
		// default constructor gives.
		value = parcelables == null ? null
				: Arrays.copyOf(parcelables, parcelables.length, PropertyConditionVec[].class);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(value, flags);		
	}
	
	public static final Parcelable.Creator<PropertyConditionVecVec> CREATOR = new Parcelable.Creator<PropertyConditionVecVec>() {
		
		@Override
		public PropertyConditionVecVec createFromParcel(Parcel in) {
			return new PropertyConditionVecVec(in);
		}

		@Override
		public PropertyConditionVecVec[] newArray(int size) {
			return new PropertyConditionVecVec[size];
		}		
	};

}
