/*
 * Reads a few EXIF tags from a JPEG file into a name-to-string map, loading on the first
 * getAttribute call. loadExif checks for the SOI marker and for an APP1 marker right after it,
 * then reads the TIFF byte order. It then walks IFD0's chain and, when IFD0 holds the Exif pointer
 * tag, the Exif sub-IFD. readExif splits each entry and passes it to loadExifValue, which formats
 * the value and keeps it only if its tag number is in MARKER_MAP. Multi-byte reads use
 * mByteAlignLE, so loadByteAlign must run before any IFD is read.
 */
package com.teltaria.android.andred.util.exif;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;

/**
 * EXIF INFORMATION LOAD CLASS
 */
public class ExifInfo {
	
	private static final String TAG = "EXIF INFO";
	
	
	/**
	 * Two of these bytes at the TIFF header start mean little-endian; anything else is read as
	 * big-endian.
	 */
	private static final int BYTE_ALIGN_INTEL = 'I';
	
	private static final int M_TOP			= 0xFF;
	private static final int M_SOI			= 0xD8;
	private static final int M_EXIF			= 0xE1;
	
	/**
	 * Tag number whose value is the offset, from the TIFF header, of the Exif sub-IFD.
	 */
	private static final int M_EXIFTAG_OFFSET = 34665;

	
	private static final int M_ORIENTATION	= 274;
	private static final int M_LATITUDE		= 2;
	private static final int M_LONGITUDE	= 3;
	
	private static final int M_DATETIME		= 306;
	private static final int M_ARTIST		= 315;
	private static final int M_COPYRIGHT	= 33432;
	private static final int M_IMAGE_DESCRIPTION = 270;
	
	public static final String TAG_ORIENTATION	= "Orientation";
	public static final String TAG_DATE_TIME	= "DateTime";
	public static final String TAG_LATITUDE		= "Latitude";
	public static final String TAG_LONGITUDE	= "Longitude";
	public static final String TAG_ARTIST		= "Artist";
	public static final String TAG_COPYRIGHT	= "Copyright";
	public static final String TAG_IMAGE_DESCRIPTION	= "ImageDescription";
	


	/**
	 * get type data
	 */
	private static HashMap<Integer,String> MARKER_MAP = new HashMap<Integer, String>();
	static{
		// loadExifValue keeps only tag numbers present in this map, stored under the names given
		// here.
		MARKER_MAP.put(M_ORIENTATION, TAG_ORIENTATION);
		MARKER_MAP.put(M_DATETIME, TAG_DATE_TIME);
		MARKER_MAP.put(M_LATITUDE, TAG_LATITUDE);
		MARKER_MAP.put(M_LONGITUDE, TAG_LONGITUDE);
		MARKER_MAP.put(M_ARTIST, TAG_ARTIST);
		MARKER_MAP.put(M_COPYRIGHT, TAG_COPYRIGHT);
		MARKER_MAP.put(M_IMAGE_DESCRIPTION, TAG_IMAGE_DESCRIPTION);
	}
	
	
	/**
	 * File offset of the TIFF header when APP1 directly follows SOI: 2 bytes SOI, 2 marker, 2
	 * segment length and 6 identifier make 12. Every IFD and value offset is added to it.
	 */
	private static int tiffStartPos = 12;
	
	
	private String mFileName;
	private boolean mIsJpeg;
	
	/**
	 * Set at the start of loadExif, so getAttribute triggers at most one load even when that load
	 * fails or stops early.
	 */
	private boolean mIsLoading;
	private boolean mByteAlignLE = true;	//if intel = true;
	private int mExifIFDPointer;
	
	private HashMap<String, String> mExifData;
	
	
	public ExifInfo(String fileName) {
		mFileName = fileName;
		mExifData = new HashMap<String, String>();				// key : tag , val : value
		mIsLoading = false;
		mIsJpeg = true;
	}

