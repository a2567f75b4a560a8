/*
 * Wraps the identity server's REST endpoints for sign-up, login checks, linked-account management,
 * people lookup, profile picture, display name and password changes. Each method builds an Apache
 * HttpClient request on the identity base URL from SyncPref and sends it through HttpClientUtils,
 * with a username and password when the endpoint needs them. It then maps the status to an integer
 * result, mostly through SyncMsg.convertStatusCodeToKiiError, with 0 for success. SyncPref is the
 * shared state: successful calls write back the username, account data, server URLs, linked
 * accounts, picture and password, and later calls read the stored kii id and password from it.
 * getServerUrls can replace the identity URL itself, so every request built after it goes to the
 * new server.
 */
package com.brivelor.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.utils.FileUtils;
import com.brivelor.sync.utils.HttpClientUtils;
import com.brivelor.sync.utils.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the API related to Users
 */
public class IdentityManager {

	public static final String TAG = "IdentityManager";
	Context mContext = null;

	// API names
	private static final String SIGNUP_API = "sign-up";
	/**
	 * Endpoint paths are appended straight to SyncPref.getIdentityUrl(). getServerUrls stores that
	 * base with a trailing slash, so these paths carry no leading one.
	 */
	private static final String VERIFY_API = "me";
	private static final String ACCOUNTS_API = "me/accounts";
	private static final String SITE = "site/";
	private static final String PEOPLE_ONE_FULL_SEARCH = "people";
	private static final String PEOPLE_FULL_SEARCH = "people/search";
	private static final String PEOPLE_SIMPLE_SEARCH = "people/match";
	private static final String MATCH_AND_POKE_NEW_USER = "people/match-and-poke";
	private static final String PROFILE_PHOTO_API = "me/display-picture";
	private static final String PROFILE_DISPLAY_NAME = "me/display-name";
	private static final String CHANGE_PASSWORD_API = "me/change-password";
	/**
	 * Format pattern whose %s receives the username in getPeoplePicFromServer, after it is joined
	 * to the base URL.
	 */
	private static final String PEOPLE_PICTURE_API = "people/%s/display-picture";
	private static final String REMIND_PASSWORD_API = "remind-password";
	private static final String CREATE_ONE_TIME_ACTIVATION_CODE = "self-invitation/create";
	/**
	 * Ends with a slash because verifyAccount(String) appends the kii id directly, just as
	 * verifyPhoneNumber appends the phone number to VERIFY_PHONE_NUMBER.
	 */
	private static final String GET_ACCOUNT = "self-invitation/";
	private static final String VERIFY_PHONE_NUMBER = "verification/sms/";

	// ONE_TIME_ACTIVATION_CODE RESPONSE TAG
	private static final String TAG_UUID = "uuid";
	/**
	 * These keys form the query string of a one-time activation code. getOneTimeActivationCode
	 * writes only uuid and kiiId, and verifyAccount(String) reads all three.
	 */
	private static final String TAG_KIIID = "kiiId";
	private static final String TAG_SITEID = "siteId";

	// code for non-verified email
	private static final String CODE_NON_VERIFIED = "non-verified";

	// general get operation common url
	public static final String URL_TYPE_FAMICAM = "famicam";
	/**
	 * Keys of the site JSON read by getServerUrls. share, resource, sync and push must be present
	 * or getString throws, while identity is read only when present.
	 */
	public static final String URL_TYPE_IDENTITY = "identity";
	public static final String URL_TYPE_SYNC = "sync";
	public static final String URL_TYPE_PUSH = "push";
	public static final String URL_TYPE_RESOURCE = "resource";
	public static final String URL_TYPE_SHARE = "share";

	// META info
	public static final String ACCOUNTS = "accounts";
	/**
	 * ACCOUNTS names the array of account objects and ADDRESS the field inside each one, both in
	 * getAccounts and newKiiUser.
	 */
	public static final String ADDRESS = "address";
	public static final String ACCOUNT_TYPE = "accountType";
	/**
	 * Compared case-insensitively to find the user's own id entry. getAccounts keeps that entry
	 * out of the saved account list, and newKiiUser turns it into mKiiId.
	 */
	public static final String ACCOUNT_TYPE_KII_ID = "KII_ID";
	/**
	 * getKiiUsers builds a full user when verificationStatus equals this value exactly, or when
	 * the field is missing.
	 */
	public static final String ACCOUNT_STATUS_VERIFIED = "VERIFIED";

	/**
	 * Address that getAccounts leaves out of the saved account list, compared case-insensitively.
	 * null keeps every address, and the value lasts for the life of this instance.
	 */
	private String ignoreAccount = null;

	public IdentityManager(Context context) {
		mContext = context;
	}

	public void setIgnoreAccount(String account) {
		ignoreAccount = account;
	}

