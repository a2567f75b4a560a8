package com.teltaria.android.andred.util.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * エンコーダ定義
 */
public interface Encoder {
	
	/**
	 * エンコード(Byte)（pos, len指定）
	 * @param data
	 * @param pos
	 * @param len
	 * @return
	 * @throws IOException 
	 */
	public int encode(byte[] data, int pos, int len, OutputStream out) throws IOException ;
	
	/**
	 * エンコード(Byte)(breakLength, Line分割あり)
	 * @param data
	 * @param pos
	 * @param len
	 * @param breakLength
	 * @param out
	 * @return
	 * @throws IOException 
	 */
	public int encode(byte[] data, int pos, int len, int breakLength, OutputStream out) throws IOException ;
	
	/**
	 * デコード（Byte -> バイナリ)
	 * @param data
	 * @param pos
	 * @param len
	 * @throws IOException 
	 */
	public int decode(byte[] data, int pos, int len, OutputStream out) throws IOException ;

	/**
	 * デコード（String -> バイナリ）
	 * @param data
	 * @param out
	 * @throws IOException 
	 */
	public int decode(String data, OutputStream out) throws IOException ;

}