	/**
	 * ロード
	 */
	public void loadExif() {
		mIsLoading = true;
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(mFileName, "r");
			
			if(!isJpegFile(file)){
				return;
			}
			
			// Only the marker directly after SOI is tried; if it is not APP1, the map stays empty.
			if(getMarker(file) != M_EXIF){			// jpeg check (すぐEXIF出てこない場合あり)
				return;
			}
			
			loadByteAlign(file);
			int ifdPos = getFirstIFDPos(file);
			// Cleared before IFD0, so a sub-IFD is followed only if IFD0 itself carries tag 34665.
			mExifIFDPointer = 0;
			readExif(file, ifdPos);
			if(mExifIFDPointer>0){
				readExif(file, mExifIFDPointer);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			if(file != null){
				try {
					file.close();
				} catch (IOException e) {
				}
			}
			Log.v(TAG, "load End");
		}
	}
	
	
	/**
	 * retrieve exif value
	 * @param tag exif tag
	 * @return
	 */
	public String getAttribute(String tag) {
		// Returns null when the file is not a JPEG, could not be read, or lacks the tag.
		if(! mIsLoading){
			loadExif();
		}
		String attribute = null;
		if(mIsJpeg&&mExifData.containsKey(tag)){
			attribute = mExifData.get(tag);
		}
		return attribute;
	}
	
	
	
	/**
	 * return whether the file is jpeg or not
	 * @param file  file unsign byte check
	 * @return	if file jpeg return true
	 * @throws IOException
	 */
	private boolean isJpegFile(RandomAccessFile file) throws IOException {
		mIsJpeg = true;
		file.seek(0);
		if (getMarker(file) != M_SOI){
			mIsJpeg = false;
		}
		return mIsJpeg;
	}

	/**
	 * get marker for current file pointer , advance pointer 2 byte
	 * @param file
	 * @return file marker , if file is not jpeg marker return -1
	 * @throws IOException 
	 */
	private int getMarker(RandomAccessFile file) throws IOException {
		// Advances one byte when the first byte is not 0xFF, and two bytes otherwise.
		int marker;
		if( file.readUnsignedByte() != M_TOP ){
			return -1;
		}
		marker = file.readUnsignedByte();
		return marker;
	}
	
	
	/**
	 * TIFFヘッダ先頭からByteAlignをロード
	 * @param file
	 * @return true if LittleEndian
	 * @throws IOException
	 */
	private boolean loadByteAlign(RandomAccessFile file) throws IOException {
		file.seek(tiffStartPos);
		int byteAlign1 = file.readUnsignedByte();
		int byteAlign2 = file.readUnsignedByte();
		if( byteAlign1 == BYTE_ALIGN_INTEL && byteAlign2 == BYTE_ALIGN_INTEL ){
			mByteAlignLE = true;
		} else {
			mByteAlignLE = false;
		}
		return mByteAlignLE;
	}
	
	

	private int getFirstIFDPos(RandomAccessFile file) throws IOException {
		// Skips the 2-byte byte-order mark and the 2-byte magic number to reach IFD0's 4-byte
		// offset.
		file.seek(tiffStartPos+4);
		return get4ByteInt(file);
	}
	