	/**
	 * Registers a new user and returns 0 on success, -6 on HTTP 409, and -5 on HTTP 403 or when no
	 * invitation code, email or mobile is given. Other statuses are converted by SyncMsg. If a
	 * siteId is given and its server URLs can't be loaded, it throws ClientProtocolException
	 * before any sign-up request is made.
	 */
	public int createUser(String email, String password, String displayName,
			String country, String mobile, String invCode, String siteId)
			throws ClientProtocolException, IOException, JSONException {
		Log.d(TAG, "createUser: "
				+ SyncPref.getIdentityUrl() + SIGNUP_API);

		// Switching servers must happen before the request URL is read on the next statement,
		// because getServerUrls may replace the identity URL that the sign-up POST goes to.
		if (siteId != null && !getServerUrls(siteId)) {
			// Failed to get the server urls of the invitation site
			ClientProtocolException ex = new ClientProtocolException(
					"Can't get server url from invitation siteId.");
			Log.w(TAG, "Can't get server url from invitation siteId.");
			throw ex;
		}

		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ SIGNUP_API);
		request.addHeader("Content-Type", "application/json");
		JSONObject j = new JSONObject();
		StringEntity entry = null;
		// Country precedence is the explicit argument, then the SIM ISO code, then the default
		// locale's country, each uppercased. For example, a null argument and a SIM code of "jp"
		// send "JP".
		if (!TextUtils.isEmpty(country)) {
			j.put("country", country.toUpperCase());
		} else {
			String simCountryCode = getSimCountry();
			if (!TextUtils.isEmpty(simCountryCode)) {
				j.put("country", simCountryCode.toUpperCase());
			} else if (TextUtils.isEmpty(country)) {
				Locale defaultlocale = Locale.getDefault();
				j.put("country", defaultlocale.getCountry().toUpperCase());
			}
		}

		// A null name becomes empty so the JSON field is always sent and the Bundle below gets a
		// non-null string.
		if (displayName == null) {
			displayName = "";
		}

		j.put("displayName", displayName);
		j.put("password", password);

