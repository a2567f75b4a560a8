/*
 * Plain holder of a message id, auth credentials and content type, with a text dump for
 * inspection.
 */
package com.teltaria.android.andred.jni.data;

public class ReqmsgMetadata
{
    public int    msgId;
	
	public String authUsername;
	
	public String authPassword;
	
	public String contentType;
	
	
	/**
	 * Writes every field as one "name:value" line with a trailing newline, authPassword included
	 * as it is, and null strings appear as "null".
	 */
	public String toString()
	{
        return
        String.format
        (
            "msgId:%d\n" +
            "authUsername:%s\n" +
            "authPassword:%s\n" +
            "contentType:%s\n",
            msgId,
            authUsername,
            authPassword,
            contentType
        );
	}
}
