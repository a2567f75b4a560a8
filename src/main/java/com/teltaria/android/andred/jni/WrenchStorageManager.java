package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.BooleanHolder;
import com.teltaria.android.andred.jni.data.WrenchResult;
import com.teltaria.android.andred.jni.enums.Result;

public class WrenchStorageManager {
	public static WrenchStorage createFileStorage(String dataDirPath, String logDirPath,
			BooleanHolder isDBReset) {
		if( AndredLog.isEnable()) 	AndredLog.fin(dataDirPath, logDirPath);
		// This WrenchResult is not returned. A failure gives null instead of a storage object, and
		// callers get back just the handle and the isDBReset holder.
		WrenchResult error = new WrenchResult();
		int pWrenchStorage = _createFileStorage(dataDirPath, logDirPath, error, isDBReset);
		
		if( AndredLog.isEnable()) AndredLog.fout(error.result);
		if (error.result != Result.OK) {
			return null;
		}
		return new WrenchStorage(pWrenchStorage);
	}
	private native static int _createFileStorage(String dataDirPath, String logDirPath,
			WrenchResult error, BooleanHolder isDBReset);

	public static void disposeStorage(WrenchStorage wrenchStorage) {
		if( AndredLog.isEnable())  	AndredLog.fin(wrenchStorage);
		// As in disposeWrench, the storage's pointer field is left unchanged.
		_disposeStorage(wrenchStorage.pointer);
		if(AndredLog.isEnable()) 	AndredLog.fout();
	}
	private native static void _disposeStorage(int pWrenchStorage);
}
