/*
 * Five public int counters, one for each kind of send command.
 */
package com.teltaria.android.andred.jni.data;

public class ReqcmdCount
{
    public int sendAdd;
    public int sendReplace;
    public int sendDelete;
    public int sendGet;
    public int sendNonceConfirm;
}
