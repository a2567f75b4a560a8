package com.brivelor.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common app-specific preferences and store functions, using singleton design pattern<br> 
 * Call init() first then call other functions.
 */
public class SyncPref {
	
	/** TAG used in adb LogCat */
	public static final String TAG = "SyncPref";
	/** SDK Version No. */
	private static final String SDK_VERSION = "1-r21051";
	/** shared preferences name, also part of settings file name */ 
	public static final String SHARED_PREFERENCES_NAME = "com.brivelor.sync.preferences";
	/** shared preferences key, display name */
	public static final String PREF_DISPLAY_NAME = "display_name";
	/** shared preferences key, password */
	public static final String PREF_PASSWORD = "password";
	/** shared preferences key, password (encrypted) */
	public static final String PREF_ENCRYPTED_PASSWORD = "encrypted_password";
	/** shared preferences key, site ID */
	public static final String PREF_SERVER_SITE = "server_site";
	/** shared preferences key, user country */
	public static final String PREF_USER_COUNTRY = "country";  
	/** shared preferences key, sync URL */
	public static final String PREF_SYNC_URL = "sync_url";
	/** shared preferences key, push URL */
	public static final String PREF_PUSH_URL = "push_url";
	/** shared preferences key, share URL */
	public static final String PREF_SHARE_URL = "share_url";
	/** shared preferences key, resource URL */
	public static final String PREF_RESOURCE_URL = "resource_url";
	/** shared preferences key, identity URL */
	public static final String PREF_IDENTITY_URL = "identity_url";
	/** shared preferences key, app URL */
	public static final String PREF_APP_URL = "app_url";
	/** shared preferences key, KII ID */
	public static final String PREF_KII_ID = "kii_id";
	/** shared preferences key, email account */
	public static final String PREF_EMAIL_ACCOUNT = "email_account";
	/** shared preferences key, phone account */
	public static final String PREF_PHONE_ACCOUNT = "phone_account";
	/** shared preferences key, user validated */
	public static final String PREF_ACCOUNT_VALIDATED = "account_validated";
	/** shared preferences key, special features */
	public static final String PREF_SERVICES = "service_features";
	/** shared preferences key, sync configuration auto */
	public static final String PREF_SYNC_AUTO = "sync_configuration_auto";
	/** shared preferences key, sync configuration auto when wifi available */
	public static final String PREF_SYNC_AUTO_WIFI = "sync_configuration_auto_wifi";
	/** shared preferences key, client auto update */
	public static final String PREF_AUTO_UPDATE = "sync_configuration_auto_update";
	/** shared preferences key, timestamp of last image */
	public static final String PREF_LAST_IMAGE_TIME = "last_image_time";
	/** shared preferences key, timestamp of last video */
	public static final String PREF_LAST_VIDEO_TIME = "last_video_time";
	/** shared preferences key, timestamp of last successful sync */
	public static final String PREF_LAST_SUCCESSFUL_SYNC_TIME = "last_successful_sync_time";
	/** shared preferences key, timestamp of last successful backup */
	public static final String PREF_LAST_SUCCESSFUL_BACKUP_TIME = "last_successful_backup_time";
	/** shared preferences key, real username */ 
	public static final String PREF_USERNAME = "sync_username";
	/** shared preferences key, is default password */ 
	public static final String PREF_IS_DEFAULT_PASSWORD = "sync_default_password";
	/** shared preferences key, app name and id */ 
	public static final String PREF_APPNAME = "appname";
	/** shared preferences key, SDK version number */ 
	public static final String PREF_SDK_VERSION = "sdkversion";
	/** shared preferences key, server used disk space */ 
	public static final String PREF_SERVER_USED_SPACE = "server_used_space";
    /** shared preferences key, whether profile has been set */
    public static final String PREF_SET_PROFILE = "set_profile";
    /** shared preferences key, whether user has logged in */
    public static final String PREF_SET_LOGIN = "set_login";
    /** shared preferences key, whether to generate thumbnail for new image or not */
    public static final String PREF_GENERATE_THUMBAILS = "generate_thumbnails";
	/** shared preferences key, auto purge Server delete content */ 
	public static final String PREF_AUTO_PURGE_SERVER_DELETE_CONTENT = "auto_purge_server_delete";
	/** shared preferences key, UUID device ID */ 
	public static final String PREF_UUID_DEVICEID = "device_id";
	/** shared preferences key, db cleared */
	public static final String PREF_DB_CLEARED = "db_cleared";
	/** shared preferences key, account type */ 
	public static final String PREF_ACCOUNT_TYPE = "account_type";
	/** shared preferences key, account name */ 
	public static final String PREF_ACCOUNT_NAME = "account_name";
	/** shared preferences key, app ID */ 
	public static final String PREF_APP_ID = "app_id";
	/** shared preferences key, app key */ 
	public static final String PREF_APP_KEY = "app_key";
	/** shared preferences key, url query string obfuscate */ 
	public static final String PREF_URL_QUERY_STRING_OBFUSCATE = "url_query_string_obfuscate";
	
