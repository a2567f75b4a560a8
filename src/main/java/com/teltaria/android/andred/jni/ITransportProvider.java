/*
 * Outgoing transport interface: send a request message with its URL, metadata and data buffer, or
 * receive a response identified by a RespmsgToken. Both are tagged with a RequestToken.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;

public interface ITransportProvider {
	Result sendReqmsg(RequestToken requestToken, String url, ReqmsgMetadata 
		reqmsgMetadata, 
			IDataBuffer reqmsgDataBuffer);
	Result receiveRespmsg (RequestToken requestToken, RespmsgToken responseToken);
}
