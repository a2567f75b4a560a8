/*
 * Combines a nested set of property conditions with an optional sort-list range condition into one
 * filter that can be parceled.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PropertyRecordFilter implements Parcelable {

	public PropertyConditionVecVec propertyConditions;

	public SortListRangeCondition sortListRangeCondition;

	public PropertyRecordFilter() {
		// The condition list starts empty; sortListRangeCondition stays null until it is set.
		propertyConditions = new PropertyConditionVecVec();
	}

	public PropertyRecordFilter(Parcel in) {
		propertyConditions = in.readParcelable(PropertyConditionVecVec.class.getClassLoader());
		// Fields are read in the order writeToParcel writes them; either field written as null
		// comes back null.
		sortListRangeCondition = in.readParcelable(SortListRangeCondition.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(propertyConditions, flags);
		dest.writeParcelable(sortListRangeCondition, flags);
	}

	public static final Parcelable.Creator<PropertyRecordFilter> CREATOR = new Parcelable.Creator<PropertyRecordFilter>() {

		@Override
		public PropertyRecordFilter createFromParcel(Parcel in) {
			return new PropertyRecordFilter(in);
		}

		@Override
		public PropertyRecordFilter[] newArray(int size) {
			return new PropertyRecordFilter[size];
		}

	};
}