	/** JSON API tag name, display name */
	public static final String TAG_DISPLAYNAME = "displayName";
	/** JSON API tag name, country */
	public static final String TAG_COUNTRY = "country";
	/** JSON API tag name, password */
	public static final String TAG_PASSWORD = "password";
	/** JSON API tag name, email address */
	public static final String TAG_EMAIL = "emailAddress";
	/** JSON API tag name, phone number */
	public static final String TAG_PHONE = "phoneNumber";
	/** JSON API tag name, KII ID */
	public static final String TAG_KIIID = "kiiId"; 
    /** JSON API tag name, ID */
    public static final String TAG_ID = "id"; 
	/** JSON API tag name, site ID */
	public static final String TAG_SITE = "site";
	/** JSON API tag name, KII User accounts */
	public static final String TAG_ACCOUNTS = "accounts"; 
    /** JSON API tag name, account address */
    public static final String TAG_ACCOUNT_ADDRESS = "address"; 
	/** JSON API tag name, account type */
	public static final String TAG_ACCOUNT_TYPE = "type"; 
    /** JSON API tag name, sharer account timestamp */
    public static final String TAG_SHARE_TO_TIME = "shareTime"; 
	/** JSON API tag name, account verified */
	public static final String TAG_ACCOUNT_VERIFIED = "verified"; 
    /** JSON API tag name, main account */
    public static final String TAG_ACCOUNT_MAIN = "main"; 
    /** JSON API tag name, account pre-verified */
    public static final String TAG_ACCOUNT_PREVERIVIED = "preVerified"; 
    /** JSON API tag name, invitation code */
    public static final String TAG_INVITATION_CODE = "invitationCode"; 
	
	/** Account Type, email */
	public static final String ACCOUNT_TYPE_EMAIL = "EMAIL";
	/** Account Type, phone */
	public static final String ACCOUNT_TYPE_PHONE = "PHONE";
	/** Account Type, KII ID */
	public static final String ACCOUNT_TYPE_KII_ID = "KII_ID";
	
	/** Profile picture file name */
	private static final String PROFILE_PIC_NAME = "my_profile_pic";

	private static final String PUSH_URL_SUFFIX = "/app/sync/push";
	private static final String SYNC_URL_SUFFIX = "/app/sync/pfs";
	private static final String SHARE_URL_SUFFIX = "/app/share";
	private static final String RESOURCE_URL_SUFFIX = "/app/resource";
	/**远端服务器地址*/
	private static final String IDENTITY_DEFAULT_URL = "http://sync-server.example/app/identity/";
	
	// get option flag for getting resource body
	/** Auto download with PFS */
	public static int BODY_DOWNLOAD_PFS_AUTO = 0;
	/** Manually download when needed with PFS */
	public static int BODY_DOWNLOAD_PFS_MANUAL = 1;
	/** Auto download with HTTP only */
	public static int BODY_DOWNLOAD_HTTP_AUTO = 2;
	/** Manually download when needed with HTTP only */
	public static int BODY_DOWNLOAD_HTTP_MANUAL = 3;
	/** Not to download */
	public static int BODY_DOWNLOAD_NO = 4;
	
	private static SharedPreferences mPref;
	// application context for use in internal methods, specifically for content provider/resolver;
	static Context mContext = null;
	// cached decrypted password
	private static String mDecPass = null;
	
	/** resource body path segment of the download URL */
	public static final String RESOURCE_BODY = "/resource-body/";
	private static final String FILE_KIIUSERS = "my_accounts";
	
	/**
	 * Initialize app-specific preferences, call this first, <br>
	 *   before calling any other functions
	 * @param context
	 */
	public static void init(Context context) {
		if (mContext == null) {
			mContext = context.getApplicationContext();
			mPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
	}
	/**
	 * get string preference of given name
	 * @param prefName - preference name
	 * @return preference of given name
	 */
	static String getString(String prefName) {
		return mPref.getString(prefName, null);
	}
	
	/**
	 * get string preference of given name
	 * @param prefName - preference name
	 * @param defValue 
	 * @return preference of given name
	 */
	static String getString(String prefName, String defValue) {
		return mPref.getString(prefName, defValue);
	}
	
	/**
	 * Retrieve preference of the given name
	 * @param prefName
	 * @param defValue
	 * @return preference of given name, of the default value if preference is not defined
	 */
	static int getInteger(String prefName, int defValue) {
		return mPref.getInt(prefName, defValue);
	}
	
	/**
	 * Set the preference to the integer value
	 * @param prefName
	 * @param value
	 * @return succeeded or not
	 */
	static boolean setInteger(String prefName, int value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putInt(prefName, value);
		return ed.commit();
	}
	
	/**
	 * set string preference of given name
	 * @param prefName - preference name
	 * @param value - preference value
	 * @return succeeded or not
	 */
	static boolean setString(String prefName, String value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putString(prefName, value);
		return ed.commit();
	}
	
	/**
	 * reset preference of given name
	 * @param prefName - preference name
	 * @return succeeded or not
	 */
	static boolean clear(String prefName) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.remove(prefName);
		return ed.commit();
	}
	
