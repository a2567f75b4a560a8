/*
 * Holds stage and step counters with their maxima, plus a text dump.
 */
package com.teltaria.android.andred.jni.data;

public class SessionProgress
{
    public int   stageMax;
    public int   stageCount;
    public int   stepMax;
    public int   stepCount;
    
	
	/**
	 * Writes the four ints as "name:value" lines in declaration order, each ending in a newline.
	 */
	public String toString()
	{
        return
        String.format
        (
            "stageMax:%d\n" +
            "stageCount:%d\n" +
            "stepMax:%d\n" +
            "stepCount:%d\n",
            stageMax,
            stageCount,
            stepMax,
            stepCount
        );
	}

}
