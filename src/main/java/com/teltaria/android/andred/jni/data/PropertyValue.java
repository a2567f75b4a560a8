/*
 * Tagged value for a record property. The type code chosen by the constructor says which value
 * field holds the data, and toString formats only that field. Dates are also kept as seven private
 * int fields, which two private helpers convert to and from dateTimeValue. Native methods fill in
 * minimum and maximum values for a type, either into an existing object or into a new one built
 * with the private constructor.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.PropertyType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class PropertyValue implements Serializable{

	private static final long serialVersionUID = -2380999271242861693L;

	public PropertyType type;

	public boolean boolValue;

	public int intValue;

	public long longValue;

	public float floatValue;

	public Date dateTimeValue;

	public String stringValue;

	public String[] stringArrayValue;

	public byte[] binaryValue;

	private int dateTimeValueYear;

	private int dateTimeValueMonth;

	private int dateTimeValueDay;

	private int dateTimeValueHour;

	private int dateTimeValueMinute;

	private int dateTimeValueSecond;

	private int dateTimeValueMillisecond;	
	
	/**
	 * Each public constructor sets one payload field and the matching type code, from 1 through 8,
	 * that toString switches on; the other fields keep their defaults.
	 */
	public PropertyValue(boolean b){
		
		type = new PropertyType(1);
		
		boolValue = b;
		
	}

	public PropertyValue(int i){
		
		type = new PropertyType(2);
		
		intValue = i;
		
	}
	
	public PropertyValue(float f){
		
		type = new PropertyType(3);
		
		floatValue = f;
		
	}
	
	public PropertyValue(String s){
		
		type = new PropertyType(4);
		
		stringValue = s;
	}
	
	public PropertyValue(String sa[]){
		
		type = new PropertyType(5);
		
		stringArrayValue = sa;
	}
	
	public PropertyValue(Date dt){
		
		type = new PropertyType(6);
		
		dateTimeValue = dt;
		
	}
	
	public PropertyValue(byte ba[]){
		
		type = new PropertyType(7);
		
		binaryValue = ba;
		
	}
	
	public  PropertyValue(long l){
		
		type = new PropertyType(8);
		
		longValue = l;
		
	}
	
	private PropertyValue(){
		
		// Code 0 matches no case in toString, so until native code fills the object it prints as
		// the unknown-type text.
		type = new PropertyType(0);		
	}	
	
	public String toString() {

		String retStr = "";

		switch (type.value) {

		case 1: // BOL

			retStr = (boolValue) ? "true" : "false";

			break;

		case 2: // INT
			retStr = Integer.toString(intValue);

			break;

		case 3: // FLT
			retStr = Float.toString(floatValue);

			break;

		case 4: // STR
			retStr = stringValue;

			break;

		case 5: // STA

			// Each element is followed by a newline, so {"a","b"} gives "a\nb\n"; the array must
			// be non-null here.
			for (String str : stringArrayValue) {

				retStr += (str + "\n");
			}

			break;

		case 6: // DTT
			retStr = dateTimeValue.toString();
			
			break;

		// Binary values are not formatted, so the result stays the empty string.
		case 7: // RBA

			break;

		case 8: // LNG
			retStr = Long.toString(longValue);

			break;		

		default:

			retStr = "Unknown Type!!!!!!!!!";
		}

		return retStr;

	}
	
	private void setDateTimeValueForJNI(){
		
		// Splits the date in the default time zone; MONTH is zero-based, so January is stored as
		// 0.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTimeValue);
		dateTimeValueYear = cal.get(Calendar.YEAR);
		dateTimeValueMonth = cal.get(Calendar.MONTH);
		dateTimeValueDay = cal.get(Calendar.DAY_OF_MONTH);
		dateTimeValueHour = cal.get(Calendar.HOUR_OF_DAY);
		dateTimeValueMinute = cal.get(Calendar.MINUTE);
		dateTimeValueSecond = cal.get(Calendar.SECOND);
		dateTimeValueMillisecond = cal.get(Calendar.MILLISECOND);
		
	}
	
	private void setDateTimeValueForJava(){
		
		Calendar cal = Calendar.getInstance();
		cal.set (dateTimeValueYear, dateTimeValueMonth, dateTimeValueDay, dateTimeValueHour, dateTimeValueMinute, dateTimeValueSecond);
		// After the six-field set, the calendar still carries the current time's milliseconds, so
		// this line is needed to restore the stored value.
		cal.set(Calendar.MILLISECOND, dateTimeValueMillisecond);		
		type = new PropertyType(6);
		dateTimeValue = cal.getTime();
	}
	
	/**
	 * The parameter shadows the type field; the native code receives it together with this object
	 * to fill in.
	 */
	public void setMaximumValue(PropertyType type){
		
		_setMaximumValue(type, this);		
	}
	
	private static native void _setMaximumValue(PropertyType type, PropertyValue value);	
	
	public void setMinimumValue(PropertyType type){
		
		_setMinimumValue(type, this);		
	}
	
	private static native void _setMinimumValue(PropertyType type, PropertyValue value);	
	
	public static PropertyValue createMaximumPropertyValue(PropertyType type) {
		
		PropertyValue retval = new PropertyValue();
		_setMaximumValue(type, retval);		
		return retval;
	}
	
	/**
	 * Builds through the private constructor, so the result starts at type code 0 until the native
	 * call sets it.
	 */
	public static PropertyValue createMinimumPropertyValue(PropertyType type) {
		
		PropertyValue retval = new PropertyValue();
		_setMinimumValue(type, retval);		
		return retval;
	}
}