	/**
	 * Get real username
	 * @return username, or null if not set
	 */
	public static String getUsername() {
		return getString(PREF_USERNAME);
	}

	/**
	 * Set real username
	 * @param username - usernames
	 * @return succeeded or not
	 */
	public static boolean setUsername(String username) {
		return setString(PREF_USERNAME, username);
	}
	
	/**
	 * 获取当前用户的密码
	 * @return 密码
	 */
	public static String getPassword() {
		if (mDecPass == null) {
			String ePass = getString(PREF_PASSWORD);
			if(!TextUtils.isEmpty(ePass)){
				// migrate a plain stored password to the encrypted key
				mDecPass = ePass;
				setString(PREF_ENCRYPTED_PASSWORD,CryptUtil.encrypt(ePass));
				SharedPreferences.Editor ed = mPref.edit();
				ed.remove(PREF_PASSWORD);
				ed.commit();
			} else {
				ePass = getString(PREF_ENCRYPTED_PASSWORD);
				if (ePass != null) {
					mDecPass = CryptUtil.decrypt(ePass);
				}
			}
		}
		return mDecPass;
	}
	
	/**
	 * get IDENTITY URL
	 * @return URL
	 */
	public static String getIdentityUrl() {
		return getString(PREF_IDENTITY_URL, IDENTITY_DEFAULT_URL);
	}

	/**
	 * get user's country
	 * @return country, or null if not set
	 */
	public static String getCountry() {
		return getString(PREF_USER_COUNTRY);
	}
	
	/**
	 * get server site
	 * @return site, or null if not set
	 */
	public static String getServerSite() {
		return getString(PREF_SERVER_SITE);
	}
	
	/**
	 * get user displayname
	 * @return displayname, or null if not set
	 */
	public static String getDisplayName() {
		return getString(PREF_DISPLAY_NAME);
	}
	
	/**
	 * get sync URL
	 * @return sync URL, or null if not set
	 */
	public static String getSyncUrl() {
		return getString(PREF_SYNC_URL);
	}
	
	/**
	 * get share URL
	 * @return share URL, or null if not set
	 */
	public static String getShareUrl() {
		return getString(PREF_SHARE_URL);
	}
	
	/**
	 * get resource URL
	 * @return resource URL, or null if not set
	 */
	public static String getResourceUrl() {
		return getString(PREF_RESOURCE_URL);
	}
	
	/**
	 * get push URL
	 * @return push URL, or null if not set
	 */
	public static String getPushUrl() {
		return getString(PREF_PUSH_URL);
	}

	/**
	 * get app URL 
	 * @return app URL, or null if not set
	 */
	public static String getAppUrl() {
		return getString(PREF_APP_URL);
	}
	
	/**
	 * get update profile 
	 * @return up status
	 */
	public static boolean getUpdateProfile() {
        return mPref.getBoolean(PREF_SET_PROFILE, false);
	}
	
	/**
	 * get special services identifier
	 * @return comma separated list of special features/services 
	 */
	public static String getServices() {
		return getString(PREF_SERVICES);
	}
	
	/**
	 * set special services identifier
	 * @param features 
	 * @return succeeded or not
	 */
	public static boolean setServices(String features) {
		return setString(PREF_SERVICES, features);
	}
	
	/** 
	 * set auto purge content which has been deleted in Server
	 * @param set   - set auto purge mode
	 * @return true if the operation succeed
	 */
	public static boolean setAutoPurgeServerDeleteContent(Boolean set){
		return setBoolean(PREF_AUTO_PURGE_SERVER_DELETE_CONTENT,set);
	}
	
	/** 
	 * get auto purge content which has been deleted in Server
	 * @return true if the purge enabled
	 */
	public static boolean getAutoPurgeServerDeleteContent(){
		return getBoolean(PREF_AUTO_PURGE_SERVER_DELETE_CONTENT,true); // default enabled
	}
	
	/** 
	 * set auto sync 
	 * @param set   - set auto sync mode
	 * @return true if the operation succeed
	 */
	public static boolean setSyncAuto(Boolean set){
		return setBoolean(PREF_SYNC_AUTO,set);
	}
	
	/** 
	 * get auto sync 
	 * @return true if auto sync enabled
	 */
	public static boolean getSyncAuto(){
		return getBoolean(PREF_SYNC_AUTO,false);
	}
	
	/** 
	 * set sync auto when wifi available
	 * @param set   - set auto sync mode
	 * @return true if the operation succeed
	 */
	public static boolean setSyncAutoWifi(Boolean set){
		return setBoolean(PREF_SYNC_AUTO_WIFI,set);
	}
	
