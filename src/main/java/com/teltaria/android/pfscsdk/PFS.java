package com.teltaria.android.pfscsdk;

/**
 * Constants used around PFS and PFSC.
 */
public final class PFS {
	/**
	 * Definitions of keys used around shared preference.
	 */
	public static final String KEY_PREFERENCE = "preference";

	/**
	 * Definitions of names of the service, its interfaces and the change
	 * logger registration URI.
	 */
	public static final class Constant {
		/**
		 * These are package-qualified names under com.teltaria.android.pfscsdk, so they must be
		 * kept in step with the package if the service or interfaces move.
		 */
		public static final String PFSYNC_SERVICE = "com.teltaria.android.pfscsdk.PFSyncService";
		/**
		 * Interface name given as a plain string, so the compiler cannot check it against the
		 * interface it names.
		 */
		public static final String SESSION_MANAGER = "com.teltaria.android.pfscsdk.ISessionManager";
		public static final String CHANGE_LOGGER = "com.teltaria.android.pfscsdk.IChangeLogger";
		/**
		 * The trailing slash lets a caller append a path segment directly without adding one, and
		 * the authority is the part before "/register/".
		 */
		public static final String CONTENT_CHANGELOGGER_REGISTER_URI = "content://com.teltaria.android.pfscsdk.changelogger/register/";
	}

	/**
	 * Definitions of actual values used around ContentProvider columns.
	 */
	public static final class ContentKey {
		/**
		 * COLUMN_NAME_TYPE.
		 * 
		 * @see ChangeType
		 */
		public static final String CHANGE_TYPE = "type";
		/**
		 * COLUMN_NAME_URI
		 */
		public static final String CHANGE_TARGET_URI = "targetUri";
	}

	/**
	 * Definitions of actual values used around ContentProvider columns.
	 */
	public static final class ChangeType {
		/**
		 * These strings are values of the ContentKey.CHANGE_TYPE ("type") column. They are matched
		 * as exact text, so each literal must stay character for character as written.
		 */
		public static final String INSERT = "insert";
		public static final String UPDATE = "update";
		public static final String DELETE = "delete";
		/**
		 * Like the others, only this literal counts, not the constant name; changing the string
		 * changes what readers of the column see.
		 */
		public static final String PURGE = "purege";
	}

	/**
	 * Definitions of return code of the API.
	 */
	public static final class Result {
		/**
		 * Succeed.
		 */
		public static final int OK = 0;
		/**
		 * Failed due to existence of insufficient arguments.
		 */
		public static final int NG = 1;
		/**
		 * Failed due to invalid arguments.
		 */
		public static final int INVARGS = 2;
		/**
		 * Failed due to detection of duplicated property names.
		 */
		public static final int DETECT_DUPLICATION = 3;
		/**
		 * Failed due to detection of collided property names.
		 */
		public static final int DETECT_COLLISION = 4;
		/**
		 * Record not found
		 */
		public static final int NOTFOUND = 5;
		/**
		 * Resource is busy (PFS_ERR_ENOENT)
		 */
		public static final int BUSY = 6;
		/**
		 * Paused (PFS_ERR_EPAUSED)
		 */
		public static final int PAUSED = 7;
		/**
		 * Running (PFS_ERR_ERUNNING)
		 */
		public static final int RUNNING = 8;
		/**
		 * Forbidden (PFS_ERR_EFORBIDDEN)
		 */
		public static final int FORBIDDEN = 9;
		/**
		 * LUID already in use (PFS_ERR_ELUIDALREADYINUSE)
		 */
		public static final int LUID_ALREADY_INUSE = 10;
		/**
		 * Error access file (PFS_ERR_ERROR_ACCESS_FILE)
		 */
		public static final int ERROR_ACCESS_FILE = 11;
	}

	/**
	 * Definitions of data reset type in resetData() method.
	 */
	public static final class ResetType {
		/**
		 * Wiping mode: data for all app will be reset.
		 * 
		 */
		public static final int WIPE = 0;
		/**
		 * Unmapping mode: data of the specified app will be reset.
		 */
		public static final int UNMAP = 1;
		/**
		 * Skeletonize mode: only records local flags etc will be reset and data
		 * will be unchanged.
		 */
		public static final int SKELETONIZE = 2;
	}

