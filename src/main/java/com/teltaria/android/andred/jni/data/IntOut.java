/*
 * Mutable int box; toString prints only the number, so 42 gives "42".
 */
package com.teltaria.android.andred.jni.data;

public class IntOut {

	public int value;
	
	public IntOut() {
		
	}
	
	public IntOut(int v) {
		value = v;
	}
	
	@Override	
	public String toString(){
		return Integer.toString(value);
	}	
}
