/*
 * Parcelable holder for one byte array, written as its length followed by the bytes and rebuilt by
 * CREATOR through the Parcel constructor.
 */
package com.teltaria.android.andred.jni;

import android.os.Parcel;
import android.os.Parcelable;

public class IDataBuffer implements Parcelable {
	public byte[] value;

	public IDataBuffer() {}
	
	public IDataBuffer(byte[] v) {
		value = v;
	}
	
    // Parcelable
    public IDataBuffer(Parcel in) {
        // Sizes the array from the length writeToParcel wrote first, so readByteArray can fill it;
        // the read order must mirror the write order.
        int len = in.readInt();
        value = new byte[len];
        in.readByteArray(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // value must be non-null here, since its length is written before the bytes.
        dest.writeInt(value.length);
        dest.writeByteArray(value);
    }

    public static final Parcelable.Creator<IDataBuffer> CREATOR = new Parcelable.Creator<IDataBuffer>() {
        public IDataBuffer createFromParcel(Parcel in) {
            return new IDataBuffer(in);
        }

        public IDataBuffer[] newArray(int size) {
            return new IDataBuffer[size];
        }
    };
}
