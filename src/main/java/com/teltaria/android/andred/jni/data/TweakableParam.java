/*
 * Optional message size, timeout and per-message command-count limits, each a boxed Integer.
 */
package com.teltaria.android.andred.jni.data;

public class TweakableParam
{
    public Integer maxReqmsgSize;
	
	public Integer maxRespmsgSize;
	
    public Integer respmsgTimeout;
	
    public Integer maxRetrievingRecbodySize;
	
    public Integer maxAddCmdPerReqmsg;
	
    public Integer maxReplaceCmdPerReqmsg;
	
    public Integer maxDeleteCmdPerReqmsg;
	
	/**
	 * Leaves every limit null, so a new instance sets none of them.
	 */
	public TweakableParam()
	{
	}
}
