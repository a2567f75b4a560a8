package com.teltaria.android.andred.jni.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ArrangementType型を定義するクラス。
 *
 */
public class ArrangementType implements Parcelable {
	
	/** KVS要素の値 */
	public int value;
	
	/**
	 * コンストラクタ。
	 * @param value KVS要素の値。
	 */
	public ArrangementType(int value) {
		// Stored as given, with no check against the constants 0 to 9.
		this.value = value;
	}
	
	/** 実処理なし。 */
	public static final int NONE                = 0;
	/** 条件付き削除。 */
	public static final int CONDITIONAL_DELETE  = 1;
	/** 条件付き置換。 */
	public static final int CONDITIONAL_REPLACE = 2;
	/** 複写。 */
	public static final int COPY                = 3;
	/** 取得。 */
	public static final int GET                 = 4;
	/** 新規追加。 */
	public static final int PUT                 = 5;
	/** 更新。 */
	public static final int REFRESH             = 6;
	/** 検索。 */
	public static final int SEARCH              = 7;
	/** グルーピング。 */
	public static final int GROUPING            = 8;
	/** リカバリ。 */
	public static final int RECOVER             = 9;

	/**
	 * {@link android.os.Parcelable}インタフェースのメソッド(実処理なし)。
	 */
	public int describeContents() {
		// 0 because the parcel carries only an int and no file descriptors.
		return 0;
	}

	/**
	 * {@link android.os.Parcelable}インタフェースのメソッド。
	 * @param dest The Parcel in which the object should be written.
	 * @param flags Should be 1 or 0 but both are supported.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Writes one int, which the Parcel constructor reads back. Both must change together.
		dest.writeInt(value);
	}

	/** Parcel操作用コンストラクタ。 */
	public ArrangementType(Parcel in) {
		this.value = in.readInt();
	}
	
    /**
     * Android finds this by its exact name, so it must stay public static final and named CREATOR.
     */
    public static final Parcelable.Creator<ArrangementType> CREATOR = new Parcelable.Creator<ArrangementType>() {
        public ArrangementType createFromParcel(Parcel in) {
            return new ArrangementType(in);
        }

        public ArrangementType[] newArray(int size) {
            return new ArrangementType[size];
        }
    };
}
