/*
 * Turns binary data, or a region of a file, into Base64 bytes and back, handing the coding to the
 * codec package's Base64 class. The file overloads all lead to the four-argument form. By default
 * that form reads the whole file from offset 0 with no line breaks.
 */
package com.teltaria.android.andred.util;

import com.teltaria.android.andred.util.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BinaryBase64Conv {

	public static byte[] BinaryToBase64(byte[] data){
		return Base64.encode(data);
	}
	public static byte[] BinaryToBase64(String binaryFileName){
		return BinaryToBase64(binaryFileName, 0, -1);
	}
	public static byte[] BinaryToBase64(String binaryFileName, int b64Pos, int b64Length){
		return BinaryToBase64(binaryFileName, b64Pos, b64Length,-1);
	}
	public static byte[] BinaryToBase64(String binaryFileName, int b64Pos, int b64Length, int breakLen){
		byte[] retBuff = null;
		RandomAccessFile rf = null;
		try {
			File orgFile = new File(binaryFileName);
			byte[] primBuff;
			if(b64Length<0){
				// A negative length reads the whole file, with its length cast to int.
				primBuff = new byte[(int) orgFile.length()];
			}else{
				// The Base64 position and length become byte counts at 4 characters per 3 bytes.
				// For example, b64Pos 8 and b64Length 12 read 9 bytes starting at byte 6. Values
				// that are not multiples of 4 round down.
				primBuff = new byte[b64Length/4*3];
			}
			rf = new RandomAccessFile(orgFile, "r");
			rf.seek(b64Pos/4*3);
			// Only the bytes actually read are encoded, so a region that runs past the end of the
			// file gives shorter output.
			int readLength = rf.read(primBuff, 0, primBuff.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(breakLen<0){
				Base64.encode(primBuff, 0, readLength, out);
			}else{
				Base64.encode(primBuff, 0, readLength, breakLen, out);
			}
			retBuff = out.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if(rf != null){
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retBuff;
	}
	
	public static byte[] Base64ToBinary(byte[] b64Data){
		return Base64.decode(b64Data);
	}
	
}
