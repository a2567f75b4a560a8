/*
 * Checks a parsed sync configuration tree and fills in defaults for optional fields along the way,
 * so a successful call leaves the caller's objects mutated and complete. isValidSyncSetting is the
 * public entry point. It walks engine params, sync params, data stores, data types, resolve
 * policies, arrangements, sync modes and store views in a fixed order, then cross-checks ID
 * references and name references between them. The first failure stops the walk and writes a
 * path-like message built from angle-bracket tags into the caller's Receiver, with most enclosing
 * levels prepending their own tag. The Android Context given to setContext is the only instance
 * state and is used to resolve directory paths.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.data2.AnchorStore;
import com.teltaria.android.pfscsdk.impl.data2.AnchorStoreIdRef;
import com.teltaria.android.pfscsdk.impl.data2.Argument;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentBool;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentDateTime;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentFloat;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentId;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentInt;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentLong;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentLuid;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentString;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentStringArray;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentTransmissionRetrievalLevel;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentTransmissionRetrievalMode;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementAuth;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementGet;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementPut;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementSearch;
import com.teltaria.android.pfscsdk.impl.data2.BaseDirectory;
import com.teltaria.android.pfscsdk.impl.data2.ChangeLogPermission;
import com.teltaria.android.pfscsdk.impl.data2.DataDirectory;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DataTypeIdRef;
import com.teltaria.android.pfscsdk.impl.data2.DefaultResolveCollision;
import com.teltaria.android.pfscsdk.impl.data2.DefaultResolveDuplication;
import com.teltaria.android.pfscsdk.impl.data2.EngineParam;
import com.teltaria.android.pfscsdk.impl.data2.EvalCondition;
import com.teltaria.android.pfscsdk.impl.data2.EvalConditionsList;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyBool;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyDateTime;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyFloat;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyInt;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyLong;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyString;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyStringArray;
import com.teltaria.android.pfscsdk.impl.data2.EvalSize;
import com.teltaria.android.pfscsdk.impl.data2.FileIntegrityCheckPolicy;
import com.teltaria.android.pfscsdk.impl.data2.Level;
import com.teltaria.android.pfscsdk.impl.data2.MaxCmdPerMsg;
import com.teltaria.android.pfscsdk.impl.data2.MaxRecords;
import com.teltaria.android.pfscsdk.impl.data2.Mode;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordProgress;
import com.teltaria.android.pfscsdk.impl.data2.PendedRecordDirectory;
import com.teltaria.android.pfscsdk.impl.data2.PivotOffset;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.RecView;
import com.teltaria.android.pfscsdk.impl.data2.RecViewRef;
import com.teltaria.android.pfscsdk.impl.data2.RecordDirectory;
import com.teltaria.android.pfscsdk.impl.data2.RecordFilter;
import com.teltaria.android.pfscsdk.impl.data2.ResolveCollisionType;
import com.teltaria.android.pfscsdk.impl.data2.ResolveDuplicationType;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicy;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicyIdRef;
import com.teltaria.android.pfscsdk.impl.data2.RetrievalPolicy;
import com.teltaria.android.pfscsdk.impl.data2.SortListRange;
import com.teltaria.android.pfscsdk.impl.data2.SortOrders;
import com.teltaria.android.pfscsdk.impl.data2.StoreView;
import com.teltaria.android.pfscsdk.impl.data2.StoreViewRef;
import com.teltaria.android.pfscsdk.impl.data2.SyncMode;
import com.teltaria.android.pfscsdk.impl.data2.SyncParam;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.data2.TransmissionPolicy;
import com.teltaria.android.pfscsdk.impl.data2.TweakableParam;
import com.teltaria.android.pfscsdk.impl.data2.TweakableParamIdRef;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * <pre>
 * チェック内容
 * 1. 必須項目のnullチェック（必須でない項目は、nullなら適切にデフォルト値を設定する）
 * 2. 必須項目のチェック（nullか空かを確認することなど）
 * 3. 各項目の取り得る値のチェック
 * 4. データごとのユニークの担保
 * 5. ID参照の検査
 * </pre>
 */

public final class SyncSettingValidator {
	/**
	 * Log tag used by the plain Log.v and Log.w calls in createIdHashSet, getId and getIdRef.
	 */
	public static final String TAG = "SYNCAPP";
	public static final boolean LOGENABLE = true;

	/**
	 * Client name used when the configuration omits one and Build.MODEL is null.
	 */
	private static final String DEFAULT_ENGINEPARAM_CLIENT = "dev00";
	/**
	 * Charset written into the engine params when none is configured.
	 */
	private static final String DEFAULT_ENGINEPARAM_CHARSET = "UTF-8";
	/**
	 * Suffix concatenated directly onto the base directory path when no data directory path is
	 * configured; no separator is inserted.
	 */
	private static final String DEFAULT_ENGINEPARAM_DATADIRECTORY_SUBPATH = "pfs-data";
	/**
	 * Suffix concatenated directly onto the base directory path when no record directory path is
	 * configured; no separator is inserted.
	 */
	private static final String DEFAULT_ENGINEPARAM_RECORDDIRECTORY_SUBPATH = "pfs-rec";

	/**
	 * Auth type written into each tweakable param whose authType is null.
	 */
	private static final String DEFAULT_TWEAKABLEPARAM_AUTHTYPE  = "raw";
	/**
	 * Default transport timeout, applied by isValidTweakableParam only when the field is null; an
	 * explicit value is kept as given.
	 */
	private static final int DEFAULT_TWEAKABLEPARAM_TRANSPORTTIMEOUT = 10000;
	private static final int DEFAULT_TWEAKABLEPARAM_SERVERTIMEOUT = 10000;
	/**
	 * 256 * 1024 = 262144, the default maximum message size written into tweakable params that
	 * omit it.
	 */
	private static final int DEFAULT_TWEAKABLEPARAM_MAXMSGSIZE = 256*1024; // 256K
	/**
	 * Default per-message command counts for add, replace and delete, applied one by one so a
	 * partly filled MaxCmdPerMsg keeps its own values.
	 */
	private static final int DEFAULT_TWEAKABLEPARAM_ADD = 10;
	private static final int DEFAULT_TWEAKABLEPARAM_REPLACE = 10;
	private static final int DEFAULT_TWEAKABLEPARAM_DELETE = 20;
	/**
	 * 1 * 1024 * 1024 = 1048576, the default maximum object size.
	 */
	private static final int DEFAULT_TWEAKABLEPARAM_MAXOBJSIZE = 1*1024*1024; // 1M
	private static final String DEFAULT_TWEAKABLEPARAM_COMPRESSION = "none";

	/**
	 * Client data store permissions default to allowed when the configuration leaves them null.
	 */
	private static final boolean DEFAULT_DATASTORE_INSERTALLOWED = true;
	private static final boolean DEFAULT_DATASTORE_UPDATEALLOWED = true;
	private static final boolean DEFAULT_DATASTORE_DELETEALLOWED = true;

	/**
	 * Both resolve policy defaults are CLIENTWIN, used when the parsed policy's type is null.
	 */
	private static final ResolveCollisionType DEFAULT_RESOLVEPOLICY_COLLISIONTYPE = ResolveCollisionType.CLIENTWIN;
	private static final ResolveDuplicationType DEFAULT_RESOLVEPOLICY_DUPLICATIONTYPE = ResolveDuplicationType.CLIENTWIN;

	/**
	 * Integer type codes for arguments. getArgumentIdRefInfo and getArugmentIdRefInfoFromStoreView
	 * record the code each argument id is expected to have, getArgumentType gives the code of a
	 * supplied argument, and checkArgumentIdRef compares the two. INVALID is never stored as an
	 * expected type, so an argument of an unrecognized class never matches.
	 */
	private static final int ARGUMENTTYPE_INVALID = 0;
	private static final int ARGUMENTTYPE_LUID = 1;
	private static final int ARGUMENTTYPE_INT = 2;
	private static final int ARGUMENTTYPE_FLOAT = 3;
	private static final int ARGUMENTTYPE_BOOL = 4;
	private static final int ARGUMENTTYPE_STRING = 5;
	private static final int ARGUMENTTYPE_STRINGARRAY = 6;
	private static final int ARGUMENTTYPE_DATETIME = 7;
	private static final int ARGUMENTTYPE_ID = 8;
	private static final int ARGUMENTTYPE_TR_MODE = 9;
	private static final int ARGUMENTTYPE_TR_LEVEL = 10;
	private static final int ARGUMENTTYPE_LONG = 11;

	/**
	 * Null until setContext succeeds. isValidBaseDirectory calls context.getDir when the base path
	 * is omitted and passes the context to Utility.translateDirectoryName otherwise, so setContext
	 * must succeed before isValidSyncSetting is called.
	 */
	private Context context = null;

	/**
	 * Stores the context only when it is non-null. A null argument leaves any earlier context in
	 * place and returns false.
	 */
	public boolean setContext(Context ctx) {
		final int logId = 2949121;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;
        if (ctx != null) {
        	this.context = ctx;
        	retval = true;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

        return retval;
	}

	/**
	 * Returns true only when every structural check and both cross-reference checks pass. Along
	 * the way it writes defaults into the setting. On failure errMsg.value holds a message,
	 * usually prefixed with "<sync-setting>".
	 */
	public boolean isValidSyncSetting(SyncSetting setting, Receiver<String> errMsg) {
		final int logId = 2949120;
		final String tag = "<sync-setting>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

        // With no receiver there is nowhere to report the reason, so the method returns false
        // without examining the setting.
        if (errMsg == null) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
        	return retval;
        }

		if (setting == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// Engine params must come first, because the record directory path read a few lines below
		// exists only after isValidEngineParam has created BaseDirectory and isValidBaseDirectory
		// has filled its paths.
		if (!isValidEngineParam(setting.engineParam, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		// Sync params are checked before the ID checks, which later read syncParam.tweakableParams
		// and depend on it being non-null.
		if (!isValidSyncParam(setting.syncParam, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 3, Boolean.toString(retval));
            }
			return retval;
		}

		// This path has already been translated and defaulted, and it is handed to every data
		// store. A store without its own record directory inherits it, and its pended directory is
		// derived from it.
		final String defaultRecordDirectoryPath = setting.engineParam.baseDirectory.recordDirectory.path;
		if (!isValidDataStores(setting.dataStores, errMsg, defaultRecordDirectoryPath)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		// Data stores only check here that their data type refs carry text. Whether those ids name
		// real data types is checked later in checkIdReferenceRelation, after every list has been
		// structurally checked.
		if (!isValidDataTypes(setting.dataTypes, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 5, Boolean.toString(retval));
            }
			return retval;
		}

		// isValidDataStore already required a default resolve policy ref. Its target is matched
		// against the ids of these policies in checkIdReferenceRelation.
		if (!isValidResolvePolicies(setting.resolvePolicies, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 6, Boolean.toString(retval));
            }
			return retval;
		}

		if (!isValidArrangements(setting.arrangements, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 12, Boolean.toString(retval));
            }
			return retval;
		}

		// SyncModes は、Arrangements より後に来なれけばならない
		if (!isValidSyncModes(setting.syncModes, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 8, Boolean.toString(retval));
            }
			return retval;
		}