	/**
	 * Definitions of RecordSyncStatus.
	 */
	public static final class RecordSyncStatus {
		/**
		 * Error condition (internal)
		 */
		public static final int NG = 0;
		/**
		 * Not found (internal)
		 */
		public static final int NOTFOUND = 1;
		/**
		 * Sync completed (RECORDSTATUS_COMPLETED)
		 */
		public static final int COMPLETED = 2;
		/**
		 * Client refused (RECORDSTATUS_CLIENTREFUSED)
		 */
		public static final int BAD_RECORD = 3;
		/**
		 * Skeletonized (OBJSIZEEXCESS in fact)(RECORDSTATUS_SERVERREFUSED)
		 */
		public static final int SKELETONIZED = 4;
		/**
		 * obsoleted (RECORDSTATUS_SERVERREFUSED)
		 */
		public static final int OBSOLETED = 5;
		/**
		 * Client add waiting (ADD_WAITING)
		 */
		public static final int CLIENT_ADD_WAITING = 6;
		/**
		 * Client add ongoing (ADD_ONGOING)
		 */
		public static final int CLIENT_ADD_ONGOING = 7;
		/**
		 * Client add waiting (ADD_NOTVERIFIED)
		 */
		public static final int CLIENT_ADD_NOTVERIFIED = 8;
		/**
		 * Client replace waiting (REPLACE_WAITING)
		 */
		public static final int CLIENT_REPLACE_WAITING = 9;
		/**
		 * Client replace ongoing (REPLACE_ONGOING)
		 */
		public static final int CLIENT_REPLACE_ONGOING = 10;
		/**
		 * Client replace waiting (REPLACE_NOTVERIFIED)
		 */
		public static final int CLIENT_REPLACE_NOTVERIFIED = 11;
		/**
		 * Client delete waiting (DELETE_WAITING)
		 */
		public static final int CLIENT_DELETE_WAITING = 12;
		/**
		 * Server add recheader ongoing (ADD_RECHDR_ONGOING)
		 */
		public static final int SERVER_ADD_RECHDR_ONGOING = 13;
		/**
		 * Server add recbody ongoing (ADD_RECBODY_ONGOING)
		 */
		public static final int SERVER_ADD_RECBODY_ONGOING = 14;
		/**
		 * Server replace recheader ongoing (REPLACE_RECHDR_ONGOING)
		 */
		public static final int SERVER_REPLACE_RECHDR_ONGOING = 15;
		/**
		 * Server replace recbody ongoing (REPLACE_RECBODY_ONGOING)
		 */
		public static final int SERVER_REPLACE_RECBODY_ONGOING = 16;
		/**
		 * Server delete ongoing (DELETE_ONGOING)
		 */
		public static final int SERVER_DELETE_ONGOING = 17;
		/**
		 * Collided (COLLIDED)
		 */
		public static final int COLLISION = 18;
		/**
		 * Duplicated (DUPLICATED)
		 */
		public static final int DUPLICATION = 19;
		/**
		 * Client copy waiting (COPY_NOTVERIFIED)
		 */
		public static final int COPY_NOTVERIFIED = 20;
		/**
		 * Retrieve recheader required (RETRIEVE_RECHDR_REQUIRED)
		 */
		public static final int RETRIEVE_RECHDR_REQUIRED = 21;
		/**
		 * Retrieve recheader completed (RECHDR_COMPLETED)
		 */
		public static final int RECHDR_COMPLETED = 22;
	}

	/**
	 * Definitions of authentication type.
	 */
	public static final class AuthType {
		/**
		 * Raw
		 */
		public static final int RAW = 0;
		/**
		 * Basic
		 */
		public static final int BASIC = 1;
		/**
		 * MD5
		 */
		public static final int MD5 = 2;
	}

