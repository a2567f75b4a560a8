package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.enums.Result;

/**
 * DrivePFSEngineのスレッドの開始と終了を通知するリスナーです。
 */
public interface DrivePFSEngineListener {
    /**
     * DrivePFSEngineのスレッドが開始されたときに呼ばれるメソッドです。
     */
    void onStartDrivePFSEngine();

    /**
     * DrivePFSEngineのスレッドが終了したときに呼ばれるメソッドです。
     * @param result 終了時のリザルト
     */
    void onEndDrivePFSEngine(Result result);
}
