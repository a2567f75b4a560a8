/*
 * Serializable counters for command outcomes in groups: completed sends, collided sends,
 * duplicated sends, received commands and completed received commands.
 */
package com.teltaria.android.andred.jni.data;

import java.io.Serializable;

public class RespcmdCount implements Serializable
{
	/**
	 * Fixed stream id: changing it makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -7773005093789517032L;
	public int completedSendAdd;
    public int completedSendReplace;
    public int completedSendDelete;
    public int completedSendGet;
    public int completedSendNonceConfirm;

    public int collidedSendReplace;
    public int collidedSendDelete;

    public int duplicatedSendAdd;
    public int duplicatedSendReplace;

    public int receivedAdd;
    public int receivedReplace;
    public int receivedDelete;

    public int completedReceivedAdd;
    public int completedReceivedReplace;
    public int completedReceivedDelete;
}
