/*
 * Collects the integer result codes used across the sync code, the message strings that go with
 * them, and a small value object describing one sync result. Zero means success and negative
 * values are errors grouped by source; convertStatusCodeToKiiError folds HTTP status codes into
 * the same space as their negatives. Instances carry sync_result, sync_resultMsg and
 * fullSyncRequested, and newInstance and clone both copy exactly these three fields into a new
 * object. The static counters are shared by all instances.
 */
package com.brivelor.sync;

public class SyncMsg {

    /**
     * OK and ERROR_NONE are both 0, the value convertStatusCodeToKiiError returns for any 2xx
     * status.
     */
    public static final int OK = 0;

    public static final int ERROR_NONE = 0;
    public static final int ALREADY_DELETED = 1;
    public static final int SYNC_NOT_RUNNING = 2;

    /**
     * Account and network errors from -1 to -22; none of these collide with converted HTTP codes,
     * which run from -100 to -599.
     */
    public static final int ERROR_AUTHENTICAION_ERROR   = -1;
    public static final int ERROR_NO_ACCOUNT            = -2;
    public static final int ERROR_DIFFERENT_USERNAME    = -3;
    public static final int ERROR_NON_VERIFIED_USERNAME = -4;
    public static final int ERROR_INVALID_INPUT         = -5;
    public static final int ERROR_ALREADY_KII_USER      = -6;
    public static final int ERROR_DB_RECORD_UPDATE      = -8;
    public static final int ERROR_REMOTE_INVOCATION     = -9;
    public static final int ERROR_NO_CONNECTION         = -10;
    public static final int ERROR_NO_HOST               = -11;

    public static final int ERROR_TIMEOUT               = -12;
    public static final int ERROR_IO                    = -13;
    public static final int ERROR_PROTOCOL              = -14;
    public static final int ERROR_SERVER_HARD_ERROR     = -15;
    public static final int ERROR_SERVER_TEMP_ERROR     = -16;



    public static final int ERROR_GET_SITE_ERROR        = -17;
    public static final int ERROR_JSON                  = -18;
    public static final int ERROR_INTERRUPTED           = -19;
    public static final int ERROR_GET_ACCOUNTS          = -21;
    public static final int ERROR_HTTP_ERROR            = -22;


    /**
     * Local record and file errors, -50 to -56.
     */
    public static final int ERROR_RECORD_NOT_FOUND      = -50;
    public static final int ERROR_FILE_NOT_FOUND        = -51;
    public static final int ERROR_UPDATE_PREF           = -52;
    public static final int ERROR_GENERIC_SYNC_ERROR    = -53;
    public static final int ERROR_FILE_NULL             = -54;
    public static final int ERROR_FILE_NOT_SYNC         = -55;
    public static final int ERROR_RECORD_ALREADY_EXIST  = -56;

    /**
     * Input validation codes for account fields, -60 to -74.
     */
    public static final int ERROR_EMAIL_EMPTY           = -60;
    public static final int ERROR_EMAIL_TOO_SHORT       = -61;
    public static final int ERROR_EMAIL_TOO_LONG        = -62;
    public static final int ERROR_USERNAME_NOT_EMAIL    = -63;
    public static final int ERROR_PASSWORD_EMPTY        = -64;
    public static final int ERROR_PASSWORD_TOO_SHORT    = -65;
    public static final int ERROR_PASSWORD_TOO_LONG     = -66;
    public static final int ERROR_PASSWORD_NOT_MATCHED  = -67;
    public static final int ERROR_PHONE_EMPTY           = -68;
    public static final int ERROR_PHONE_TOO_SHORT       = -69;
    public static final int ERROR_PHONE_TOO_LONG        = -70;
    public static final int ERROR_USERNAME_NOT_PHONE    = -71;
    public static final int ERROR_USERNAME_EMPTY        = -72;
    public static final int ERROR_USERNAME_NOT_CORRECT  = -73;
    public static final int ERROR_SERVER_QUOTA_EXCEEDED = -74;

    /**
     * Returned by convertStatusCodeToKiiError for a status outside 100 to 599.
     */
    public static final int ERROR_UNKNOWN_STATUSCODE    = -99;
    public static final int ERROR_SETUP                 = -103;

    /**
     * Inclusive bounds of the status range that convertStatusCodeToKiiError negates.
     */
    private static final int ERROR_STATUSCODE_MIN       = 100;
    private static final int ERROR_STATUSCODE_MAX       = 599;

    public static final int ERROR_PFS_NG                = -101;
    public static final int ERROR_PFS_INVARGS           = -102;
    public static final int ERROR_PFS_DETECT_DUPLICATION = -103;
    public static final int ERROR_PFS_DETECT_COLLISION  = -104;
    public static final int ERROR_PFS_NOTFOUND          = -105;
    public static final int ERROR_PFS_BUSY              = -106;
    public static final int ERROR_PFS_PAUSED            = -107;
    public static final int ERROR_PFS_RUNNING           = -108;
    public static final int ERROR_PFS_FORBIDDEN         = -109;
    public static final int ERROR_PFS_LUID_ALREADY_INUSE = -110;