	/**
	 * Definitions of Action fields in the broadcasted Intent.
	 */
	public static final class Action {
		/**
		 * Used for notification of end of session.
		 */
		public static final String ENDSESSION = "com.teltaria.android.pfscsdk.ENDSESSION";
		/**
		 * Used for notification of pause of session.
		 */
		public static final String PAUSESESSION = "com.teltaria.android.pfscsdk.PAUSESESSION";
		/**
		 * Used for notification of rejected record.
		 */
		public static final String REJECTEDRECORD = "com.teltaria.android.pfscsdk.REJECTEDRECORD";
		/**
		 * Used for notification of initialized of sync engine.
		 */
		public static final String INITIALIZED = "com.teltaria.android.pfscsdk.INITIALIZED";
		/**
		 * Used for notification of beginning of updating contents.
		 */
		public static final String BEGINWRITECONTENTS = "com.teltaria.android.pfscsdk.BEGINWRITECONTENTS";
		/**
		 * Used for notification of end of updating contents.
		 */
		public static final String ENDWRITECONTENTS = "com.teltaria.android.pfscsdk.ENDWRITECONTENTS";
		/**
		 * Used for notification of skipped sync target.
		 */
		public static final String SKIPPEDRECORD = "com.teltaria.android.pfscsdk.SKIPPEDRECORD";
		/**
		 * Used for notification of data reset of sync target.
		 */
		public static final String DATARESET = "com.teltaria.android.pfscsdk.DATARESET";
		/**
		 * Used for notification of completed synchronization of records.
		 */
		public static final String MESSAGECOMPLETED = "com.teltaria.android.syncsdk.RECORDSTATUS_CHANGED";
	}

	/**
	 * Definitions of key of the broadcasted Intent.
	 */
	public static final class ReasonKey {
		/**
		 * END: Reason of end of sync action from PF Server.
		 * Range{EndReason}.
		 */
		public static final String END = "endReason";
		/**
		 * END_DETAIL: Reason of end of sync action from PF Server.
		 * Range{EndReasonDetail}.
		 */
		public static final String END_DETAIL = "endReasonDetail";
		/**
		 * PAUSE: Reason of pause of sync action between PF Server. Range
		 * {PauseReason}.
		 */
		public static final String PAUSE = "pauseReason";
		/**
		 * INIT_RESULT: Detail of failure reason of initialization of sync
		 * action. Range {InitializedResult}.
		 */
		public static final String INIT_RESULT = "initResult";
		/**
		 * FAILURE_REASON: Reason of failed sync action between PF Server.
		 * Range{EndReasonDetail}
		 */
		public static final String FAILURE_REASON = "failureReason";
		/**
		 * ACTION_PARAM: Parameter of sync action between PF Server. Defined by other keys.
		 */
		public static final String ACTION_PARAM = "actionParam";
	}

	/**
	 * Definitions of end reason detail for end session of PFSC action sequence.
	 * 
	 */
	public static final class EndReasonDetail {
		/* For EndReason DONE */
		/**
		 * NODATASYNCED end reason details.
		 */
		public static final String NODATASYNCED = "NODATASYNCED";

		/* For EndReason STOPPED */
		/**
		 * FORCED end reason details.
		 */
		public static final String FORCED = "FORCED";

		/* For EndReason PROTOCOLERROR */
		/**
		 * INVALIDSTOREPATH end reason details.
		 */
		public static final String INVALIDSTOREPATH = "INVALIDSTOREPATH";
		/**
		 * AUTHFAILED end reason details.
		 */
		public static final String AUTHFAILED = "AUTHFAILED";
		/**
		 * TIMEOUT end reason details.
		 */
		public static final String TIMEOUT = "TIMEOUT";
		/**
		 * SERVERREBUILD
		 */
		public static final String SERVERREBUILD = "SERVERREBUILD";
		/**
		 * UNEXPECTEDSTATE
		 */
		public static final String UNEXPECTEDSTATE = "UNEXPECTEDSTATE";

		/* For EndReason TRANSPORTERROR */
		/**
		 * TRANSPORTTIMEOUT
		 */
		public static final String TRANSPORTTIMEOUT = "TRANSPORTTIMEOUT";
		/**
		 * SMALLMAXRESPMSGSIZE
		 */
		public static final String SMALLMAXRESPMSGSIZE = "SMALLMAXRESPMSGSIZE";

		/* For EndReason GENERALERROR */
		/**
		 * USEREXPIRED end reason detail
		 */
		public static final String USEREXPIRED = "USEREXPIRED";
		/**
		 * CONTINUEFAILED end reason detail
		 */
		public static final String CONTINUEFAILED = "CONTINUEFAILED";
	}

