/*
 * Pairs a property index with a normal, include or exclude modifier.
 */
package com.teltaria.android.andred.jni.data;

public class FieldModifierItem {
	
	enum ModifierType {
		NORMAL,
		INCLUDE,
		EXCLUDE
	}

	int propertyIndex;
	
	ModifierType type;
}