    public static final int ERROR_FILE_NOTFOUND         = -111;
    public static final int ERROR_FILE_MODIFIED         = -112;
    public static final int ERROR_FILE_CANNOTREAD       = -113;
    public static final int ERROR_ACCESS_FILE           = -114;
    public static final int ERROR_FILE_EXISTS           = -115;
    public static final int ERROR_FILE_IO               = -116;

    /**
     * Maps an HTTP status to a result code. Any status from 200 to 299 gives OK, and any other
     * status from 100 to 599 gives its negative (404 gives -404, 500 gives -500). Anything else,
     * such as 0 or 600, gives ERROR_UNKNOWN_STATUSCODE (-99). The 2xx check runs first; without
     * it, 200 would become -200.
     */
    static int convertStatusCodeToKiiError(int statusCode) {
        if ((statusCode >= 200) && (statusCode < 300)) {
            return OK;
        }
        if ((statusCode >= ERROR_STATUSCODE_MIN) && (statusCode <= ERROR_STATUSCODE_MAX)) {
            return -statusCode;
        }
        return ERROR_UNKNOWN_STATUSCODE;
    }


    /**
     * Sync session result codes, kept apart from the error codes above: 0 to 7 and -1001 down to
     * -3000, so they do not overlap the -1 to -599 range.
     */
    public static final int PFS_SYNCRESULT_SUCCESSFULLY           = 0;
    public static final int PFS_SYNCRESULT_WAIT                   = 1;
    public static final int PFS_SYNCRESULT_WAIT_LOGIN             = 2;
    public static final int PFS_SYNCRESULT_MORE                   = 3;
    public static final int PFS_SYNCRESULT_FORCE_STOP             = 4;
    public static final int PFS_SYNCRESULT_BUSY                   = 5;
    public static final int PFS_SYNCRESULT_RUNNING                = 6;
    public static final int PFS_SYNCRESULT_REQUEST_FORCE_STOP     = 7;

    public static final int PFS_SYNCRESULT_AUTHFAILED             = -1001;
    public static final int PFS_SYNCRESULT_TIMEOUT                = -1002;
    public static final int PFS_SYNCRESULT_REMOTEEXCEPTION        = -1003;
    public static final int PFS_SYNCRESULT_NOT_SETUP              = -1004;
    public static final int PFS_SYNCRESULT_USER_EXPIRED           = -1005;

    public static final int PFS_SYNCRESULT_OTHERERROR             = -1010;
    public static final int PFS_SYNCRESULT_NO_EXTRAS              = -1011;

    public static final int PFS_SYNCRESULT_PFS_ERROR              = -2000;
    public static final int PFS_NETWORK_ERROR                     = -2000;

    public static final int HTTP_DOWNLOAD_ERROR                   = -3000;

    /**
     * Fixed message strings; SYNC_FAIL_REASON_KEY is a key name rather than a message.
     */
    public static final String SYNC_MSG_INTERRUPTED               = "Interrupted by System";
    public static final String SYNC_MSG_WAIT                      = "Waiting for PFS";
    public static final String SYNC_MSG_SETUP                     = "Not yet setup";
    public static final String SYNC_MSG_BUSY                      = "Existing Sync Session in pogress";
    public static final String SYNC_MSG_NO_USER                   = "No user account";
    public static final String SYNC_MSG_SERVER_QUOTA_EXCEEDED     = "Server quota exceeded";

    public static final String SYNC_FAIL_REASON_KEY               = "sync_fail_reason";

    public static final String SYNC_MSG_FILE_NOTFOUND             = "File not found";
    public static final String SYNC_MSG_FILE_MODIFIED             = "File is modified";
    public static final String SYNC_MSG_FILE_CANNOTREAD           = "File can not be read";

    public static final String SYNC_MSG_NO_EXTRAS                 = "Sync is called without extra parameter";

    /**
     * Public, mutable counters shared by the whole process rather than held per instance; nothing
     * in this class updates them.
     */
    public static int numIoExceptions    = 0;
    public static int numAuthExceptions  = 0;
    public static int numParseExceptions = 0;
    public static int numUserException   = 0;

    /**
     * Per-result fields; a new instance starts with fullSyncRequested false, sync_result 0 and
     * sync_resultMsg null.
     */
    public boolean fullSyncRequested    = false;

    public int sync_result;
    public String sync_resultMsg;


    /**
     * Package-private, so code outside this package gets instances through newInstance or clone.
     */
    SyncMsg() {
    }

    /**
     * Performs the same three-field copy as clone but takes the source as a parameter, so msg must
     * not be null. The message String reference is shared with the source.
     */
    public static SyncMsg newInstance(SyncMsg msg) {
        SyncMsg newMsg = new SyncMsg();

        newMsg.fullSyncRequested = msg.fullSyncRequested;
        newMsg.sync_result = msg.sync_result;
        newMsg.sync_resultMsg = msg.sync_resultMsg;

        return newMsg;
    }

    /**
     * Builds a new object instead of calling Object.clone, so SyncMsg needs no Cloneable and this
     * override throws no CloneNotSupportedException.
     */
    public SyncMsg clone() {
        SyncMsg msg = new SyncMsg();

        msg.fullSyncRequested = this.fullSyncRequested;
        msg.sync_result = this.sync_result;
        msg.sync_resultMsg = this.sync_resultMsg;

        return msg;
    }
}
