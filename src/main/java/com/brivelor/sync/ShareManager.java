/*
 * Shares media items, identified by guid strings, with recipients through an HTTP sharing service
 * authenticated with the stored Kii id and password, and records each share in a local content
 * provider. shareImages posts guids with emails and phones to /share, posts emails the server
 * reports undelivered again to /share-via-email, hands undelivered phones back to the caller, then
 * resolves recipients to KiiUser rows and writes history for each. shareImagesViaPhones instead
 * asks /share-via-sms for one link per phone and texts each link from the device through
 * sendURLViaPhones. generatePublicUrl asks /share-via-web for a single public link. Results are
 * SyncMsg codes, with 0 meaning success.
 */
package com.brivelor.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.utils.HttpClientUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {
    /**
     * Endpoint paths appended to SyncPref.getShareUrl() to form each request URL.
     */
    public static final String SHARE_API = "/share";
    public static final String SHARE_VIA_WEB = "/share-via-web";

    public static final String SHARE_EMAIL_API = "/share-via-email";
    public static final String SHARE_SMS_API = "/share-via-sms";
    
    /**
     * Values matching what saveShareHistory stores in the is_share_to column: 2 when the local
     * user shared to someone, 1 otherwise.
     */
    public static final int SHARE_FROM = 1;
    public static final int SHARE_TO = 2;

    public static final String TAG = "ShareManager";
    Context mContext = null;

    public ShareManager(Context context) {
        mContext = context;
    }


    /**
     * Returns ERROR_FILE_NULL when guids is empty or when emails and phones are both empty. A
     * non-200 reply becomes a negated status through convertStatusCodeToKiiError, and 0 means the
     * share went through. undelivered_phones may be null; when it is given, numbers the server
     * could not deliver to are appended to it, so the caller can text them, for example through
     * shareImagesViaPhones. Network and JSON failures are thrown, not mapped to codes.
     */
    public int shareImages(List<String> guids, List<String> emails, List<String> phones,  ArrayList<String> undelivered_phones)
            throws ClientProtocolException, JSONException, IOException {
        if ((guids==null) || guids.size()==0) {
            return SyncMsg.ERROR_FILE_NULL;
        }
        if (((emails==null) || emails.size()==0) && ((phones==null) || phones.size()==0)) {
            return SyncMsg.ERROR_FILE_NULL;
        }
        
        HttpPost request = new HttpPost(SyncPref.getShareUrl() + SHARE_API);
        request.addHeader("Content-Type", "application/json");

        JSONArray guids_json = new JSONArray();
        for (String guid : guids) {
            guids_json.put(guid);
        }

        JSONObject json = new JSONObject();
        json.put("guids", guids_json);

        // Only non-empty lists are sent, so the body may carry emails, phones or both, e.g.
        // {"guids":["a"],"phones":["123"]}.
        if ((emails != null) && !emails.isEmpty()) {
            JSONArray email_json = new JSONArray();
            for (String email : emails) {
                email_json.put(email);
            }
            json.put("emails", email_json);
        }

        if ((phones != null) && !phones.isEmpty()) {
            JSONArray phone_json = new JSONArray();
            for (String phone : phones) {
                phone_json.put(phone);
            }
            json.put("phones", phone_json);
        }

        String body = json.toString();
        Log.e(TAG, "share: " + body);

        Log.d(TAG, "share url is " + SyncPref.getShareUrl() + SHARE_API);

        StringEntity entity = new StringEntity(body, "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        HttpResponse response = HttpClientUtils.execute(request, SyncPref.getKiiId(), SyncPref.getPassword());
        int status = response.getStatusLine().getStatusCode();
        Log.d(TAG, "after share: response: " + status);
        // Any status other than exactly 200 returns here before the body is read, e.g. 403 returns
        // -403 and no history is recorded.
        if (status != 200) {
            return SyncMsg.convertStatusCodeToKiiError(status);
        }
        // Taken once, so every history row written for this share carries the same timestamp.
        long shareTime = System.currentTimeMillis();

        String res = EntityUtils.toString(response.getEntity());
        Log.d(TAG, "shareImages, response is " + res);
        json = new JSONObject(res);
        JSONArray emailArray = null;
        List<String> emails_url = null;
        // When undelivered is present it must hold both an emails and a phones array: getJSONArray
        // throws JSONException on a missing key, and that ends the method before any history is
        // saved.
        if (json.has("undelivered")) {
            JSONObject undelivered = json.getJSONObject("undelivered");
            if (undelivered != null) {
                emailArray = undelivered.getJSONArray("emails");
                emails_url = new ArrayList<String>();
                if (emailArray != null) {
                    for (int i=0; i<emailArray.length(); ++i) {
                        emails_url.add(emailArray.getString(i));
                    }
                    if (emails_url.size() > 0) {
                        // Emails the first call could not deliver are posted again to
                        // /share-via-email with the same guid array.
                        shareImagesViaEmails(guids_json, emails_url);
                    }
                }
                
                JSONArray phoneArray = undelivered.getJSONArray("phones");
                // Undelivered phones are handed to the caller rather than texted here.
                if ((undelivered_phones != null) && (phoneArray != null)) {
                    for (int i=0; i<phoneArray.length(); ++i) {
                        undelivered_phones.add(phoneArray.getString(i));
                    }
                }
            }
        }

        // Only phones the server reports as delivered are turned into users below; undelivered
        // phones get no history in this method.
        List<String> phones_url = new ArrayList<String>();
        if (json.has("delivered")) {
            JSONObject delivered = json.getJSONObject("delivered");
            if (delivered != null) {
                JSONArray phoneArray = delivered.getJSONArray("phones");
                if (phoneArray != null) {
                    for (int i=0; i<phoneArray.length(); ++i) {
                        phones_url.add(phoneArray.getString(i));
                    }
                }
            }
        }
        
        // Emails are looked up from the full request list, unlike phones, so a resent address
        // still gets history. Each user is saved and gets one row per guid, so 2 users and 3 guids
        // give 6 saveShareHistory calls, with existing rows skipped there.
        if (emails != null) {
            List<KiiUser> users = IdentityManager.getKiiUsers(emails, "EMAIL", SyncPref.getKiiId(), SyncPref.getPassword());
            if (users != null) {
                for (KiiUser user : users) {
                    user.saveToDb();
                    for (String guid : guids) {
                        saveShareHistory(guid, user, shareTime, true);
                    }
                }
            }
        }
        if (phones_url != null) {
            List<KiiUser> users =  IdentityManager.getKiiUsers(phones_url, "PHONE", SyncPref.getKiiId(), SyncPref.getPassword());
            if (users != null) {
                for (KiiUser user : users) {
                    user.saveToDb();
                    for (String guid : guids) {
                        saveShareHistory(guid, user, shareTime, true);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Records that guid was shared with user at most once per combination of guid, user.mId and
     * direction. If a matching row already exists it returns without inserting, so repeated shares
     * keep the first share_time. Does nothing when KiiClient has no Context or user is null.
     */
    public static void saveShareHistory(String guid, KiiUser user, long shareTime, boolean isShareTo) {
        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }
        if (user == null) {
            return;
        }
        // Maps the flag onto SHARE_FROM (1) and SHARE_TO (2).
        int iShareTo = 1;
        if (isShareTo) {
            iShareTo = 2;
        }
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String selection = "guid=?" + " AND "
                    + "people_id=?" + " AND "
                    + "is_share_to=?";

            // Only the row count matters, so just _id is fetched; the sort order has no effect on
            // the check.
            c = resolver.query(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI,
                    new String[] {"_id"}, selection, new String[] {guid,
                            String.valueOf(user.mId), String.valueOf(iShareTo)}, "people_id"
                            + " ASC");

            if ((c != null) && (c.getCount() > 0)) {
                Log.d(TAG,"guid: " + guid + ", user: " + user.mKiiId + " already exists, return");
                return;
            }
            
            ContentValues cv = new ContentValues();
            cv.put("guid", guid);
            cv.put("people_id", user.mId);
            cv.put("is_share_to", iShareTo);
            cv.put("share_time", shareTime);
            resolver.insert(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, cv);                
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the url field of the /share-via-web reply for the given guids. Returns null when
     * guids is empty, when the status is not 200, or when any exception occurs; exceptions are
     * printed and swallowed here, while the other share methods throw them.
     */
    String generatePublicUrl(List<String> guids) {
        String uri;

        HttpPost request = new HttpPost(SyncPref.getShareUrl() + SHARE_VIA_WEB);
        request.addHeader("Content-Type", "application/json");
        JSONObject json;
        try {
            request.addHeader("Content-Type", "application/json");
            json = new JSONObject();
            if ((guids != null) && guids.size() > 0) {
                JSONArray guids_json = new JSONArray();
                for (String guid : guids) {
                    guids_json.put(guid);
                }
                json.put("guids", guids_json);
            } else {
                return null;
            }
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(entity);
            HttpResponse response = HttpClientUtils.execute(request, SyncPref.getKiiId(), SyncPref.getPassword());
            int status = response.getStatusLine().getStatusCode();
            Log.d(TAG, "generatePublicUrl status:" + status);
            if (status != 200) {
                return null;
            }
            String res = EntityUtils.toString(response.getEntity());
            Log.d(TAG, "generatePublicUrl response is " + res);
            json = new JSONObject(res);
            uri = json.getString("url");
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the share again for specific addresses and is called only from shareImages. Returns
     * ERROR_FILE_NULL on empty input. Otherwise it returns the status from
     * HttpClientUtils.logHttpResponse mapped through convertStatusCodeToKiiError, so any 2xx gives
     * 0.
     */
    private int shareImagesViaEmails(JSONArray guids_json, List<String> emails)
            throws ClientProtocolException, JSONException, IOException {

        if ((guids_json == null) || guids_json.length() == 0) {
            return SyncMsg.ERROR_FILE_NULL;
        }
        if ((emails == null) || emails.size() == 0) {
            return SyncMsg.ERROR_FILE_NULL;
        }
        HttpPost request = new HttpPost(SyncPref.getShareUrl() + SHARE_EMAIL_API);
        request.addHeader("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        json.put("guids", guids_json);

        if ((emails != null) && !emails.isEmpty()) {
            JSONArray email_json = new JSONArray();
            for (String email : emails) {
                email_json.put(email);
            }
            json.put("emails", email_json);
        }

        String body = json.toString();
        Log.e(TAG, "share: " + body);

        Log.d(TAG, "share url is " + SyncPref.getShareUrl() + SHARE_EMAIL_API);
        
        StringEntity entity = new StringEntity(body, "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        HttpResponse response = HttpClientUtils.execute(request, SyncPref.getKiiId(), SyncPref.getPassword());
        int status = HttpClientUtils.logHttpResponse(TAG, request, response);
        return SyncMsg.convertStatusCodeToKiiError(status);
    }


    /**
     * Asks the server for per-phone links, sends each link by SMS from this device, then records
     * history for every requested phone as a non-Kii user. content is a format string whose first
     * placeholder receives the link. Returns ERROR_FILE_NULL for empty guids or phones, a mapped
     * error for a non-200 reply, and 0 otherwise.
     */
    public int shareImagesViaPhones(List<String> guids,  List<String> phones, String content)
            throws ClientProtocolException, JSONException, IOException {
        HttpPost request = new HttpPost(SyncPref.getShareUrl() + SHARE_SMS_API);
        request.addHeader("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        if ((guids==null) || guids.size()<=0) {
            return SyncMsg.ERROR_FILE_NULL;
        }
        JSONArray guids_json = new JSONArray();
        for (String guid : guids) {
            guids_json.put(guid);
        }
        json.put("guids", guids_json);

        if ((phones == null) || phones.isEmpty()) {
            return SyncMsg.ERROR_FILE_NULL;
        }

        JSONArray phone_json = new JSONArray();
        for (String phone : phones) {
            phone_json.put(phone);
        }
        json.put("phones", phone_json);

        String body = json.toString();
        Log.e(TAG, "share: " + body);

        Log.d(TAG, "share url is " + SyncPref.getShareUrl() + SHARE_SMS_API);
        
        StringEntity entity = new StringEntity(body, "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        HttpResponse response = HttpClientUtils.execute(request, SyncPref.getKiiId(), SyncPref.getPassword());
        int status = response.getStatusLine().getStatusCode();
        Log.d(TAG, "/share-via-sms: response: " + status);
        if (status != 200) {
            status = HttpClientUtils.logHttpResponse(TAG, request, response);
            return SyncMsg.convertStatusCodeToKiiError(status);        
        }
        long shareTime = System.currentTimeMillis();
        
        String res = EntityUtils.toString(response.getEntity());
        Log.d(TAG, "share SMS, response is " + res);
        json = new JSONObject(res);
        
        // The reply is read as a flat object mapping each phone number to its link, e.g.
        // {"555":"u"}. One SMS is sent per key, so phones absent from the reply get no message.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String phone = iterator.next();
            String url = json.getString(phone);
            sendURLViaPhones(phone, url, content);
        }
        // History covers every requested phone, not just the keys in the reply, and all rows carry
        // the one shareTime.
        for (String phone : phones) {
            KiiUser user = IdentityManager.newNonKiiUser("PHONE", phone);
            user.saveToDb();
            for (String guid : guids) {
                saveShareHistory(guid, user, shareTime, true);
            }
        }
        return 0;
    }

    /**
     * Formats content with url as its argument, e.g. "See %s" becomes "See u", and passes it to
     * the default SmsManager with no sent or delivery intents, so delivery is not tracked. Always
     * returns 0.
     */
    public int sendURLViaPhones(String phone, String url, String content) {
        SmsManager sms = SmsManager.getDefault();
        content = String.format(content, url);
        sms.sendTextMessage(phone, null, content, null, null);
        Log.d(TAG, "Send SMS to " + phone + ":" + content);
        return 0;
    }
}