	/**
	 * Definitions of end session reason for PFSC action sequence.
	 * 
	 */
	public static final class EndReason {
		/**
		 * Success.
		 */
		public static final int DONE = 0;
		/**
		 * Stopped by outside factor.
		 */
		public static final int STOPPED = 1;
		/**
		 * Failed due to protocol error.
		 */
		public static final int PROTOCOLERROR = 2;
		/**
		 * Failed due to network error.
		 */
		public static final int TRANSPORTERROR = 3;
		/**
		 * Failed due to unxpected error.
		 */
		public static final int GENERALERROR = 4;
		/**
		 * Stopped by app.
		 */
		public static final int STOPPED_AUTOMATICALLY = 5;
	}

	/**
	 * Definitions of pause session reason for PFSC action sequence.
	 * 
	 */
	public static final class PauseReason {
		/**
		 * Normal mode.
		 */
		public static final int NORMAL = 0;
		/**
		 * Forcible mode that terminates immediately a transport action being
		 * executed.
		 */
		public static final int FORCIBLE = 1;
		/**
		 * Automatic mode that terminates by stopping auto sync.
		 */
		public static final int AUTOMATIC = 2;
		/**
		 * Failure mode that terminates action of registration.
		 */
		public static final int FAILED = 3;
	}

	/**
	 * Definitions of reason of rejection of record from PF Server.
	 * 
	 */
	public static final class RejectReason {
		/**
		 * The record is refused due to consistency among record headers.
		 */
		public static final int CONSISTENCY = 0;
		/**
		 * The record is refused due to client side format.
		 */
		public static final int FORMAT = 1;
		/**
		 * The record is refused due to server temporary.
		 */
		public static final int SERVER_TEMPORARY = 2;
		/**
		 * The record is refused due to object size exceeded.
		 */
		public static final int MAX_OBJSIZE_EXCEEDED = 3;
		/**
		 * The record is refused due to chunk inconsistency.
		 */
		public static final int CHUNK_INCONSISTENCY = 4;
		/**
		 * The record is refused due to quota exceeded.
		 */
		public static final int QUOTA_EXCEEDED = 5;
	}

	/**
	 * Definitions of reason of skip of record from PF Server.
	 * 
	 */
	public static final class SkipReason {
		/**
		 * The record is skipped with specified reason.
		 */
		public static final int FILE_NOTFOUND = 0;
		/**
		 * The record is skipped with specified reason.
		 */
		public static final int FILE_MODIFIED = 1;
		/**
		 * The record is skipped with specified reason.
		 */
		public static final int FILE_CANNOTREAD = 2;
	}

	/**
	 * Definitions of initialize result from PF Server.
	 * 
	 */
	public static final class InitializedResult {
		/**
		 * Value for the case result is UNKNOWN from PF Server
		 */
		public static final int UNKNOWN = -1;
		/**
		 * Sucess
		 */
		public static final int SUCCESS = 0;
		/**
		 * Resource.
		 */
		public static final int RESOURCE = 1;
		/**
		 * XML.
		 */
		public static final int XML = 2;
		/**
		 * PF Server engine.
		 */
		public static final int PFSENGINE = 3;
	}

	/**
	 * Definitions of keys for the broadcasted Intent.
	 */
	public static final class ParamKey {
		/**
		 * ENDSESSIONPARAM: Parameter of end of session.
		 */
		public static final String ENDSESSIONPARAM = "endSessionParam";
	}

	/**
	 * Definitions of DatastoreStatus fields.
	 */
	public static final class DatastoreStatus {
		/**
		 * Error condition (internal)
		 */
		public static final int ERROR = -1;
		/**
		 * Synced
		 */
		public static final int SYNCED = 0;
		/**
		 * Unsynced
		 */
		public static final int UNSYNCED = 1;
	}

	/**
	 * Definitions of match type at PF Client. These are used in
	 * PFSyncSession.runAction() method.
	 * 
	 */
	public static final class MatchType {
		/**
		 * Passed under ParameterName.MATCH_TYPE. The parameter map holds Long values, so these
		 * ints are widened to long when they are put in the map.
		 */
		public static final int ACCUMULATIVE = 0;
		/**
		 * The values run 0 to 3 without gaps, one per match type.
		 */
		public static final int SUCCESSIVE = 1;
		public static final int RECENT = 2;
		public static final int PREVIOUS = 3;
	}