	/** 
	 * get sync auto when wifi available
	 * @return true if auto sync when wifi available
	 */
	public static boolean getSyncAutoWifi(){
		return getBoolean(PREF_SYNC_AUTO_WIFI,false);
	}
	
	/** 
	 * set db cleared
	 * @param set   - db cleared flag
	 * @return true if the operation succeed
	 */
	public static boolean setDbCleared(Boolean set){
		return setBoolean(PREF_DB_CLEARED,set);
	}
	
	/** 
	 * get db cleared 
	 * @return true if db has been cleared
	 */
	public static boolean getDbCleared(){
		return getBoolean(PREF_DB_CLEARED,false);
	}
	
	/** 
	 * set auto update 
	 * @return true if the operation succeed
	 */
	public static boolean setAutoUpdate(int set){
		return setInteger(PREF_AUTO_UPDATE, set);
	}
	
	/** 
	 * get auto update 
	 * @return auto update mode
	 */
	public static int getAutoUpdate(){
		return getInteger(PREF_AUTO_UPDATE,
				AUTO_UPDATE_ON); // default auto update value
	}
	
	/** Auto update turned off */
	public static final int AUTO_UPDATE_OFF = 0;
	/** Auto update turned on */
	public static final int AUTO_UPDATE_ON = 1;
	/** Auto update turned on only in wifi environment */
	public static final int AUTO_UPDATE_ON_WIFI_ONLY = 2;
	
	/**
	 * get share URL parameters format string
	 * @return share URL parameters format string
	 */
	public static String getShareParameters() {
		return "guid.%s?username=%s&password=%s&app=%s";
	}
	
	/** 
	 * set whether profile has been up'd 
	 * @param yes   - signup set profile already?
	 * @return true if the operation succeed
	 */
	public static boolean setUpdateProfile(boolean yes){
        return setBoolean(PREF_SET_PROFILE, yes);
	}

