package com.teltaria.android.andred.jni.data;

import java.io.Serializable;

/**
 * 
 * 조회된 결과의 처리와 동기화에 필요한 정렬조회 리스트의 정보
 *
 */
public class SortListInfo implements Serializable
{
	/**
	 * Keep this value fixed so that earlier serialized instances still deserialize.
	 */
	private static final long serialVersionUID = 966086183176661608L;
	
	// 조회된 결과의 0 based 시작 index
	public int startIndex;
	// 조회된 결과의 0 based 종료 index
	public int endIndex;
	// 전체 조회 결과목록의 길이
	public int totalCount;
}