	/**
	 * Definitions of check type at PF Client. These are used in
	 * PFSyncSession.runAction() method.
	 * 
	 */
	public static final class CheckType {
		/**
		 * Passed under ParameterName.CHECK_TYPE. NORMAL here and PauseReason.NORMAL are both 0 but
		 * belong to different keys, so they are not interchangeable.
		 */
		public static final int NORMAL = 0;
		public static final int DETAIL = 1;
	}

	/**
	 * Definitions of failed reason of register.
	 * 
	 */
	public static final class FailedRegisterReason {
		/**
		 * Codes are scoped per class. Duplication is 0 here, 4 in FailedReRegisterReason, 3 in
		 * PendedReason and 3 as Result.DETECT_DUPLICATION, so a code has to be read against the
		 * class it came with.
		 */
		public static final int DUPLICATION = 0;
	}

	/**
	 * Definitions of failed reason of ReRegister
	 * 
	 */
	public static final class FailedReRegisterReason {
		/**
		 * A received 0 means NOTREREGISTER, not success. There is no separate success value in
		 * this class.
		 */
		public static final int NOTREREGISTER = 0;
		public static final int GENERALERROR = 1;
		public static final int IOERROR = 2;
		public static final int INVARGS = 3;
		public static final int DUPLICATION = 4;
		/**
		 * No constant here has the value 5, so a received 5 matches none of these names.
		 */
		public static final int COLLISION = 6;
	}

	/**
	 * Definitions of keys used around failed records notification.
	 * 
	 */
	public static final class RejectedKey {
		// ContentProvider Parameter
		/**
		 * RECORD_URI: Record URI of rejected record as verification error.
		 */
		public static final String RECORD_URI = "recordUri";
		/**
		 * REASON: Reject reason of rejected record as verification error.
		 * Range {RejectReason}.
		 */
		public static final String REASON = "rejectReason";
	}

	/**
	 * keys used around skip records notification.
	 * 
	 */
	public static final class SkipKey {
		/**
		 * RECORD_URI: Record URI of rejected record as verification error.
		 */
		public static final String RECORD_URI = "skippedRecordUri";
		/**
		 * FILEPATH: FilePath of rejected record as verification error.
		 */
		public static final String FILEPATH = "skippedFilePath";
		/**
		 * REASON: Skip reason of skipped record as verification error. Range
		 * {SkipReason}.
		 */
		public static final String REASON = "skipReason";
	}

	/**
	 * Definitions of key to get SessionManager.
	 * 
	 */
	public static final class ISessionManagerKey {
		/**
		 * Key for the device identifier used when getting the session manager.
		 */
		public static final String DEVICEID = "deviceId";
	}

	/**
	 * Definitions of key to get PFSyncService instance.
	 * 
	 */
	public static final class BindKey {
		/**
		 * Same literal "appId" as DataResetKey.APPID, so an Extras bundle holding both keys would
		 * keep only one value.
		 */
		public static final String APPID = "appId";
	}

	/**
	 * Definitions of pended reason of broadcast Intent fields.
	 * 
	 */
	public static final class PendedReason {
		/**
		 * Each name gives the server operation first and the client operation second. For example,
		 * 1 is a server delete meeting a client replace.
		 */
		public static final int COLLISION_SERVERREPLACE_CLIENTREPLACE = 0;
		public static final int COLLISION_SERVERDELETE_CLIENTREPLACE = 1;
		public static final int COLLISION_SERVERREPLACE_CLIENTDELETE = 2;
		/**
		 * Duplication is 3 here, the same number as Result.DETECT_DUPLICATION, but the two come
		 * from different fields.
		 */
		public static final int DUPLICATION = 3;
	}

	/**
	 * Definitions of conflict resolve type for pending data.
	 * 
	 */
	public static final class ResolvePendingConflictType {
		/**
		 * Passed under ParameterName.RESOLVEPENDINGCONFLICTTYPE. The values 0 to 2 are
		 * consecutive.
		 */
		public static final int CLIENTWIN = 0;
		public static final int SERVERWIN = 1;
		public static final int BOTHWIN = 2;
	}

