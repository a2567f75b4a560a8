/*
 * Callback interface with four hooks around queuing and dequeuing, each returning a Result.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.enums.Result;

public interface IQueueListener {
	public Result catchBeginQueuing();
	public Result catchEndQueuing();
	public Result catchBeginDequeuing();
	public Result catchEndDequeuing();

}
