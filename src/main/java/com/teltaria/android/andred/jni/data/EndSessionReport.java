/*
 * Holds how a session ended: result objects for the session, protocol and transport, a general
 * ErrorInfo, and total request and response message sizes. It moves all six through an Android
 * Parcel. writeToParcel and the Parcel constructor form a pair that walks the fields in the same
 * order, and the framework reaches that constructor through CREATOR.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.ProtocolResult;
import com.teltaria.android.andred.jni.enums.SessionResult;
import com.teltaria.android.andred.jni.enums.TransportResult;

public class EndSessionReport implements Parcelable {

	public SessionResult sessionResult;
	
	public ProtocolResult protocolResult;
	
	public TransportResult transportResult;
	
	public ErrorInfo generalErrorInfo;
	
	public int totalReqmsgSize;
	
	public int totalRespmsgSize;
	
	public EndSessionReport(Parcel in) {
		// Reads must match writeToParcel field for field; swapping two lines would hand one
		// field's data to another.
		sessionResult = in.readParcelable(SessionResult.class.getClassLoader());
		protocolResult = in.readParcelable(ProtocolResult.class.getClassLoader());
		transportResult = in.readParcelable(TransportResult.class.getClassLoader());
		generalErrorInfo = in.readParcelable(ErrorInfo.class.getClassLoader());
		totalReqmsgSize = in.readInt();
		totalRespmsgSize = in.readInt();
	}
	
	public EndSessionReport() {
	}

	@Override
	public int describeContents() {
		// Zero means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(sessionResult, flags);
		dest.writeParcelable(protocolResult, flags);
		dest.writeParcelable(transportResult, flags);
		dest.writeParcelable(generalErrorInfo, flags);
		dest.writeInt(totalReqmsgSize);
		dest.writeInt(totalRespmsgSize);
	}

	public static final Parcelable.Creator<EndSessionReport> CREATOR = new Parcelable.Creator<EndSessionReport>() {

		@Override
		public EndSessionReport createFromParcel(Parcel in) {
			return new EndSessionReport(in);
		}

		@Override
		public EndSessionReport[] newArray(int size) {
			return new EndSessionReport[size];
		}
		
	};
}