	/**
	 * Definitions of parameter name used around java.util.SortedMap&lt;String,
	 * Long&gt; in the PFSyncSession.runAction() and cancelAction().
	 * 
	 */
	public static final class ParameterName {
		// * Define available arguments in this family of methods as String
		// constants of the same key with the sync engine
		public static final String ESTIMATEDSIZE = "estimatedSize";
		/**
		 * The parameter map holds Long values, so flags such as this one and FORCE travel as
		 * numbers rather than booleans.
		 */
		public static final String ISREMAINDERUPDATED = "isRemainderUpdated";
		public static final String FORCE = "force";
		/**
		 * Takes a ResetType value: 0 wipe, 1 unmap, 2 skeletonize.
		 */
		public static final String RESETTYPE = "resetType";
		/**
		 * The key is "dataTypeId". The meta record uses a different property name, "_data_type",
		 * and the two are not interchangeable.
		 */
		public static final String DATATYPEID = "dataTypeId";

		// * specialized for SlowSync
		public static final String MATCH_TYPE = "matchType";
		/**
		 * Takes a CheckType value, while MATCH_TYPE takes a MatchType value. The two share the
		 * numbers 0 and 1, so swapping the keys gives no error.
		 */
		public static final String CHECK_TYPE = "checkType";
		/**
		 * Belongs to the SlowSync group together with MATCH_TYPE and CHECK_TYPE.
		 */
		public static final String COUNTS = "counts";

		// * used for conflict resolve
		public static final String RESOLVEPENDINGCONFLICTTYPE = "resolvePendingConflictType";

		// * used for sync update
		public static final String ESTIMATEDSIZECLIENT = "estimatedSizeClient";
		/**
		 * These split ESTIMATEDSIZE and ISREMAINDERUPDATED into one value per side. The plain keys
		 * above remain separate entries.
		 */
		public static final String ESTIMATEDSIZESERVER = "estimatedSizeServer";
		public static final String ISREMAINDERUPDATEDCLIENT = "isRemainderUpdatedClient";
		/**
		 * Each key is a distinct map entry, so setting the client flag leaves the server flag
		 * unset.
		 */
		public static final String ISREMAINDERUPDATEDSERVER = "isRemainderUpdatedServer";

		// * used for register
		public static final String URL = "url";
		/**
		 * Takes an AuthType value: 0 raw, 1 basic, 2 MD5.
		 */
		public static final String AUTHTYPE = "authType";
		public static final String AUTHUSERNAME = "authUsername";
		/**
		 * Keys are matched by exact text, so the camel-case spelling must be kept.
		 */
		public static final String AUTHPASSWORD = "authPassword";
		public static final String RESPMSGTIMEOUT = "respmsgTimeout";
		/**
		 * Paired with EndReasonDetail.SMALLMAXRESPMSGSIZE, the end detail whose name refers to
		 * this limit.
		 */
		public static final String MAXRESPMSGSIZE = "maxRespmsgSize";
		public static final String MAXREQMSGSIZE = "maxReqmsgSize";
		/**
		 * There is one per-message limit for each command kind: add, delete and replace.
		 */
		public static final String MAXADDCMDPERREQMSG = "maxAddCmdPerReqmsg";
		public static final String MAXDELETECMDPERREQMSG = "maxDeleteCmdPerReqmsg";
		public static final String MAXREPLACECMDPERREQMSG = "maxReplaceCmdPerReqmsg";
		public static final String MAXRETRIEVINGRECBODYSIZE = "maxRetrievingRecbodySize";
		/**
		 * This key uses hyphens and HTTPHEADERS uses upper case with an underscore. Keys are
		 * matched as exact strings, so neither should be normalised to the camel case of the
		 * others.
		 */
		public static final String TWEAKABLEPARAMID = "tweakable-param-id";
		public static final String HTTPHEADERS = "HTTP_HEADERS";
	}

	/**
	 * Definitions of extended property for meta record.
	 * 
	 */
	public static final class EmbeddedPropertyName {
		// * used for meta record
		public static final String ESTIMATESIZE = "_estimate_size";
		/**
		 * Embedded names start with an underscore. "_estimate_size" is a different key from
		 * ParameterName.ESTIMATEDSIZE ("estimatedSize").
		 */
		public static final String DATATYPE = "_data_type";
	}

	/**
	 * Definitions for the broadcasted Intent as a result of
	 * PFSyncSession.resetData.
	 * 
	 */
	public static final class DataResetKey {
		/**
		 * APPID: AppId of the data reset done.
		 */
		public static final String APPID = "appId";
		/**
		 * ISRESET: Whether the data reset is executed or not.
		 */
		public static final String ISRESET = "isReset";
	}
}
