/*
 * Wraps one of four duplication-resolution policies, 0 to 3. Here SERVERSTANDBY is 2 and BOTHWIN
 * is 3, the reverse of ResolveCollisionType, so mapping between them by int would swap those two
 * policies.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * ResolveDuplicationType型を定義するクラス。
 *
 */
public class ResolveDuplicationType {
	
	/** KVS要素の値 */
	public int value;
    
    /**
     * Without an argument the policy starts as CLIENTWIN, 0.
     */
    public ResolveDuplicationType() {value = CLIENTWIN;}
    
    public ResolveDuplicationType(int value) {this.value = value;}
    
	/**
	 * 同期対象レコードに対するクライアントデータストア側のトランザクションを優先する。
	 */
	public static final int CLIENTWIN		 = 0;

	/**
	 * 同期対象レコードに対するサーバデータストア側のトランザクションを優先する。
	 */
	public static final int SERVERWIN		 = 1;
	
	/** 同期対象レコードに対するサーバデータストア側のトランザクションを優先し、さらにサーバ側データストアにおいて同期遅延フラグをtrueにする。 */
	public static final int SERVERSTANDBY   = 2;
	
	/** 同期対象レコードに対する全てのトランザクションを優先する。 */
	public static final int BOTHWIN			 = 3;

}
