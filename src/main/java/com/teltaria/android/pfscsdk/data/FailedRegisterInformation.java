/*
 * Describes a record that failed to register: its Uri, the field values, the change type, two
 * reason codes, extras, and related target Uris. It is parcelled in a fixed order, and
 * EndSessionParam carries an array of these objects. The no-arg constructor leaves every field
 * null or zero for the caller to fill in.
 */
package com.teltaria.android.pfscsdk.data;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FailedRegisterInformation extends ActionParam {

    /** 登録失敗レコードのUri */
    public Uri recordUri;

    /** 登録失敗レコードの各フィールドの更新後のデータ */
    public ContentValues values;

    /** 更新種別 */
    public String changeType;

    /** 対象データのUri */
    public Uri[] targetRecordUris;

    /** 登録失敗理由 */
    public int registerFailedReason;

    /** 再登録失敗理由 */
    public int reRegisterFailedReason;

    /** 失敗時のエクストラ情報 */
    public Bundle extras;

    /**
     * Reads in the write order: Uri, ContentValues, change type, both reasons, extras, then the
     * Uri array last.
     */
    public FailedRegisterInformation(Parcel in)
    {
        recordUri = in.readParcelable(Uri.class.getClassLoader());
        values = in.readParcelable(ContentValues.class.getClassLoader());
        changeType = in.readString();
        registerFailedReason = in.readInt();
        reRegisterFailedReason = in.readInt();
        extras = in.readParcelable(Bundle.class.getClassLoader());

        // readParcelableArray returns Parcelable[], so the elements are copied into a new Uri[]. A
        // null array that was written reads back as null.
        Parcelable[] array = in.readParcelableArray(Uri.class.getClassLoader());
        if ( null != array ) {
            targetRecordUris = new Uri[array.length];
            System.arraycopy(array, 0, targetRecordUris, 0, array.length);
        } else {
            targetRecordUris = null;
        }
    }

    /**
     * Fields stay null or 0 until the caller sets them; writeToParcel accepts null for every
     * object field.
     */
    public FailedRegisterInformation(){}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(recordUri, flags);
        dest.writeParcelable(values, flags);
        dest.writeString(changeType);
        dest.writeInt(registerFailedReason);
        dest.writeInt(reRegisterFailedReason);
        dest.writeParcelable(extras, flags);
        // Written last to match the constructor; a null array here is read back as null.
        dest.writeParcelableArray(targetRecordUris, flags);
    }

    public static final Parcelable.Creator<FailedRegisterInformation> CREATOR =
        new Parcelable.Creator<FailedRegisterInformation>() {
            public FailedRegisterInformation createFromParcel(Parcel in) {
                return new FailedRegisterInformation(in);
            }

            public FailedRegisterInformation[] newArray(int size) {
                return new FailedRegisterInformation[size];
            }
        };

}
