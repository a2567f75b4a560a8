/*
 * Declares a class with no fields or methods of its own.
 */
package com.teltaria.android.andred.jni.data;

public class AllocateRecordRequestVec {

}
