/*
 * Wraps an array of PropertyCondition so a list of conditions travels through a Parcel as one
 * object.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PropertyConditionVec implements Parcelable{

	public PropertyCondition[] value;
	
	/**
	 * Leaves value null; writeToParcel then writes a null array, which the Parcel constructor
	 * restores as null.
	 */
	public PropertyConditionVec(){		
	}
	
	public PropertyConditionVec(PropertyCondition[] v){
		
		value = v;
	}
	
	public PropertyConditionVec(Parcel in) {
		// the parcel hands back a plain Parcelable[], so copy it into the typed array
		Parcelable[] parcelables = in.readParcelableArray(PropertyCondition.class.getClassLoader());
		// Arrays.copyOf with the array class type-checks each element, so an element that is not a
		// PropertyCondition throws ArrayStoreException.
		value = parcelables == null ? null
				: Arrays.copyOf(parcelables, parcelables.length, PropertyCondition[].class);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(value, flags);		
	}
	
	public static final Parcelable.Creator<PropertyConditionVec> CREATOR = new Parcelable.Creator<PropertyConditionVec>() {
		
		@Override
		public PropertyConditionVec createFromParcel(Parcel in) {
			return new PropertyConditionVec(in);
		}

		@Override
		public PropertyConditionVec[] newArray(int size) {
			return new PropertyConditionVec[size];
		}		
	};

}
