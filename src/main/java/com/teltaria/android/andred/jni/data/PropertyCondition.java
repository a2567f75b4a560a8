/*
 * Describes one test on a record property, made of a property index, an operator, a value and a
 * data type ID, and parcels it.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.ConditionOperator;

public class PropertyCondition implements Parcelable {

	public int propertyIndex;
	
	public ConditionOperator conditionOperator;
	
	public PropertyValue propertyValue;
	
	public int dataTypeId;
	
	public PropertyCondition() {
		
	}
	
	public PropertyCondition(Parcel in) {
		// Read order (data type ID, index, operator, value) follows writeToParcel, not the order
		// the fields are declared in, so both methods must change together.
		dataTypeId = in.readInt();
		propertyIndex = in.readInt();
		conditionOperator = in.readParcelable(ConditionOperator.class.getClassLoader());
		// The value travels through Java serialization rather than Parcelable, so the cast
		// restores its PropertyValue type.
		propertyValue = (PropertyValue)in.readSerializable();		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dataTypeId);
		dest.writeInt(propertyIndex);
		dest.writeParcelable(conditionOperator, flags);
		dest.writeSerializable(propertyValue);
		
	}
	
	
	public static final Parcelable.Creator<PropertyCondition> CREATOR = new Parcelable.Creator<PropertyCondition>() {

		@Override
		public PropertyCondition createFromParcel(Parcel in) {
			return new PropertyCondition(in);
		}

		@Override
		public PropertyCondition[] newArray(int size) {
			return new PropertyCondition[size];
		}
		
	};
}