		// Store Profiles は末尾にある
		if (!isValidStoreViews(setting.storeViews, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 11, Boolean.toString(retval));
            }
			return retval;
		}

		// nullチェック
		if (setting.enabledGUVNSort == null) {
			// Optional flag; a missing value is stored as false so later readers can unbox it.
			setting.enabledGUVNSort = Boolean.FALSE;
		}

		// An absent policy is created empty so that its level can be defaulted next.
		if (setting.fileIntegrityCheckPolicy == null) {
			setting.fileIntegrityCheckPolicy = new FileIntegrityCheckPolicy();
		}

		// Level 0 is the default when the policy omits it.
		if (setting.fileIntegrityCheckPolicy.level == null) {
			setting.fileIntegrityCheckPolicy.level = new Integer(0);
		}

		// Runs only after every list is known to be non-null and every element structurally valid,
		// because the ID checks iterate the lists and dereference fields without null checks. Its
		// failure overwrites errMsg with a fixed, unprefixed message.
		if (!checkIdReferenceRelation(setting)) {
			errMsg.value = "ID reference validation error";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 9, Boolean.toString(retval));
            }
			return retval;
		}

		// Name checks come last because they look up data types by id and assume the ID checks
		// have already matched references to existing elements. Their message is not prefixed with
		// "<sync-setting>".
		if (!checkNameReferenceRelation(setting, errMsg)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 11, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 10, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Checks that names used in store views and arrangements exist in the data types they
	 * reference, and prefixes the failing section's name onto the message.
	 */
	private boolean checkNameReferenceRelation(SyncSetting setting, Receiver<String> errMsg) {
		final int logId = 2949179;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		// For store views this covers RecViewRef names against data type rec views, and eval
		// condition names against data type properties.
		if (!checkStoreViewDataTypeIdRefRelation(setting.storeViews, setting.dataTypes, errMsg)) {
			errMsg.value = "StoreViews." + errMsg.value;

			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}

			return false;
		}

		// For arrangements only RecViewRefs in transmission and retrieval policies are checked,
		// because auth arrangements carry none.
		if (!checkArrangementsRecViewRefRelation(setting.arrangements, setting.dataTypes, errMsg)) {
			errMsg.value = "Arrangements." + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2);
			}

			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Walks store views in order and stops at the first one with an unresolved name. The message
	 * grows outward, for example "RecViewRefs.RecViewRef.fail to check name ref= x, id=y".
	 */
	private boolean checkStoreViewDataTypeIdRefRelation(List<StoreView> storeViews, List<DataType> dataTypes, Receiver<String> errMsg) {
		final int logId = 2949178;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		boolean retval = true;
		// recViewRefs is iterated directly. isValidStoreView already iterated the same list, so
		// the list is known to be non-null here.
		for (StoreView sv: storeViews) {
			if (!checkRecViewRefsRelation(sv.recViewRefs, dataTypes, errMsg)) {
				errMsg.value = "RecViewRefs." + errMsg.value;
				retval = false;
				break;
			}

			// Without a sort list range there are no eval conditions to resolve, so the view is
			// accepted once its RecViewRefs pass.
			if (sv.sortListRange == null) {
				// 単なる登録だけの場合は、このパラメータがない場合がある
				continue;
			}

			// Both condition lists are resolved against data type properties. Only evalConditions
			// was structurally validated by isValidSortListRange.
			if (!checkEvalConditionRelation(sv.sortListRange.evalConditions, dataTypes, errMsg)) {
				errMsg.value = "SortListRange.EvalConditions." + errMsg.value;
				retval = false;
				break;
			}

			if (!checkEvalConditionRelation(sv.sortListRange.evalConditions2, dataTypes, errMsg)) {
				errMsg.value = "SortListRange.EvalConditions2." + errMsg.value;
				retval = false;
				break;
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Thin wrapper over the generic scope check that adds the "RecViewRef." prefix on failure.
	 */
	private boolean checkRecViewRefsRelation(List<RecViewRef> recViewRefs, List<DataType> dataTypes, Receiver<String> errMsg) {
		boolean retval = checkScopeNameRefRelation(recViewRefs, dataTypes, errMsg);

		if (!retval) {
			errMsg.value = "RecViewRef." + errMsg.value;
		}

		return retval;
	}

	/**
	 * Same as checkRecViewRefsRelation but for eval conditions. Any EvalCondition subclass
	 * resolves its name against the data type's properties.
	 */
	private boolean checkEvalConditionRelation(List<EvalCondition> evalConditions, List<DataType> dataTypes, Receiver<String> errMsg)  {
		boolean retval = checkScopeNameRefRelation(evalConditions, dataTypes, errMsg);

		if (!retval) {
			errMsg.value = "EvalCondition." + errMsg.value;
		}

		return retval;
	}

	/**
	 * Generic two-step lookup. getIdRef gives the data type id each ref points at, getScopeElement
	 * finds that data type through getId, getNameElementList picks its rec views or properties
	 * according to the ref's class, and getName compares names. Example: a RecViewRef with data
	 * type id "contacts" and name "rechdr:title" passes only when data type "contacts" has a
	 * RecView named "rechdr:title".
	 */
	private<T1, T2> boolean checkScopeNameRefRelation(List<T1> refs, List<T2> scopes, Receiver<String> errMsg) {
		for (final T1 ref: refs) {
			final String idRef = getIdRef(ref); // scopes に含まれているはずのID
			// A null result means no data type carries this id. The message then reports the id
			// alone.
			final T2 scope = getScopeElement(scopes, idRef);
			if (scope == null) {
				errMsg.value = String.format("fail to check scope: id=%s", idRef);
				return false;
			}

			// The list is chosen by the ref's runtime class, so a RecViewRef is resolved against
			// rec views and any EvalCondition against properties.
			final List<?> nameList = getNameElementList(scope, ref.getClass()); // nameListに名前は含まれているはず
			final String name = getNameRef(ref);
			// The message names both the missing name and the data type id it was looked up in.
			if (!checkNameRefRelation(nameList, name)) {
				errMsg.value = String.format("fail to check name ref= %s, id=%s", name, idRef);
				return false;
			}
		}

		return true;
	}

	/**
	 * RecViewRef matches by exact class equality, and any EvalCondition kind maps to the data
	 * type's properties. Other combinations give null and a warning.
	 */
	private List<?> getNameElementList(Object scope, Class<?> refClass) {
		// FIXME: reflection を使うようにする

		final Class<?> scopeClass = scope.getClass();
		List<?> retval = null;

		// Only DataType is handled as a scope. Any other scope class leaves the result null and
		// logs a warning.
		if (DataType.class == scopeClass) {
			DataType dt = (DataType)scope;
			if (RecViewRef.class == refClass) {
				retval = dt.recViews;
			} else if (EvalPropertyDateTime.class == refClass) {
				retval = dt.properties;
			} else if (EvalPropertyString.class == refClass) {
				retval = dt.properties;
			} else if (EvalCondition.class.isAssignableFrom(refClass)) {
				retval = dt.properties;
			}
		}

		// The warning is emitted only when Android logging for the "PFSCSDK" tag is enabled at
		// WARN.
		if (retval == null && Log.isLoggable("PFSCSDK", Log.WARN)) {
			Log.w("PFSCSDK", String.format("unexpected scope class: %s and ref class %s", scopeClass.getSimpleName(), refClass.getSimpleName()));
		}

		return retval;
	}

	/**
	 * Linear scan that returns the first element whose getId equals idRef, or null. idRef must be
	 * non-null because equals is called on it.
	 */
	private<T> T getScopeElement(List<T> scopeElements, String idRef) {
		T retval = null;

		for (T referred: scopeElements) {
			String id = getId(referred);
			// The comparison uses idRef.equals(id), so an element whose getId is null simply does
			// not match.
			if (idRef.equals(id)) {
				retval = referred;
				break;
			}
		}

		return retval;
	}

	/**
	 * Matched as in getNameElementList. Any other class gives null.
	 */
	private String getNameRef(Object element) {
		// FIXME: reflection を使うようにする

		String retval = null;
		// The class is compared exactly for the first three cases. Subclasses fall through to the
		// EvalCondition branch or to the warning.
		Class<?> clazz = element.getClass();

		if (clazz == RecViewRef.class) {
			retval = ((RecViewRef)element).name;
		} else if (clazz == EvalPropertyDateTime.class) {
			retval = ((EvalPropertyDateTime)element).name;
		} else if (clazz == EvalPropertyString.class) {
			retval = ((EvalPropertyString)element).name;
		} else if (element instanceof EvalCondition) {
			retval = ((EvalCondition)element).name;
		} else {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected name ref class: %s.", clazz.getSimpleName()));
			}
		}

		return retval;
	}

	/**
	 * True as soon as one element's getName equals nameRef. An empty list gives false, so a data
	 * type with no properties rejects every eval condition that names one.
	 */
	private<T> boolean checkNameRefRelation(List<T> nameElements, String nameRef) {
		boolean retval = false;
		for (T element: nameElements) {
			String name = getName(element);
			// nameRef must be non-null, since equals is called on it. Structural checks require
			// names on RecViewRef and on eval conditions before this runs.
			if (nameRef.equals(name)) {
				retval = true;
				break;
			}
		}
		return retval;
	}

	/**
	 * Dispatches each arrangement to the policy-specific check and stops at the first failure.
	 * Auth arrangements and unrecognized classes leave success true, so they never fail this
	 * check.
	 */
	private boolean checkArrangementsRecViewRefRelation(List<ArrangementBase> arrangements, List<DataType> dataTypes, Receiver<String> errMsg) {
		final int logId = 2949180;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		boolean retval = true;
		for (ArrangementBase ab: arrangements) {
			boolean success = true;

			// Search arrangements carry both policies, Get only retrieval and Put only
			// transmission, which is why each has its own checker.
			if (ab instanceof ArrangementSearch) {
				ArrangementSearch as = (ArrangementSearch)ab;
				success = checkArrangementSearchRecViewRefRelation(as, dataTypes, errMsg);
			} else if (ab instanceof ArrangementGet) {
				ArrangementGet ag = (ArrangementGet)ab;
				success = checkArrangementGetRecViewRefRelation(ag, dataTypes, errMsg);
			} else if (ab instanceof ArrangementPut) {
				ArrangementPut ag = (ArrangementPut)ab;
				success = checkArrangementPutRecViewRefRelation(ag, dataTypes, errMsg);
			} else if (ab instanceof ArrangementAuth) {
				// ArrangementAuth has no type scope itself
			} else {
				// An unrecognized class is only logged here. isValidArrangements has already
				// rejected such classes earlier in the walk.
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected arrangement class: %s.", ab.getClass().getSimpleName()));
				}
			}

			if (!success) {
				retval = false;
				break;
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Transmission refs are checked before retrieval refs, and the message names the policy whose
	 * ref failed. Both policies were required non-null by isValidArrangementSearch.
	 */
	private boolean checkArrangementSearchRecViewRefRelation(ArrangementSearch arrangement, List<DataType> dataTypes, Receiver<String> errMsg) {
		final int logId = 2949181;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		// Every RecViewRef in the transmission policy must name a rec view of its data type.
		if (!checkRecViewRefsRelation(arrangement.transmissionPolicy.recViewRefs, dataTypes, errMsg)) {
			errMsg.value = "ArrangementSearch.TransmissionPolicy." + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return false;
		}

		// The retrieval policy's RecViewRefs go through the same lookup.
		if (!checkRecViewRefsRelation(arrangement.retrievalPolicy.recViewRefs, dataTypes, errMsg)) {
			errMsg.value = "ArrangementSearch.RetrievalPolicy." + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2);
			}
			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Only the retrieval policy applies to a Get arrangement.
	 */
	private boolean checkArrangementGetRecViewRefRelation(ArrangementGet arrangement, List<DataType> dataTypes, Receiver<String> errMsg) {
		final int logId = 2949182;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		boolean retval = true;

		if (!checkRecViewRefsRelation(arrangement.retrievalPolicy.recViewRefs, dataTypes, errMsg)) {
			errMsg.value = "ArrangementGet.RetrievalPolicy." + errMsg.value;
			retval = false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Only the transmission policy applies to a Put arrangement.
	 */
	private boolean checkArrangementPutRecViewRefRelation(ArrangementPut arrangement, List<DataType> dataTypes, Receiver<String> errMsg) {
		final int logId = 2949189;

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		boolean retval = true;

		if (!checkRecViewRefsRelation(arrangement.transmissionPolicy.recViewRefs, dataTypes, errMsg)) {
			errMsg.value = "ArrangementPut.TransmissionPolicy." + errMsg.value;
			retval = false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Requires a client with a non-empty client id and defaults the client name and charset. It
	 * then makes sure a BaseDirectory object exists and delegates path defaulting and translation
	 * to isValidBaseDirectory.
	 */
	private boolean isValidEngineParam(EngineParam param, Receiver<String> errMsg) {
		final int logId = 2949122;
		final String tag = "<engine-param>";

	    if (LogUtility.isLoggable()) {
	    	LogUtility.enter(logId);
	    }

	    boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// The client object itself is mandatory, while its name is not.
		if (param.client == null) {
			errMsg.value = tag + "<client>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 3, Boolean.toString(retval));
            }
			return retval;
		}

		if (param.client.name == null) {
			// The device model is preferred as the default client name, and the constant is used
			// only when Build.MODEL is null.
			if (Build.MODEL != null) {
				param.client.name =  Build.MODEL;
			} else {
				param.client.name = DEFAULT_ENGINEPARAM_CLIENT;
			}
		}

		// Both null and "" are rejected for the client id. The client name, by contrast, is filled
		// in rather than rejected.
		if (param.client.clientId == null || param.client.clientId.length() == 0) {
			errMsg.value = tag + "<client> invalid client-id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		// UTF-8 is assumed when no charset is configured.
		if (param.charset == null) {
			param.charset = DEFAULT_ENGINEPARAM_CHARSET;
		}

		// 省略時のデフォルト値を設定できるように、ここで生成しておく
		if (param.baseDirectory == null) {
			// Created on the param itself so that the defaults filled in by isValidBaseDirectory
			// stay attached to the setting. isValidSyncSetting reads
			// baseDirectory.recordDirectory.path right after this method returns.
			param.baseDirectory = new BaseDirectory();
		}

		// Fails when any configured directory name cannot be translated, and the message gains
		// "<engine-param>" in front of the "<base-directory>" detail.
		if (!isValidBaseDirectory(param.baseDirectory, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 2, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a server with both name and url, plus a non-null tweakable param list. No defaults
	 * are filled at this level.
	 */
	private boolean isValidSyncParam(SyncParam param, Receiver<String> errMsg) {
		final int logId = 2949123;
		final String tag = "<sync-param>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// A server missing its name or url fails with the same "<server>" tag, so the message does
		// not say which field is missing.
		if (param.server == null || param.server.name == null || param.server.url == null) {
			errMsg.value = tag + "<server>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// Tweakable params are mandatory as a list, but the list may be empty.
		if (!isValidTweakableParams(param.tweakableParams, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 3, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * A null list fails. An empty list passes, because the loop body never runs and retval stays
	 * true.
	 */
	private boolean isValidTweakableParams(List<TweakableParam> params, Receiver<String> errMsg) {
		final int logId = 2949124;
		final String tag = "<tweakable-param>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		// Only the tag is reported, so a null list and a null element give the same
		// "<tweakable-param>" message.
		if (params == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// Elements are validated in order and the loop stops at the first bad one. Defaults have
		// already been written into the elements before it.
		retval = true;
		for (TweakableParam param: params) {
			if (!isValidTweakableParam(param, errMsg)) {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a non-null element with an id that passes isValidId, then fills every missing
	 * tuning value with its class default. It returns true once the id check passes.
	 */
	private boolean isValidTweakableParam(TweakableParam param, Receiver<String> errMsg) {
		final int logId = 2949125;
		final String tag = "<tweakable-param>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// The id is later collected into the tweakable id set that sync mode references are
		// checked against.
		if (!isValidId(param.id)) {
			errMsg.value = tag + "<id>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		if (param.authType == null) {
			param.authType = DEFAULT_TWEAKABLEPARAM_AUTHTYPE;
		}

		if (param.transportTimeout == null) {
			param.transportTimeout = DEFAULT_TWEAKABLEPARAM_TRANSPORTTIMEOUT;
 		}

		if (param.serverTimeout == null) {
			param.serverTimeout = DEFAULT_TWEAKABLEPARAM_SERVERTIMEOUT;
		}

		if (param.maxMsgSize == null) {
			param.maxMsgSize = DEFAULT_TWEAKABLEPARAM_MAXMSGSIZE;
		}

		// A missing MaxCmdPerMsg is created with all three counts null, so the three checks below
		// give it 10 add, 10 replace and 20 delete.
		if (param.maxCmdPerMsg == null) {
			param.maxCmdPerMsg = new MaxCmdPerMsg();
			param.maxCmdPerMsg.add = null;
			param.maxCmdPerMsg.replace = null;
			param.maxCmdPerMsg.delete = null;
		}

		// Each count is defaulted on its own. A configuration that sets only replace = 5 ends up
		// with add 10, replace 5 and delete 20.
		if (param.maxCmdPerMsg.add == null) {
			param.maxCmdPerMsg.add = DEFAULT_TWEAKABLEPARAM_ADD;
		}

		if (param.maxCmdPerMsg.replace == null) {
			param.maxCmdPerMsg.replace = DEFAULT_TWEAKABLEPARAM_REPLACE;
		}

		if (param.maxCmdPerMsg.delete == null) {
			param.maxCmdPerMsg.delete = DEFAULT_TWEAKABLEPARAM_DELETE;
		}

		// 1 MiB is used when maxObjSize is absent.
		if (param.maxObjSize == null) {
			param.maxObjSize = DEFAULT_TWEAKABLEPARAM_MAXOBJSIZE;
		}

		if (param.compression == null) {
			param.compression = DEFAULT_TWEAKABLEPARAM_COMPRESSION;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 2, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * An id is valid when it is non-null and contains no '/'. The empty string passes, and "a/b"
	 * fails.
	 */
	private boolean isValidId(String id) {
		if (id == null)
			return false;

		// indexOf finds '/' anywhere, including the first or last position.
		if (id.indexOf('/')>=0)
			return false;

		return true;
	}

	/**
	 * A null list fails. Each store is validated in order, with the engine's record directory
	 * passed down as the default, and the loop stops at the first bad store.
	 */
	private boolean isValidDataStores(List<DataStore> param, Receiver<String> errMsg, String defaultRecordDirectoryPath) {
		final int logId = 2949126;
		final String tag = "<datastore>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (DataStore prm: param) {
			if (!isValidDataStore(prm, errMsg, defaultRecordDirectoryPath)) {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Checks required fields in a fixed order, fills defaults for permissions, client store flags,
	 * notification options and bulk update, and resolves the record and pended directories. The
	 * first failing field sets a "<datastore>" message and returns false.
	 */
	private boolean isValidDataStore(DataStore param, Receiver<String> errMsg, String defaultRecordDirectoryPath) {
		final int logId = 2949127;
		final String tag = "<datastore>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// The id must be non-null and free of '/'. Its uniqueness across stores is checked later
		// by createIdHashSet.
		if (!isValidId(param.id)) {
			errMsg.value = tag + "<id>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// Only presence is checked here. checkIdReferenceRelation later requires the value to be
		// one of the resolve policy ids.
		if (param.defaultResolvePolicyIdRef == null) {
			errMsg.value = tag + "<default-resolve-policy-idref>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		// A missing ChangeLogPermission is created so that each flag can be defaulted below. All
		// three flags default to true.
		if (param.changeLogPermission == null) {
			param.changeLogPermission = new ChangeLogPermission();
		}

		if (param.changeLogPermission.add == null) {
			param.changeLogPermission.add = new Boolean(true);
		}
		if (param.changeLogPermission.replace == null) {
			param.changeLogPermission.replace = new Boolean(true);
		}
		if (param.changeLogPermission.delete == null) {
			param.changeLogPermission.delete = new Boolean(true);
		}

		// The server-side store needs a storePath.
		if (param.serverDataStore == null ||
		    param.serverDataStore.storePath == null) {
			errMsg.value = tag + "<server-datastore>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 3, Boolean.toString(retval));
            }
			return retval;
		}

		// The client-side store needs a storePath and a content URI, and a missing field fails
		// with the single "<client-datastore>" tag.
		if (param.clientDataStore == null ||
		    param.clientDataStore.storePath == null ||
		    param.clientDataStore.contentUri == null) {
			errMsg.value = tag + "<client-datastore>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		// Each client store flag defaults separately to the matching DEFAULT_DATASTORE constant.
		if (param.clientDataStore.insertAllowed == null) {
			param.clientDataStore.insertAllowed = DEFAULT_DATASTORE_INSERTALLOWED;
		}

		if (param.clientDataStore.updateAllowed == null) {
			param.clientDataStore.updateAllowed = DEFAULT_DATASTORE_UPDATEALLOWED;
		}

		if (param.clientDataStore.deleteAllowed == null) {
			param.clientDataStore.deleteAllowed = DEFAULT_DATASTORE_DELETEALLOWED;
		}

		// A store without a RecordDirectory element gets one, so the path logic below has an
		// object to fill.
		if (param.recordDirectory == null) {
			param.recordDirectory = new RecordDirectory();
		}

		// A missing path inherits the engine's record directory, which has already been
		// translated, so it is not translated again.
		if (param.recordDirectory.path == null) {
			param.recordDirectory.path = defaultRecordDirectoryPath;
		} else {
			Context context = getContext();
			// A configured path goes through Utility.translateDirectoryName with the current
			// context, and the translated value replaces the configured one.
			String path = Utility.translateDirectoryName(param.recordDirectory.path, context);
			// A null translation rejects the store, and the untranslated path is passed to the
			// exit log.
			if (path == null) {
				errMsg.value = tag + "<record-directory>";
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 8, Boolean.toString(retval), param.recordDirectory.path);
				}
				return retval;
			}
			param.recordDirectory.path = path;
		}

		// An empty list is rejected here. isValidDataTypeRefs would accept an empty list, so this
		// check is what makes at least one ref mandatory.
		if (param.dataTypeIdRefs == null || param.dataTypeIdRefs.size() == 0) {
			errMsg.value = tag + "<datatype-idref>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 5, Boolean.toString(retval));
            }
			return retval;
		}

		// Each ref must be non-null and carry text. Whether the text names a real data type is
		// left to checkIdReferenceRelation.
		if (!isValidDataTypeRefs(param.dataTypeIdRefs, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 6, Boolean.toString(retval));
            }
			return retval;
		}

		// Record status notification is optional. When present, its query and field names default
		// to fixed strings and notifyCount defaults to 10.
		if (param.notifyRecordStatus != null) {
			if (param.notifyRecordStatus.query == null) {
				param.notifyRecordStatus.query = "record-status";
			}

			if (param.notifyRecordStatus.statusFieldName == null) {
				param.notifyRecordStatus.statusFieldName = "status";
			}

			if (param.notifyRecordStatus.rejectReasonFieldName == null) {
				param.notifyRecordStatus.rejectReasonFieldName = "reject-reason";
			}

			if (param.notifyRecordStatus.notifyCount == null) {
				param.notifyRecordStatus.notifyCount = new Integer(10);
			}
		}

		String errorTag;
		// Record progress notification is optional, but when present all five fields are required.
		// The helper returns the tag of the first missing one, or null when none is missing.
		if (param.notifyRecordProgress != null &&
			(errorTag = determineNotifyRecordProgressErrorTag(param.notifyRecordProgress)) != null) {
			errMsg.value = tag + errorTag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 9, Boolean.toString(retval));
            }
			return retval;
		}

		// When bulk update is configured without a count, 10 is used.
		if (param.useBulkUpdate != null) {
			if (param.useBulkUpdate.count== null) {
				param.useBulkUpdate.count = new Integer(10);
			}
		}

		// This runs after recordDirectory.path is final, because the pended directory defaults to
		// a subdirectory of it. A null result means a configured pended path could not be
		// translated.
		param.pendedRecordDirectory = getPendedRecordDirectory(param.pendedRecordDirectory, param.recordDirectory);
		if (param.pendedRecordDirectory == null) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 10, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 7, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Returns the given object, or a new one when it is null, with a resolved path. Example:
	 * record path "/x/pfs-rec" gives "/x/pfs-rec/pended", and "/x/rec/" gives "/x/rec/pended". A
	 * configured path is translated instead, and the method returns null when translation fails.
	 */
	private PendedRecordDirectory getPendedRecordDirectory(PendedRecordDirectory pendedRecordDirectory, RecordDirectory recordDirectory) {
		PendedRecordDirectory retval = pendedRecordDirectory;

		if (retval == null) {
			retval = new PendedRecordDirectory();
		}

		// Only a missing path is derived. A configured one is kept and translated, even when it
		// lies outside the record directory.
		if (retval.path == null) {
			StringBuilder builder = new StringBuilder(recordDirectory.path);
			// This avoids a double slash when the record path already ends with '/'.
			if (!recordDirectory.path.endsWith("/")) {
				builder.append("/");
			}
			builder.append("pended");

			retval.path = builder.toString();
		} else {
			// Uses the same context-based translation as the record and base directories.
			Context context = getContext();
			String path = Utility.translateDirectoryName(retval.path, context);
			if (path != null) {
				retval.path = path;
			} else {
				if (LogUtility.isLoggable()) {
					Log.e("PFSCSDK", "Can't translate directory name: " + retval.path);
				}
				// Returning null tells isValidDataStore to reject the store.
				retval = null;
			}
		}

		return retval;
	}

	/**
	 * Checks the five required fields in a fixed order and returns the tag of the first null one,
	 * so when several are missing only the first is reported.
	 */
	private String determineNotifyRecordProgressErrorTag(NotifyRecordProgress progress) {
		String retval;
		if (progress.contentUri == null) {
			retval = "<content-uri>";
		} else if (progress.query == null) {
			retval = "<query>";
		} else if (progress.recordUriFieldName == null) {
			retval = "<record-uri-field-name>";
		} else if (progress.percentageFieldName == null) {
			retval = "<percentage-field-name>";
		} else if (progress.updownFieldName == null) {
			retval = "<updown-field-name>";
		} else {
			retval = null;
		}

		return retval;
	}

	/**
	 * Requires a non-null list in which every ref and its text are non-null. An empty list passes
	 * here, and isValidDataStore rejects that case before calling.
	 */
	private boolean isValidDataTypeRefs(List<DataTypeIdRef> dataTypeRefs, Receiver<String> errMsg) {
		final int logId = 2949128;
		final String tag = "<datastore>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (dataTypeRefs == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 8, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (DataTypeIdRef data: dataTypeRefs) {
			// A null ref and a ref with null text give the same message.
			if (data == null || data.text == null) {
				retval = false;
				errMsg.value = tag;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * A null list fails. Each data type is validated in order, and the loop stops at the first
	 * invalid one.
	 */
	private boolean isValidDataTypes(List<DataType> param, Receiver<String> errMsg) {
		final int logId = 2949129;
		final String tag = "<datatype>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (DataType data: param) {
			if (!isValidDataType(data, errMsg)) {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Checks the id, then the content type, then the properties and rec views. The param is
	 * dereferenced at once, so elements must be non-null.
	 */
	private boolean isValidDataType(DataType param, Receiver<String> errMsg) {
		final int logId = 2949130;
		final String tag = "<datatype>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		// The id must pass isValidId. Its uniqueness is checked later, when
		// checkIdReferenceRelation builds the data type id set.
		if (!isValidId(param.id)) {
			errMsg.value = tag + "<id>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// The content type is required and is not defaulted.
		if (param.contentType == null) {
			errMsg.value = tag + "<content-type>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// Properties are required as a list, and their names must be unique within this data type.
		if (!isValidProperties(param.properties, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		// Rec views are required as a list, each name must use a recognized prefix, and names must
		// be unique.
		if (!isValidRecViews(param.recViews, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 3, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * A null list fails. Each view must pass isValidRecView, and the names across the list must be
	 * unique. A list with only valid, unique names passes, and so does an empty list.
	 */
	private boolean isValidRecViews(List<RecView> views, Receiver<String> errMsg) {
		final int logId = 2949174;
		final String tag = "<recviews>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        // The rec view list is mandatory even though it may be empty.
        if (views == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        boolean retval = true;
        // The loop stops at the first invalid view, and its message is kept with "<recviews>"
        // prepended.
        for (RecView view: views) {
        	if (!isValidRecView(view, errMsg)) {
            	errMsg.value = tag + errMsg.value;
        		retval = false;
        		break;
        	}
        }

        // Uniqueness uses getName, which reads RecView.name. Example: two views both named
        // "rechdr:title" fail with "name is not unique".
        if (!checkNameUniqueness(views)) {
        	errMsg.value = tag + "name is not unique";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a non-null view whose name passes isValidReciVewName.
	 */
	private boolean isValidRecView(RecView view, Receiver<String> errMsg) {
		final int logId = 2949175;
		final String tag = "<recview>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (view == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        // The offending name is passed to the exit log, while the message says only "name".
        if (!isValidReciVewName(view.name)) {
        	errMsg.value = tag + "name";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false,", view.name);
            }
        	return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

        return true;
	}

	/**
	 * A name is accepted only when it starts with "rechdr:" or "recbody:", compared
	 * case-sensitively. Example: "recbody:notes" passes, while "RecHdr:notes" and "notes" fail,
	 * and so does null.
	 */
	private boolean isValidReciVewName(String name) {
		boolean retval = false;

		if (name != null) {
			// The prefix alone is enough, so "rechdr:" with nothing after it also passes.
			if (name.startsWith("rechdr:")) {
				retval = true;
			} else if (name.startsWith("recbody:")) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * A null list fails, each property must pass isValidProperty, and property names must be
	 * unique. The names are what eval conditions are resolved against in checkNameRefRelation.
	 */
	private boolean isValidProperties(List<Property> param, Receiver<String> errMsg) {
		final int logId = 2949131;
		final String tag = "<properties>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		// The loop stops at the first invalid property.
		for (Property property: param) {
			if (!isValidProperty(property, errMsg)) {
				retval = false;
				// The message becomes just "<properties>", replacing the "<>" written by
				// isValidProperty.
				errMsg.value = tag;
				break;
			}
		}

        // getName accepts Property and all its subclasses, so a property with a null name also
        // fails here.
        if (!checkNameUniqueness(param)) {
        	errMsg.value = tag + "name is not unique";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, "false");
            }
        	return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * A null property fails. Any non-null property passes, and a PropertyFilePath additionally
	 * gets cleanUp defaulted to true.
	 */
	private boolean isValidProperty(Property param, Receiver<String>errMsg) {
		final int logId = 2949132;
		final String tag = "<>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// cleanUp is the only default applied at property level, and only file path properties
		// have it.
		if (param instanceof PropertyFilePath) {
			PropertyFilePath p = (PropertyFilePath)param;
			if (p.cleanUp == null) {
				p.cleanUp = new Boolean(true);
			}
		}

		retval = true;
        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * A null list fails. Each policy is validated and defaulted in order, and the loop stops at
	 * the first bad one.
	 */
	private boolean isValidResolvePolicies(List<ResolvePolicy> param, Receiver<String> errMsg) {
		final int logId = 2949133;
		final String tag = "<resolve-policy>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (ResolvePolicy policy: param) {
			if (!isValidResolvePolicy(policy, errMsg)) {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a non-null policy with a valid id, then fills defaults in the collision and
	 * duplication sub-objects. Both sub-objects are dereferenced without a null check, so the
	 * parsed policy must already contain them.
	 */
	private boolean isValidResolvePolicy(ResolvePolicy param, Receiver<String> errMsg) {
		final int logId = 2949134;
		final String tag = "<resolve-policy>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// The id must pass isValidId, and checkIdReferenceRelation later requires it to be unique
		// among the policies.
		if (!isValidId(param.id)) {
			errMsg.value = tag + "<id>";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// The collision defaults are always filled, so the check below can only fail through an
		// exception.
		if (!isValidDefaultResolveCollision(param.defaultResolveCollision, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		if (!isValidDefaultResolveDuplication(param.defaultResolveDuplication, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 3, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 4, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Fills type (CLIENTWIN), merge (false) and serverResolve (false) when each is null, then
	 * returns true.
	 */
	private boolean isValidDefaultResolveCollision(DefaultResolveCollision param, Receiver<String> errMsg) {
		final int logId = 2949135;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

        // Only a null type is replaced. A configured type is kept as it is.
        if (param.type == null) {
			param.type = DEFAULT_RESOLVEPOLICY_COLLISIONTYPE;
        }

        if (param.merge == null) {
        	param.merge = false;
        }

        if (param.serverResolve == null) {
        	param.serverResolve = false;
        }

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Same defaulting as the collision case, using the duplication type default.
	 */
	private boolean isValidDefaultResolveDuplication(DefaultResolveDuplication param, Receiver<String> errMsg) {
		final int logId = 2949136;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

        if (param.type == null) {
			param.type = DEFAULT_RESOLVEPOLICY_DUPLICATIONTYPE;
        }

        if (param.merge == null) {
        	param.merge = false;
        }

        if (param.serverResolve == null) {
        	param.serverResolve = false;
        }

        retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * The list must be non-empty; it is dereferenced with isEmpty, so null is not allowed either.
	 * Each arrangement is dispatched on its runtime class, and the loop stops at the first failure
	 * with "<arrangements>" prepended.
	 */
	private boolean isValidArrangements(List<ArrangementBase> targets, Receiver<String> errMsg) {
		final int logId = 2949151;
		final String tag = "<arrangements>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		// At least one arrangement is required, unlike most other lists, which may be empty.
		if (targets.isEmpty()) {
			errMsg.value = tag + "empty";
	    	if (LogUtility.isLoggable()) {
	    		LogUtility.leave(logId, -1, "false");
	        }
			return false;
		}

		boolean retval = true;
		// retval is overwritten on each pass, so it holds the last arrangement's result, which is
		// true when the loop completes without a break.
		for (ArrangementBase i: targets) {
			if (i instanceof ArrangementSearch) {
				retval = isValidArrangementSearch((ArrangementSearch)i, errMsg);
			} else if (i instanceof ArrangementAuth) {
				retval = isValidArrangementAuth((ArrangementAuth)i, errMsg);
			} else if (i instanceof ArrangementGet) {
				retval = isValidArrangementGet((ArrangementGet)i, errMsg);
			} else if (i instanceof ArrangementPut) {
				retval = isValidArrangementPut((ArrangementPut)i, errMsg);
			} else {
				// A subclass outside the four handled kinds is rejected outright.
				errMsg.value = "unknown_arrangement";
				retval = false;
			}

			if (!retval) {
				errMsg.value = tag + errMsg.value;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Checks the id, both policies, a store view ref with an id, and the optional resolve policy
	 * and anchor store refs. Whether the referenced ids exist is checked later in
	 * checkIdReferenceRelation and checkAnchorStoreIdRefReferenceRelation.
	 */
	private boolean isValidArrangementSearch(ArrangementSearch arr, Receiver<String> errMsg) {
		final int logId = 2949152;
		final String tag = "<arrangement-search>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		// The id must pass isValidId, and uniqueness among arrangements is checked later.
		if (!isValidId(arr.id)) {
			errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
			return false;
		}

		// Search arrangements need a transmission policy whose mode, level and RecViewRefs are
		// valid.
		if (!isValidTransmissionPolicy(arr.transmissionPolicy, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
			return false;
		}

		if (!isValidRetrievalPolicy(arr.retrievalPolicy, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

		// A missing store view ref and a ref without an id get different messages
		// ("storeview-ref_null" and "storeview-ref").
		if (arr.storeViewRef == null) {
			errMsg.value = tag + "storeview-ref_null";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -4, "false");
            }
			return false;
		}

		// getIdRef returns the StoreViewRef's idRef field.
		String idRef = getIdRef(arr.storeViewRef);
		if (idRef == null) {
			errMsg.value = tag + "storeview-ref";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -5, "false");
            }
			return false;
		}

		// The resolve policy ref is optional, but when present it must carry exactly one of
		// argumentIdRef and text.
		if (arr.resolvePolicyIdRef != null && !isValidResolvePolicyIdref(arr.resolvePolicyIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -6, "false");
            }
			return false;
		}

		// The anchor store ref is optional. When present it needs an id, and that id must later be
		// found in the anchor stores of the data store behind this arrangement's store view.
		if (arr.anchorStoreIdRef != null && !isValidAnchorStoreIdRef(arr.anchorStoreIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -7, "false");
            }
			return false;
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Requires a non-null ref with a non-null id. Callers check for null before calling, so the
	 * null branch only guards direct use.
	 */
	private boolean isValidAnchorStoreIdRef(AnchorStoreIdRef idRef, Receiver<String> errMsg) {
		final int logId = 2949205;
		final String tag = "<anchor-store-id-ref>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (idRef == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        if (idRef.id == null) {
        	errMsg.value = tag + "no id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * The ref must carry exactly one of an argument id and literal text. Both present gives
	 * "duplicated", and neither gives "no value".
	 */
	private boolean isValidResolvePolicyIdref(ResolvePolicyIdRef idRef, Receiver<String> errMsg) {
		final int logId = 2949204;
		final String tag = "<resolve-policy-idref>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (idRef == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        // Several element types share this either-or form, including Mode, Level, SortOrders,
        // MaxRecords, PivotOffset and TweakableParamIdRef: a value is either written inline or
        // supplied later through a sync mode argument.
        if (idRef.argumentIdRef != null && idRef.text != null) {
        	errMsg.value = tag + "duplicated";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        // Literal text is not checked further here. checkIdReferenceRelation later matches it
        // against resolve policy ids.
        if (idRef.argumentIdRef == null && idRef.text == null) {
        	errMsg.value = tag + "no value";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
        	return false;
        }

        // FIXME textが何を指しているのかをreflectionで調べて、それを確認する
        // IDRefや、LevelやModeなどtextとして色々な値が入れられることがある

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Requires a non-null policy with a valid mode and level. Every RecViewRef must be
	 * structurally valid, and recViewRefs is iterated directly, so the list must be non-null.
	 */
	private boolean isValidTransmissionPolicy(TransmissionPolicy policy, Receiver<String> errMsg) {
		final int logId = 2949170;
		final String tag = "<transmission-policy>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (policy == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }


		// Mode is checked before level, so when both are bad only the mode error is reported.
		if (!isValidMode(policy.mode, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
			return false;
		}

		if (!isValidLevel(policy.level, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

		// IDRefのチェックは後で動的に行う
		for (RecViewRef ref: policy.recViewRefs) {
			// Each ref needs a name and a data type ref with text. Name resolution happens later,
			// in checkNameReferenceRelation.
			boolean r = isValidRecViewRef(ref, errMsg);
			if (!r) {
				errMsg.value = tag + "<recview-refs>" + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -4, "false");
				}

				return false;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Requires exactly one of argumentIdRef and text. Literal text must be "minimal", "maximal" or
	 * "none". When an argument supplies the value, checkArgumentIdRef later requires a TR_MODE
	 * argument, and isValidArgument checks its text against the same three words.
	 */
	private boolean isValidMode(Mode mode, Receiver<String> errMsg) {
		final int logId = 2949173;
		final String tag = "<mode>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (mode == null) {
        	errMsg.value = tag;

            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }

        	return false;
        }

        // Both set is ambiguous and is rejected as "duplicated".
        if (mode.argumentIdRef != null && mode.text != null) {
        	errMsg.value = tag + "duplicated";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (mode.argumentIdRef == null && mode.text == null) {
        	errMsg.value = tag + "no value";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
        	return false;
        }

        // Literal text is validated only when no argument is referenced. Because of the checks
        // above, text is non-null at this point.
        if (mode.argumentIdRef == null) {
        	if (!checkMode(mode.text)) {
            	errMsg.value = tag + "text";
                if (LogUtility.isLoggable()) {
                	LogUtility.leave(logId, -4, "false");
                }

                return false;
        	}
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Same form as isValidMode. Literal text must be "none", "low", "normal" or "high".
	 */
	private boolean isValidLevel(Level level, Receiver<String> errMsg) {
		final int logId = 2949172;
		final String tag = "<level>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (level == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        if (level.argumentIdRef != null && level.text != null) {
        	errMsg.value = tag + "duplicated";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (level.argumentIdRef == null && level.text == null) {
        	errMsg.value = tag + "no value";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
        	return false;
        }

        // Level text is checked only in the literal case, and argument-supplied levels are checked
        // in isValidArgument.
        if (level.argumentIdRef == null) {
        	if (!checkLevel(level.text)) {
            	errMsg.value = tag + "text";
                if (LogUtility.isLoggable()) {
                	LogUtility.leave(logId, -4, "false");
                }

                return false;
        	}
        }

		if (LogUtility.isLoggable()) {
	    	LogUtility.leave(logId, 0, "true");
	    }

		return true;
	}

	/**
	 * Same structure as isValidTransmissionPolicy. Get and Search arrangements use it.
	 */
	private boolean isValidRetrievalPolicy(RetrievalPolicy policy, Receiver<String> errMsg) {
		final int logId = 2949171;
		final String tag = "<retrieval-policy>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (policy == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

		if (!isValidMode(policy.mode, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
			return false;
		}

		if (!isValidLevel(policy.level, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

		// IDRefのチェックは後で動的に行う
		for (RecViewRef ref: policy.recViewRefs) {
			boolean r = isValidRecViewRef(ref, errMsg);
			if (!r) {
				errMsg.value = tag + "<recview-refs>" + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -4, "false");
				}

				return false;
			}
		}

		if (LogUtility.isLoggable()) {
	    	LogUtility.leave(logId, 0, "true");
	    }

		return true;
	}

	/**
	 * Exact, case-sensitive match, so "Minimal" fails and null returns false.
	 */
	private boolean checkMode(String mode) {
		if (mode == null) {
			return false;
		} else if ("minimal".equals(mode)) {
			return true;
		} else if ("maximal".equals(mode)) {
			return true;
		} else if ("none".equals(mode)) {
			return true;
		}

		return false;
	}

	/**
	 * Exact, case-sensitive match against the four level words. Null returns false.
	 */
	private boolean checkLevel(String level) {
		if (level == null) {
			return false;
		} else if("none".equals(level)) {
			return true;
		} else if("low".equals(level)) {
			return true;
		} else if("normal".equals(level)) {
			return true;
		} else if("high".equals(level)) {
			return true;
		}

		return false;
	}

	/**
	 * Auth arrangements need only a valid id and a store view ref with an id. They carry no
	 * policies, so nothing else is checked.
	 */
	private boolean isValidArrangementAuth(ArrangementAuth arr, Receiver<String> errMsg) {
		final int logId = 2949153;
		final String tag = "<arrangement-auth>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (!isValidId(arr.id)) {
			errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
			return false;
		}

		if (arr.storeViewRef == null) {
			errMsg.value = tag + "idref_null";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
			return false;
		}

		String idRef = getIdRef(arr.storeViewRef);
		if (idRef == null) {
			errMsg.value = tag + "idref";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Get arrangements need a valid id, a retrieval policy, a store view ref with an id, and
	 * optionally a well-formed resolve policy ref.
	 */
	private boolean isValidArrangementGet(ArrangementGet arr, Receiver<String> errMsg) {
		final int logId = 2949154;
		final String tag = "<arrangement-get>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (!isValidId(arr.id)) {
			errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
			return false;
		}

		if (!isValidRetrievalPolicy(arr.retrievalPolicy, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

		if (arr.storeViewRef == null) {
			errMsg.value = tag + "storeview-ref_null";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -4, "false");
            }
			return false;
		}

		String idRef = getIdRef(arr.storeViewRef);
		if (idRef == null) {
			errMsg.value = tag + "storeview-ref";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -5, "false");
            }
			return false;
		}

		if (arr.resolvePolicyIdRef != null && !isValidResolvePolicyIdref(arr.resolvePolicyIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -6, "false");
            }
			return false;
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Put arrangements need a valid id, a transmission policy, a store view ref with an id, and
	 * optionally a well-formed resolve policy ref.
	 */
	private boolean isValidArrangementPut(ArrangementPut arr, Receiver<String> errMsg) {
		final int logId = 2949188;
		final String tag = "<arrangement-put>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (!isValidId(arr.id)) {
			errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
			return false;
		}

		if (!isValidTransmissionPolicy(arr.transmissionPolicy, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
			return false;
		}

		if (arr.storeViewRef == null) {
			errMsg.value = tag + "storeview-ref_null";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -4, "false");
            }
			return false;
		}

		String idRef = getIdRef(arr.storeViewRef);
		if (idRef == null) {
			errMsg.value = tag + "storeview-ref";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -5, "false");
            }
			return false;
		}

		if (arr.resolvePolicyIdRef != null && !isValidResolvePolicyIdref(arr.resolvePolicyIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -6, "false");
            }
			return false;
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * A null list fails, while an empty list passes. Each sync mode is validated in order, and the
	 * loop stops at the first failure.
	 */
	private boolean isValidSyncModes(List<SyncMode> param, Receiver<String> errMsg) {
		final int logId = 2949139;
		final String tag = "<syncmode>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (SyncMode smode: param) {
			if (!isValidSyncMode(smode, errMsg)) {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a non-null mode with an id, valid arguments, valid and uniquely named arrangement
	 * refs, and a well-formed tweakable param ref when one is present.
	 */
	private boolean isValidSyncMode(SyncMode param, Receiver<String> errMsg) {
		final int logId = 2949140;
		final String tag = "<syncmode>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		// Only null is rejected here. The id does not go through isValidId, so a '/' is accepted.
		if (param.id == null) {
			errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 1, Boolean.toString(retval));
            }
			return retval;
		}

		// arguments is iterated directly, so the list must be non-null. Each argument gets its
		// disabled flag defaulted, which later lookups rely on.
		if (!isValidArguments(param.arguments, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		// The arrangement refs list is required, and the names must be unique within this sync
		// mode.
		if (!isValidArrangementRefs(param.arrangementRefs, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;
		}

		// This check is optional and passes on null. Its reference is resolved later in
		// checkIdReferenceRelation.
		if (!isValidTweakableParamIdRef(param.tweakableParamIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 4, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 3, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Null means the sync mode uses no tweakable param and is accepted. Otherwise exactly one of
	 * argumentIdRef and text must be set.
	 */
	private boolean isValidTweakableParamIdRef(TweakableParamIdRef idRef, Receiver<String> errMsg) {
		final int logId = 2949190;
		final String tag = "<tweakable-param-idref>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		// errMsg is left untouched, because this is not a failure.
		if (idRef == null) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "true");
            }
			return true;
		}

        if (idRef.argumentIdRef != null && idRef.text != null) {
        	errMsg.value = tag + "duplicated";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (idRef.argumentIdRef == null && idRef.text == null) {
        	errMsg.value = tag + "no value";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
        	return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * A null list fails, each ref must be valid, and ref names must be unique within the list. An
	 * empty list passes.
	 */
	private boolean isValidArrangementRefs(List<ArrangementRef> param, Receiver<String> errMsg) {
		final int logId = 2949141;
		final String tag = "<arrangement-refs>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		for (ArrangementRef arrRef: param) {
			if (!isValidArrangementRef(arrRef, errMsg)) {
				retval = false;
				break;
			}
		}

		// Uniqueness runs only after every ref has passed, because getName calls getClass on each
		// element and would fail on a null entry.
		if (retval) {
			retval = checkNameUniqueness(param);
			if (!retval) {
				errMsg.value = tag + "name is not unique";
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Collects names through getName into a HashSet. It returns false at the first null name or
	 * the first repeat, and true for an empty list. Example: ["a","b","a"] fails on the third
	 * element. An element class that getName does not recognize yields null and also fails.
	 */
	private boolean checkNameUniqueness(List<?> list) {
		final int logId = 2949177;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		boolean retval = true;

		// FIXME できたらreflectionを使う方がいい
		HashSet<String> set = new HashSet<String>();
		// Elements must be non-null, since getName dereferences each one.
		for (Object element: list) {
			String name = getName(element);
			if (name == null)  {
				retval = false;
				break;
			}

			// HashSet.add returns false when the name is already present, which is how duplicates
			// are detected.
			if (!set.add(name))  {
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Returns the name field for ArrangementRef and RecView (exact class match) and for Property
	 * or any of its subclasses. Any other class logs a warning and returns null.
	 */
	private String getName(Object element) {
		// FIXME: reflection を使うようにする

		String retval = null;
		Class<?> clazz = element.getClass();

		// Exact class comparison, so a subclass of ArrangementRef or RecView would fall through to
		// the warning.
		if (clazz == ArrangementRef.class) {
			retval = ((ArrangementRef)element).name;
		} else if (clazz == RecView.class) {
			retval = ((RecView)element).name;
		} else if (Property.class.isAssignableFrom(clazz)) {
			retval = ((Property)element).name;
		} else {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected name class: %s.", clazz.getSimpleName()));
			}
		}

		return retval;
	}

	/**
	 * Requires a non-null ref with an idRef and a name. Arguments are validated only when the list
	 * is non-empty; isEmpty is called on it, so the list itself must be non-null.
	 */
	private boolean isValidArrangementRef(ArrangementRef param, Receiver<String> errMsg) {
		final int logId = 2949142;
		final String tag = "<arrangement-ref>";

	    if (LogUtility.isLoggable()) {
	    	LogUtility.enter(logId);
	    }

	    boolean retval = false;

		if (param == null) {
			errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		if (param.idRef == null) {
			errMsg.value = tag + "idRef";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, Boolean.toString(retval));
            }
			return retval;
		}

		if (param.name == null) {
			errMsg.value = tag + "name";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, Boolean.toString(retval));
            }
			return retval;
		}

		// Whether idRef names a real arrangement is checked later, when destIsPartOfSrc runs
		// against the arrangement id set.
		if (!param.arguments.isEmpty() && !isValidArguments(param.arguments, errMsg)) {
			errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 2, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Validates each argument in order and stops at the first failure, prefixing "<arguments>". An
	 * empty list passes, but a null list cannot be iterated.
	 */
	private boolean isValidArguments(List<Argument> arguments, Receiver<String> errMsg) {
		final int logId = 2949176;
		final String tag = "<arguments>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = true;

		for (Argument arg: arguments) {
			if (!isValidArgument(arg, errMsg)) {
				errMsg.value = tag + errMsg.value;
				retval = false;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires an id and text. Non-empty text must fit the argument's declared kind: numbers must
	 * parse, date-times must parse, and mode and level words must be recognized. It also defaults
	 * disabled to false, which later lookups unbox.
	 */
	private boolean isValidArgument(Argument arg, Receiver<String> errMsg) {
		final int logId = 2949187;
		final String tag = "<argument>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (arg == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        // The id is what ArgumentIdRefs elsewhere are matched against.
        if (arg.id == null) {
        	errMsg.value = tag + "id";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
        	return false;
        }

        if (arg.text == null) {
        	errMsg.value = tag + "text";
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -3, "false");
            }
        	return false;
        }

        // Empty text skips every format check, so an ArgumentInt with "" passes. With "12x" it
        // fails, and with "__MAX__" it passes.
        if (arg.text.length() > 0) {
	        if (arg instanceof ArgumentInt) {
	        	if (!isMaxMin(arg.text)) {
		        	try {
						// Integer.valueOf throws NumberFormatException on overflow too, so
						// "2147483648" is rejected.
						Integer.valueOf(arg.text);
					} catch (NumberFormatException e) {
						errMsg.value = tag + "no int format";
				        if (LogUtility.isLoggable()) {
				        	LogUtility.leave(logId, -4, "false");
				        }
						return false;
					}
	        	}
	        } else if(arg instanceof ArgumentFloat) {
	        	if (!isMaxMin(arg.text)) {
					try {
						// Float.valueOf also accepts forms such as "1e3" and "NaN", so those pass
						// as float arguments.
						Float.valueOf(arg.text);
					} catch (NumberFormatException e) {
						errMsg.value = tag + "no float format";
				        if (LogUtility.isLoggable()) {
				        	LogUtility.leave(logId, -4, "false");
				        }
						return false;
					}
	        	}
	        } else if(arg instanceof ArgumentStringArray) {
	        	// String arrays go through a separate CSV check.
	        	if (!checkCSVFormat(arg.text)) {
	        		errMsg.value = tag + "CSV format parse error";
					if (LogUtility.isLoggable()) {
						LogUtility.leave(logId, -5, "false");
					}
					return false;
	        	}
	        } else if (arg instanceof ArgumentDateTime) {
	        	if (!isMaxMin(arg.text)) {
		        	try {
		        		// The sentinels "__MAX__" and "__MIN__" bypass date parsing, like they do
		        		// for numbers.
		        		Utility.parseDateTimeString(arg.text);
					} catch (ParseException e) {
						errMsg.value = tag + "DateFormat parse error";
						if (LogUtility.isLoggable()) {
							LogUtility.leave(logId, -6, "false");
						}
						return false;
					}
	        	}
	        } else if (arg instanceof ArgumentTransmissionRetrievalMode) {
	        	// Same word list as checkMode, so a mode passed as an argument meets the same rule
	        	// as literal mode text.
	        	String t = arg.text;
	        	if (!"minimal".equals(t) && !"maximal".equals(t) && !"none".equals(t)) {
	        		errMsg.value = tag + "no transmission retrieval mode";
	        		if (LogUtility.isLoggable()) {
	        			LogUtility.leave(logId, -7, "false");
	        		}
	        		return false;
	        	}
	        } else if (arg instanceof ArgumentTransmissionRetrievalLevel) {
	        	String t = arg.text;
	        	if (!"none".equals(t) && !"low".equals(t) && !"normal".equals(t) && !"high".equals(t)) {
	        		errMsg.value = tag + "no transmission retrieval level";
	        		if (LogUtility.isLoggable()) {
	        			LogUtility.leave(logId, -8, "false");
	        		}
	        		return false;
	        	}
	        } else if (arg instanceof ArgumentLong) {
	        	if (!isMaxMin(arg.text)) {
		        	try {
						// Long.valueOf accepts anything in the 64-bit range, so "2147483648" is
						// rejected for ArgumentInt but accepted for ArgumentLong.
						Long.valueOf(arg.text);
					} catch (NumberFormatException e) {
						errMsg.value = tag + "no long format";
				        if (LogUtility.isLoggable()) {
				        	LogUtility.leave(logId, -9, "false");
				        }
						return false;
					}
		        }
	        }
        }

        // getArgumentId later evaluates !arg.disabled, which unboxes the Boolean, so it must never
        // be left null after validation.
        if (arg.disabled == null) {
        	arg.disabled = new Boolean(false);
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	private boolean checkCSVFormat(String text) {
		// FIXME 未実装
		return true;
	}

	/**
	 * True only for the exact, case-sensitive sentinels "__MAX__" and "__MIN__". These stand in
	 * for numeric and date-time values in arguments and eval conditions. Null returns false.
	 */
	private boolean isMaxMin(String text) {
		if("__MAX__".equals(text) || "__MIN__".equals(text)) {
			return true;
		}

		return false;
	}

	/**
	 * Resolves three directories in order: base, data and record. An omitted base path becomes the
	 * app-private "engine" directory, and omitted data and record paths are built from the base
	 * path. Configured paths are translated, and any null translation fails with a tag naming that
	 * directory.
	 */
	private boolean isValidBaseDirectory(BaseDirectory param, Receiver<String> errMsg) {
		final int logId = 2949143;
		final String tag = "<base-directory>";

		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		boolean retval = false;

		// Fetched once, because both Context.getDir and the three translations need it.
		Context context = getContext();

		if (param == null) {
			param = new BaseDirectory();
			param.path = null;
			param.dataDirectory = null;
			param.recordDirectory = null;
		}

		// The base path must be resolved first, because both defaults below are built from it.
		if (param.path == null) {
			// Context.getDir creates the directory if needed and returns it. MODE_PRIVATE keeps it
			// private to the app.
			param.path = context.getDir("engine", Context.MODE_PRIVATE).getPath();
		} else {
			// The translated value replaces the configured one, so later readers never see the
			// untranslated name.
			String path = Utility.translateDirectoryName(param.path, context);
			if (path == null) {
				errMsg.value = tag + "<path>";
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 1, Boolean.toString(retval));
				}
				return retval;
			}
			// 置き換えたものを採用する
			param.path = path;
		}

		if (param.dataDirectory == null) {
			param.dataDirectory = new DataDirectory();
			param.dataDirectory.path = null;
		}

		// The default is the base path with the suffix appended directly. A configured path is
		// translated on its own and does not depend on the base path.
		if (param.dataDirectory.path == null) {
			param.dataDirectory.path = param.path + DEFAULT_ENGINEPARAM_DATADIRECTORY_SUBPATH;
		} else {
			String path = Utility.translateDirectoryName(param.dataDirectory.path, context);
			if (path == null) {
				errMsg.value = tag + "<data-directory>";
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 1, Boolean.toString(retval));
				}
				return retval;
			}
			// 置き換えたものを採用する
			param.dataDirectory.path = path;
		}

		if (param.recordDirectory == null) {
			param.recordDirectory = new RecordDirectory();
			param.recordDirectory.path = null;
		}

		// Same rule as the data directory. The resulting path is what isValidSyncSetting passes to
		// data stores as their default record directory.
		if (param.recordDirectory.path == null) {
			param.recordDirectory.path = param.path + DEFAULT_ENGINEPARAM_RECORDDIRECTORY_SUBPATH;
		} else {
			String path = Utility.translateDirectoryName(param.recordDirectory.path, context);
			if (path == null) {
				errMsg.value = tag + "<record-directory>";
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 1, Boolean.toString(retval));
				}
				return retval;
			}
			// 置き換えたものを採用する
			param.recordDirectory.path = path;
		}

		retval = true;

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Returns the stored context, which may be null, and logs only whether it is present.
	 */
	private Context getContext() {
		final int logId = 2949144;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		Context retval = this.context;

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval != null));
		}

		return retval;
	}

	/**
	 * Checks ID uniqueness per list and the references between lists. idSet is cleared and
	 * refilled by each createIdHashSet call, so each reference check runs right after the set it
	 * depends on is built. The sequence is: data types, then data stores, then resolve policies,
	 * then store views, then arrangements. Tweakable param ids go into a second set. After that
	 * come argument references, argument type matching and anchor stores.
	 */
	private boolean checkIdReferenceRelation(SyncSetting setting) {
		List<DataType> dataTypes = setting.dataTypes;
		List<DataStore> dataStores = setting.dataStores;
		List<ResolvePolicy> resolvePolicies = setting.resolvePolicies;
		List<ArrangementBase> arrangements = setting.arrangements;
		List<StoreView> storeViews = setting.storeViews;
		List<SyncMode> syncModes = setting.syncModes;
		final int logId = 2949145;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = false;

		// Holds one list's ids at a time: data types, then data stores, resolve policies, store
		// views and arrangements.
		HashSet<String> idSet = new HashSet<String>();
		// Kept separate so that tweakable ids can be checked in the same loop as arrangement refs
		// while idSet still holds arrangement ids.
		HashSet<String> idSet2 = new HashSet<String>();

		// IDの重複なし DataType
		if (!createIdHashSet(dataTypes, idSet)) {
            // Reached on a duplicate data type id, or when a data type id is null.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;    // duplicated id???
		}

		// DataStoreの参照チェックをすませる
		for (DataStore dataStore: dataStores) {
			// Every data type ref text of every store must be among the data type ids just
			// collected.
			if (!destIsPartOfSrc(idSet, dataStore.dataTypeIdRefs)) {
                if (LogUtility.isLoggable()) {
                	LogUtility.leave(logId, 1, Boolean.toString(retval));
                }
				return retval;
			}
		}

		// DataStoreの重複なし
		if (!createIdHashSet(dataStores, idSet)) {
            // Reached on a duplicate data store id. When this check passes, idSet holds data store
            // ids.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 2, Boolean.toString(retval));
            }
			return retval;    // duplicated id??
		}

		// StorePofileのDataStore参照チェック
		if (!destIsPartOfSrc(idSet, storeViews)) {
            // Reached when a store view's dataStoreIdRef, which getIdRef returns for StoreView, is
            // not a data store id.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 8, Boolean.toString(retval));
            }
			return retval;
		}

		// Resolve Policyの重複はNG
		if (!createIdHashSet(resolvePolicies, idSet)) {
            // Reached on a duplicate resolve policy id. When this check passes, idSet holds
            // resolve policy ids for the two loops below.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 14, Boolean.toString(retval));
            }
			return retval;
		}

		// DataStoreのデフォルトResolvePolicy参照チェック
		for (DataStore store: dataStores) {
			// A store's default resolve policy ref must name one of the resolve policies.
			if (!idSet.contains(store.defaultResolvePolicyIdRef)) {
	            if (LogUtility.isLoggable()) {
	            	LogUtility.leave(logId, 15, Boolean.toString(retval));
	            }
				return retval;
			}
		}

		// ArrangementのResolvePolicy参照チェック
		for (ArrangementBase arr: arrangements) {
			// Only literal resolve policy text is checked here. A ref supplied through an argument
			// yields null and is skipped; the argument's text is checked in
			// checkArgumentIdReferenceRelation.
			final String idRef = getResolvePolicyIdRefTextFromArrangement(arr);
			if (idRef != null && !idSet.contains(idRef)) {
	            if (LogUtility.isLoggable()) {
	            	LogUtility.leave(logId, 16, Boolean.toString(retval));
	            }
				return retval;
			}
		}

		// idSet now switches to store view ids.
		if (!createIdHashSet(storeViews, idSet)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 12, Boolean.toString(retval));
            }
			return retval;    // duplicated id??
		}

		// 一度にチェックがためのリスト
		List<StoreViewRef> storeViewRefs = new ArrayList<StoreViewRef>();
		// Refs from all arrangement kinds are gathered into one list so that destIsPartOfSrc can
		// check them in a single pass.
		for (ArrangementBase arr: arrangements) {
			if (arr.storeViewRef != null) {
				storeViewRefs.add(arr.storeViewRef);
			}
		}
		// Each arrangement's store view ref must name an existing store view.
		if (!destIsPartOfSrc(idSet, storeViewRefs)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 13, Boolean.toString(retval));
            }
			return retval;
		}

		// idSet now holds arrangement ids, which the sync mode loop below checks refs against.
		if (!createIdHashSet(arrangements, idSet)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 7, Boolean.toString(retval));
            }
			return retval;
		}

		// Tweakable param ids must be unique. The list is known to be non-null because
		// isValidSyncParam required it.
		if (!createIdHashSet(setting.syncParam.tweakableParams, idSet2)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 9, Boolean.toString(retval));
            }
			return retval;
		}

		// ArrangementのIDRefの存在チェック
		for (SyncMode syncMode: syncModes) {
			// Each ArrangementRef.idRef must name an arrangement.
			if (!destIsPartOfSrc(idSet, syncMode.arrangementRefs)) {
	            if (LogUtility.isLoggable()) {
	            	LogUtility.leave(logId, 5, Boolean.toString(retval));
	            }
				return retval;
			}

			if (syncMode.tweakableParamIdRef != null) {
				// The reference is resolved either from literal text or through an enabled
				// ArgumentId.
				String ref = getTweakableParamIdReference(syncMode.tweakableParamIdRef, syncMode);

				// A null result means the reference names an argument that no enabled ArgumentId
				// supplies.
				if (ref == null) {
		            if (LogUtility.isLoggable()) {
		            	LogUtility.leave(logId, 11, Boolean.toString(retval));
		            }
					return retval;
				}

				if (ref.length() != 0) { // length 0 は参照なし
					if (!idSet2.contains(ref)) {
			            if (LogUtility.isLoggable()) {
			            	LogUtility.leave(logId, 10, Boolean.toString(retval));
			            }
						return retval;
					}
				}
			}
		}

		// SyncModeに現れるArgumentIDRefの存在チェック
		if (!checkArgumentIdReferenceRelation(setting)) {
            // Reached when some ArgumentId's text names an id that does not exist anywhere in the
            // setting.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 6, Boolean.toString(retval));
            }
			return retval;
		}

		// ArryangementRefに対応するArrangementに記述されたArgumentRefがあることと一致することの整合チェック
		if (!checkArgumentIdRefReferenceRelation(setting.arrangements, setting.syncModes, setting.storeViews)) {
            // Reached when an arrangement that expects argument-supplied values is referenced
            // without matching arguments of the right type.
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 6, Boolean.toString(retval));
            }
			return retval;
		}

		// Only search arrangements with an anchor store ref are affected.
		if (!checkAnchorStoreIdRefReferenceRelation(arrangements, dataStores, storeViews)) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 17, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 6, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Returns the literal resolve policy text of a Search, Put or Get arrangement. It returns null
	 * for a null arrangement, for Auth, when the ref is absent, or when the ref uses an argument
	 * instead of text.
	 */
	private String getResolvePolicyIdRefTextFromArrangement(ArrangementBase arr) {
		if (arr == null) {
			return null;
		}

		String retval = null;
		if (arr instanceof ArrangementSearch) {
			ArrangementSearch a = (ArrangementSearch)arr;
			if (a.resolvePolicyIdRef != null) {
				retval = a.resolvePolicyIdRef.text;
			}
		} else if (arr instanceof ArrangementPut) {
			ArrangementPut a = (ArrangementPut)arr;
			if (a.resolvePolicyIdRef != null) {
				retval = a.resolvePolicyIdRef.text;
			}
		} else if (arr instanceof ArrangementGet) {
			ArrangementGet a = (ArrangementGet)arr;
			if (a.resolvePolicyIdRef != null) {
				retval = a.resolvePolicyIdRef.text;
			}
		}

		return retval;
	}

	/**
	 * A literal ref returns its text directly. An argument ref looks first in the sync mode's own
	 * arguments and then in each arrangement ref's arguments, in order, and the first enabled
	 * ArgumentId wins. Example: argumentIdRef "tp", not in the sync mode but present as ArgumentId
	 * "tp" with text "fast" in the second arrangement ref, returns "fast".
	 */
	private String getTweakableParamIdReference(TweakableParamIdRef idRef, SyncMode syncMode) {
		String retval = null;
		if (idRef.argumentIdRef != null) {
			ArgumentId argId = getArgumentId(syncMode.arguments, idRef.argumentIdRef);
			if (argId == null) {
				// Arguments on the sync mode itself take precedence, and arrangement refs are
				// searched only when none matched there.
				for (ArrangementRef ref: syncMode.arrangementRefs) {
					argId = getArgumentId(ref.arguments, idRef.argumentIdRef);
					if (argId != null) {
						break;
					}
				}
			}

			if (argId == null) {
				return null;
			} else {
				retval = argId.text;
			}

		} else {
			retval = idRef.text;
		}

		return retval;
	}

	/**
	 * Returns the first argument that has this id, is not disabled and is an ArgumentId, or null.
	 * It relies on ids and disabled flags being non-null, which isValidArgument ensures.
	 */
	private ArgumentId getArgumentId(List<Argument> arguments, String idRef) {
		ArgumentId retval = null;
		for (Argument arg: arguments) {
			// Id equality is checked first. An enabled argument of another kind with the same id
			// does not match and the scan continues.
			if (arg.id.equals(idRef) && !arg.disabled && arg instanceof ArgumentId) {
				retval = (ArgumentId)arg;
				break;
			}
		}
		return retval;
	}

	/**
	 * Builds one set of every known id: data stores, data types, resolve policies, arrangements,
	 * tweakable params, and all argument ids in sync modes and their arrangement refs. Each
	 * ArgumentId with non-empty text must name something in that set.
	 */
	private boolean checkArgumentIdReferenceRelation(SyncSetting setting) {
		final int logId = 2949185;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		// A single mixed set means an ArgumentId's text is accepted when it matches an id of any
		// of these kinds, not only one particular kind.
		HashSet<String> idSet = new HashSet<String>();

		for (DataStore ds: setting.dataStores) {
			idSet.add(ds.id);
		}

		for (DataType dt: setting.dataTypes) {
			idSet.add(dt.id);
		}

		for (ResolvePolicy rp: setting.resolvePolicies) {
			idSet.add(rp.id);
		}

		for (ArrangementBase ab: setting.arrangements) {
			idSet.add(ab.id);
		}

		for (TweakableParam p: setting.syncParam.tweakableParams) {
			idSet.add(p.id);
		}

		List<ArgumentId> argIds = new ArrayList<ArgumentId>();

		// Argument ids themselves are added as well, so an ArgumentId may point at another
		// argument.
		for (SyncMode sm: setting.syncModes) {
			for (Argument ar: sm.arguments)  {
				idSet.add(ar.id);
				if (ar instanceof ArgumentId) {
					argIds.add((ArgumentId)ar);
				}
			}

			for (ArrangementRef ref: sm.arrangementRefs) {
				for (Argument ar: ref.arguments) {
					idSet.add(ar.id);
					if (ar instanceof ArgumentId) {
						argIds.add((ArgumentId)ar);
					}
				}
			}
		}

		// Empty or null text is treated as no reference and skipped.
		for (ArgumentId aid: argIds) {
			if (aid.text != null && aid.text.length() != 0) {
				if (!idSet.contains(aid.text)) {
					if (LogUtility.isLoggable()) {
						LogUtility.leave(logId, -1, "false");
					}

					return false;
				}
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * For each arrangement, collects the argument ids it expects, with their type codes, from its
	 * policies and its store view. Every sync mode arrangement ref that points at that arrangement
	 * must then supply each id with the same type, from the ref's own arguments or the sync
	 * mode's.
	 */
	private boolean checkArgumentIdRefReferenceRelation(List<ArrangementBase> arrangements,
			List<SyncMode> syncModes, List<StoreView> storeViews) {
		final int logId = 2949183;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		for (ArrangementBase arr: arrangements) {
			// A fresh map per arrangement, keyed by argument id, with the expected type code as
			// the value.
			HashMap<String, Integer> info = getArgumentIdRefInfo(arr);
			// storeViewRef is dereferenced directly. All four arrangement kinds required it during
			// structural validation, and checkIdReferenceRelation has already matched it to a
			// store view.
			getArugmentIdRefInfoFromStoreView(storeViews, arr.storeViewRef.idRef, info);

			// An arrangement with no argument-supplied values needs no matching.
			if (info.isEmpty()) {
				continue; // 対象のArgRefはない
			}

			for (SyncMode sm: syncModes) {
				for (ArrangementRef ref: sm.arrangementRefs) {
					// Only refs to this arrangement's id are checked. An arrangement that no sync
					// mode references is never checked here.
					if (ref.idRef.equals(arr.id)) {
						if (!checkArgumentIdRef(info, sm, ref)) {
							if (LogUtility.isLoggable()) {
								LogUtility.leave(logId, -1, "false");
							}

							return false;
						}
					}
				}
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Only search arrangements can carry an anchor store ref, so the other kinds are skipped.
	 */
	private boolean checkAnchorStoreIdRefReferenceRelation(List<ArrangementBase> arrangements,
			List<DataStore> dataStores, List<StoreView> storeViews) {
		final int logId = 2949205;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		for (ArrangementBase arr: arrangements) {
			if (arr instanceof ArrangementSearch) {
				if (!checkAnchorStoreIdReference((ArrangementSearch)arr, dataStores, storeViews)) {
					if (LogUtility.isLoggable()) {
						LogUtility.leave(logId, -1, "false");
					}

					return false;
				}
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Follows search arrangement to store view, store view to data store, then data store to
	 * anchor stores, and succeeds when some anchor store has the same id. Example: anchor ref "a1"
	 * on a search whose store view points at store "s" passes only when "s" lists an anchor store
	 * with id "a1". No anchor ref passes at once.
	 */
	private boolean checkAnchorStoreIdReference(ArrangementSearch search, List<DataStore> dataStores, List<StoreView> storeViews) {
		if (search.anchorStoreIdRef == null) {
			return true;
		}

		// Store view lookup by exact id. The ID checks have already confirmed that the id exists.
		StoreView storeView = getStoreViewByIdRef(search.storeViewRef.idRef, storeViews);
		if (storeView == null) {
			return false; // IDが見つからない
		}

		// The store view's dataStoreIdRef selects which data store's anchor stores are searched.
		DataStore dataStore = getDataStoreByIdRef(storeView.dataStoreIdRef, dataStores);
		if (dataStore == null) {
			return false; // IDが見つからない
		}

		boolean retval = false;

		// Datastore 中のAnchorStoreに同じIDが存在すればよい
		for (AnchorStore anchor: dataStore.anchorStores) {
			// Utility.equalsString is used for the comparison, and the loop stops at the first
			// match.
			if (Utility.equalsString(search.anchorStoreIdRef.id, anchor.id)) {
				retval = true;
				break;
			}
		}

		return retval;
	}

	/**
	 * Linear scan that returns the first view whose id equals idRef, or null. View ids are
	 * non-null because isValidStoreView passed them through isValidId.
	 */
	private StoreView getStoreViewByIdRef(String idRef, List<StoreView> storeViews) {
		StoreView retval = null;

		for (StoreView view: storeViews) {
			if (view.id.equals(idRef)) {
				retval = view;
				break;
			}
		}

		return retval;
	}

	/**
	 * Linear scan that returns the first store whose id equals idRef, or null. Store ids are
	 * non-null because isValidDataStore required them.
	 */
	private DataStore getDataStoreByIdRef(String idRef, List<DataStore> dataStores) {
		DataStore retval = null;

		for (DataStore store: dataStores) {
			if (store.id.equals(idRef)) {
				retval = store;
				break;
			}
		}

		return retval;
	}

	/**
	 * Adds to info the argument ids that the store view's sort list range expects, with their
	 * types: date-time and string eval conditions, sort orders as string, and max records and
	 * pivot offset as int. A later put for the same id replaces the earlier type.
	 */
	private void getArugmentIdRefInfoFromStoreView(List<StoreView> storeViews, String idRef, HashMap<String, Integer> info) {
		StoreView storeView = getScopeElement(storeViews, idRef);

		// The view is assumed to exist. A view without a sort list range contributes nothing.
		if (storeView.sortListRange == null) {
			return;
		}
		SortListRange sortListRange = storeView.sortListRange;

		// Only evalConditions is scanned, not evalConditions2. Eval conditions of other kinds,
		// such as int or bool, add no entry because their type stays INVALID.
		for (EvalCondition eval: sortListRange.evalConditions) {
			if (eval.argumentIdRef != null) {
				int type = ARGUMENTTYPE_INVALID;
				if (eval instanceof EvalPropertyDateTime) {
					type = ARGUMENTTYPE_DATETIME;
				} else if (eval instanceof EvalPropertyString) {
					type = ARGUMENTTYPE_STRING;
				}

				if (type != ARGUMENTTYPE_INVALID) {
					info.put(eval.argumentIdRef, type);
				}
			}
		}

		// A sort order given by argument must come from a string argument.
		if (sortListRange.sortOrders != null) {
			if (sortListRange.sortOrders.argumentIdRef != null) {
				info.put(sortListRange.sortOrders.argumentIdRef, ARGUMENTTYPE_STRING);
			}
		}

		// isValidSortListRange always gives a sort list range a MaxRecords object, but only an
		// argument-supplied value adds an entry here.
		MaxRecords maxRecords = sortListRange.maxRecords;
		if (maxRecords != null) {
			if (maxRecords.argumentIdRef != null) {
				info.put(maxRecords.argumentIdRef, ARGUMENTTYPE_INT);
			}
		}

		PivotOffset pivotOffset = sortListRange.pivotOffset;
		if (pivotOffset != null) {
			if (pivotOffset.argumentIdRef != null) {
				info.put(pivotOffset.argumentIdRef, ARGUMENTTYPE_INT);
			}
		}
	}

	/**
	 * Collects argument ids referenced by the arrangement's own policies: modes map to TR_MODE,
	 * levels to TR_LEVEL, and the resolve policy ref to ID. Auth and unrecognized arrangements
	 * give an empty map. The policies are dereferenced directly because structural checks required
	 * them.
	 */
	private HashMap<String, Integer> getArgumentIdRefInfo(ArrangementBase arr) {
		HashMap<String, Integer> retval = new HashMap<String, Integer>();

		if (arr instanceof ArrangementSearch) {
			ArrangementSearch t = (ArrangementSearch)arr;
			if (t.transmissionPolicy.mode.argumentIdRef != null) {
				retval.put(t.transmissionPolicy.mode.argumentIdRef, ARGUMENTTYPE_TR_MODE);
			}
			if (t.transmissionPolicy.level.argumentIdRef != null) {
				retval.put(t.transmissionPolicy.level.argumentIdRef, ARGUMENTTYPE_TR_LEVEL);
			}
			if (t.retrievalPolicy.mode.argumentIdRef != null) {
				retval.put(t.retrievalPolicy.mode.argumentIdRef, ARGUMENTTYPE_TR_MODE);
			}
			if (t.retrievalPolicy.level.argumentIdRef != null) {
				retval.put(t.retrievalPolicy.level.argumentIdRef, ARGUMENTTYPE_TR_LEVEL);
			}
			if (t.resolvePolicyIdRef != null && t.resolvePolicyIdRef.argumentIdRef != null) {
				retval.put(t.resolvePolicyIdRef.argumentIdRef, ARGUMENTTYPE_ID);
			}

		} else if (arr instanceof ArrangementGet) {
			ArrangementGet t = (ArrangementGet)arr;
			if (t.retrievalPolicy.mode.argumentIdRef != null) {
				retval.put(t.retrievalPolicy.mode.argumentIdRef, ARGUMENTTYPE_TR_MODE);
			}
			if (t.retrievalPolicy.level.argumentIdRef != null) {
				retval.put(t.retrievalPolicy.level.argumentIdRef, ARGUMENTTYPE_TR_LEVEL);
			}
			if (t.resolvePolicyIdRef != null && t.resolvePolicyIdRef.argumentIdRef != null) {
				retval.put(t.resolvePolicyIdRef.argumentIdRef, ARGUMENTTYPE_ID);
			}

		} else if (arr instanceof ArrangementPut) {
			ArrangementPut t = (ArrangementPut)arr;
			if (t.transmissionPolicy.mode.argumentIdRef != null) {
				retval.put(t.transmissionPolicy.mode.argumentIdRef, ARGUMENTTYPE_TR_MODE);
			}
			if (t.transmissionPolicy.level.argumentIdRef != null) {
				retval.put(t.transmissionPolicy.level.argumentIdRef, ARGUMENTTYPE_TR_LEVEL);
			}
			if (t.resolvePolicyIdRef != null && t.resolvePolicyIdRef.argumentIdRef != null) {
				retval.put(t.resolvePolicyIdRef.argumentIdRef, ARGUMENTTYPE_ID);
			}

		}

		return retval;
	}

	/**
	 * Builds a map from argument id to supplied type, using the sync mode's arguments and then the
	 * ref's. Every expected id must be present with an equal type code. Example: expected {"lvl":
	 * TR_LEVEL} with an ArgumentString "lvl" on the sync mode and an
	 * ArgumentTransmissionRetrievalLevel "lvl" on the ref passes, because the ref's entry
	 * overwrites the sync mode's.
	 */
	private boolean checkArgumentIdRef(HashMap<String, Integer> idRefAndTypeMap, SyncMode sm, ArrangementRef ref) {
		final int logId = 2949184;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        // arrangementの持っているのとarrangementRefの持つArgumentのIDとTypeが一致することを確認
        HashMap<String, Integer> idAndTypeMap = new HashMap<String, Integer>();
        // Sync mode arguments go in first so that arrangement ref arguments with the same id
        // override them.
        for (Argument arg: sm.arguments) {
        	idAndTypeMap.put(arg.id, getArgumentType(arg));
        }
        // Disabled arguments are included here, unlike in getArgumentId, so a disabled argument
        // still satisfies the type match.
        for (Argument arg: ref.arguments) {
        	idAndTypeMap.put(arg.id, getArgumentType(arg));
        }

        // Any expected id missing from both argument lists fails, and the id is logged.
        for (String idRef: idRefAndTypeMap.keySet()) {
			if (!idAndTypeMap.containsKey(idRef)) {
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 0, "false:" + idRef);
				}

				return false;
			}

			// Unboxing is safe: the key is known to be present, and getArgumentType never returns
			// null.
			int refType = idRefAndTypeMap.get(idRef);
			int type = idAndTypeMap.get(idRef);

			if (type != refType) {
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, 0, "false: type no match " + idRef);
				}

				return false;
			}
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Maps an argument's runtime class to its type code and returns INVALID for anything else.
	 * Branches are tried in order, so the first instanceof that matches decides the code.
	 */
	private int getArgumentType(Argument arg) {
		int retval = ARGUMENTTYPE_INVALID;
		if (arg instanceof ArgumentLuid) {
			retval = ARGUMENTTYPE_LUID;
		} else if (arg instanceof ArgumentInt) {
			retval = ARGUMENTTYPE_INT;
		} else if (arg instanceof ArgumentFloat) {
			retval = ARGUMENTTYPE_FLOAT;
		} else if (arg instanceof ArgumentBool) {
			retval = ARGUMENTTYPE_BOOL;
		} else if (arg instanceof ArgumentString) {
			retval = ARGUMENTTYPE_STRING;
		} else if (arg instanceof ArgumentStringArray) {
			retval = ARGUMENTTYPE_STRINGARRAY;
		} else if (arg instanceof ArgumentDateTime) {
			retval = ARGUMENTTYPE_DATETIME;
		} else if (arg instanceof ArgumentLong) {
			retval = ARGUMENTTYPE_LONG;
		} else if (arg instanceof ArgumentId) {
			retval = ARGUMENTTYPE_ID;
		} else if (arg instanceof ArgumentTransmissionRetrievalMode) {
			retval = ARGUMENTTYPE_TR_MODE;
		} else if (arg instanceof ArgumentTransmissionRetrievalLevel) {
			retval = ARGUMENTTYPE_TR_LEVEL;
		}

		return retval;
	}

	/**
	 * Clears idSet, then fills it with getId of each element. It returns false when the list or
	 * the set is null, when any id is null (including unknown classes), or on the first duplicate.
	 * Example: ids ["a","b","a"] fail on the third, leaving {"a","b"} in the set.
	 */
	private boolean createIdHashSet(List<? extends Object> list, HashSet<String> idSet) {
		final int logId = 2949146;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		boolean retval = false;

		// Both arguments are required. The set is never created here, only filled.
		if (list == null || idSet == null) {
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, 0, Boolean.toString(retval));
            }
			return retval;
		}

		retval = true;
		// Clearing lets checkIdReferenceRelation reuse one set. Any ids from the previous list are
		// gone once this returns.
		idSet.clear();
		for (Object obj: list) {
			final String id = getId(obj);
			if (id == null) { // invalid object type
				Log.v(TAG, "createIdHashSet : unknown object error");
				retval = false;
				break;
			}

			// A repeat within the list fails the whole list, which is how ID uniqueness is
			// enforced per element kind.
			if (idSet.contains(id)) { // duplicated
				retval = false;
			    break;
			}

			idSet.add(id);
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 1, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Returns the own id of a DataType, DataStore, arrangement, TweakableParam, StoreView or
	 * ResolvePolicy. Any other class logs a verbose message and yields null. Callers treat null as
	 * failure.
	 */
	private String getId(Object obj) {
		final int logId = 2949147;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        String id = null;
		if (obj instanceof DataType) {
			id = ((DataType)obj).id;
		} else if (obj instanceof DataStore) {
			id = ((DataStore)obj).id;
		} else if (obj instanceof ArrangementBase) {
			id = ((ArrangementBase)obj).id;
		} else if (obj instanceof TweakableParam) {
			id = ((TweakableParam)obj).id;
		} else if (obj instanceof StoreView) {
			id = ((StoreView)obj).id;
		} else if (obj instanceof ResolvePolicy) {
			id = ((ResolvePolicy)obj).id;
		} else {
			Log.v(TAG, "getId : unknown object error");
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(id != null));
		}

		return id ;
	}

	/**
	 * Returns the id an object refers to rather than its own id: data type refs, arrangement refs,
	 * store view refs and resolve policy refs give their target. A StoreView gives its data store
	 * ref, while RecViewRef and EvalCondition give their data type id text. Other objects, or
	 * null, give null with a warning.
	 */
	private String getIdRef(Object obj) {
		final int logId = 2949148;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        String idRef = null;
		if (obj instanceof DataTypeIdRef) {
			idRef = ((DataTypeIdRef)obj).text;
		} else if (obj instanceof ArrangementRef) {
			idRef = ((ArrangementRef)obj).idRef;
		} else if (obj instanceof StoreViewRef) {
			idRef= ((StoreViewRef)obj).idRef;
		} else if (obj instanceof ResolvePolicyIdRef) {
			idRef = ((ResolvePolicyIdRef)obj).text;
		} else if (obj instanceof StoreView) {
			idRef = ((StoreView)obj).dataStoreIdRef;
		} else if (obj instanceof RecViewRef) {
			// dataTypeIdRef is dereferenced here. isValidRecViewRef and isValidEvalPropertyCommon
			// have required it to be non-null.
			idRef = ((RecViewRef)obj).dataTypeIdRef.text;
		} else if (obj instanceof EvalCondition) {
			idRef = ((EvalCondition) obj).dataTypeIdRef.text;
		} else {
			Log.w(TAG, String.format("getIdRef : unknown class: %s", (obj == null ? "null" : obj.getClass().getSimpleName())));
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(idRef != null));
		}

		return idRef;
	}

	/**
	 * The list must be non-empty (isEmpty is called on it, so it must also be non-null). Each view
	 * is validated in order, and the loop stops at the first failure with "<store-views>"
	 * prepended.
	 */
	private boolean isValidStoreViews(List<StoreView> targets, Receiver<String> errMsg) {
		final int logId = 2949155;
		final String tag = "<store-views>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		// At least one store view is required.
		if (targets.isEmpty()) {
			errMsg.value = tag + "empty";
	    	if (LogUtility.isLoggable()) {
	    		LogUtility.leave(logId, -1, "false");
	        }
			return false;
		}

		boolean retval = true;
		for (StoreView i: targets) {
			retval = isValidStoreView(i, errMsg);
			if (!retval) {
				errMsg.value = tag + errMsg.value;
				break;
			}
		}

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

		return retval;
	}

	/**
	 * Requires a non-null view with a valid id and a data store ref. Every RecViewRef must be
	 * structurally valid. The optional record filter and sort list range are validated when
	 * present, and the sort list range also gets its defaults here.
	 */
	private boolean isValidStoreView(StoreView view, Receiver<String> errMsg) {
		final int logId = 2949156;
		final String tag = "<store-view>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (view == null) {
        	errMsg.value = tag;
	    	if (LogUtility.isLoggable()) {
	    		LogUtility.leave(logId, -1, "false");
	        }
			return false;
		}

		// The id must pass isValidId. checkIdReferenceRelation later requires it to be unique
		// among store views.
		if (!isValidId(view.id)) {
			errMsg.value = tag + "id";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		if (view.dataStoreIdRef == null) {
			errMsg.value = tag + "datastore-idref";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
		}

		// recViewRefs is iterated directly, so the list must be non-null, though it may be empty.
		for (RecViewRef ref: view.recViewRefs) {
			boolean r = isValidRecViewRef(ref, errMsg);
			if (!r) {
				errMsg.value = tag + "<recview-refs>" + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -4, "false");
				}

				return false;
			}
		}

		// Record filters are optional. When present, each needs a name and a valid conditions
		// list.
		if (view.recordFilter != null) {
			boolean r = isValidRecordFilter(view.recordFilter, errMsg);
			if (!r) {
				errMsg.value = tag + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -5, "false");
				}

				return false;
			}
		}

		// Sort list ranges are optional. When present, their sort orders and max records may be
		// derived or defaulted.
		if (view.sortListRange != null) {
			boolean r = isValidSortListRange(view.sortListRange, errMsg);
			if (!r) {
				errMsg.value = tag + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -6, "false");
				}

				return false;
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Requires a non-null ref with a name and a data type ref with text. The name is resolved
	 * against the data type's rec views later.
	 */
	private boolean isValidRecViewRef(RecViewRef ref, Receiver<String> errMsg) {
		final int logId = 2949157;
		final String tag = "<recview-ref>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (ref == null) {
			errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
		}

		if (ref.name == null) {
			errMsg.value = tag + "name";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		if (!isValidDataTypeIdRef(ref.dataTypeIdRef, errMsg)) {
			errMsg.value = tag + errMsg.value;

			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}

			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Requires a non-null ref with non-null text. The text is what getIdRef returns for RecViewRef
	 * and EvalCondition lookups.
	 */
	private boolean isValidDataTypeIdRef(DataTypeIdRef ref, Receiver<String> errMsg) {
		final int logId = 2949169;
		final String tag = "<datatype-idref>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (ref == null) {
			errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
		}

		if (ref.text == null) {
			errMsg.value = tag + "text";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		// FIXME IDR参照する場合もあるがチェックが面倒なので未実装

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Requires a non-null filter with a name and a valid eval conditions list.
	 */
	private boolean isValidRecordFilter(RecordFilter filter, Receiver<String> errMsg) {
		final int logId = 2949158;
		final String tag = "<record-filter>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (filter == null) {
			errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
		}

		if (filter.name == null) {
			errMsg.value = tag + "name";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		// The conditions list itself is mandatory once a filter is present.
		if (!isValidEvalConditonsList(filter.evalConditionsList, errMsg)) {
			errMsg.value = tag + errMsg.value;

			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -4, "false");
			}

			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * The list must be non-null. Every condition in every inner list must pass
	 * isValidEvalCondition, and the first failure ends the check.
	 */
	private boolean isValidEvalConditonsList(EvalConditionsList evalConditionsList, Receiver<String> errMsg) {
		final int logId = 2949191;
		final String tag = "<eval-conditions-list>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (evalConditionsList == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
        	return false;
        }

        // evalConditionsList.list is a list of lists, and each inner list is iterated in full.
        for (ArrayList<EvalCondition> conditions: evalConditionsList.list) {
        	for (EvalCondition eval: conditions) {
        		if (!isValidEvalCondition(eval, errMsg)) {
        			errMsg.value = tag + errMsg.value;
                    if (LogUtility.isLoggable()) {
                    	LogUtility.leave(logId, -2, "false");
                    }
        			return false;
        		}
        	}
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Requires a non-null range with a name and valid eval conditions. It validates or derives
	 * sort orders, defaults max records to "10", and validates the pivot offset when present.
	 * Derivation example: operators [GE, LT, EQ] give sort orders "ASC,DSC,ASC".
	 */
	private boolean isValidSortListRange(SortListRange range, Receiver<String> errMsg) {
		final int logId = 2949168;
		final String tag = "<sortlist-range>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

		if (range == null) {
			errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
		}

		if (range.name == null) {
			errMsg.value = tag + "name";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		// evalConditions is iterated directly, so it must be non-null, and evalConditions2 is not
		// validated here.
		for (EvalCondition eval: range.evalConditions) {
			if (!isValidEvalCondition(eval, errMsg)) {
				errMsg.value = tag + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -12, "false");
				}

				return false;
			}
		}

		// An explicit sort order is validated. A missing one is built from the conditions below.
		if (range.sortOrders != null) {
			if (!isValidSortOrders(range.sortOrders, errMsg)) {
				errMsg.value = tag + errMsg.value;

				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -13, "false");
				}

				return false;
			}
		} else {
			// One entry per condition, joined by commas, in the same order as the conditions.
			String orders = "";
			for (EvalCondition eval: range.evalConditions) {
				if (orders.length() > 0) {
					orders += ",";
				}
				// LT and LE conditions give DSC, and every other operator gives ASC.
				if ("LT".equals(eval.operator) || "LE".equals(eval.operator)) {
					orders += "DSC";   // descending
				} else {
					orders += "ASC";
				}
			}

			// With no conditions the string stays empty, and sortOrders is left null.
			if (orders.length() > 0) {
				range.sortOrders = new SortOrders();
				range.sortOrders.text = orders;
			}
		}

		// The default is created with text only, so it satisfies the either-or rule that
		// isValidMaxRecords applies to configured values.
		if (range.maxRecords == null) {
			range.maxRecords = new MaxRecords();
			range.maxRecords.text = "10"; // 10件を最大とする

		} else if (!isValidMaxRecords(range.maxRecords, errMsg)) {
			// Only "maxRecords" is kept, replacing the more detailed message from
			// isValidMaxRecords.
			errMsg.value = tag + "maxRecords";

			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -11, "false");
			}

			return false;
		}

		// A null pivot offset passes, and the detailed message is again replaced by a short tag.
		if (!isValidPivotOffset(range.pivotOffset, errMsg)) {
			errMsg.value = tag + "pivotOffset";

			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -14, "false");
			}

			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Dispatches on the condition's runtime class to the matching validator and prefixes
	 * "<eval-conditions>" to any failure. A null condition or an unrecognized subclass fails.
	 */
	private boolean isValidEvalCondition(EvalCondition eval, Receiver<String> errMsg) {
		final int logId = 2949192;
		final String tag = "<eval-conditions>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (eval == null) {
        	errMsg.value = tag;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -1, "false");
            }
			return false;
        }

        boolean retval = false;
        if (eval instanceof EvalPropertyString) {
        	retval = isValidEvalPropertyString((EvalPropertyString)eval, errMsg);
        } else if(eval instanceof EvalPropertyDateTime) {
        	retval = isValidEvalPropertyDateTime((EvalPropertyDateTime)eval, errMsg);
        } else if(eval instanceof EvalPropertyInt) {
        	retval = isValidEvalPropertyInt((EvalPropertyInt)eval, errMsg);
        } else if(eval instanceof EvalPropertyFloat) {
        	retval =isValidEvalPropertyFloat((EvalPropertyFloat)eval, errMsg);
        } else if(eval instanceof EvalPropertyBool) {
        	retval = isValidEvalPropertyBool((EvalPropertyBool)eval, errMsg);
        } else if(eval instanceof EvalPropertyStringArray) {
        	retval = isValidEvalPropertyStringArray((EvalPropertyStringArray)eval, errMsg);
        } else if(eval instanceof EvalPropertyFilePath) {
        	retval = isValidEvalPropertyFilePath((EvalPropertyFilePath)eval, errMsg);
        } else if(eval instanceof EvalSize) {
        	retval = isValidEvalSize((EvalSize)eval, errMsg);
        } else if(eval instanceof EvalPropertyLong) {
        	retval = isValidEvalPropertyLong((EvalPropertyLong)eval, errMsg);
        } else {
        	// Unknown subclasses fail with this message once the prefix is added below.
        	errMsg.value = "unknown eval-condition";
		}

        if (!retval) {
        	errMsg.value = tag + errMsg.value;
            if (LogUtility.isLoggable()) {
            	LogUtility.leave(logId, -2, "false");
            }
			return false;
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, "true");
        }

		return true;
	}

	/**
	 * Checks shared by every eval condition: a name, a data type ref with text, and exactly one of
	 * argumentIdRef and text. Messages are left unprefixed so the type-specific caller can add its
	 * own tag.
	 */
	private boolean isValidEvalPropertyCommon(EvalCondition eval, Receiver<String> errMsg) {
		final int logId = 2949193;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (eval.name == null) {
        	errMsg.value = "name";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
		}

		if (!isValidDataTypeIdRef(eval.dataTypeIdRef, errMsg)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
		}

		// Both set is "duplicated" and neither is "no value", the same either-or rule used for
		// modes and levels.
		if (eval.argumentIdRef != null && eval.text != null) {
			errMsg.value = "duplicated";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -4, "false");
			}
			return false;
		}

		if (eval.argumentIdRef == null && eval.text == null) {
			errMsg.value = "no value";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -5, "false");
			}
			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Common checks, one of the six comparison operators, and literal text that must pass
	 * checkInt. Argument-supplied values skip the number check.
	 */
	private boolean isValidEvalPropertyInt(EvalPropertyInt eval, Receiver<String> errMsg) {
		final int logId = 2949194;
		final String tag = "<eval-property-int>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        // The number check applies only to literal text. Argument values are checked in
        // isValidArgument.
        if (eval.argumentIdRef == null && !checkInt(eval.text)) {
        	errMsg.value = tag + "number format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Null fails, and the sentinels pass. Everything else is decided by Utility.isNumber.
	 */
	private boolean checkInt(String text) {
		if (text == null) {
			return false;
		}

		if (isMaxMin(text)) {
			return true;
		}

		// No range check is made here, so the integer limit is not enforced at this point.
		return Utility.isNumber(text);
	}

	private boolean isValidEvalPropertyFloat(EvalPropertyFloat eval, Receiver<String> errMsg) {
		final int logId = 2949195;
		final String tag = "<eval-property-float>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (eval.argumentIdRef == null && !checkFloat(eval.text)) {
        	errMsg.value = tag + "number format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Splits on a literal dot into at most two parts. The integer part must pass Utility.isNumber
	 * and the fraction must pass Utility.isDigit. Example: "12.50" becomes ["12","50"], and
	 * "1.2.3" has three parts and fails. String.split drops trailing empty strings, so "12."
	 * becomes ["12"] and only the integer part is checked.
	 */
	private boolean checkFloat(String text) {
		if (text == null) {
			return false;
		}

		if (isMaxMin(text)) {
			return true;
		}

		String[] nums = text.split("\\.");    // "."もregexの表現でエスケープする必要がある
		if (nums == null || nums.length > 2) {
			return false;
		}

		if (!Utility.isNumber(nums[0])) {
			return false;
		}

		// Only a real fractional part is checked, so integer text such as "7" is also accepted.
		if (nums.length == 2) {
			if (!Utility.isDigit(nums[1])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Bool conditions allow only EQ and NE. Their literal text is not checked for format.
	 */
	private boolean isValidEvalPropertyBool(EvalPropertyBool eval, Receiver<String> errMsg) {
		final int logId = 2949196;
		final String tag = "<eval-property-bool>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        // Ordering operators are not meaningful for booleans, which is why the narrower operator
        // set is used.
        if (!checkOperator2(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Only EQ and NE are allowed. Literal text must pass the CSV check unless an argument supplies
	 * the value.
	 */
	private boolean isValidEvalPropertyStringArray(EvalPropertyStringArray eval, Receiver<String> errMsg) {
		final int logId = 2949198;
		final String tag = "<eval-property-stringarray>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator2(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (eval.argumentIdRef == null && !checkStringArray(eval.text)) {
        	errMsg.value = tag + "string array format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Null fails. All other text is decided by Utility.checkCSVFormat.
	 */
	private boolean checkStringArray(String text) {
		if (text == null) {
			return false;
		}

		return Utility.checkCSVFormat(text);
	}

	/**
	 * File path conditions allow all six operators and get no value format check.
	 */
	private boolean isValidEvalPropertyFilePath(EvalPropertyFilePath eval, Receiver<String> errMsg) {
		final int logId = 2949200;
		final String tag = "<eval-property-filepath>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Size conditions reuse checkInt, so the sentinels and anything Utility.isNumber accepts are
	 * allowed.
	 */
	private boolean isValidEvalSize(EvalSize eval, Receiver<String> errMsg) {
		final int logId = 2949201;
		final String tag = "<eval-size>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (eval.argumentIdRef == null && !checkInt(eval.text)) {
        	errMsg.value = tag + "number format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * String conditions allow all six operators. Their literal text has no format rule.
	 */
	private boolean isValidEvalPropertyString(EvalPropertyString eval, Receiver<String> errMsg) {
		final int logId = 2949197;
		final String tag = "<eval-property-string>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Same shape as the int check but through checkLong, which currently applies the same rule as
	 * checkInt.
	 */
	private boolean isValidEvalPropertyLong(EvalPropertyLong eval, Receiver<String> errMsg) {
		final int logId = 2949205;
		final String tag = "<eval-property-long>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (eval.argumentIdRef == null && !checkLong(eval.text)) {
        	errMsg.value = tag + "number format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Null fails, and the sentinels pass. Otherwise Utility.isNumber decides, with no 64-bit range
	 * check here.
	 */
	private boolean checkLong(String text) {
		if (text == null) {
			return false;
		}

		if (isMaxMin(text)) {
			return true;
		}

		return Utility.isNumber(text);
	}

	/**
	 * Accepts exactly EQ, NE, GT, GE, LT or LE, case-sensitive. Null and anything else return
	 * false.
	 */
	private boolean checkOperator(String operator) {
		boolean retval = false;

		if ("EQ".equals(operator)) {
			retval = true;

		} else if ("NE".equals(operator)) {
			retval = true;

		} else if ("GT".equals(operator)) {
			retval = true;

		} else if ("GE".equals(operator)) {
			retval = true;

		} else if ("LT".equals(operator)) {
			retval = true;

		} else if ("LE".equals(operator)) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Accepts only EQ and NE, for the bool and string-array conditions.
	 */
	private boolean checkOperator2(String operator) {
		boolean retval = false;

		if ("EQ".equals(operator)) {
			retval = true;

		} else if ("NE".equals(operator)) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Common checks, one of the six operators, and literal text that must parse as a date-time or
	 * be a sentinel.
	 */
	private boolean isValidEvalPropertyDateTime(EvalPropertyDateTime eval,
			Receiver<String> errMsg) {
		final int logId = 2949199;
		final String tag = "<eval-property-datetime>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (!isValidEvalPropertyCommon(eval, errMsg)) {
        	errMsg.value = tag + errMsg.value;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (!checkOperator(eval.operator)) {
        	errMsg.value = tag + "operator";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (eval.argumentIdRef == null && !checkDateTime(eval.text)) {
        	errMsg.value = tag + "datetime format";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Null fails and the sentinels pass. Otherwise the text is valid when
	 * Utility.parseDateTimeString does not throw ParseException.
	 */
	private boolean checkDateTime(String text) {
		if (text == null) {
			return false;
		}

		if (isMaxMin(text)) {
			return true;
		}

		try {
			Utility.parseDateTimeString(text);
		} catch (ParseException e) {
			return false;
		}

		return true;
	}

	/**
	 * Requires a non-null object with exactly one of argumentIdRef and text. Literal text must be
	 * a comma-separated list of ASC and DSC.
	 */
	private boolean isValidSortOrders(SortOrders sortOrders, Receiver<String> errMsg) {
		final int logId = 2949168;
		final String tag = "<sort-orders>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (sortOrders == null) {
        	errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

		if (sortOrders.argumentIdRef != null && sortOrders.text != null) {
			errMsg.value = tag + "duplicated";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
		}

		if (sortOrders.argumentIdRef == null && sortOrders.text == null) {
			errMsg.value = tag + "no value";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
		}

		// Argument-supplied sort orders are typed later as string arguments in checkArgumentIdRef.
		if (sortOrders.argumentIdRef == null) {
			if (!checkSortOrders(sortOrders.text)) {
				errMsg.value = tag + "text";
				if (LogUtility.isLoggable()) {
					LogUtility.leave(logId, -4, "false");
				}
				return false;
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Every comma-separated entry must be exactly "ASC" or "DSC". Example: "ASC,DSC" passes, "ASC,
	 * DSC" fails because of the space, and "asc" fails because case matters.
	 */
	private boolean checkSortOrders(String text) {
		if (text == null) {
			return false;
		}

		// "".split(",") yields one empty entry, so empty text fails. A trailing comma is dropped
		// by split, so "ASC," passes.
		String[] orders = text.split(",");

		for (String order: orders) {
			if (! ("ASC".equals(order) || "DSC".equals(order))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Requires exactly one of argumentIdRef and text. Literal text must pass Utility.isDigit, and
	 * the sentinels are not accepted here, unlike in eval conditions.
	 */
	private boolean isValidMaxRecords(MaxRecords maxRecords, Receiver<String> errMsg) {
		final int logId = 2949202;
		final String tag = "<max-records>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        if (maxRecords == null) {
        	errMsg.value = tag;
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "false");
			}
			return false;
        }

        if (maxRecords.argumentIdRef != null && maxRecords.text != null) {
        	errMsg.value = tag + "duplicated";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (maxRecords.argumentIdRef == null && maxRecords.text == null) {
        	errMsg.value = tag + "no value";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

        // Only literal text is checked. An argument-supplied value must come from an int argument,
        // per getArugmentIdRefInfoFromStoreView.
        if (maxRecords.argumentIdRef == null && !Utility.isDigit(maxRecords.text)) {
    		errMsg.value = tag + "text format error";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -4, "false");
			}
    		return false;
    	}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * Same rules as max records, except that a null pivot offset is accepted as absent.
	 */
	private boolean isValidPivotOffset(PivotOffset pivotOffset, Receiver<String> errMsg) {
		final int logId = 2949203;
		final String tag = "<pivot-offset>";

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        // No pivot offset is not an error, so errMsg is left untouched.
        if (pivotOffset == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1, "true");
			}
			return true;
        }

        if (pivotOffset.argumentIdRef != null && pivotOffset.text != null) {
        	errMsg.value = tag + "duplicated";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2, "false");
			}
			return false;
        }

        if (pivotOffset.argumentIdRef == null && pivotOffset.text == null) {
        	errMsg.value = tag + "no value";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3, "false");
			}
			return false;
        }

        if (pivotOffset.argumentIdRef == null && !Utility.isDigit(pivotOffset.text)) {
    		errMsg.value = tag + "text format error";
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -4, "false");
			}
    		return false;
    	}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, "true");
		}

		return true;
	}

	/**
	 * True when every element's getIdRef is non-null and contained in src. An empty list is
	 * trivially true. The first failure stops the scan and logs the element's class and id.
	 */
	private boolean destIsPartOfSrc(HashSet<String> src, List<? extends Object> dest) {
		final int logId = 2949149;

        if (LogUtility.isLoggable()) {
        	LogUtility.enter(logId);
        }

        boolean retval = true;
        String id = null;
        String className = null;

        // Elements must be non-null and of a class getIdRef recognizes, because otherwise it
        // returns null and the check fails.
        for (Object obj: dest) {
        	id = getIdRef(obj);

        	if (id == null) {
				retval = false;
				className = obj.getClass().getSimpleName();
				break;
        	}

        	// Reference targets are matched by exact string equality against the ids collected for
        	// the target kind.
        	if (!src.contains(id)) {
				retval = false;
				className = obj.getClass().getSimpleName();
				break;
        	}
        }

        if (LogUtility.isLoggable()) {
        	LogUtility.leave(logId, 0, Boolean.toString(retval), (className), id);
        }

		return retval;
	}
}
