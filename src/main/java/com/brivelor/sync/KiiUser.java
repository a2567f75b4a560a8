/*
 * Models a person the user shares files with, stored as a row in the people table of a content
 * provider, and reads that person's share history from the file and share-to tables. A user object
 * comes from a cursor row in PROJECTION order, from getMySelf, from a Parcel, or from
 * IdentityManager.getKiiUserProfile through updateUser. saveToDb inserts or updates the people row
 * by kii_id. For a Kii user it then folds any people rows whose kii_id equals one of its account
 * addresses into its own row, and rewrites its account table rows. Most queries go through
 * KiiClient.getContext() and return an empty list, zero or null when it returns null. Static
 * helpers pick the most recent or most frequent sharing partner.
 */
package com.brivelor.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class stands for all the people
 * you have some interaction with, such as share pics, update group album
 * Personal Object
 * DB CRUD operations
 * Retrieve from cursor
 */
public class KiiUser implements Parcelable{

    /**
     * Values stored in the is_kii_user column; DEFAULT_ORDER sorts descending, so Kii users (1)
     * come before non-Kii users (0).
     */
    static final int NON_KII_USER = 0;
    static final int KII_USER = 1;
    
    /**
     * Kii id given to the local user by getMySelf; getShareFromKiiUsers excludes files whose
     * ShareFrom equals it.
     */
    public static final String MYSELF = "0";
    
    /**
     * Row id in the people table; -1 means not known yet, which getId resolves lazily and
     * mergeKiiUser refuses to act on.
     */
    long mId = -1;
    String mKiiId =  null;
    String mAccount =  null;
    String mAccount_type =  null;
    String mDisplayName =  null;
    String mAvatar =  null;
    int mIsKiiUser = NON_KII_USER;
    /**
     * Filled from last_interaction_time by createFromCursor.
     */
    long mLastInterActionTime;
    /**
     * Cache for getLastShareFromTime; any value at or below zero counts as not cached.
     */
    long lastShareFromTime = -1;
    long mShareToTime;
    /**
     * Copied from the stored row by saveKiiUser so mergeKiiUser can add merged rows' counts to it.
     */
    int mPicAmount = 0;
    /**
     * Account addresses of a Kii user; drives the merge and account inserts in saveToDb, and
     * getAccounts fills it lazily from the account table.
     */
    List<KiiAccount> mAccounts = null;
    
    /**
     * createFromCursor reads these columns by position 0 to 8, so reordering or inserting a column
     * here shifts every field it fills.
     */
    public static final String[] PROJECTION = {
                "_id",
                "kii_id",
                "account",
                "display_name", 
                "avatar", 
                "account_type",
                "is_kii_user", 
                "pic_amount", 
                "last_interaction_time"
            };
    
    /**
     * KiiFile.PROJECTION with two extra columns appended; getShareHistory reads them at length-2
     * and length-1, so with a ten-column file projection they sit at indexes 10 and 11.
     */
    static final String[] SHARE_FILES_PROJECTION = new String[KiiFile.PROJECTION.length + 2];
    static {
        // Copies the file columns first so the two share columns always land in the last two
        // slots.
        System.arraycopy(KiiFile.PROJECTION, 0, SHARE_FILES_PROJECTION, 0, KiiFile.PROJECTION.length);
        int len = SHARE_FILES_PROJECTION.length;
        SHARE_FILES_PROJECTION[len-2] = "is_share_to";
        SHARE_FILES_PROJECTION[len-1] = "share_time";
    }
    
    private static final String TAG = "KiiUser";
    static final String DEFAULT_ORDER = "is_kii_user desc";
    
    
    /**
     * Leaves every field at its default, so mId is -1 and the user counts as non-Kii until fields
     * are set.
     */
    KiiUser() {
        
    }
    
    public String getAccount() {
        return mAccount;
    }
    
    public boolean isKiiUser() {
        return mIsKiiUser == KII_USER;
    }
    
    /**
     * Falls back from display name to account to Kii id, so the result is null only when all three
     * are null.
     */
    public String getDisplayName(){
        if(mDisplayName == null){
            if(getAccount() == null){
                return mKiiId;
            }else{
                return getAccount();
            }
        }
        return mDisplayName;
    }
    
