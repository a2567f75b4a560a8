/*
 * Describes one property by name, type, optional maximum count and attribute.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.PropertyType;

public class PropertyDesc {

	public String name;
	
	public PropertyType type;
	
	public Integer maxCount;
	
	public PropertyAttribute attribute;
	
}
