/*
 * Wraps one of four collision-resolution policies, 0 to 3. Here BOTHWIN is 2 and SERVERSTANDBY is
 * 3, the reverse of ResolveDuplicationType, so convert between the two types by name, not by int.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * ResolveCollisionType型を定義するクラス。
 *
 */
public class ResolveCollisionType {
	
	/** KVS要素の値 */
	public int value;
    
    /**
     * Without an argument the policy starts as CLIENTWIN, 0.
     */
    public ResolveCollisionType() { value = CLIENTWIN; }
    
    public ResolveCollisionType(int value) { this.value = value; }

	/**
	 * 同期対象レコードに対するクライアントデータストア側のトランザクションを優先する。
	 */
	public static final int CLIENTWIN       = 0;

	/**
	 * 同期対象レコードに対するサーバデータストア側のトランザクションを優先する。
	 */
	public static final int SERVERWIN       = 1;

	/** 同期対象レコードに対する全てのトランザクションを優先する。 */
	public static final int BOTHWIN         = 2;
	
	/** 同期対象レコードに対するサーバデータストア側のトランザクションを優先し、さらにサーバ側データストアにおいて同期遅延フラグをtrueにする。 */
	public static final int SERVERSTANDBY   = 3;

}