    public String getAvatar(){
        return mAvatar;
    }
    
    /**
     * Used to get history which is in ShareToKii Table
     * @return
     */
    public List<KiiFile> getShareToHistory(){
        List<KiiFile> fileList = new ArrayList<KiiFile>();

        Context context = KiiClient.getContext();
        if(context == null){
            return fileList;
        }
        
        Cursor c = null;
        try {
            // mId is concatenated into the selection, so an unsaved user with mId -1 queries
            // people_id=-1.
            String where  = "is_share_to=2" + 
                            " AND " + "people_id" + "=" + mId;
            
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.SHARE_FILES_CONTENT_URI,
                    KiiFile.PROJECTION,  where, null, null);
            
            // Any exception thrown while querying or reading rows is caught below and logged, and
            // the files gathered so far are returned.
            while(c.moveToNext()){
                KiiFile f = KiiFile.createFromCursor(c);
                f.mShareDirection = 2;
                fileList.add(f);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }finally{
            if(c != null){
                c.close();
            }
        }

        return fileList;
    }
    
    /**
     * Returns files shared in both directions with this person, newest share_time first, taking
     * each file's direction and time from the two appended projection columns.
     */
    public List<KiiFile> getShareHistory(){
        List<KiiFile> fileList = new ArrayList<KiiFile>();

        Context context = KiiClient.getContext();
        if(context == null){
            return fileList;
        }
        
        Cursor c = null;
        try {
           
            String where = "people_id" + "=" + mId;
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.SHARE_FILES_CONTENT_URI,
                    SHARE_FILES_PROJECTION, where, null, "share_time"+" DESC");
            while(c.moveToNext()){
              KiiFile f = KiiFile.createFromCursor(c);
              // Positions from SHARE_FILES_PROJECTION match the cursor because that same array was
              // passed as the projection.
              f.mShareDirection = c.getInt(SHARE_FILES_PROJECTION.length-2);
              f.mShareTime = c.getLong(SHARE_FILES_PROJECTION.length-1);
              fileList.add(f);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }finally{
            if(c != null){
                c.close();
            }
        }

        return fileList;
    }
    