		// With an invitation code only one contact is sent, email before mobile, and neither is
		// required. Without a code both may be sent, but at least one must be present.
		if (!TextUtils.isEmpty(invCode)) {
			j.put("invitationCode", invCode);
			if (!TextUtils.isEmpty(email)) {
				j.put("emailAddress", email);
			} else if (!TextUtils.isEmpty(mobile)) {
				j.put("phoneNumber", mobile);
			}
		} else {
			if (!TextUtils.isEmpty(email)) {
				j.put("emailAddress", email);
			}

			if (!TextUtils.isEmpty(mobile)) {
				j.put("phoneNumber", mobile);
			}

			if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
				return -5;
			}
		}

		// log the request without the password
		JSONObject logged = new JSONObject(j.toString());
		logged.remove("password");
		Log.v(TAG, "User create for JsonObj: " + logged.toString());
		entry = new StringEntity(j.toString(), "UTF-8");
		entry.setContentType("application/json");
		request.setEntity(entry);
		HttpResponse response = null;

		// No try here, so network errors reach the caller as IOException or
		// ClientProtocolException.
		response = HttpClientUtils.execute(request);

		int responseCode = response.getStatusLine().getStatusCode();
		// On 200 the raw response body is stored as KII_ID, together with the display name and
		// password, through SyncPref.addAccount. The stored username becomes the email if one was
		// given, else the mobile.
		if (responseCode == 200) {
			String responseEntity = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "Create (" + SyncPref.getIdentityUrl()
					+ SIGNUP_API + ") success: " + responseEntity);
			Bundle data = new Bundle();
			data.putString("KII_ID", responseEntity);
			data.putString("displayName", displayName);
			// Only an explicitly passed country is stored; a SIM or locale fallback is sent to the
			// server but not saved.
			if (!TextUtils.isEmpty(country)) {
				data.putString("country", country);
			}
			SyncPref.addAccount(password, data);
			SyncPref.setUsername(TextUtils.isEmpty(email) ? mobile : email);
			return 0;
		} else if (responseCode == 409) {
			Log.d(TAG, "Create (" + SyncPref.getIdentityUrl()
					+ SIGNUP_API + ") has failed, status code is: "
					+ responseCode);
			return -6;
		} else if (responseCode == 403) {
			Log.d(TAG, "Create (" + SyncPref.getIdentityUrl()
					+ SIGNUP_API + ") has failed, status code is: "
					+ responseCode);
			return -5;
		} else {
			return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, request, response));
		}
	}

	/**
	 * Reloads the URLs for the site currently stored in SyncPref.
	 */
	public boolean getServerUrls() throws ClientProtocolException, IOException,
			JSONException {
		return getServerUrls(SyncPref.getServerSite());
	}

	/**
	 * Fetches the site document without credentials. Returns false on a non-200 status or an empty
	 * body. The four required URLs are all read before any is stored, so a missing key throws
	 * JSONException and leaves SyncPref unchanged.
	 */
	private boolean getServerUrls(String site) throws ClientProtocolException,
			IOException, JSONException {

		HttpGet request = new HttpGet(SyncPref.getIdentityUrl() + SITE
				+ site);
		HttpResponse response = HttpClientUtils.execute(request);
		if (response.getStatusLine().getStatusCode() == 200) {
			String res = EntityUtils.toString(response.getEntity());
			if (TextUtils.isEmpty(res)) {
				return false;
			}

			Log.d(TAG, "getServerUrls: res is " + res);

			JSONObject json = new JSONObject(res);
			String share = json.getString(URL_TYPE_SHARE);
			String resource = json.getString(URL_TYPE_RESOURCE);
			// The sync server is used under its /pfs path; a sync value of x is stored as x/pfs.
			String sync = json.getString(URL_TYPE_SYNC) + "/pfs";
			String push = json.getString(URL_TYPE_PUSH);

			SyncPref.setPushUrl(push);
			SyncPref.setSyncUrl(sync);
			SyncPref.setShareUrl(share);
			SyncPref.setResourceUrl(resource);
			// The identity URL gets a trailing slash so the endpoint constants join onto it. From
			// here on, every request built by this class targets the new identity server.
			if (json.has(URL_TYPE_IDENTITY)) {
				SyncPref.setIdentityUrl(json.getString(URL_TYPE_IDENTITY) + "/");
			}

			String appId = SyncPref.getAppName();
			Log.d(TAG, "appId: " + appId);
			// The app-specific URL is looked up by the lowercased app name; an app name of MyApp
			// reads the key myapp. Without that key the stored app URL is left as it was.
			if (appId != null) {
				if (json.has(appId.toLowerCase())) {
					SyncPref.setAppUrl(json.getString(appId.toLowerCase()));
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Sends the SMS verification code and kii id as query parameters. Only a 200 makes the phone
	 * number the stored username, and the converted status code is returned either way.
	 */
	public int verifyPhoneNumber(String phone, String code, String kiiID)
			throws ClientProtocolException, IOException, JSONException {
		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ VERIFY_PHONE_NUMBER + phone + "?response=" + code + "&id="
				+ kiiID);
		HttpResponse response = HttpClientUtils.execute(request);
		if (response.getStatusLine().getStatusCode() == 200) {
			SyncPref.setUsername(phone);
		}
		return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
				.logHttpResponse(TAG, request, response));
	}

	/**
	 * Fetches the signed-in user's account list with the given credentials and stores it through
	 * the parsing overload. Network errors are logged and give false, while parse errors from
	 * EntityUtils and JSON errors propagate.
	 */
	private boolean getAccounts(String username, String password)
			throws ParseException, IOException, JSONException {
		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ ACCOUNTS_API);

		HttpResponse response;
		try {
			response = HttpClientUtils.execute(request, username, password);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "verifyAddress ClientProtocolException:" + e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e(TAG, "verifyAddress IOException:" + e.getMessage());
			return false;
		}

		Log.d(TAG, "verifyAccount: request is " + request.getURI());
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			String entities = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "getAccounts success: " + entities);
			return getAccounts(entities);
		} else {
			HttpClientUtils.logHttpResponse(TAG, request, response);
			return false;
		}

	}
	/**
	 * Each entry needs both type and address, and verified defaults to false. Every complete entry
	 * goes to SyncPref.setAccounts, and the first false from it returns false before the list is
	 * saved. An empty array returns true and leaves the previously saved list unchanged, while
	 * malformed JSON returns false.
	 */
	private boolean getAccounts(String entities) {
		try {
			JSONArray accounts = new JSONArray(entities);
			List<KiiAccount> accountList = new ArrayList<KiiAccount>();
			if (accounts != null && accounts.length() > 0) {
				for (int i=0; i < accounts.length(); i++){
					JSONObject obj = accounts.getJSONObject(i);
					String key = null;
					String value = null;
					boolean verify = false;
					
					if (obj.has("type"))
						key = obj.getString("type");
					if (obj.has(IdentityManager.ADDRESS))
						value = obj.getString(IdentityManager.ADDRESS);

					if (key != null && value != null) {
						if (obj.has("verified"))
							verify = obj.getBoolean("verified");
						if(!SyncPref.setAccounts(key, value, verify))
							return false;

						// The user's own KII_ID entry is stored through setAccounts above but
						// never listed. With entries KII_ID:k and EMAIL:e and ignoreAccount equal
						// to e in any letter case, the saved list is empty.
						if (key.compareToIgnoreCase(
								IdentityManager.ACCOUNT_TYPE_KII_ID) != 0) {
							if (ignoreAccount == null) {
								accountList.add(new KiiAccount(value, key, verify));
							} else {
								if (value.compareToIgnoreCase(ignoreAccount) != 0) {
									accountList.add(new KiiAccount(value, key, verify));
								}
							}
						}
					}
				}
				// The list is saved only after every entry has passed setAccounts.
				SyncPref.saveKiiUserAccounts(accountList);
			}
		} catch (JSONException e) {
			Log.e(TAG, "getAccounts JSONException:" + e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Logs in and syncs local account state, returning 0, -3, -4, -1, -52, -17, -21 or a converted
	 * code. Once an account is validated, the username must contain the stored kii id, default
	 * email or default phone, or -3 is returned without a request. The login name is the stored
	 * kii id when one exists, otherwise the typed username.
	 */
	public int verifyAccount(String username, String password)
			throws ClientProtocolException, IOException, JSONException {

		String loginName = SyncPref.getKiiId();
		if (SyncPref.getAccountValidated()) {
			Boolean userNameCheck = true;
			if (username.contains(SyncPref.getKiiId())) {
				userNameCheck = true;
			
			} else {
				userNameCheck = false;
				
				String email = SyncPref.getDefaultEmailAccount();
				if (!TextUtils.isEmpty(email)) {
					// The email check replaces the initial false and the phone check is ORed in,
					// so a match on either default account is enough.
					userNameCheck = username.contains(email);
				}

				String phone = SyncPref.getDefaultPhoneAccount();
				if (!TextUtils.isEmpty(phone)) {
					userNameCheck = userNameCheck || username.contains(phone);
				}
			}
			
			if (!userNameCheck) {
				Log.e(TAG, "authenticate fail: new user(" + username
						+ ") is different from existing user("
						+ SyncPref.getUsername() + ")");
				Log.e(TAG,
						"must execute wipe out before can execute authenticate");
				return -3;
			}
		} else if (TextUtils.isEmpty(loginName)) {
			loginName = username;
		}

		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ VERIFY_API);
		HttpResponse response = HttpClientUtils.execute(request, loginName,
				password);
		Log.d(TAG, "verifyAccount: request is " + request.getURI());
		int statusCode = response.getStatusLine().getStatusCode();

		// Steps run in this order: store the username, parse this response's accounts if no id is
		// stored yet, save the password and profile fields (-52), reload server URLs (-17), then
		// refetch accounts with the stored id (-21). The refetch authenticates with
		// SyncPref.getKiiId() on the possibly new identity server, so it has to come after the
		// earlier steps.
		if (statusCode == 200) {
			String entities = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "authenticate success: " + entities);
			JSONObject res = new JSONObject(entities);
			Bundle data = new Bundle();
			if (res.has("displayName")) {
				data.putString("displayName", (String) res.get("displayName"));
			}
			if (res.has("site")) {
				data.putString("site", (String) res.get("site"));
			}
			if (res.has("country")) {
				data.putString("country", (String) res.get("country"));
			}

			// The username is stored unless it equals the stored kii id exactly.
			if (TextUtils.isEmpty(SyncPref.getKiiId())
					|| !username.equals(SyncPref.getKiiId())) {
				SyncPref.setUsername(username);
			}

			if (TextUtils.isEmpty(SyncPref.getKiiId())) {
				// Parsing the accounts embedded in this reply fills SyncPref before the later
				// calls read the kii id from it.
				if (!getAccounts(res.getString(ACCOUNTS))) {
					return -21;
				}
			}

			if (!SyncPref.addAccount(password, data)) {
				return -52;
			}

			if (!getServerUrls())
				return -17;
			
			// update account information
			if (!getAccounts(SyncPref.getKiiId(), password))
				return -21;
			
			SyncPref.setLoggedIn();
			return 0;
		}

		// handle StatusCode equal to 401 (account not verified)
		else if (statusCode == 401) {
			String entities = EntityUtils.toString(response.getEntity());
			if (entities != null) {
				Log.d(TAG, "authenticate error(401): " + entities);
				if (entities.toLowerCase().contains(CODE_NON_VERIFIED)) {
					// Change the server site for non-verified user
					String siteId = getSiteId(password);
					if (!TextUtils.isEmpty(siteId)) {
						SyncPref.setSiteID(siteId);
						getServerUrls();
					}
					
					Bundle data = new Bundle();
					SyncPref.setUsername(username);
					if (!SyncPref.addAccount(password, data)) {
						return -52;
					}
					return -4;
				}
				return -1;
			} else {
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, request, response));
			}
			// other status code
		} else {
			return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, request, response));
		}
	}

	/**
	 * Reads the site field from the me endpoint. Returns null on a non-200 status or an I/O or
	 * JSON error. A 200 without site throws a RuntimeException, which these catch blocks don't
	 * handle, so it reaches the caller.
	 */
	private String getSiteId(String password) {
		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ VERIFY_API);
		try {
			HttpResponse response = HttpClientUtils.execute(request,
					SyncPref.getKiiId(), password);
			Log.d(TAG, "verifyAccount: request is " + request.getURI());
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				String entities = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "authenticate success: " + entities);
				JSONObject res = new JSONObject(entities);
				if (res.has("site")) {
					return (String) res.get("site");
				}
				Log.w(TAG, "Invalid Response from server.");
				throw new RuntimeException();
			}

			Log.w(TAG, "Status code is not OK");
			return null;

		} catch (IOException e) {
			Log.w(TAG, "", e);
		} catch (JSONException e) {
			Log.w(TAG, "", e);
		}
		return null;
	}

	// verifyAccount with the given one-time activation code
	public int verifyAccount(String oneTimeActivationCode)
			throws ClientProtocolException, IOException, JSONException {

		String username = null;
		String password = null;

		// no one-time activation code given
		if (oneTimeActivationCode == null) {
			return -5;
		}

		// A fixed base is added so Uri can parse the code as a query string. For example,
		// "uuid=u&kiiId=k&siteId=s" yields u, k and s, and any absent key gives null.
		Uri uri = Uri.parse("http://dummy.com/x?" + oneTimeActivationCode);
		String uuId = null;
		String kiiId = null;
		String siteId = null;
		uuId = uri.getQueryParameter(TAG_UUID);
		kiiId = uri.getQueryParameter(TAG_KIIID);
		siteId = uri.getQueryParameter(TAG_SITEID);

		Log.v("TAG", "kiiId: " + kiiId);
		Log.v("TAG", "siteId: " + siteId);

		// The server switch is best effort: its result is ignored and any exception is only
		// logged, so the lookup below then uses whatever identity URL is current.
		try {
			if (siteId != null) {
				getServerUrls(siteId);
			}
		} catch (Exception ex) {
			Log.e(TAG, "verifyAccount getServerUrls:" + ex.getClass().toString() + "; " + ex.getMessage());
		}

		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ GET_ACCOUNT + kiiId + "?" + TAG_UUID + "=" + uuId);
		request.addHeader("accept", "application/json");

		Log.v("TAG", "URI path: " + request.getURI().getPath());
		HttpResponse response = HttpClientUtils.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			String entities = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "verifyAccount get: response received");
			JSONObject res = new JSONObject(entities);

			// The username is taken from emailAddress, then phoneNumber, then kiiId, and a
			// password is required too. With both present, the two-argument verifyAccount runs and
			// its result code is returned unchanged; otherwise the result is -5.
			if (res.has("emailAddress")) {
				username = (String) res.get("emailAddress");
			} else if (res.has("phoneNumber")) {
				username = (String) res.get("phoneNumber");
			} else if (res.has("kiiId")) {
				username = (String) res.get("kiiId");
			}
			if (res.has("password")) {
				password = (String) res.get("password");
			}

			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
				return verifyAccount(username, password);
			} else {
				Log.d(TAG,
						"verifyAccount fail: response didn't contain the expected TAGs");
			}
			return -5;
		} else {
			return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, request, response));
		}
	}

	/**
	 * Creates an activation code using the stored credentials. On 200 with both fields it returns
	 * "uuid=<uuid>&kiiId=<kiiId>", the format verifyAccount(String) parses, and otherwise null.
	 * The code has no siteId, so the receiving side skips the server switch.
	 */
	public String getOneTimeActivationCode()
			throws ClientProtocolException, IOException, JSONException {

		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ CREATE_ONE_TIME_ACTIVATION_CODE);

		HttpResponse response = HttpClientUtils.execute(request,
				SyncPref.getKiiId(), SyncPref.getPassword());

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			String entities = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "getOneTimeActivationCode: response received");
			JSONObject res = new JSONObject(entities);

			if (res.has(TAG_UUID) && res.has(TAG_KIIID)) {
				String uuId = (String) res.get(TAG_UUID);
				String kiiId = (String) res.get(TAG_KIIID);
				return "" + TAG_UUID + "=" + uuId + "&" + TAG_KIIID + "="
						+ kiiId;
			} else {
				Log.d(TAG,
						"getOneTimeActivationCode fail: response didn't contain the expected TAGs");
			}
		} else {
			HttpClientUtils.logHttpResponse(TAG, request, response);
		}
		return null;
	}

	/**
	 * Sends the addresses as a JSON array of strings using the stored credentials and returns the
	 * converted status. Any exception while building or sending the request gives -16.
	 */
	public int pokeNewUser(List<String> addresses) {
		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ MATCH_AND_POKE_NEW_USER);
		request.addHeader("Content-Type", "application/json");
		JSONArray j = new JSONArray();
		StringEntity entry = null;

		for (String s : addresses) {
			j.put(s);
		}

		try {
			entry = new StringEntity(j.toString(), "UTF-8");

			entry.setContentType("application/json");
			request.setEntity(entry);
			HttpResponse response = HttpClientUtils.execute(request,
					SyncPref.getKiiId(), SyncPref.getPassword());
			return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, request, response));
		} catch (Exception e) {
			Log.e(TAG, "broadcastNewUser Exception:" + e.getMessage());
			return -16;
		}
	}

	/**
	 * Asks, without credentials, which addresses belong to registered users. Returns the addresses
	 * whose isKiiUser flag is true, in the response's key order: an empty list when none are, null
	 * on a non-200 status. Entries missing the flag throw JSONException.
	 */
	public static List<String> checkIsKiiUser(List<String> accounts,
			String country) throws IOException, JSONException {
		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ PEOPLE_SIMPLE_SEARCH + "?country=" + country);
		request.addHeader("Content-Type", "application/json");
		JSONArray j = new JSONArray();
		StringEntity entry = null;
		for (String s : accounts) {
			j.put(s);
		}

		entry = new StringEntity(j.toString(), "UTF-8");
		entry.setContentType("application/json");
		request.setEntity(entry);
		HttpResponse response = null;

		response = HttpClientUtils.execute(request);
		ArrayList<String> result = new ArrayList<String>();
		if (response.getStatusLine().getStatusCode() == 200) {
			String res = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(res);
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject userInfo = json.getJSONObject(key);
				boolean isKiiUser = userInfo.getBoolean("isKiiUser");
				if (isKiiUser) {
					result.add(key);
				}
			}
			return result;
		} else {
			Log.d(TAG,
					"checkIsKiiUser return:"
							+ response.getStatusLine().getStatusCode());
		}
		return null;
	}

	/**
	 * Wraps getKiiUserDisplayNames for a single address. Returns null when the address is absent
	 * from the result, on a non-200 status, or on any of the three checked exceptions.
	 */
	public static String getDisplayName(String address, String username,
			String password) {
		ArrayList<String> accounts = new ArrayList<String>();
		accounts.add(address);

		try {
			Map<String, String> map = getKiiUserDisplayNames(accounts,
					username, password);
			if (map != null) {
				return map.get(address);
			} else {
				return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		return null;
	}

	/**
	 * Maps each returned address to its displayName using the given credentials, and returns null
	 * on a non-200 status. An entry without displayName throws JSONException, and the whole call
	 * fails.
	 */
	public static Map<String, String> getKiiUserDisplayNames(
			List<String> accounts, String username, String password)
			throws ClientProtocolException, IOException, JSONException {
		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ PEOPLE_FULL_SEARCH);
		request.addHeader("Content-Type", "application/json");
		JSONArray j = new JSONArray();
		StringEntity entry = null;
		for (String s : accounts) {
			j.put(s);
		}

		entry = new StringEntity(j.toString(), "UTF-8");
		entry.setContentType("application/json");
		request.setEntity(entry);
		HttpResponse response = null;

		response = HttpClientUtils.execute(request, username, password);
		HashMap<String, String> result = new HashMap<String, String>();
		if (response.getStatusLine().getStatusCode() == 200) {
			String res = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(res);
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject userInfo = json.getJSONObject(key);
				String displayName = userInfo.getString("displayName");
				result.put(key, displayName);
			}
			return result;
		}
		return null;
	}

	/**
	 * Loads one person's profile using the stored credentials; any status other than 200 or any
	 * exception gives null. newKiiUser also downloads the avatar, so this blocks for two requests.
	 */
	public static KiiUser getKiiUserProfile(String account) {
		HttpGet request = new HttpGet(SyncPref.getIdentityUrl()
				+ PEOPLE_ONE_FULL_SEARCH + "/" + account);

		request.addHeader("Content-Type", "application/json");
		try {
			HttpResponse response = HttpClientUtils.execute(request,
					SyncPref.getKiiId(), SyncPref.getPassword());
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			String res = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "getKiiUsers, response is " + res);

			JSONObject info = new JSONObject(res);
			KiiUser user = newKiiUser(account, info);
			return user;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns one KiiUser per input account in input order. An account the server doesn't return,
	 * or one with a verificationStatus other than VERIFIED, becomes a placeholder from
	 * newNonKiiUser. Returns null for empty or null input, a non-200 status, or any exception in
	 * the block.
	 */
	public static List<KiiUser> getKiiUsers(List<String> accounts,
			String accountType, String username, String password) {
		if (accounts == null || accounts.size() == 0) {
			return null;
		}

		HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
				+ PEOPLE_FULL_SEARCH);
		request.addHeader("Content-Type", "application/json");
		HttpResponse response = null;
		List<KiiUser> users = new ArrayList<KiiUser>();
		KiiUser user = null;
		try {
			JSONArray j = new JSONArray(accounts);
			StringEntity entity = new StringEntity(j.toString(), "UTF-8");
			request.setEntity(entity);
			response = HttpClientUtils.execute(request, username, password);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			String res = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "getKiiUsers, response is " + res);

			JSONObject jsonObj = new JSONObject(res);
			for (String account : accounts) {
				user = null;
				if (jsonObj.has(account)) {
					JSONObject info = jsonObj.getJSONObject(account);
					if (!info.has("verificationStatus")
							|| ACCOUNT_STATUS_VERIFIED.equals(info
									.getString("verificationStatus"))) {
						user = newKiiUser(account, info);
					} else {
						user = newNonKiiUser(accountType, account);
					}
				} else {
					user = newNonKiiUser(accountType, account);
				}
				users.add(user);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
		return users;

	}

	/**
	 * Builds a user from a people entry; the accounts array is required. The KII_ID entry sets
	 * mKiiId and mIsKiiUser = 1, with the last such entry winning, and every other entry is added
	 * as verified. A found kii id triggers one extra blocking avatar download.
	 */
	private static KiiUser newKiiUser(String account, JSONObject info)
			throws JSONException {
		KiiUser user = new KiiUser();
		user.mAccount = account;

		if (info.has("displayName")) {
			user.mDisplayName = info.getString("displayName");
		}
		JSONArray accountsArray = info.getJSONArray(ACCOUNTS);
		user.mAccounts = new ArrayList<KiiAccount>();
		for (int i = 0; i < accountsArray.length(); i++) {
			JSONObject jsonAccount = accountsArray.getJSONObject(i);
			String address = jsonAccount.getString(ADDRESS);
			String type = jsonAccount.getString("type");
			if (ACCOUNT_TYPE_KII_ID.equalsIgnoreCase(type)) {
				user.mIsKiiUser = 1;
				user.mKiiId = address;
				user.mAccount_type = ACCOUNT_TYPE_KII_ID;
			} else {
				user.mAccounts.add(new KiiAccount(address, type, true));
			}
		}

		if (user.mKiiId != null) {
			user.mAvatar = IdentityManager.getPeoplePic(user.mKiiId);
		}

		return user;
	}
	
	/**
	 * Builds a placeholder for an unregistered address with mIsKiiUser = 0 and the raw address as
	 * display name. For PHONE the id is the number normalised against the stored country; for any
	 * other type it is the address itself.
	 */
	public static KiiUser newNonKiiUser(String accountType, String account) {

		KiiUser user = new KiiUser();

		if ("PHONE".equals(accountType)) {
			user.mKiiId = PhoneUtils.normalisePhoneNumber(
					SyncPref.getCountry(), account);

		} else {
			user.mKiiId = account;
		}

		user.mAccount = account;
		user.mAccount_type = accountType;
		user.mDisplayName = account;
		user.mIsKiiUser = 0;

		return user;
	}

	
	/**
	 * Returns at once on 0, otherwise retries. ct is tested as 0, 1, 2, 3 and 4, so there are at
	 * most five attempts, and the last result is returned.
	 */
	public int updateProfilePic(byte[] picture) {
		int ct = 0;
		int ret = -99;
		do {
			ret = updateProfilePicInternal(picture);
			if (ret == 0) {
				return ret;
			}
		} while (ct++ <= 3);
		return ret;
	}

	/**
	 * A non-null picture is uploaded as JPEG with PUT; null sends a DELETE instead. A 200 stores
	 * the same value locally, which is null after a delete. Any exception gives -99.
	 */
	private int updateProfilePicInternal(byte[] picture) {
		String url = SyncPref.getIdentityUrl() + PROFILE_PHOTO_API;
		if (picture != null) {
			try {
				HttpPut mPut = new HttpPut(url);
				mPut.addHeader("Content-Type", "image/jpeg");
				mPut.setEntity(new ByteArrayEntity(picture));
				HttpResponse response = HttpClientUtils.execute(mPut,
						SyncPref.getKiiId(), SyncPref.getPassword());
				if (response.getStatusLine().getStatusCode() == 200) {
					SyncPref.setProfilePic(picture);
				}
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, mPut, response));
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return -99;
			}
		} else {
			try {
				HttpDelete mDelete = new HttpDelete(url);
				HttpResponse response = HttpClientUtils.execute(mDelete,
						SyncPref.getKiiId(), SyncPref.getPassword());
				if (response.getStatusLine().getStatusCode() == 200) {
					SyncPref.setProfilePic(picture);
				}
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, mDelete, response));
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return -99;
			}
		}
	}

	/**
	 * Any 2xx status counts as success, since 204 / 100 is 2. The body is read in 1024-byte chunks
	 * into memory. Returns null for a non-2xx status, a missing entity or stream, or any
	 * exception.
	 */
	public byte[] getProfilePic(String username, String password) {
		// GET
		String url = SyncPref.getIdentityUrl() + PROFILE_PHOTO_API;
		HttpGet mGet = new HttpGet(url);
		try {
			HttpResponse response = HttpClientUtils.execute(mGet, username,
					password);
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return null;
			}
			HttpEntity e = response.getEntity();
			if (e == null) {
				return null;
			}
			InputStream s = e.getContent();
			if (s == null) {
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = -1;
			while ((count = s.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			out.flush();
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * The update flag picks the direction. When set, the picture is uploaded if present and then
	 * the display name is sent, and the flag is cleared only when both return 0; with no local
	 * picture only the name is sent. When not set, the server picture is downloaded and cached,
	 * with -14 if none is received.
	 */
	public int updateMyProfilePicture() {

		byte[] picture = SyncPref.getProfilePic();
		if (SyncPref.getUpdateProfile()) {
			int ret = 0;
			if (picture != null) {
				ret = updateProfilePic(picture);
			}

			if (ret == 0) {
				ret = setDisplayName(SyncPref.getDisplayName());
			}

			if (ret == 0) {
				SyncPref.setUpdateProfile(false);
			}
			return ret;
		} else {

			byte[] result = getProfilePic(SyncPref.getKiiId(),
					SyncPref.getPassword());
			if (result != null) {
				SyncPref.setProfilePic(result);
				return 0;
			}
		}

		return -14;
	}

	/**
	 * The server receives the trimmed name, but the untrimmed name is stored locally on success.
	 * Any exception, including a null name, gives -5.
	 */
	public int setDisplayName(String name) {
		int res = 0;
		try {
			HttpPut mPut = new HttpPut(SyncPref.getIdentityUrl()
					+ PROFILE_DISPLAY_NAME);
			mPut.addHeader("Content-Type", "text/plain");
			mPut.setEntity(new StringEntity(name.trim(), "UTF-8"));
			HttpResponse response = HttpClientUtils.execute(mPut,
					SyncPref.getKiiId(), SyncPref.getPassword());
			res = SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, mPut, response));
			if (res == 0) {
				SyncPref.setDisplayName(name);
			}

			return res;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return -5;
	}

	/**
	 * Chooses PHONE or EMAIL as the placeholder type passed to getKiiUsers and saves every
	 * returned user through saveToDb. Returns null when the lookup fails.
	 */
	static List<KiiUser> fetchKiiUser(List<String> accounts,
			boolean isMobile) {
		String type;
		if (isMobile) {
			type = "PHONE";
		} else {
			type = "EMAIL";
		}
		List<KiiUser> users = IdentityManager.getKiiUsers(accounts, type,
				SyncPref.getKiiId(), SyncPref.getPassword());

		if (users != null) {
			for (KiiUser user : users) {
				user.saveToDb();
			}
		}

		return users;
	}

	/**
	 * Get user's profile picture from KII server. This function is blocking
	 */
	private static byte[] getPeoplePicFromServer(String username) {
		// The pattern is formed by joining the base URL and the constant, then %s receives the
		// username.
		String url = String.format(SyncPref.getIdentityUrl()
				+ PEOPLE_PICTURE_API, username);
		HttpGet mGet = new HttpGet(url);
		try {
			HttpResponse response = HttpClientUtils.execute(mGet,
					SyncPref.getKiiId(), SyncPref.getPassword());
			Log.d(TAG,
					"get " + username + " from url: " + url + ", result: "
							+ response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return null;
			}
			HttpEntity e = response.getEntity();
			if (e == null) {
				return null;
			}
			InputStream s = e.getContent();
			if (s == null) {
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = -1;
			// The finally block closes the stream even when a read fails. The outer catch then
			// logs the error and returns null.
			try {
				while ((count = s.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				s.close();
			}

			out.flush();
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Get profile picture of which, it may be friends. This function is
	 * blocking, so it can be called from a background thread ONLY
	 */
	public static String getPeoplePic(String username) {
		String file = null;
		// Returns whatever FileUtils.saveContactPic returns for a non-empty download, or null when
		// nothing was received.
		byte[] data = getPeoplePicFromServer(username);
		if (data != null && data.length != 0) {
			file = FileUtils.saveContactPic(data, KiiClient.getContext());
		}

		return file;
	}

	/**
	 * Get country from the SIM card
	 */
	public static String getSimCountry() {

		// Returns null when no context or telephony service is available. The ISO code comes back
		// lowercase, which is why createUser uppercases it.
		Context context = KiiClient.getContext();
		if (context == null) {
			return null;
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}

		return tm.getSimCountryIso();

	}

	/**
	 * Returns -5 for an empty new password, or when the default password isn't in use and the old
	 * password doesn't match the stored one. Under the default password, the stored password
	 * authenticates and oldPassword is ignored. On 200 the default flag is cleared and the new
	 * password stored; other statuses are converted, and exceptions give -16.
	 */
	public int changePassword(String oldPassword, String newPassword) {
		if (TextUtils.isEmpty(newPassword)) {
			return -5;
		}

		if (SyncPref.isUsingDefaultPassword() == false
				&& oldPassword.contentEquals(SyncPref.getPassword()) == false) {
			return -5;
		}

		String password = null;
		if (SyncPref.isUsingDefaultPassword()) {
			password = SyncPref.getPassword();
		} else {
			password = oldPassword;
		}

		try {

			HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
					+ CHANGE_PASSWORD_API);
			StringEntity entry = null;
			entry = new StringEntity(newPassword, "UTF-8");
			entry.setContentType("text/plain");
			request.setEntity(entry);
			HttpResponse response = null;

			response = HttpClientUtils.execute(request, SyncPref.getKiiId(),
					password);

			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				String responseEntity = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "Create (" + SyncPref.getIdentityUrl()
						+ CHANGE_PASSWORD_API + ") success: " + responseEntity);
				Bundle data = new Bundle();
				data.putString("KII_ID", responseEntity);
				SyncPref.setUsingDefaultPassword(false);
				SyncPref.setPassword(newPassword);
				return 0;
			} else {
				Log.d(TAG, "failed: " + responseCode);
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, request, response));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -16;
		}
	}

	/**
	 * Deletes the linked account at path type:account; for example, type EMAIL and account x give
	 * me/accounts/EMAIL:x. Any 2xx refetches the account list and returns 0, or -14 if that fails.
	 * Other statuses are converted, and exceptions give -14.
	 */
	public int removeAccount(String account, String type) {
		try {
			String url = SyncPref.getIdentityUrl() + ACCOUNTS_API + "/" + type
					+ ":" + account;
			HttpDelete request = new HttpDelete(url);

			HttpResponse response = HttpClientUtils.execute(request,
					SyncPref.getKiiId(), SyncPref.getPassword());
			int code = response.getStatusLine().getStatusCode();
			HttpClientUtils.logHttpResponse("IdentityUtils", request, response);
			if (200 <= code && code <= 299) {
				boolean b = getAccounts(SyncPref.getKiiId(), SyncPref.getPassword());
				if (b) {
					return 0;
				} else {
					return -14;
				}
			} else {
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, request, response));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -14;
	}

	/**
	 * Links a new address as neither main nor pre-verified. Any 2xx refetches accounts and returns
	 * 0, or -16 if the refetch fails. 409 returns -6, the same code createUser uses for a
	 * conflict. Other statuses are converted, and exceptions give -14.
	 */
	public int addAccount(String account, String type) {
		try {
			JSONObject j = new JSONObject();
			j.put("address", account);
			j.put("type", type);
			j.put("main", false);
			j.put("preVerified", false);
			StringEntity entry = new StringEntity(j.toString(), "UTF-8");
			entry.setContentType("application/json");

			HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
					+ ACCOUNTS_API);
			request.setEntity(entry);

			HttpResponse response = HttpClientUtils.execute(request,
					SyncPref.getKiiId(), SyncPref.getPassword());
			HttpClientUtils.logHttpResponse("IdentityUtils", request, response);
			int code = response.getStatusLine().getStatusCode();
			if (200 <= code && code <= 299) {
				boolean b = getAccounts(SyncPref.getKiiId(), SyncPref.getPassword());
				if (b) {
					return 0;
				} else {
					return -16;
				}
			} else if (code == 409) {
				return -6;
			} else {
				return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
						.logHttpResponse(TAG, request, response));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -14;
	}

	/**
	 * Sends the reminder request without credentials, with the account in the path. Returns the
	 * converted status, or -14 on any exception.
	 */
	public int remindPassword(String account) {
		try {
			HttpPost request = new HttpPost(SyncPref.getIdentityUrl()
					+ REMIND_PASSWORD_API + "/" + account);

			HttpResponse response = HttpClientUtils.execute(request);

			return SyncMsg.convertStatusCodeToKiiError(HttpClientUtils
					.logHttpResponse(TAG, request, response));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -14;
	}
}
