/*
 * Holds a package-private list of field modifier items.
 */
package com.teltaria.android.andred.jni.data;

import java.util.List;

public class FieldFilter {
	
	List<FieldModifierItem> modifierItems;
}