    /**
     * Counts unread files (read = 0) whose ShareFrom equals this user's Kii id; a non-Kii user
     * always gets 0.
     */
    public int getNewItemsCount(){
        int count = 0;
        Context context = KiiClient.getContext();
        if(context == null){
            return 0;
        }
        
        Cursor c = null;
        if(isKiiUser()){
            //Kii user
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, "ShareFrom" + "=? AND "+
                    "read"+"=?",
                    new String[] { mKiiId, "0"},  "CreationTime" + " DESC" );
            try{
                // An empty result returns 0 before getCount is read; the finally block still
                // closes the cursor.
                if(c == null || !c.moveToFirst()){
                    return count;
                }
                count = c.getCount();
            }finally{
                if(c != null){
                    c.close();
                }
            }
        }
        return count;
    }
    
    /**
     * Files received from this Kii user, newest CreationTime first, each marked as direction 1; a
     * non-Kii user gets an empty list.
     */
    public List<KiiFile> getShareFromHistory(){
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        
        Context context = KiiClient.getContext();
        if(context == null){
            return fileList;
        }
        
        Cursor c = null;
        if(isKiiUser()){
            //Kii user
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, 
                    "ShareFrom"+"=?",
                    new String[] { mKiiId 
                    },  "CreationTime" + " DESC" );
            try{
                if(c == null || !c.moveToFirst()){
                    return fileList;
                }
                do{
                    KiiFile f = KiiFile.createFromCursor(c);
                    f.mShareDirection = 1;
                    fileList.add(f);
                }while(c.moveToNext());
                
                
            }finally{
                if(c != null){
                    c.close();
                }
            }
        }
        return fileList;
    }
    
    /**
     * The cursor must already sit on a row whose columns follow PROJECTION order; if any read
     * throws, null is returned instead of a partly filled user.
     */
    static public KiiUser createFromCursor(Cursor c){
        KiiUser user = new KiiUser();
        try{
            user.mId = c.getLong(0);
            user.mKiiId = c.getString(1);
            user.mAccount = c.getString(2);
            user.mDisplayName = c.getString(3);
            user.mAvatar = c.getString(4);
            user.mAccount_type = c.getString(5);
            user.mIsKiiUser = c.getInt(6);
            user.mPicAmount = c.getInt(7);
            user.mLastInterActionTime = c.getLong(8);
            
        }catch(Exception e){
            e.printStackTrace();
            user = null;
        }
        return user;
    }


    /**
     * Get myself KiiUser
     * @return
     */
    static KiiUser getMySelf(){
        // Built from preferences only and never read from the database, so mId stays -1.
        KiiUser user = new KiiUser();
        user.mKiiId = MYSELF;
        user.mDisplayName = SyncPref.getDisplayName();
        user.mAccount = SyncPref.getUsername();
        return user;
    }
        
    
    /**
     * Loads every people row with Kii users first; orderBy is a secondary sort, so "display_name"
     * gives "is_kii_user desc, display_name". Returns null without a context and an empty list
     * when the table is empty.
     */
    static public List<KiiUser> getSharedKiiUsers(String orderBy){
        List<KiiUser> userList = new ArrayList<KiiUser>();
        Context context = KiiClient.getContext();
        if(context == null){
            return null;
        }
        Cursor c = null;
        try{
            String order = DEFAULT_ORDER;
            if(orderBy != null){
                order = order + ", " + orderBy;
            }
            c = context.getContentResolver().query( DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, 
                     PROJECTION, null, null, order);
            if(c == null || !c.moveToFirst()){
                return userList;
            }
            
            do{
                KiiUser user = createFromCursor(c);
                userList.add(user);
            }while(c.moveToNext());
            
        }finally{
            if(c != null){
                c.close();
            }
        }
        return userList;
        
    }
    
    /**
     * Takes each distinct sender other than MYSELF from the file table and loads that sender's
     * people row by kii_id; a sender with no people row is left out. Results follow the order of
     * the first query's rows.
     */
    public static List<KiiUser> getShareFromKiiUsers() {
        List<KiiUser> userList = new ArrayList<KiiUser>();

        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }
        Cursor c = context.getContentResolver().query(
                DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                new String[] { "distinct " + "ShareFrom" },
                "ShareFrom" + "!=?", 
                new String[] { KiiUser.MYSELF },
                "CreationTime" + " DESC");

        // The inner cursor is closed and reset to null on every pass, so the finally block closes
        // it only when an exception left one open.
        Cursor c1 = null;
        try {
            if (c == null || !c.moveToFirst()) {
                return userList;
            }
            do {
                String username = c.getString(0);
                c1 = context.getContentResolver().query(
                        DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                        PROJECTION, 
                        "kii_id"+"=?",
                        new String[] { username
                        }, null);

                if (c1 != null) {
                    if (c1.moveToFirst()) {
                        KiiUser user = createFromCursor(c1);
                        userList.add(user);
                    }
                    c1.close();
                    c1 = null;
                }              

            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
            if (c1 != null) {
                c1.close();
            }
        }
        return userList;
    }
        
     /**
      * Takes each distinct people_id from share-to rows with is_share_to=2 and loads that person
      * by _id; ids with no people row are left out.
      */
     public static List<KiiUser> getShareToKiiUsers() {
        List<KiiUser> userList = new ArrayList<KiiUser>();

        Cursor c = null;
        Cursor c1 = null;

        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }

        try {
            c = context.getContentResolver().query(
                    DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI,
                    new String[] { "distinct " + "people_id" },
                    "is_share_to=2",
                    null, null);

            if (c == null || !c.moveToFirst()) {
                return userList;
            }

            do {
                String id = c.getString(0);

                // The id is read as a string and bound as a selection argument against _id.
                Log.d(TAG, "getShareToKiiUser: id is " + id);

                c1 = context.getContentResolver()
                        .query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION,
                                "_id" + "=?", new String[] { id }, null);
                if (c1 != null) {
                    if (c1.moveToFirst()) {
                        KiiUser user = createFromCursor(c1);
                        userList.add(user);
                    }
                    c1.close();
                    c1 = null;
                }
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
            if (c1 != null) {
                c1.close();
            }
        }


        return userList;
    }

	/**
	 * Returns 0 because the parcel holds only strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only the Kii id, account, display name and avatar, in the order the Parcel
	 * constructor reads them back; a user read from a parcel has mId -1 and counts as non-Kii.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKiiId);
		dest.writeString(mAccount);
		dest.writeString(mDisplayName);
		dest.writeString(mAvatar);
	}
	
	public static final Parcelable.Creator<KiiUser> CREATOR = new Parcelable.Creator<KiiUser>() {
        public KiiUser createFromParcel(Parcel in) {
            return new KiiUser(in);
        }

        public KiiUser[] newArray(int size) {
            return new KiiUser[size];
        }
    };
    
    /**
     * Reads the four strings in the same order writeToParcel wrote them; changing one side without
     * the other swaps fields.
     */
    public KiiUser(Parcel in) {
    	mKiiId = in.readString();
    	mAccount = in.readString();
    	mDisplayName = in.readString();
    	mAvatar = in.readString();
    }

    /**
     * Save this kii user to db, insert if possible
     */
    public void saveToDb(){
        if(mIsKiiUser == NON_KII_USER){
           saveNonKiiUser();
        }else{
            saveKiiUser();
            
            mergeKiiUser();
            
            clearAccounts();
            
            insertAccounts();
        }
    }
    
    /**
     * when add a kii user to account table, we should merge it with existing people table record and sharefiles, etc...
     */
    private void mergeKiiUser() {
        if(mAccounts == null || mAccounts.size() == 0){
            return;
        }
        
        Context context = KiiClient.getContext();
        if(context == null) {
            return;
        }
        
        // mId is set by saveKiiUser; if its insert or update failed, mId can still be -1 and the
        // merge is skipped.
        if(mId < 1){
            Log.e(TAG, "mID should not be "+mId);
            return;
        }
                
        StringBuilder where = new StringBuilder("kii_id");
        where.append(" in (");
        String[] addresses = new String[mAccounts.size()];
        int n = 0;
        boolean isFirst = true;
        for(KiiAccount a:mAccounts){
            if(isFirst) {
                isFirst = false;
            }else {
                where.append(", ");
            }
            where.append('?');
            // String.valueOf turns a null address into the text "null" rather than binding null.
            addresses[n++] = String.valueOf(a._address);
        }
        where.append(")");
     
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                    new String[] {"_id", "pic_amount"},
                    where.toString(), addresses, null);
            
            // The count sizes the id array and is compared against the affected row counts of the
            // following update and delete.
            int count = c.getCount();
            
            if(count == 0) {
                return;
            }
            
            long [] nonKiiIDs = new long[count]; 
            int i = 0;
            int picAmount = 0;
            while(c.moveToNext()) {
                nonKiiIDs[i] = c.getLong(0);
                i++;
                picAmount += c.getInt(1);
            }
            
            //convert id array to a string to the following query
            where.delete(0, where.length());  
            where.append("(");
            isFirst = true;
            for(long id:nonKiiIDs) {
                if(isFirst) {
                    isFirst = false;
                }else {
                    where.append(", ");
                }
                where.append(id);
            }
            where.append(")");
            
            //Find ShareTo History, updates people_id col
            int affectedRows = updateShareInfo(context, where.toString());
            // A mismatch is only logged; the merge continues with the delete and the pic_amount
            // update.
            if(affectedRows !=count) {
                Log.e(TAG, "Errors in updateShareInfo: affectedRows is" +affectedRows+", but count is"+count);
            }
            
            //remove nonKiiUser
            affectedRows = removeNonKiiUsers(context, where.toString());
            if(affectedRows !=count) {
                Log.e(TAG, "Errors in removeNonKiiUsers: affectedRows is" +affectedRows+", but count is"+count);
            }
            
            ContentValues values = new ContentValues();
            // mPicAmount is the stored count read by saveKiiUser, or 0 when the row was just
            // inserted.
            values.put("pic_amount", picAmount+ mPicAmount);
            context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values, "_id"+"="+mId, null);
            
        }catch(Exception e){
             Log.e(TAG, "", e);
        }finally {
            if(c != null)
                c.close();
        }
    }

    /**
     * Deletes non kii user, whose id is idSets
     * @param context
     * @param idSets
     */
    private int removeNonKiiUsers(Context context,  String idSets){
        // idSets must already be a parenthesised list like "(5, 9)"; it is concatenated into the
        // selection, and the deleted row count is returned.
        String where = "_id"+ " in "+ idSets;
        
        return context.getContentResolver().delete(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, where, null);
        
    }
    
    /**
     * Points share-to rows owned by the listed people ids at this user's mId and returns the
     * number of rows updated.
     */
    private int updateShareInfo(Context context,  String idSets){
        String where = "people_id"+ " in "+ idSets;
        
        ContentValues values = new ContentValues();
        values.put("people_id", mId);

        return context.getContentResolver().update(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, 
                values, where, null);
    }
    
    /**
     * Save a Kii user, updating mId with its row id.
     */
    private void saveKiiUser(){
        Context context = KiiClient.getContext();
        if(context == null){
            return ;
        }
        
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, 
                    new String[] {"_id", "pic_amount"}, 
                    "kii_id"+"=?", 
                    new String[] {mKiiId}, 
                    null);
            
            // The values omit pic_amount, so an update keeps the stored count that was just read
            // into mPicAmount.
            ContentValues values = generateContentValues();
            if(c != null && c.moveToNext()){
                //already exists, update
                mId = c.getLong(c.getColumnIndexOrThrow("_id"));
                mPicAmount = c.getInt(c.getColumnIndexOrThrow("pic_amount"));
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                        values, 
                        "_id" +"="+mId,
                        null);
            }else{
                Uri uri = context.getContentResolver().insert(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values);
                mId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally{
            if(c != null){
                c.close();
            }
        }
    }
    
    /**
     * Inserts one account row per KiiAccount, tagged with this user's Kii id; it does not check
     * for existing rows, which saveToDb handles by calling clearAccounts first.
     */
    void insertAccounts(){
        if(mAccounts == null || mIsKiiUser == NON_KII_USER){
            return ;
        }
        
        Context context = KiiClient.getContext();
        if(context == null){
            return ;
        }
        
        ContentValues values = new ContentValues();
        for(KiiAccount a : mAccounts){
            // The same ContentValues object is reused, so it is cleared before each account is
            // filled.
            values.clear();
            values.put("kii_id", mKiiId);
            values.put("account", a._address);
            values.put("account_type", a._type);

            Log.d(TAG, "insertAccounts: "+values);
            context.getContentResolver().insert(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI, values);
        }
    }
    
    /**
     * Deletes every account row for this Kii id; it does nothing for a non-Kii user or without a
     * context.
     */
    private void clearAccounts() {
        Context context = KiiClient.getContext();
        if(context == null || mIsKiiUser == NON_KII_USER){
            return ;
        }
        
        context.getContentResolver().delete(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                "kii_id"+"=?",  new String []{mKiiId});
    }
    
    /**
     * Just insert a non kii user
     */
    private void saveNonKiiUser(){
        Context context = KiiClient.getContext();
        if(context == null){
            return ;
        }
        
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, 
                    new String[] {"_id"}, 
                    "kii_id"+"=?", 
                    new String[] {mKiiId}, 
                    null);
            
            ContentValues values = generateContentValues();
            if(c != null && c.moveToNext()){
                //already exists, update
                mId = c.getLong(c.getColumnIndexOrThrow("_id"));
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                        values, 
                        "_id" +"="+mId,
                        null);
            }else{
                Uri uri = context.getContentResolver().insert(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values);
                mId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally{
            if(c != null){
                c.close();
            }
        }
        

    }
    
    
    /**
     * Holds the six profile columns only; _id, pic_amount and last_interaction_time are left out,
     * so updates never change them.
     */
    public ContentValues generateContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("account", mAccount);
        cv.put("account_type", mAccount_type);
        cv.put("display_name", mDisplayName);
        cv.put("kii_id", mKiiId);
        cv.put("avatar",   mAvatar   );
        cv.put("is_kii_user",   mIsKiiUser   );
        return cv;
    }

    /**
     * Returns the cached row id, otherwise takes the first people row whose account matches
     * mAccount. The id is cached only when a row is found; otherwise -1 is returned and the next
     * call queries again.
     */
    public long getId(){
        if(mId != -1){
            return mId;
        }
        
        Context context = KiiClient.getContext();
        if(context == null){
            return -1;
        }
        
        Cursor c = null;
        try {
            c = context.getContentResolver().query( DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, 
                     PROJECTION, 
                     "account"+"=?", 
                     new String[]{mAccount}, 
                     null);

            if(c != null && c.moveToFirst()){
                mId = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            if(c != null){
                c.close();
            }
        }
        return mId;
    }
    
    /**
     * maybe kii_id is null at this time
     * @return
     */
    public String getKiiId() {
        return mKiiId;
    }
    
    @Override
    public String toString() {
        return "account: "+mAccount+", displayName: "+mDisplayName+", kiiid: "+mKiiId;
    }

    /**
     * get the last person who receive photos
     * @return
     */
    public KiiUser getMostRecentUser(){
        KiiUser user = null;
        
        Context context = KiiClient.getContext();
        if(context == null){
            return user;
        }
        Cursor c = null;
        try {
            // Get the person of the latest row of table ShareTo 
            c = context.getContentResolver().query( 
                    DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, 
                    new String[] {DatabaseHelper.ShareToKiiColumns.KII_ID}, 
                    null, null, "_id");
            
            if(c == null || !c.moveToLast()){
                return null;
            }
            
            long id = c.getLong(c.getColumnIndexOrThrow(DatabaseHelper.ShareToKiiColumns.KII_ID));
            // The first cursor is closed before c is reassigned, so the finally block only has to
            // close the second.
            c.close();
            
            //get a KiiUser according to its id 
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                    PROJECTION, 
                    "_id"+"=?", 
                    new String[] {Long.toString(id)}, null);
            
            if(c != null && c.moveToFirst()){
                user = createFromCursor(c);
            }
            
        }catch(Exception e){
            return null;
        } finally {
            if(c != null){
                c.close();
            }
        }
        return user;
    }
    /**
     * get the user who receives photos most from me 
     * @return
     */
    public static KiiUser getMostOftenUser(){

        List<KiiUser> users = getShareToKiiUsers();
        if (users == null) {
            return null;
        }
        KiiUser user = null;
        int max = -1;
        for (int i = 0; i<users.size(); i++) {
            int size = users.get(i).getShareToHistory().size();
            if (size > max) {
                //hit
                max = size;
                user = users.get(i);
            }
        }

        return user;
    }
    
    /**
     * Picks, among people who sent files, the one with the latest received-file timestamp.
     */
    public static KiiUser getLastShareFromUser(){
        List<KiiUser> users = getShareFromKiiUsers();
        return findLatestOne(users);
    }
    
    /**
     * Uses the same ranking as getLastShareFromUser, by each person's last-received time, over the
     * people this user shared to.
     */
    public static KiiUser getLastShareToUser(){
        List<KiiUser> users = getShareToKiiUsers();
        return findLatestOne(users);
    }
    
    /**
     * max starts at -1 and the test is strict, so the earliest of equal times wins; times [0, 120,
     * 120] pick the second user, and all-zero times pick the first.
     */
    private static KiiUser findLatestOne(List<KiiUser> users){
        if(users == null || users.size() == 0){
            return null;
        }
        
        KiiUser user = null;
        long max = -1;
        for (int i = 0; i<users.size(); i++) {
            long time = users.get(i).getLastShareFromTime();
            if (time > max) {
                //hit
                max = time;
                user = users.get(i);
            }
        }

        return user;
    }
    
    /**
     * Returns the ShareTimestamp of the sender's newest file by CreationTime, or 0 for an empty id
     * or when the sender has no files.
     */
    private static long queryLastShareFromTime(String kiiId){
        long ret = 0;
        if(TextUtils.isEmpty(kiiId)){
            return 0;
        }
        
        Context context = KiiClient.getContext();
        Cursor c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                KiiFile.PROJECTION, 
                "ShareFrom" + "=?",
                new String[] { kiiId}, 
                "CreationTime" + " DESC" 
                );

        try {
            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            ret = c.getLong(c.getColumnIndexOrThrow("ShareTimestamp"));
        } finally {
            if (c != null) {
                c.close();
            }
        }                
        return ret;                
    }
    
    /**
     * A cached value only counts when positive, so a sender with no files (result 0) is queried
     * again on every call.
     */
    public long getLastShareFromTime(){
        if(lastShareFromTime <= 0){
            //local cache does not exist
            lastShareFromTime = queryLastShareFromTime(mKiiId);
        }
        return lastShareFromTime;
    }
        
    /**
     * get a KiiUser according to its id
     * @param id
     * @return
     */
    public static KiiUser getKiiUser(Long id){
             Context context = KiiClient.getContext();
             if(context == null){
                 return null;
             }
             Cursor c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                     PROJECTION, 
                     "_id"+"=?", 
                     new String[] {Long.toString(id)}, null);
             try{
                 if(c == null || !c.moveToFirst()){
                     return null;
                 }
                 return createFromCursor(c);
             }finally{
                 if(c != null){
                     c.close();
                 }
             }
          }
    
    /**
     * A non-empty cached list is returned as is. A non-Kii user gets a new one-element list built
     * from its own account, which is not cached. A Kii user's list is read from the account table
     * and cached, and with no rows the current mAccounts is returned, which may be null or empty.
     */
    public List<KiiAccount> getAccounts() {
        if(mAccounts != null && mAccounts.size() > 0) {
            return mAccounts;
        }
        
        Context context = KiiClient.getContext();
        
        if(context == null){
            return null;
        }
        
        if(mIsKiiUser == NON_KII_USER) {
            List<KiiAccount> accounts = new ArrayList<KiiAccount>();
            accounts.add(new KiiAccount(mAccount, mAccount_type, true));
            
            return accounts;
        }
        
        Cursor c = context.getContentResolver().query(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                new String [] {"account_type", "account"}, 
                "kii_id"+"=?", 
                new String[] {mKiiId}, 
                null);
        
        try{
            if(c == null || !c.moveToFirst()){
                return mAccounts;
            }
            
            // The cached list is replaced only after the cursor is known to have at least one row.
            mAccounts = new ArrayList<KiiAccount>();
            do {
                String account_type = c.getString(c.getColumnIndexOrThrow("account_type"));
                String address = c.getString(c.getColumnIndexOrThrow("account"));
                mAccounts.add(new KiiAccount(address, account_type, true));
            }while(c.moveToNext());
        }finally{
            if(c != null){
                c.close();
            }
        }
        
        return mAccounts;
    }
    
    /**
     * Maps an account to the time in milliseconds of its last profile refresh; static, so it is
     * shared by every call to updateUser.
     */
    static HashMap<String, Long> UpdateUserList = new HashMap<String, Long>();
    /**
     * One hour: 1000 * 60 * 60 = 3,600,000 milliseconds.
     */
    final static long UPDATE_FREQ = 1000*60*60;
 
    /**
    * @brief update user and save 
    * @param[in] account the account to select
    * @param[in] bforce if update is forcely
    * @note return KiiUser if find or update successfully
    */
    public static KiiUser updateUser(String account, boolean bforce){
        try {
            if (account != null) {
                KiiUser u = null;
                boolean bupdate = true;
                if (!bforce && UpdateUserList.containsKey(account)) {
                    long dif = System.currentTimeMillis() - UpdateUserList.get(account);
                    if (dif < UPDATE_FREQ) {
                        bupdate = false;
                    }
                }
                if(bupdate) {
                    u = IdentityManager.getKiiUserProfile(account);
                    if(u != null){
                        u.saveToDb();
                        UpdateUserList.put(u.getAccount(), System.currentTimeMillis());   
                    }
                }
                return u;
            }
            
        } catch (Exception ex) {
             Log.e(TAG,"updateUser Exception:"+ex.getMessage());
        }
        return null;
    }
    
    /**
     * Returns true when at least one account table row has exactly this address, and false without
     * a context.
     */
    public static boolean isInShareHistory(String account){
        Context context = KiiClient.getContext();
        if(context == null){
            return false;
        }
        Cursor c = context.getContentResolver().query(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI, 
                new String[] {"_id"}, 
                "account"+"=?", 
                new String[] {account}, 
                null);
        try{
            if(c!= null && c.getCount()>  0){
                return true;
            }else{
                return false;
            }
        }finally{
            if(c != null){
                c.close();
            }
        }
      }
}
