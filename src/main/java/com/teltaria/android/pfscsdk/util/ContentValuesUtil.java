/*
 * Stores a multi-value string property in a ContentValues as one CSV line and reads it back as an
 * array or list. The setters turn the values into a CSV record with opencsv's CSVWriter and put it
 * under the given key. The getters fetch the key as a string and parse its first record with
 * CSVReader. A missing value reads back as null, and so does a read error, which is only logged as
 * a warning.
 */
package com.teltaria.android.pfscsdk.util;

import android.content.ContentValues;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/**
 *
 * 	ContentValues에 담은 값 중 문자열로 변환된 멀티값 문자열을 쉽게 처리 
 *
 */
public final class ContentValuesUtil {
    private static String TAG = "ContentValuesUtil";

    public static void setStringArrayPropertyByArray(ContentValues values, String name, String[] array)
    {
		String str = convertToString(array);
    	values.put(name, str);
    }

    public static void setStringArrayPropertyByList(ContentValues values, String name, List<String> list)
    {
		String str = convertToString(list);
    	values.put(name, str);
    }
    
    public static String[] getStringArrayPropertyByArray(ContentValues values, String name)
    {
    	String str = values.getAsString(name);
		String[] retval = convertToStringArray(str);
		return retval;
    }

    public static List<String> getStringArrayPropertyByList(ContentValues values, String name)
    {
    	String str = values.getAsString(name);
		List<String> retval = convertToStringList(str);
		return retval;
    }
    
    private static String convertToString(String[] array)
    {
    	return convertToCSVString(array);
    }
    
    private static String convertToString(List<String> list)
    {
        String[] array;
        
        // Sizing the array to the list lets toArray fill it in place; a null list throws
        // NullPointerException here.
        array = new String[list.size()];
        array = list.toArray(array);
    	return convertToCSVString(array);
    }

    private static String[] convertToStringArray(String str)
    {
    	return convertFromCSVString(str);
    }
    
    private static List<String> convertToStringList(String str)
    {
        String[] array;
    	array = convertToStringArray(str);
    	if (array == null)
    		return null;
    	// Arrays.asList wraps the parsed array, so the returned list is fixed-size and add or
    	// remove throws.
    	return Arrays.asList(array);
    }
	
    /** Reads a CSV line back into an array of Strings. */
	private static String[] convertFromCSVString(String csv) {
	    StringReader strReader;
	    CSVReader reader;
	    reader = null;
	    strReader = null;
	    String[] retval;
	    
	    retval = null;
	    if (csv == null)
	    	return null;
	    
	    try {
	        strReader = new StringReader(csv);
	    	reader = new CSVReader(strReader, ',');
	    	// Only the first record is read, so stored text "a","b,c" yields {"a", "b,c"}, because
	    	// a quoted comma stays inside its field.
	    	retval = reader.readNext();
	    } catch (IOException e) {
	    	if (Log.isLoggable(TAG, Log.WARN)) {
	    		Log.w(TAG, "CSV read error", e);
	        }
	    } finally {
	        closeQuietly(reader);
	        closeQuietly(strReader);
	    }
	    return retval;
	}
	
	private static String convertToCSVString(String[] array) {
	    StringWriter strWriter;
	    CSVWriter writer;
	    
	    strWriter = new StringWriter();
		writer = new CSVWriter(strWriter);
		writer.writeNext(array);
		// Closing the writer flushes it into strWriter before the text is taken, and a closed
		// StringWriter still returns its contents.
		closeQuietly(writer);
		closeQuietly(strWriter);
		return(strWriter.toString());
	}
	
    /**
     * Null is skipped, and a close failure is only logged, so callers never see it.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "close error", e);
			}
        }
    }
}