	/**
	 * get download url
	 * @do: get download Http Get URL
     * conventional mode:
     * {resource url}/resource-body/guid.{guid}?username=a&password=b&app=myapp
     * base64 mode:
     * {resource url}/resource-body/guid.{guid}?data=base64string
     * (data = "username=a&password=b&x-kii-appid=c&x-kii-appkey=key")
	 * <p>
	 * @param String guid
	 * @return urlpath download URL string
	 */
	public static String getDownloadHttpGetUrl(String guid) {
		if (guid == null) {
			Log.e(TAG, "getHttpShareUrl: GUID must not be null");
			return null;
		} else {
			String url = getResourceUrl(); 
			if (url == null) {
				Log.e(TAG, "getHttpShareUrl: ShareURL is not set");
				return null;
			} else {
				String address = url + RESOURCE_BODY;
				if(TextUtils.isEmpty(getAppKey())) {
					// old way: append parameters normally, no base64 encoded data
					boolean useObfuscatedAPI = getUrlQueryStringObfuscate();
					if (!useObfuscatedAPI) {
						try {
							String query = String.format(getShareParameters(), guid,
								URLEncoder.encode(getKiiId(), "UTF-8"), URLEncoder.encode(getPassword(), "UTF-8"), getAppName());
							return address + query;
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "getDownloadHttpGetUrl UnsupportedEncodingException:" + e.getMessage());
							return null;
						}
					} else {
						address = address + "guid." + guid + "?data=";
						StringBuilder sb = new StringBuilder();
						sb.append("username=");
						sb.append(getKiiId());
						sb.append("&password=");
						sb.append(getPassword());
						address = address + base64Encode(sb.toString());
						return address;
					}
				} else {
					// base64 encoded data with app ID and app key
					address = address + "guid." + guid + "?data=";
					StringBuilder sb = new StringBuilder();
					sb.append("username=");
					sb.append(getKiiId());
					sb.append("&password=");
					sb.append(getPassword());
					sb.append("&x-kii-appid=" + getAppId());
					sb.append("&x-kii-appkey=" + getAppKey());
					address = address + base64Encode(sb.toString());
					return address;
				}
			}
		}
	}

	private static String base64Encode(String inputString) {
		return Base64.encodeToString(inputString.getBytes(), 10);
	}
	
	/**
	 * API traffic logging is not supported
	 * @param mode
	 * @return always false
	 */
	public static boolean getEnableTrafficLog(boolean mode) {
		return false;
	}
	
	/**
	 * Set sync URL
	 * @param syncUrl
	 * @return succeeded or not
	 */
	public static boolean setSyncUrl(String syncUrl) {
		return setString(PREF_SYNC_URL, syncUrl);
	}
	
	/**
	 * Set share URL
	 * @param shareUrl
	 * @return succeeded or not
	 */
	public static boolean setShareUrl(String shareUrl) {
		return setString(PREF_SHARE_URL, shareUrl);
	}
	
	/**
	 * Set resource URL
	 * @param resourceUrl
	 * @return succeeded or not
	 */
	public static boolean setResourceUrl(String resourceUrl) {
		return setString(PREF_RESOURCE_URL, resourceUrl);
	}
	
	/**
	 * Set push URL
	 * @param pushUrl
	 * @return succeeded or not
	 */
	public static boolean setPushUrl(String pushUrl) {
		return setString(PREF_PUSH_URL, pushUrl);
	}
	
	/**
	 * Set identity URL
	 * @param IdentityUrl
	 * @return succeeded or not
	 */
	public static boolean setIdentityUrl(String identityUrl) {
		return setString(PREF_IDENTITY_URL, identityUrl);
	}	
	
	/**
	 * Set app URL
	 * @param appUrl
	 * @return succeeded or not
	 */
	public static boolean setAppUrl(String appUrl) {
		return setString(PREF_APP_URL, appUrl);
	}		
	
	/**
	 * Set password
	 * @param password
	 * @return succeeded or not
	 */
	public static boolean setPassword(String password) {
		if (mDecPass != null) {
			mDecPass = null;
		}
		return setString(PREF_ENCRYPTED_PASSWORD, CryptUtil.encrypt(password));
	}
	
	/**
	 * @param displayName
	 * @return succeeded or not
	 */
	public static boolean setDisplayName(String displayName) {
		if(!TextUtils.isEmpty(displayName)){
			return setString(PREF_DISPLAY_NAME, displayName);
		}
		return false;
	}
	
	/**
	 * @param country
	 * @return succeeded or not
	 */
	public static boolean setCountry(String country) {
		if(!TextUtils.isEmpty(country)){
			return setString(PREF_USER_COUNTRY, country);
		}
		return false;
	}
	
	/**
	 * @param siteID
	 * @return succeeded or not
	 */
	public static boolean setSiteID(String siteID) {
		return setString(PREF_SERVER_SITE, siteID);
	}
	
	/**
	 * set last image time 
	 * @param timestamp   
	 * @return true if the operation succeed
	 */
	public static boolean setLastImageTime(long timestamp){
		return setLong(PREF_LAST_IMAGE_TIME, timestamp);
	}
	
	/**
	 * get last Image Time
	 * @return timestamp of last image taken on the client
	 */
	public static long getLastImageTime(){
		return getLong(PREF_LAST_IMAGE_TIME, 0L); 
	}
	
	/**
	 * set last video time 
	 * @param timestamp   
	 * @return true if the operation succeed
	 */
	public static boolean setLastVideoTime(long timestamp){
		return setLong(PREF_LAST_VIDEO_TIME, timestamp);
	}
	
	/**
	 * get last Video Time
	 * @return timestamp of last video taken on the client
	 */
	public static long getLastVideoTime(){
		return getLong(PREF_LAST_VIDEO_TIME, 0L); 
	}

	/**
	 * method to set last sync time
	 * @param timestamp, set timestamp as last successful sync
	 * @return   true if the operation succeed
	 */
	public static boolean setLastSuccessfulSyncTime(long timestamp){
		return setLong(PREF_LAST_SUCCESSFUL_SYNC_TIME, timestamp);
	}
	
	/**
	 * method to get last sync time
	 * @return   timestamp of last sync
	 */
	public static long getLastSuccessfulSyncTime(){
		return getLong(PREF_LAST_SUCCESSFUL_SYNC_TIME); 
	}
	
	/**
	 * method to set last backup time 
	 * @param timestamp, set timestamp as last successful backup
	 * @return   true if the operation succeed
	 */
	public static boolean setLastSuccessfulBackupTime(long timestamp){
		return setLong(PREF_LAST_SUCCESSFUL_BACKUP_TIME, timestamp);
	}
	
	/**
	 * method to get last  backup time
	 * @return   timestamp of last backup
	 */
	public static long getLastSuccessfulBackupTime(){
		return getLong(PREF_LAST_SUCCESSFUL_BACKUP_TIME); 
	}	
	
	/**
	 * get the first element in the JSON Object string
	 * @param jStr
	 * @return first key
	 * 
	 */
	private static String getFirstItem(String jStr) {
		try {
			JSONObject jObj = new JSONObject(jStr); 
			if(jObj== null){
				return null;
			}
			Iterator<String> jkeys = jObj.keys();
			if(!jkeys.hasNext()){
				return null;
			}
			return jkeys.next();
		} catch (JSONException e) {
			Log.e(TAG, "getFirstItem JSONException:" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * method to return generate thumbnail flag
	 * @return
	 * default is false - no generate thb
	 */
	public static boolean getGenerateThumbnail(){
		return SyncPref.getBoolean(PREF_GENERATE_THUMBAILS, false);
	}
	
	/**
	 * method to set generate thumbnail flag
	 * @param generate
	 */
	public static void setGenerateThumbnail(boolean generate){
		SyncPref.setBoolean(PREF_GENERATE_THUMBAILS, generate);
	}

	/**
	 * method to query whether we want to use ampersand obfuscated API for query string or not
	 * @return   
	 * default is false - using ampersand
	 */
	static boolean getUrlQueryStringObfuscate(){
		return SyncPref.getBoolean(PREF_URL_QUERY_STRING_OBFUSCATE, false);
	}
	
	/**
	 * method to set whether to use ampersand obfuscated API for query string or not
	 * @param obfuscate
	 */
	static void setUrlQueryStringObfuscate(boolean obfuscate){
		SyncPref.setBoolean(PREF_URL_QUERY_STRING_OBFUSCATE, obfuscate);
	}
	
	public static String getAppName() {
		return getString("appname", null);
	}

	public static void setAppName(String appName) {
		setString("appname", appName);
	}
	public static String getSDKVersion() {
		return getString("sdkversion", SDK_VERSION);
	}
	
	/** 
	 * get current user's email account 
	 * @return email account, null if no user is signed in 
	 */
	static String getDefaultEmailAccount(){
		String emailAccounts = getString(PREF_EMAIL_ACCOUNT);
		if(TextUtils.isEmpty(emailAccounts)){
			return null;
		}
		return getFirstItem(emailAccounts);
	}
	
	/** 
	 * get current user's phone account 
	 * @return phone account, null if no user is signed in
	 */
	static String getDefaultPhoneAccount(){
		String phoneAccounts = getString(PREF_PHONE_ACCOUNT);
		if(TextUtils.isEmpty(phoneAccounts)){
			return null;
		}
		return getFirstItem(phoneAccounts);
	}
	
	/**
	 * set Kii Id 
	 * @return true if succeed
	 */
	public static boolean setKiiId(String kiiId){
		return setString(PREF_KII_ID, kiiId);
	}
	
	/**
	 * get Kii Id
	 * @return kii id 
	 */
	public static String getKiiId(){
		return getString(PREF_KII_ID);
	}
	
	/**
	 * clear all accounts information in preferences
	 */
	public static boolean clearAccounts(){
		if(clear(PREF_PHONE_ACCOUNT)&&clear(PREF_EMAIL_ACCOUNT)){
			return true;
		}
		return false;
	}
	
	/**
	 * set json string, through which all the accounts info is passed down
	 * @param prefKey   - preference key
	 * @param jKey   - json key
	 * @param jData - raw json body data to be set
	 * @return succeeded or not
	 */
	private static boolean setJSON(String prefKey, String jKey, Object jData) {
		String accounts = getString(prefKey);
		JSONObject jObj = null ;
		if(!TextUtils.isEmpty(accounts)){
			try{
				jObj = new JSONObject(accounts);
			}catch (JSONException e){
				jObj = null;
			}
		}
		if(jObj == null){
			jObj = new JSONObject();
		}
		if(jObj.has(jKey)){
			jObj.remove(jKey);
		}
		try {
			jObj.put(jKey, jData);
		} catch (JSONException e) {
			Log.e(TAG, "setJSON JSONException:" + e.getMessage());
			return false;
		}
		return setString(prefKey, jObj.toString());
	}
	
	/**
	 * set accounts information in preferences
	 * @param accountType   - account type
	 * @param accountInfo   - account info
	 * @param accountVerified - account verified flag
	 * @return  succeeded or not
	 */
	public static boolean setAccounts(String accountType, String accountInfo,
			boolean accountVerified){
		if(ACCOUNT_TYPE_EMAIL.equalsIgnoreCase(accountType)){
			accountType = PREF_EMAIL_ACCOUNT;
		}else if(ACCOUNT_TYPE_PHONE.equalsIgnoreCase(accountType)){
			accountType = PREF_PHONE_ACCOUNT;
		}else if(ACCOUNT_TYPE_KII_ID.equalsIgnoreCase(accountType)){
			accountType = PREF_KII_ID;
		}
		if(PREF_PHONE_ACCOUNT.equalsIgnoreCase(accountType)
				||PREF_EMAIL_ACCOUNT.equalsIgnoreCase(accountType)){
			if(accountVerified){
				setAccountValidated(true);
			}
			return setJSON(accountType, accountInfo, accountVerified);
		}else if(PREF_KII_ID.equalsIgnoreCase(accountType)){
			if(TextUtils.isEmpty(getKiiId())) {
				setKiiId(accountInfo);
			}
			return true;
		}else{
			Log.e(TAG, "Unknown account type:" + accountType + "; "
					+ accountInfo + "; " + accountVerified);
		}
		
		return setJSON(accountType, accountInfo, accountVerified);
	}
	
	/**
	 * set whether user has been validated (through his account/email) or not
	 * 
	 * @param validate
	 * @return true if the operation succeed
	 */
	public static boolean setAccountValidated(boolean validate){
		return setBoolean(PREF_ACCOUNT_VALIDATED, validate);
	}
	
	/**
	 * get whether user has been validated or not
	 * 
	 * @return true if user has been validated
	 */
	public static boolean getAccountValidated(){
		return getBoolean(PREF_ACCOUNT_VALIDATED);
	}
	
	/**
	 * set a long variable to Internal Preference using given key
	 * @param key
	 * @param value
	 * @return true if the operation succeed
	 */
	public static boolean setLong(String key, long value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putLong(key, value);
		return ed.commit();
	}

	/**
	 * method to retrieve preference of given name, will get -1 
	 * if preference does not exist
	 * @param preferenceName
	 * @return long preference of given name
	 */
	public static long getLong(String prefName) {
		return mPref.getLong(prefName, -1L);
	}
	
	/**
	 * method to retrieve preference of given name, will get defualt value 
	 * if preference does not exist
	 * @param preferenceName
	 * @return long preference of given name
	 */
	public static long getLong(String prefName, long defaultValue) {
		return mPref.getLong(prefName, defaultValue);
	}
	
	/**
	 * set a boolean variable to Internal Preference using given key
	 * @param key
	 * @param value
	 * @return true if the operation succeed
	 */
	public static boolean setBoolean(String key, boolean value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putBoolean(key, value);
		return ed.commit();
	}

	/**
	 * get a boolean variable to Internal Preference using given key, will get "false" if preference does not exist
	 * @param key
	 * @return preference value
	 */
	public static boolean getBoolean(String key){
		return mPref.getBoolean(key, false);
	}
	
	/**
	 * get a boolean variable to Internal Preference using given key, will get the value you set if preference does not exist
	 * @param key
	 * @return preference value
	 */
	public static boolean getBoolean(String key, boolean value){
		return mPref.getBoolean(key, value);
	}
	
	/**
	 * add a new account to Internal Preference
	 * @param pass
	 * @param optlPar  - optional parameters
	 * @return true if the operation succeed
	 */
	public static boolean addAccount(String pass, Bundle optlPar){
		if(pass == null){
			return false;
		}

		setPassword(pass);
		
		if(optlPar.containsKey(TAG_DISPLAYNAME)){
			setDisplayName(optlPar.getString(TAG_DISPLAYNAME));
		}
		
		if(optlPar.containsKey(TAG_SITE)){
			setSiteID(optlPar.getString(TAG_SITE));
		}

		if(optlPar.containsKey(ACCOUNT_TYPE_KII_ID)){
			setKiiId(optlPar.getString(ACCOUNT_TYPE_KII_ID));
		}
		
		if(optlPar.containsKey(TAG_COUNTRY)){
			setCountry(optlPar.getString(TAG_COUNTRY));
		}
		return true;
	}

	/**
	 * add a new KiiUMInfo to Internal Preference
	 * @param info - KiiUMInfo object to store
	 */
	static void addKiiUMInfo(KiiUMInfo info) {
		setPassword(info.getPassword());
		setKiiId(info.getUserId());
		setAccountType(info.getAccountType());
		setAccountName(info.getAccountName());
		setAppId(info.getAppId());
		setAppKey(info.getAppKey());
		setLoggedIn();
	}

	/**
	 * add server URLs from given base URL
	 * @param baseUrl
	 */
	static void addServerUrls(String baseUrl) {
		setPushUrl(baseUrl + PUSH_URL_SUFFIX);
		setSyncUrl(baseUrl + SYNC_URL_SUFFIX);
		setShareUrl(baseUrl + SHARE_URL_SUFFIX);
		setResourceUrl(baseUrl + RESOURCE_URL_SUFFIX);
	}

	/**
	 * set user's account type used in login: EMAIL, PHONE, KII_ID
	 * @param type
	 */
	static void setAccountType(String type) {
		setString(PREF_ACCOUNT_TYPE, type);
	}
	
	/**
	 * set the account name with which user has logged in
	 * @param accName
	 */
	static void setAccountName(String accName) {
		setString(PREF_ACCOUNT_NAME, accName);
	}

	/**
	 * set user's "appId" parameter used in login
	 * @param appId
	 */
	static void setAppId(String appId) {
		setString(PREF_APP_ID, appId);
	}
	
	/**
	 * set user's "appKey" parameter used in login
	 * @param key
	 */
	static void setAppKey(String key) {
		setString(PREF_APP_KEY, key);
	}
	
	/**
	 * get user's account type used in login: EMAIL, PHONE, KII_ID
	 * @return
	 */
	static String getAccountType() {
		return getString(PREF_ACCOUNT_TYPE);
	}
	
	/**
	 * get the account name with which user has logged in
	 * @return
	 */
	static String getAccountName() {
		return getString(PREF_ACCOUNT_NAME);
	}

	/**
	 * get user's "appId" parameter used in login
	 * @return
	 */
	static String getAppId() {
		return getString(PREF_APP_ID);
	}
	
	/**
	 * get user's "appKey" parameter used in login
	 * @return
	 */
	static String getAppKey() {
		return getString(PREF_APP_KEY);
	}
	
	/**
	 * clear all settings
	 */
	public static boolean clearAll(){
		if (mDecPass != null) {
			mDecPass = null;
		}
		return mPref.edit().clear().commit();
	}
	
	/**
	 *  clear all settings except app name
	 * @return
	 */
	public static boolean clearAllWithoutAppId() {
		// prepare editor
		Map<String, ?> prefAll = mPref.getAll();
		Set<String> allKeys = prefAll.keySet();
		SharedPreferences.Editor ed = mPref.edit();
		// remove all data except app name
		for (String key: allKeys) {
			if (!PREF_APPNAME.equals(key)) {
				ed.remove(key);
			}
		}
		if (mDecPass != null) {
			mDecPass = null;
		}
		return ed.commit();
	}

	/** 
	 * set new profile pictures as byte array
	 * @param value   the profile picture as byte array
	 * @return true if the operation succeed
	 */
	public static boolean setProfilePic(byte[] value){
		FileOutputStream os = null;
		try {
			os = mContext.openFileOutput(PROFILE_PIC_NAME, Context.MODE_PRIVATE);
			os.write(value);
			os.close();
		} catch (Exception e) {
			Log.e(TAG, "setProfilePic Exception:" + e.getMessage());
			if (os != null) {
				try {
					os.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * get the profile pictures byte array for the current user
	 * @return byte array of the profile picture, or null if operation fails
	 */
	public static byte[] getProfilePic(){
		FileInputStream is = null;
		ByteArrayOutputStream out = null;
		try{
			is = mContext.openFileInput(PROFILE_PIC_NAME);
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int c = -1;
			while((c = is.read(buf)) != -1){
				out.write(buf, 0, c);
			}
			out.flush();
			return out.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(is != null){
					is.close();
				}
				if(out != null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * method to query whether default password is being used or not
	 * @return   true if default password is being used
	 */
	public static boolean isUsingDefaultPassword() {
		return getBoolean(PREF_IS_DEFAULT_PASSWORD, false);
	}
	
	/**
	 * method to set whether default password is being used or not
	 * @return   true if the operation succeed
	 */
	public static boolean setUsingDefaultPassword(boolean flag){
		return setBoolean(PREF_IS_DEFAULT_PASSWORD, flag);
	}
	
	/**
	 * Persist the KiiAccount information of current user to internal storage
	 * @param accounts 
	 */
	public static void saveKiiUserAccounts(List<KiiAccount> accounts){
		FileOutputStream os = null;
		ObjectOutputStream oos = null; 
		try {
			os = mContext.openFileOutput(FILE_KIIUSERS, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeObject(accounts);
			oos.flush();
			oos.close();
		}  catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace();
		} finally{
			if (oos != null) { 
				try { 
					oos.close(); 
				} catch (IOException e) { 
					e.printStackTrace(); 
				} 
			} else if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Get current persisted KiiU user accounts
	 * @return current persisted KiiU user accounts
	 */
	@SuppressWarnings("unchecked")
	public static List<KiiAccount> getKiiUserAccounts(){
		List<KiiAccount> mlAcc = new ArrayList<KiiAccount>();
		FileInputStream is = null; 
		ObjectInputStream ois = null; 
		try {  
			is = mContext.openFileInput(FILE_KIIUSERS); 
			ois = new ObjectInputStream(is); 
			mlAcc = (List<KiiAccount>) ois.readObject(); 
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		} catch (IOException e) {  
			e.printStackTrace(); 
		} catch (ClassNotFoundException e) {  
			e.printStackTrace(); 
		}finally{
			if (ois != null) { 
				try { 
					ois.close(); 
				} catch (IOException e) { 
					e.printStackTrace(); 
				} 
			} else if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mlAcc;
	}
	
	/**
	 * method to save server used disk space
	 * @param volume   
	 */
	public static boolean setServerUsedDiskSpace(long volume){
		return setLong(PREF_SERVER_USED_SPACE, volume);
	}
	
	/**
	 * method to query server last reported used disk space
	 * @return   used disk space
	 */
	public static long getServerUsedDiskSpace() {
		return getLong(PREF_SERVER_USED_SPACE, -1L);
	}
	
	/**
	 * check whether user has logged in
	 * @return true only when user has been logged in 
	 */
	public static boolean isLoggedIn() {
		return getBoolean(PREF_SET_LOGIN, false);
	}
	
	/**
	 * set that user has been logged in
	 */
	public static void setLoggedIn() {
		setBoolean(PREF_SET_LOGIN, true);
	}
	
	/**
	 * Method to set UUID device ID
	 */
	public static void setUUIDDeviceId(String UuidDeviceId){
		setString(PREF_UUID_DEVICEID, UuidDeviceId);
	}
	
	/**
	 * Method to get UUID device ID
	 * @return UUID device ID if exists in app, null if not
	 */
	public static String getUUIDDeviceId(){
		return getString(PREF_UUID_DEVICEID);
	}
}
