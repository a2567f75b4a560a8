/*
 * Carries the sync mode for the notice that a content update has ended, parcelled as one string.
 * It mirrors BeginWriteContentsParam field for field.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * コンテンツデータの更新終了通知メッセージのパラメータクラスです。
 *
 */
public class EndWriteContentsParam extends ActionParam {

    /** 更新終了対象のシンクモード */
    public String targetSyncMode;

    /**
     * コンストラクタ
     * @param syncMode 更新終了対象のシンクモード
     */
    public EndWriteContentsParam(String syncMode) {
        targetSyncMode = syncMode;
    }

    /**
     * Reads the one string that writeToParcel wrote.
     */
    public EndWriteContentsParam(Parcel in) {
        targetSyncMode = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetSyncMode);
    }

    public static final Parcelable.Creator<EndWriteContentsParam> CREATOR =
        new Parcelable.Creator<EndWriteContentsParam>() {
            public EndWriteContentsParam createFromParcel(Parcel in) {
                return new EndWriteContentsParam(in);
            }

            public EndWriteContentsParam[] newArray(int size) {
                return new EndWriteContentsParam[size];
            }
        };
}
