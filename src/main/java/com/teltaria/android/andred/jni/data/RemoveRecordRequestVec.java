/*
 * Empty data class with no fields or methods.
 */
package com.teltaria.android.andred.jni.data;

public class RemoveRecordRequestVec
{
}
