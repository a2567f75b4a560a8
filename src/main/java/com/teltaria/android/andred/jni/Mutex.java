/*
 * A lock built on a one-permit Semaphore. It is not reentrant, so a second lock call on the same
 * thread blocks, and any thread may call unlock.
 */
package com.teltaria.android.andred.jni;

import java.util.concurrent.Semaphore;

public class Mutex 
{
	Semaphore semaphore;
	public Mutex()
	{
		semaphore = new Semaphore(1);
	}
	public void lock() throws RuntimeException 
	{				
		try 
		{
			semaphore.acquire();
		} catch(InterruptedException ex) 
		{
			// If interrupted while waiting, the lock is not acquired and the interrupt is rethrown
			// as an unchecked RuntimeException.
			throw new RuntimeException(ex);
		} 		
	}
	public void unlock()
	{				
		semaphore.release();
	}
}