	/**
	 * Read EXIF
	 * @param file
	 * @param position
	 * @throws IOException 
	 */
	private void readExif(RandomAccessFile file, int position) throws IOException {
		// The visited set stops the walk when a next-IFD pointer leads back to an IFD already
		// read. Each entry holds tag (2 bytes), type (2), count (4) and value or offset (4), and a
		// 4-byte next pointer follows the entries.
		HashSet<Integer> visited = new HashSet<Integer>();
		int ifdPos = position;
		while(visited.add(ifdPos)){
			file.seek(tiffStartPos+ifdPos);
			int tagCnt = get2ByteInt(file);
			Log.v(TAG, "readExif tagCnt:" + tagCnt);
			for(int i = 0; i < tagCnt; i++ ) {
				int tag = get2ByteInt(file);
				int type = get2ByteInt(file);
				int cnt = get4ByteInt(file);
				int val = get4ByteInt(file);
				if( tag == M_EXIFTAG_OFFSET) {
					mExifIFDPointer = val;
				}
				loadExifValue(file, tag, type, cnt, val);
			}
			int nextPtr = get4ByteInt(file);
			// A zero pointer ends the chain. A pointer with its top bit set reads as a negative
			// int and also ends it.
			if(nextPtr<=0){
				break;
			}
			ifdPos = nextPtr;
		}
	}

	
	/**
	 * read 1 exif tag , take value store EXIF_DATA
	 * @param file
	 * @param tag
	 * @param type
	 * @param cnt
	 * @param val
	 * @throws IOException 
	 */
	private void loadExifValue(RandomAccessFile file, int tag, int type,
			int cnt, int val) throws IOException {
		// The position is just past the 12-byte entry. defaultPtr - 4 is the entry's value field,
		// used when the data fits in 4 bytes. Seeking back here at the end lets readExif go on to
		// the next entry.
		long defaultPtr = file.getFilePointer();
		String exifValue = "";
		int ascii;
		switch (type) {
		case 2:		// Ascii
			if (cnt > 4) {
				file.seek(tiffStartPos + val);
			}else{
				file.seek(defaultPtr - 4);		// value stored in the 4byte field
			}
			for (int j = 0; j < cnt; j++) {
				ascii = file.readUnsignedByte();
				// Null bytes are dropped, so count 5 holding "abcd\0" yields "abcd".
				if (ascii != 0){						// null文字は付加しない
					exifValue += (char)ascii;
				}
			}
			break;
		case 1:		// Char
			if(cnt>4){
				file.seek(tiffStartPos + val);
			}else{
				file.seek(defaultPtr - 4);		// value stored in the 4byte field
			}
			for(int j = 0; j < cnt; j++ ) {
				exifValue += (char) file.readUnsignedByte();
			}
			break;
		case 3:		// short
			if(cnt*2 > 4){
				file.seek(tiffStartPos + val);
				// Only the first of several shorts is read; an inline value is the whole 4-byte
				// field as read in the file's byte order.
				exifValue = Integer.toString(get2ByteInt(file));
			}else{
				exifValue = Integer.toString(val);
			}
			break;
		case 4:		// long
			if(cnt*4 > 4){
				file.seek(tiffStartPos + val);
				exifValue = Integer.toString(get4ByteInt(file));
			}else{
				exifValue = Integer.toString(val);
			}
			break;
		case 5:		// Rational
			// A rational is 8 bytes, so it is always stored at an offset; the result reads
			// numerator/denominator, for example "72/1".
			file.seek(tiffStartPos + val);
			exifValue = Integer.toString(get4ByteInt(file));
			exifValue += "/" + Integer.toString(get4ByteInt(file));
			break;
		default:
			// Unknown types are recorded as the type number in parentheses, for example "(7)".
			exifValue = "(" + type + ")";		// unsupported type
		}
		Log.v(TAG, "TAG:" + tag + "  TYPE:" + type + "  VAL:" + exifValue);
		// A later entry with the same tag overwrites an earlier one, so a sub-IFD value replaces
		// one from IFD0.
		if(MARKER_MAP.containsKey(tag)){
			mExifData.put(MARKER_MAP.get(tag), exifValue);
		}
		file.seek(defaultPtr);
	}
	
	// -------------------------------------------------------
	// data access
	
	/**
	 * byteAlignLEから自動で変換
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private int get2ByteInt(RandomAccessFile file) throws IOException{
		return get2ByteInt(file, mByteAlignLE);
	}
	private int get2ByteInt(RandomAccessFile file, boolean isLittleEndian) throws IOException{
		int[] val = new int[2];
		val[0] = file.readUnsignedByte();
		val[1] = file.readUnsignedByte();
		return getInt(val, isLittleEndian);
	}
	
	
	private int get4ByteInt(RandomAccessFile file) throws IOException{
		return get4ByteInt(file, mByteAlignLE);
	}
	private int get4ByteInt(RandomAccessFile file, boolean isLittleEndian) throws IOException{
		int[] val = new int[4];
		val[0] = file.readUnsignedByte();
		val[1] = file.readUnsignedByte();
		val[2] = file.readUnsignedByte();
		val[3] = file.readUnsignedByte();
		return getInt(val, isLittleEndian);
	}

	private int getInt(int[] vals, boolean isLittleEndian) {
		if( isLittleEndian ) {
			return getLE(vals);
		} else {
			return getBE(vals);	
		}
	}

	/**
	 * Byte i is shifted by 8*i, so {0x34, 0x12} gives 0x1234.
	 */
	private static int getLE(int[] vals) {
		int retVal = 0;
		for(int i = 0; i < vals.length; i++){
			retVal += vals[i] << (i * 8);
		}
		return retVal;
	}

	/**
	 * The first byte is most significant, so {0x12, 0x34} gives 0x1234. With four bytes, a first
	 * byte of 0x80 or more gives a negative int.
	 */
	private static int getBE(int[] vals) {
		int retVal = 0;
		int maxLength = vals.length;
		for(int i = 0; i < maxLength; i++){
			retVal += vals[i] << ((maxLength - 1 - i) * 8);
		}
		return retVal;
	}
	
}
