/*
 * Stores string arrays and string lists in a single ContentValues entry by encoding them as one
 * CSV line under the given key, and reads them back by parsing that line. The setters turn a list
 * into an array and pass it to convertToCSVString. The getters read the key with getAsString and
 * pass the text to convertFromCSVString, wrapping the result with Arrays.asList for the list form.
 * If the key is absent or its value is null, both getters return null.
 */
package com.teltaria.android.pfscsdk.impl;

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
 * ContentValuesを扱うユーティリティクラスです。
 */
public final class ContentValuesUtil {
    private static String TAG = "ContentValuesUtil";

    /**
     * 文字列配列を格納します。
     * @param contentValues 文字列配列を格納するうえで利用する{@link ContentValues}クラス
     * @param key 格納したデータのキー
     * @param values 格納する文字列配列
     */
    public static void setStringArray(ContentValues contentValues, String key, String[] values) {
        // The whole array becomes one CSV record, so an element containing a comma, such as "b,c"
        // in {"a","b,c"}, is quoted by CSVWriter and still comes back as a single element.
        String str = convertToString(values);
        contentValues.put(key, str);
    }

    /**
     * 文字列リストを格納します。
     * @param contentValues 文字列リストを格納するうえで利用する{@link ContentValues}クラス
     * @param key 格納したデータのキー
     * @param values 格納する文字列リスト
     */
    public static void setStringList(ContentValues contentValues, String key, List<String> values) {
        String str = convertToString(values);
        contentValues.put(key, str);
    }

    /**
     * 指定されたキーのデータを文字列配列として取り出します。
     * @param contentValues 文字列配列を取り出す{@link ContentValues}クラス
     * @param key 取り出したいデータのキー
     * @return 取り出した文字列配列を返します。
     */
    public static String[] getStringArray(ContentValues contentValues, String key) {
        String str = contentValues.getAsString(key);
        String[] retval = convertToStringArray(str);
        return retval;
    }

    /**
     * 指定されたキーのデータを文字列リストとして取り出します。
     * @param contentValues 文字列リストを取り出す{@link ContentValues}クラス
     * @param key 取り出したいデータのキー
     * @return 取り出した文字列リストを返します。
     */
    public static List<String> getStringList(ContentValues contentValues, String key) {
        String str = contentValues.getAsString(key);
        List<String> retval = convertToStringList(str);
        return retval;
    }

    /**
     * The array is passed straight to the CSV writer, so both setters share one encoding and
     * either getter can read what either setter stored.
     */
    private static String convertToString(String[] array) {
        return convertToCSVString(array);
    }

    private static String convertToString(List<String> list) {
        String[] array = list.toArray(new String[0]);
        return convertToCSVString(array);
    }

    private static String[] convertToStringArray(String str) {
        return convertFromCSVString(str);
    }

    private static List<String> convertToStringList(String str) {
        String[] array = convertToStringArray(str);
        // Arrays.asList gives a fixed-size list backed by the parsed array, so callers cannot add
        // or remove elements; a null parse result is passed through as null.
        return array == null ? null : Arrays.asList(array);
    }

    private static String[] convertFromCSVString(String csv) {
        String[] retval = null;
        StringReader strReader = null;
        CSVReader reader = null;
        if (csv == null) {
            return null;
        }
        try {
            strReader = new StringReader(csv);
            reader = new CSVReader(strReader, ',');
            // Only the first CSV record is read; each setter writes exactly one record, so this
            // recovers the whole stored array. If an IOException is thrown, retval stays null.
            retval = reader.readNext();
        }catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "CSV read error", e);
            }
        }finally {
            // The CSVReader is closed before its StringReader; closeQuietly swallows close
            // failures so they never replace the parsed result.
            closeQuietly(reader);
            closeQuietly(strReader);
        }
        return retval;
    }

    private static String convertToCSVString(String[] array) {
        StringWriter strWriter = new StringWriter();
        CSVWriter writer = new CSVWriter(strWriter);
        writer.writeNext(array);
        // Closing the CSVWriter flushes what it wrote into strWriter, so the text is taken only
        // after both closes.
        closeQuietly(writer);
        closeQuietly(strWriter);
        return strWriter.toString();
    }

    /**
     * Closes any non-null Closeable and logs an IOException at error level, when the tag allows
     * it, instead of throwing.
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
