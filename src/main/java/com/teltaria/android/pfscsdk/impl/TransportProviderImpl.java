/*
 * Carries the engine's request messages over HTTP and reports each outcome back to the engine.
 * sendReqmsg starts a new thread for each request. That thread posts the message, keeps the body
 * of a successful reply in the response field, and then acknowledges the send through the engine's
 * transport handler. receiveRespmsg later hands that stored body to the same handler. Both
 * acknowledgements run on the engine executor under the record I/O acknowledgement timeout.
 * interruptHttpConnection marks the running HTTP thread in a set shared under the mutex, and that
 * thread checks the set after its post so an interrupted request is not acknowledged.
 */
package com.teltaria.android.pfscsdk.impl;

import android.os.Bundle;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.measure.HttpClientWrapper;
import com.teltaria.android.pfscsdk.impl.measure.ITransportHandler;
import com.teltaria.android.pfscsdk.impl.task.AckReceiveRespmsgTask;
import com.teltaria.android.pfscsdk.impl.task.AckSendReqmsgTask;
import com.teltaria.android.pfscsdk.impl.task.SuspendableTask;

import java.util.HashSet;
import java.util.Set;

public class TransportProviderImpl
	implements ITransportProvider
{
	private final PFSyncService service;
	/**
	 * Body of the last reply whose post returned code 0. It is reset at the start of every send
	 * acknowledgement, so a failed post does not leave an older reply for receiveRespmsg.
	 */
	private byte[] response = null;
	/**
	 * Counter behind response tokens. It is incremented before use, so the first token is 1, the
	 * next 2, and so on.
	 */
	private int respmsgTokenSeed = 0;

	public TransportProviderImpl(PFSyncService service) {
		this.service = service;
	}

	@Override
	public Result receiveRespmsg(RequestToken requestToken, RespmsgToken respmsgToken) {
		final int logId = 0x290000;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		Result retval = new Result(0);
		TransportResult transportResult = new TransportResult(0);
		IDataBuffer respmsg = new IDataBuffer();
		// Passes on the reply stored by the last acknowledged send, which is null when that post
		// did not return code 0.
		respmsg.value = this.response;
		// Without an executor, an engine or a transport handler, the call fails before any task is
		// built.
		PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null) {
			if(LogUtility.isLoggable())
				LogUtility.leave(logId, 0x0001);
			return new Result(-2147483647);
		}
		ITransportHandler handler = exec.pfsEngine.getTransportHandler();
		AckReceiveRespmsgTask task = new AckReceiveRespmsgTask(handler, requestToken, transportResult, respmsg);
		SuspendableTask susTask = new SuspendableTask(task);
		Integer timeout = Utility.getRecordIOAckTimeout(service);
		// A false return from the timed run becomes the same error value that a missing executor
		// produces.
		boolean success = Utility.executeConcurrentlyWithTimeout(exec, susTask, timeout);
		if(success == false) {
			retval = new Result(-2147483647);
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Utility.resultToString(retval));
		return retval;
	}

	/**
	 * Returns the shared executor only when it, its engine and that engine's transport handler are
	 * all present, so callers can call exec.pfsEngine.getTransportHandler() without more null
	 * checks. Each missing piece logs its own leave code.
	 */
	private PFSEngineThreadExecutor checkAndGetPFSEngineThreadExecutor() {
		final int logId = 0x290001;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		PFSEngineThreadExecutor retval = PFSEngineThreadExecutor.getInstance();
		if(retval == null) {
			if(LogUtility.isLoggable())
				LogUtility.leave(logId, 0x0001);
			return null;
		}
		if(retval.pfsEngine == null) {
			if(LogUtility.isLoggable())
				LogUtility.leave(logId, 0x0002);
			return null;
		}
		if(retval.pfsEngine.getTransportHandler() == null) {
			if(LogUtility.isLoggable())
				LogUtility.leave(logId, 0x0003);
			return null;
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000);
		return retval;
	}

	@Override
	public Result sendReqmsg(final RequestToken requestToken, final String url, final ReqmsgMetadata metadata, 
			final IDataBuffer reqmsg)
	{
		final int logId = 0x290002;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		// Each call replaces httpThread with a new thread and returns at once. The result of the
		// post is reported only by the acknowledgement that this thread sends.
		httpThread = new Thread() {
			@Override
			public void run() {
				sendReqmsgInner(requestToken, url, metadata, reqmsg);
			}
		};
		httpThread.start();
		Result retval = new Result(0);
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Utility.resultToString(retval));
		return retval;
	}

	/**
	 * Runs on the HTTP thread: it posts with the transport timeout and current compression, then
	 * acknowledges unless the post was interrupted. The returned Result is null when no
	 * acknowledgement is sent.
	 */
	private Result sendReqmsgInner(RequestToken requestToken, String url, ReqmsgMetadata metadata, IDataBuffer reqmsg) {
		final int logId = 0x290004;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		int transportTimeout = Utility.getTransportTimeout(service);
		Receiver<byte[]> resp = new Receiver<byte[]>();
		IHttpClient client;
		// Headers are read under the mutex because catchStartSync clears and refills the same
		// Bundle under it.
		synchronized(mutex) {
			client = new HttpClient(service, httpHeaders);
		}
		client = new HttpClientWrapper(client);
		int result = client.post(url, metadata, transportTimeout, 
				reqmsg, service.getCurrentCompression(), resp);
		Result retval = null;
		// True means no interruption was recorded for this thread, so the acknowledgement goes
		// ahead. The check also clears httpThread and consumes this thread's mark.
		if(isConnectionInterrupted()) {
			retval = sendAckSendReqmsg(requestToken, resp, client, result);
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Utility.resultToString(retval));
		return retval;
	}

	// interruptHttpConnectionで中断されていなければtrueを返す
	private boolean isConnectionInterrupted() {
		// Removing the id means each recorded interruption is consumed by exactly one check.
		final int logId = 0x290007;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		boolean retval = true;
		synchronized(mutex) {
			this.httpThread = null;
			Long threadId = new Long(Thread.currentThread().getId());
			if(interruptedConnections.remove(threadId)) {
				retval = false;
			}
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Boolean.toString(retval));
		return retval;
	}

	private Result sendAckSendReqmsg(RequestToken requestToken, Receiver<byte[]> resp, IHttpClient client, int result) {
		final int logId = 0x290006;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		Result retval = null;
		switch(result) {
		// Post code 4 returns success without acknowledging the engine or touching the stored
		// reply. Any other code goes through sendAckSendReqmsg2.
		case 4:
			retval = new Result(0);
			break;
		default:
			retval = sendAckSendReqmsg2(requestToken, resp, client, result);
			break;
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Utility.resultToString(retval));
		return retval;
	}

	private Result sendAckSendReqmsg2(RequestToken requestToken, Receiver<byte[]> resp, IHttpClient client, int result) {
		final int logId = 0x290008;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		TransportResult transportResult = new TransportResult(0);
		// Cleared first, so only a code 0 post leaves a reply for receiveRespmsg.
		this.response = null;
		// Maps post codes to transport results: 0 keeps the reply with result 0, 2 gives 2, and 3
		// or any other code gives 1. For example, code 3 records the fixed message, while an
		// unlisted code such as 5 copies the client's exception message and response code.
		switch(result) {
		case 0:
			this.response = resp.value;
			transportResult = new TransportResult(0);
			break;
		case 2:
			transportResult = new TransportResult(2);
			break;
		case 3:
			transportResult = new TransportResult(1);
			this.lastExceptionMessage = "Malformed URL";
			break;
		default:
			transportResult = new TransportResult(1);
			this.lastExceptionMessage = client.getLastExceptionMessage();
			this.lastResponseCode = client.getLastResponseCode();
			break;
		}
		// A new token is made for every acknowledgement, even when the executor check below fails.
		RespmsgToken respmsgToken = generateRespmsgToken();
		Result retval = new Result(0);
		PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null) {
			if(LogUtility.isLoggable())
				LogUtility.leave(logId, 0x0001);
			return new Result(-2147483647);
		}
		ITransportHandler handler = exec.pfsEngine.getTransportHandler();
		AckSendReqmsgTask task = 
				new AckSendReqmsgTask(handler, requestToken, transportResult, respmsgToken);
		SuspendableTask susTask = new SuspendableTask(task);
		Integer timeout = Utility.getRecordIOAckTimeout(service);
		boolean success = Utility.executeConcurrentlyWithTimeout(exec, susTask, timeout);
		if(success == false) {
			retval = new Result(-2147483647);
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000, Utility.resultToString(retval));
		return retval;
	}

	private RespmsgToken generateRespmsgToken() {
		final int logId = 0x290003;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		this.respmsgTokenSeed++;
		RespmsgToken retval = new RespmsgToken();
		retval.value = this.respmsgTokenSeed;
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000);
		return retval;
	}

	/*
	 * HTTP通信を強制終了します
	 * HTTP通信を開始していない場合でも呼び出されることを想定し、その場合は何もせずにreturnします。
	 */
	private Object mutex = new Object();	// http通信スレッドとTransportスレッドで使用するmutex
	/**
	 * Latest thread started by sendReqmsg. The thread clears it in its own check after its post.
	 */
	private Thread httpThread;
	// 以下のsetは、HTTP通信スレッドがinterruptHttpConnectionで中断されたか否かを判断するために利用する
	// 中身は中断したHTTP通信スレッドのThreadID
	private Set<Long> interruptedConnections = new HashSet<Long>();
	public void interruptHttpConnection() {
		final int logId = 0x290005;
		if(LogUtility.isLoggable())
			LogUtility.enter(logId);
		synchronized(mutex) {
			if(httpThread != null) {
				Thread.State state = httpThread.getState();
				if(Thread.State.TERMINATED != state) {
					long threadId = httpThread.getId();
					// The id is added before interrupt() so that the HTTP thread finds the mark
					// when its post returns and skips its acknowledgement. A thread that is
					// already TERMINATED is left unmarked.
					interruptedConnections.add(new Long(threadId));
					httpThread.interrupt();
				}
			}
		}
		if(LogUtility.isLoggable())
			LogUtility.leave(logId, 0x0000);
	}

	private final Bundle httpHeaders = new Bundle();
	/**
	 * Replaces the headers for later posts rather than merging them: the old ones are cleared even
	 * when extras has no HTTP_HEADERS entry. extras must not be null.
	 */
	public void catchStartSync(Bundle extras) {
		synchronized(mutex) {
			httpHeaders.clear();
			if(extras.containsKey("HTTP_HEADERS")) {
				httpHeaders.putAll(extras.getBundle("HTTP_HEADERS"));
			}
		}
	}

	/**
	 * Set only for post codes outside 0, 2, 3 and 4, and never reset, so it can describe an
	 * earlier request. It stays -1 until first set.
	 */
	public int lastResponseCode = -1;
	/**
	 * Set for code 3 and for unlisted codes. A successful post leaves the previous message in
	 * place.
	 */
	public String lastExceptionMessage = null;
}
