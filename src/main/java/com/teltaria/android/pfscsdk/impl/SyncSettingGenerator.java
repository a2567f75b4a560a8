/*
 * Builds a SyncSetting object tree from an XML pull parser by recursive descent. generate checks
 * the sync-setting root and hands each child element to the matching generate method. That method
 * reads the element's attributes while the parser sits on its start tag and returns with the
 * parser on the element's end tag. Container methods loop over nextTag, dispatch on tag names and
 * track a CONTINUE, FINISH or ERROR state, while leaf methods expect an empty element. Failures
 * come back as null, and parser, I/O and number errors are rethrown as PFSEngineException. The
 * class keeps no instance state.
 */
package com.teltaria.android.pfscsdk.impl;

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
import com.teltaria.android.pfscsdk.impl.data2.Attribute;
import com.teltaria.android.pfscsdk.impl.data2.BaseDirectory;
import com.teltaria.android.pfscsdk.impl.data2.ChangeLogPermission;
import com.teltaria.android.pfscsdk.impl.data2.Client;
import com.teltaria.android.pfscsdk.impl.data2.ClientDataStore;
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
import com.teltaria.android.pfscsdk.impl.data2.ForceSuspendMode;
import com.teltaria.android.pfscsdk.impl.data2.Level;
import com.teltaria.android.pfscsdk.impl.data2.MaxCmdPerMsg;
import com.teltaria.android.pfscsdk.impl.data2.MaxRecords;
import com.teltaria.android.pfscsdk.impl.data2.Mode;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordProgress;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordStatus;
import com.teltaria.android.pfscsdk.impl.data2.PendedRecordDirectory;
import com.teltaria.android.pfscsdk.impl.data2.PivotOffset;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBinary;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBool;
import com.teltaria.android.pfscsdk.impl.data2.PropertyDateTime;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFloat;
import com.teltaria.android.pfscsdk.impl.data2.PropertyInt;
import com.teltaria.android.pfscsdk.impl.data2.PropertyLong;
import com.teltaria.android.pfscsdk.impl.data2.PropertyString;
import com.teltaria.android.pfscsdk.impl.data2.PropertyStringArray;
import com.teltaria.android.pfscsdk.impl.data2.RecView;
import com.teltaria.android.pfscsdk.impl.data2.RecViewRef;
import com.teltaria.android.pfscsdk.impl.data2.RecordDirectory;
import com.teltaria.android.pfscsdk.impl.data2.RecordFilter;
import com.teltaria.android.pfscsdk.impl.data2.ResolveCollisionType;
import com.teltaria.android.pfscsdk.impl.data2.ResolveDuplicationType;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicy;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicyIdRef;
import com.teltaria.android.pfscsdk.impl.data2.RetrievalPolicy;
import com.teltaria.android.pfscsdk.impl.data2.Server;
import com.teltaria.android.pfscsdk.impl.data2.ServerDataStore;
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
import com.teltaria.android.pfscsdk.impl.data2.UseBulkUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The only public members are the constructor and generate. Every private method assumes the
 * parser position its caller leaves behind, so calling one out of that order makes it read the
 * wrong events.
 */
public final class SyncSettingGenerator {

	/**
	 * Loop states shared by every parsing loop. CONTINUE keeps reading, FINISH means the expected
	 * closing tag was seen, and ERROR stops on an unexpected tag or event. In the checks after
	 * each loop, only FINISH counts as success.
	 */
	private static final int FINISH = 0;
	private static final int CONTINUE = 1;
	private static final int ERROR = 2;

	/**
	 * There are no fields to set up, so the same instance can be reused for another parser.
	 */
	public SyncSettingGenerator() {
		super();
	}

	/**
	 * Returns the parsed SyncSetting or null. canGenearete first consumes START_DOCUMENT and the
	 * sync-setting start tag. The loop below then reads the root's children, and
	 * isGenerateSuccessfully checks that END_DOCUMENT follows the root's end tag. A null child
	 * list or an unknown child tag fails the whole parse, but a null engine-param, sync-param or
	 * other single child is stored as null without failing.
	 */
	public SyncSetting generate(XmlPullParser parser) throws PFSEngineException {

		final int LOG_ID = 0x2C0000;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		// Null here means the parser is null, the first event is not START_DOCUMENT, or the root
		// is not sync-setting. The leave code -1 records that this preamble check failed.
		if (!canGenearete(parser)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		SyncSetting retval = new SyncSetting();

		int state = CONTINUE;

		// Each pass reads one child of the root. A child method that succeeds returns with the
		// parser on that child's end tag, so the next nextTag call lands on the following sibling
		// or on the root's end tag.
		do {
			int type = nextTag(parser);

			switch (type) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// Single-valued children overwrite the field, so if engine-param appears twice the
				// second one wins. A null result from a failed child is stored without stopping
				// the loop.
				if ("engine-param".equals(name)) {
					retval.engineParam = generateEngineParam(parser);
				} else if ("sync-param".equals(name)) {
					retval.syncParam = generateSyncParam(parser);
				} else if ("datastores".equals(name)) {
					// List-valued children append: two datastores blocks with two entries each
					// leave four data stores. A null list means the block met an unexpected tag,
					// and that fails the whole document.
					List<DataStore> dataStores = generateDataStores(parser);
					if (dataStores != null) {
						retval.dataStores.addAll(dataStores);
					} else {
						state = ERROR;
					}
				} else if ("datatypes".equals(name)) {
					List<DataType> dataTypes = generateDataTypes(parser);
					if (dataTypes != null) {
						retval.dataTypes.addAll(dataTypes);
					} else {
						state = ERROR;
					}
				} else if ("resolve-policies".equals(name)) {
					List<ResolvePolicy> resolvePolicies = generateResolvePolicies(parser);
					if (resolvePolicies != null) {
						retval.resolvePolicies.addAll(resolvePolicies);
					} else {
						state = ERROR;
					}
				} else if ("arrangements".equals(name)) {
					List<ArrangementBase> arrangements = generateArrangements(parser);
					if (arrangements != null) {
						retval.arrangements.addAll(arrangements);
					} else {
						state = ERROR;
					}
				} else if ("syncmodes".equals(name)) {
					List<SyncMode> syncModes = generateSyncModes(parser);
					if (syncModes != null) {
						retval.syncModes.addAll(syncModes);
					} else {
						state = ERROR;
					}
				} else if ("store-views".equals(name)) {
					List<StoreView> storeViews = generateStoreViews(parser);
					if (storeViews != null) {
						retval.storeViews.addAll(storeViews);
					} else {
						state = ERROR;
					}
				} else if (Utility.equalsString("enabled-guvn-sort", name)) {
					// The element text must be true or false in any letter case. Other text is
					// logged and stored as false rather than failing the parse.
					retval.enabledGUVNSort = nextBoolean(parser, "enabled-guvn-sort");
				} else if (Utility.equalsString("force-suspend-mode", name)) {
					retval.forceSuspendMode = generateForceSuspendMode(parser);
				} else if (Utility.equalsString("file-integrity-check-policy", name)) {
					retval.fileIntegrityCheckPolicy = generateFileIntegrityCheckPolicy(parser);
				} else {
					// Any other child name fails the parse. The loop stops at once and does not
					// skip the unknown element's content.
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", name));
					}
					state = ERROR;
				}
				break;
			// The tag name is not checked here. When every child method has consumed its own end
			// tag, this is the sync-setting end tag.
			case XmlPullParser.END_TAG:
				state = FINISH;
				break;
			// nextTag only reports START_TAG or END_TAG and throws for other content, so this
			// branch is a guard rather than a normal path.
			default:
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected event type: %d", type));
				}
				state = ERROR;
				break;
			}
		} while (state == CONTINUE);

		// Leaves with code -2 when the loop ended in ERROR, or when anything other than
		// END_DOCUMENT follows the root's end tag.
		if (!isGenerateSuccessfully(parser, state)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -2);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Called on the file-integrity-check-policy start tag. Reads the optional numeric level
	 * attribute, then requires the element to close at once. A missing level stays null; a
	 * non-numeric one such as level="high" throws PFSEngineException from getAttributeIntegerValue
	 * before the end-tag check.
	 */
	private FileIntegrityCheckPolicy generateFileIntegrityCheckPolicy(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0079;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		FileIntegrityCheckPolicy retval = new FileIntegrityCheckPolicy();

		retval.level = getAttributeIntegerValue(parser, null, "level");

		if (!isEndTag(parser, "file-integrity-check-policy")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Marker element whose attributes are not read. The result is a new ForceSuspendMode only when
	 * the very next tag is an end tag, and null when a child start tag appears instead. The end
	 * tag's name is not compared, and the leave log records the event type that was seen.
	 */
	private ForceSuspendMode generateForceSuspendMode(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0078;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		int type = nextTag(parser);

		ForceSuspendMode retval;
		if (type == XmlPullParser.END_TAG) {
			retval = new ForceSuspendMode();
		} else {
			retval = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0, Integer.toString(type));
		}
		return retval;
	}

	/**
	 * Consumes the document preamble and leaves the parser on the sync-setting start tag, ready
	 * for the child loop in generate. Each rejection has its own leave code: -4 for a null parser,
	 * -1 when the first event is not START_DOCUMENT, -2 when no start tag follows, and -3 when the
	 * root has another name, which is also logged.
	 */
	private boolean canGenearete(XmlPullParser parser) throws PFSEngineException {

		final int LOG_ID = 0x2C0001;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		if (parser == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -4);
			}
			return false;
		}

		// Uses next rather than nextTag because START_DOCUMENT is not a tag event and nextTag
		// would reject it.
		int startEventType = next(parser);
		if (startEventType != XmlPullParser.START_DOCUMENT) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return false;
		}

		int rootEventType = nextTag(parser);
		if (rootEventType != XmlPullParser.START_TAG) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -2, Integer.toString(rootEventType));
			}
			return false;
		}

		String rootTagName = parser.getName();
		if (!"sync-setting".equals(rootTagName)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -3, rootTagName);
			}
			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}

		return true;
	}

	/**
	 * Thin wrapper over XmlPullParser.next that turns the parser's two checked exceptions into
	 * PFSEngineException, so callers handle one exception type. Unlike nextTag, it also reports
	 * TEXT and document events.
	 */
	private int next(XmlPullParser parser) throws PFSEngineException {
		try {
			int retval = parser.next();
			return retval;
		} catch (XmlPullParserException e) {
			throw new PFSEngineException(e);
		} catch (IOException e) {
			throw new PFSEngineException(e);
		}
	}

	/**
	 * Wraps XmlPullParser.nextTag, which skips whitespace-only text and throws when it meets
	 * anything other than a start or end tag. Both checked exceptions become PFSEngineException.
	 * Every container loop in the class advances through this method.
	 */
	private int nextTag(XmlPullParser parser) throws PFSEngineException {
		try {
			int retval = parser.nextTag();
			return retval;
		} catch (XmlPullParserException e) {
			throw new PFSEngineException(e);
		} catch (IOException e) {
			throw new PFSEngineException(e);
		}
	}

	/**
	 * Reads engine-param children in any order: client, charset as text, client-timeout as an
	 * integer, and base-directory. Returns null with leave code -1 on an unknown child or a stray
	 * end tag. Otherwise it returns with the parser on the engine-param end tag.
	 */
	private EngineParam generateEngineParam(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0023;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EngineParam retval = new EngineParam();

		int state = CONTINUE;

		do {
			int type = nextTag(parser);
			// The name is read before the switch, so it belongs to whichever start or end tag
			// nextTag just reached. The END_TAG branch uses it to confirm the closing tag is
			// engine-param.
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("client".equals(tagName)) {
					retval.client = generateClient(parser);
				} else if ("charset".equals(tagName)) {
					retval.charset = nextText(parser, "charset");
				} else if ("client-timeout".equals(tagName)) {
					// nextInteger throws instead of returning null, so a client-timeout of 30s
					// ends the whole parse with PFSEngineException.
					retval.clientTimeout = nextInteger(parser, "client-timeout");
				} else if ("base-directory".equals(tagName)) {
					retval.baseDirectory = generateBaseDirectory(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("engine-param".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		} while (state == CONTINUE);

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the name and client-id attributes, which the pull parser exposes only while it is on
	 * the start tag, then demands an immediate client end tag. A child element or a different end
	 * tag yields null.
	 */
	private Client generateClient(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0024;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		Client retval = new Client();

		// An absent attribute comes back from getAttributeValue as null and is stored as it is.
		retval.name = parser.getAttributeValue(null, "name");
		retval.clientId = parser.getAttributeValue(null, "client-id");

		if (!isEndTag(parser, "client")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the path attribute, then loops over data-directory and record-directory children until
	 * the base-directory end tag. Either child may be absent, leaving its field unassigned, or
	 * repeated, in which case the last one wins.
	 */
	private BaseDirectory generateBaseDirectory(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0025;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		BaseDirectory retval = new BaseDirectory();

		retval.path = parser.getAttributeValue(null, "path");

		int state = CONTINUE;

		do {
			int type = nextTag(parser);

			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("data-directory".equals(tagName)) {
					retval.dataDirectory = generateDataDirectory(parser);
				} else if ("record-directory".equals(tagName)) {
					retval.recordDirectory = generateRecordDirectory(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("base-directory".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		} while (state == CONTINUE);

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element that carries only a path attribute. Returns null when anything other than its
	 * own end tag follows.
	 */
	private DataDirectory generateDataDirectory(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0026;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DataDirectory retval = new DataDirectory();

		retval.path = parser.getAttributeValue(null, "path");

		if (!isEndTag(parser, "data-directory")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same shape as the data-directory reader. It is reused for record-directory inside a
	 * datastore, so one element layout serves both places.
	 */
	private RecordDirectory generateRecordDirectory(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0027;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		RecordDirectory retval = new RecordDirectory();

		retval.path = parser.getAttributeValue(null, "path");

		if (!isEndTag(parser, "record-directory")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Unlike the other containers, sync-param has a fixed layout: a server element, then a
	 * tweakable-params block, then the sync-param end tag. Each step that fails returns null with
	 * its own leave code, -1 to -4 in that order. A server element placed after tweakable-params
	 * is not accepted.
	 */
	private SyncParam generateSyncParam(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0003;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		SyncParam retval = new SyncParam();

		// isStartTag consumes the next tag even when it does not match, so after a failure here
		// the parser is already past the offending tag.
		if (!isStartTag(parser, "server")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}
		// generateServer returns with the parser on the server end tag, which is where the next
		// isStartTag call must start.
		retval.server = generateServer(parser);

		if (!isStartTag(parser, "tweakable-params")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -2);
			}
			return null;
		}

		int state = CONTINUE;
		// Collects each tweakable-param entry; a null entry is dropped and the loop goes on. The
		// default branch ignores other event types, which nextTag does not return in any case.
		do {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("tweakable-param".equals(tagName)) {
					TweakableParam param = generateTweakableParam(parser);
					if (param != null) {
						retval.tweakableParams.add(param);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("tweakable-params".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				break;
			}

		} while (state == CONTINUE);

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -3);
			}
			return null;
		}

		// The block's own end tag is not enough on its own: the enclosing sync-param must close
		// right after it.
		if (!isEndTag(parser, "sync-param")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -4);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the name and url attributes and requires the server element to be empty.
	 */
	private Server generateServer(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0005;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		Server retval = new Server();

		retval.name = parser.getAttributeValue(null, "name");
		retval.url = parser.getAttributeValue(null, "url");

		if (!isEndTag(parser, "server")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id attribute, then any mix of settings. authtype and compression are text, four
	 * timeouts and sizes are integers, and max-cmd-permsg is its own element. A repeated setting
	 * overwrites the earlier value. A non-numeric integer child throws rather than returning null.
	 */
	private TweakableParam generateTweakableParam(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0004;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		TweakableParam retval = new TweakableParam();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		do {
			int type = nextTag(parser);
			String tagName = parser.getName();

			switch (type) {
			case XmlPullParser.START_TAG:
				if ("authtype".equals(tagName)) {
					// nextText leaves the parser on the authtype end tag, so the following nextTag
					// call moves on to the next sibling.
					retval.authType = nextText(parser, "authtype");
				} else if ("transport-timeout".equals(tagName)) {
					retval.transportTimeout = nextInteger(parser, "transport-timeout");
				} else if ("server-timeout".equals(tagName)) {
					retval.serverTimeout = nextInteger(parser, "server-timeout");
				} else if ("max-msg-size".equals(tagName)) {
					retval.maxMsgSize = nextInteger(parser, "max-msg-size");
				} else if ("max-cmd-permsg".equals(tagName)) {
					retval.maxCmdPerMsg = generateMaxCmdPerMsg(parser);
				} else if ("max-obj-size".equals(tagName)) {
					retval.maxObjSize = nextInteger(parser, "max-obj-size");
				} else if ("compression".equals(tagName)) {
					retval.compression = nextText(parser, "compression");
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("tweakable-param".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				break;
			}
		} while (state == CONTINUE);

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the element text and maps it without regard to case. TRUE, true and True give TRUE,
	 * while FALSE and false give FALSE. Anything else, such as yes or a null text, is logged and
	 * treated as FALSE.
	 */
	private Boolean nextBoolean(XmlPullParser parser, String tagName) throws PFSEngineException {
		String text = nextText(parser, tagName);
		Boolean retval;

		if (Boolean.TRUE.toString().equalsIgnoreCase(text)) {
			retval = Boolean.TRUE;
		} else if (Boolean.FALSE.toString().equalsIgnoreCase(text)) {
			retval = Boolean.FALSE;
		} else {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected tags value: %s", text));
			}
			retval = Boolean.FALSE;
		}
		return retval;
	}

	/**
	 * Parses the element text with Integer.parseInt, which does not trim, so " 5" throws. The
	 * NumberFormatException is wrapped as PFSEngineException. A null text from nextText ends in
	 * the same exception, so this method never returns null.
	 */
	private Integer nextInteger(XmlPullParser parser, String tagName) throws PFSEngineException {
		String text = nextText(parser, tagName);
		Integer retval = null;
		try {
			retval = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new PFSEngineException(e);
		}
		return retval;
	}

	/**
	 * Calls XmlPullParser.nextText, which must start on a start tag. It leaves the parser on the
	 * matching end tag and returns an empty string for an empty element. The end tag's name is
	 * then compared with the expected tag, and null is returned with a leave log when they differ.
	 */
	private String nextText(XmlPullParser parser, String tagName) throws PFSEngineException {
		final int LOG_ID = 0x2C0007;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		String retval = null;
		try {
			retval = parser.nextText();
		} catch (XmlPullParserException e) {
			throw new PFSEngineException(e);
		} catch (IOException e) {
			throw new PFSEngineException(e);
		}

		String name = parser.getName();
		if (!tagName.equals(name)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1, tagName + " not equal " + name);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads three optional integer attributes: add, replace and delete. Each missing one is null
	 * on its own, so add="10" alone gives add 10 and the other two null. The element must be
	 * empty.
	 */
	private MaxCmdPerMsg generateMaxCmdPerMsg(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0006;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		MaxCmdPerMsg retval = new MaxCmdPerMsg();

		retval.add = getAttributeIntegerValue(parser, null, "add");
		retval.replace = getAttributeIntegerValue(parser, null, "replace");
		retval.delete = getAttributeIntegerValue(parser, null, "delete");

		if (!isEndTag(parser, "max-cmd-permsg")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Returns null when the attribute is absent and the parsed value when it is present. A
	 * non-numeric value such as "ten" throws PFSEngineException instead of being skipped, and so
	 * does a value outside int range such as 3000000000.
	 */
	private Integer getAttributeIntegerValue(XmlPullParser parser, String namespace, String name)
			throws PFSEngineException {

		Integer retval = null;

		String val = parser.getAttributeValue(namespace, name);
		if (val != null) {
			try {
				retval = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new PFSEngineException(e);
			}
		}
		return retval;
	}

	/**
	 * Advances one tag and reports whether it is a start tag with the given name. The tag is
	 * consumed either way, so a false result leaves the parser past the tag that was checked. A
	 * start tag always has a name, so name.equals runs on a real value.
	 */
	private boolean isStartTag(XmlPullParser parser, String tagName) throws PFSEngineException {
		int eventType = nextTag(parser);
		if (eventType != XmlPullParser.START_TAG) {
			return false;
		}

		boolean retval = false;
		String name = parser.getName();
		if (name.equals(tagName)) {
			retval = true;
		}
		return retval;
	}

	/**
	 * Same as isStartTag, but for end tags. Leaf readers call it right after reading attributes to
	 * require an empty element. For example, <client name="a"/> passes, but <client><x/></client>
	 * fails on the x start tag.
	 */
	private boolean isEndTag(XmlPullParser parser, String tagName) throws PFSEngineException {
		int eventType = nextTag(parser);
		if (eventType != XmlPullParser.END_TAG) {
			return false;
		}

		boolean retval = false;
		String name = parser.getName();
		if (name.equals(tagName)) {
			retval = true;
		}
		return retval;
	}

	/**
	 * Collects datastore entries until the datastores end tag. An entry that fails is dropped
	 * rather than failing the list; only an unexpected tag returns null, which generate treats as
	 * fatal. This while loop tests the state before the first read, which has the same effect as
	 * the do-while loops because state starts at CONTINUE.
	 */
	private List<DataStore> generateDataStores(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0018;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<DataStore> retval = new ArrayList<DataStore>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("datastore".equals(tagName)) {
					DataStore dataStore = generateDataStore(parser);
					if (dataStore != null) {
						retval.add(dataStore);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("datastores".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id attribute, then eleven kinds of child element in any order. Text children such
	 * as default-resolve-policy-idref are stored directly, and nested blocks go to their own
	 * readers. The two list children append their entries only when the result is non-null and
	 * non-empty. Returns null on an unknown child or a stray end tag.
	 */
	private DataStore generateDataStore(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0019;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DataStore retval = new DataStore();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {

			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("default-resolve-policy-idref".equals(tagName)) {
					retval.defaultResolvePolicyIdRef = nextText(parser, "default-resolve-policy-idref");
				} else if ("changelog-permission".equals(tagName)) {
					retval.changeLogPermission = generateChangeLogPermission(parser);
				} else if ("server-datastore".equals(tagName)) {
					retval.serverDataStore = generateServerDataStore(parser);
				} else if ("client-datastore".equals(tagName)) {
					retval.clientDataStore = generateClientDataStore(parser);
				} else if ("record-directory".equals(tagName)) {
					retval.recordDirectory = generateRecordDirectory(parser);
				} else if ("datatype-idrefs".equals(tagName)) {
					List<DataTypeIdRef> idRefs = generateDataTypeIdRefs(parser);
					// A failed datatype-idrefs block returns null and is skipped, so the datastore
					// keeps whatever references earlier blocks added.
					if ((idRefs != null) && (!idRefs.isEmpty())) {
						retval.dataTypeIdRefs.addAll(idRefs);
					}
				} else if ("notify-record-status".equals(tagName)) {
					retval.notifyRecordStatus = generateNotifyRecordStatus(parser);
				} else if (Utility.stringEqueals("notify-record-progress", tagName)) {
					retval.notifyRecordProgress = generateNotifyRecordProgress(parser);
				} else if ("use-bulk-update".equals(tagName)) {
					retval.useBulkUpdate = generateUseBulkUpdate(parser);
				} else if ("anchor-stores".equals(tagName)) {
					List<AnchorStore> stores = generateAnchorStores(parser);
					if ((stores != null) && (!stores.isEmpty())) {
						retval.anchorStores.addAll(stores);
					}
				} else if ("pended-record-directory".equals(tagName)) {
					retval.pendedRecordDirectory = generatePendedRecordDirectory(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("datastore".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects anchor-store entries until the anchor-stores end tag and drops entries whose reader
	 * returns null. Any other start tag, or an end tag other than anchor-stores, makes the list
	 * null, and generateDataStore then ignores it.
	 */
	private List<AnchorStore> generateAnchorStores(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0076;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<AnchorStore> retval = new ArrayList<AnchorStore>();

		int state = CONTINUE;

		while (state == CONTINUE) {

			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("anchor-store".equals(tagName)) {
					AnchorStore store = generateAnchorStore(parser);

					if (store != null) {
						retval.add(store);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}

				break;
			case XmlPullParser.END_TAG:
				if ("anchor-stores".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element carrying only an id attribute; null when anything other than its own end tag
	 * follows.
	 */
	private AnchorStore generateAnchorStore(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0077;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		AnchorStore retval = new AnchorStore();

		retval.id = parser.getAttributeValue(null, "id");

		if (!isEndTag(parser, "anchor-store")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * No attributes are read. The five settings arrive as text children: content-uri, query,
	 * record-uri-field-name, percentage-field-name and updown-field-name. Each is matched via
	 * Utility.stringEqueals and stored with nextText, while the closing name is checked with
	 * String.equals.
	 */
	private NotifyRecordProgress generateNotifyRecordProgress(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0074;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		NotifyRecordProgress retval = new NotifyRecordProgress();

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:

				if (Utility.stringEqueals("content-uri", tagName)) {
					retval.contentUri = nextText(parser, "content-uri");
				} else if (Utility.stringEqueals("query", tagName)) {
					retval.query = nextText(parser, "query");
				} else if (Utility.stringEqueals("record-uri-field-name", tagName)) {
					retval.recordUriFieldName = nextText(parser, "record-uri-field-name");
				} else if (Utility.stringEqueals("percentage-field-name", tagName)) {
					retval.percentageFieldName = nextText(parser, "percentage-field-name");
				} else if (Utility.stringEqueals("updown-field-name", tagName)) {
					retval.updownFieldName = nextText(parser, "updown-field-name");
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("notify-record-progress".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Every setting is an attribute on an empty element: three strings plus the notify-count
	 * integer. notify-count="5" gives 5 and an absent one gives null. A non-numeric value throws
	 * before the end-tag check is reached.
	 */
	private NotifyRecordStatus generateNotifyRecordStatus(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0071;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		NotifyRecordStatus retval = new NotifyRecordStatus();

		retval.query = parser.getAttributeValue(null, "query");
		retval.statusFieldName = parser.getAttributeValue(null, "status-field-name");
		retval.rejectReasonFieldName = parser.getAttributeValue(null, "reject-reason-field-name");
		retval.notifyCount = getAttributeIntegerValue(parser, null, "notify-count");

		if (!isEndTag(parser, "notify-record-status")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads an optional integer count attribute, so count="100" gives 100, and requires the
	 * element to be empty.
	 */
	private UseBulkUpdate generateUseBulkUpdate(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0072;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		UseBulkUpdate retval = new UseBulkUpdate();

		retval.count = getAttributeIntegerValue(parser, null, "count");

		if (!isEndTag(parser, "use-bulk-update")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element whose only attribute is path; null when a child or a different end tag
	 * follows.
	 */
	private PendedRecordDirectory generatePendedRecordDirectory(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C007A;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PendedRecordDirectory retval = new PendedRecordDirectory();

		retval.path = parser.getAttributeValue(null, "path");

		if (!isEndTag(parser, "pended-record-directory")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects the datatype-idref children of a datatype-idrefs block. generateDataTypeIdRef never
	 * returns null, so every such child is added, possibly with null text when nextText reports a
	 * name mismatch. Any other start tag, or a stray end tag, makes the list null.
	 */
	private List<DataTypeIdRef> generateDataTypeIdRefs(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0070;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<DataTypeIdRef> retval = new ArrayList<DataTypeIdRef>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("datatype-idref".equals(tagName)) {
					DataTypeIdRef ref = generateDataTypeIdRef(parser);
					if (ref != null) {
						retval.add(ref);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("datatype-idrefs".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;

			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads three optional Boolean attributes through getAttributeBooleanValue. add="TRUE" gives
	 * true, delete="yes" gives false, and an omitted replace stays null, so a missing flag can be
	 * told apart from false.
	 */
	private ChangeLogPermission generateChangeLogPermission(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C005A;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ChangeLogPermission retval = new ChangeLogPermission();

		retval.add = getAttributeBooleanValue(parser, null, "add");
		retval.replace = getAttributeBooleanValue(parser, null, "replace");
		retval.delete = getAttributeBooleanValue(parser, null, "delete");

		if (!isEndTag(parser, "changelog-permission")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads only the storepath attribute, and the element must be empty.
	 */
	private ServerDataStore generateServerDataStore(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0020;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ServerDataStore retval = new ServerDataStore();

		retval.storePath = parser.getAttributeValue(null, "storepath");

		if (!isEndTag(parser, "server-datastore")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the storepath and content-uri attributes, both optional, and requires the element to
	 * close at once.
	 */
	private ClientDataStore generateClientDataStore(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0021;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ClientDataStore retval = new ClientDataStore();

		retval.storePath = parser.getAttributeValue(null, "storepath");
		retval.contentUri = parser.getAttributeValue(null, "content-uri");

		if (!isEndTag(parser, "client-datastore")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Text-only element. It must be called on the datatype-idref start tag and returns with the
	 * parser on its end tag. It is shared by the datatype-idrefs, recview-ref and eval-condition
	 * readers.
	 */
	private DataTypeIdRef generateDataTypeIdRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0022;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DataTypeIdRef retval = new DataTypeIdRef();

		retval.text = nextText(parser, "datatype-idref");

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects datatype entries until the datatypes end tag. Failed entries are dropped, and an
	 * unexpected tag name returns null, which generate treats as a fatal error.
	 */
	private List<DataType> generateDataTypes(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0008;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<DataType> retval = new ArrayList<DataType>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("datatype".equals(tagName)) {
					DataType dataType = generateDataType(parser);
					if (dataType != null) {
						retval.add(dataType);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;

			case XmlPullParser.END_TAG:
				if ("datatypes".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id, content-type and use-default-serialization attributes, the last as a nullable
	 * Boolean. It then accepts properties and recviews blocks in any order and any number. Each
	 * non-empty result is appended, so two properties blocks merge into one list.
	 */
	private DataType generateDataType(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0009;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DataType retval = new DataType();

		retval.id = parser.getAttributeValue(null, "id");
		retval.contentType = parser.getAttributeValue(null, "content-type");

		retval.useDefaultSerialize = getAttributeBooleanValue(parser, null, "use-default-serialization");

		int state = CONTINUE;
		while (state == CONTINUE) {

			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("properties".equals(tagName)) {
					List<Property> props = generateProperties(parser);
					if (props != null && !props.isEmpty()) {
						retval.properties.addAll(props);
					}
				} else if ("recviews".equals(tagName)) {
					List<RecView> views = generateRecViews(parser);
					if (views != null && !views.isEmpty()) {
						retval.recViews.addAll(views);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("datatype".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Dispatches nine property element names to a reader of the same kind. Each reads name and
	 * attribute from an empty element, and property-filepath reads a few more attributes. A failed
	 * property is dropped, while an unknown name returns null for the whole list.
	 */
	private List<Property> generateProperties(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C005D;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<Property> retval = new ArrayList<Property>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG: {
				if ("property-bool".equals(tagName)) {
					PropertyBool p = generatePropertyBool(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-int".equals(tagName)) {
					PropertyInt p = generatePropertyInt(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-float".equals(tagName)) {
					PropertyFloat p = generatePropertyFloat(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-string".equals(tagName)) {
					PropertyString p = generatePropertyString(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-stringarray".equals(tagName)) {
					PropertyStringArray p = generatePropertyStringArray(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-datetime".equals(tagName)) {
					PropertyDateTime p = generatePropertyDateTime(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-binary".equals(tagName)) {
					PropertyBinary p = generatePropertyBinary(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-filepath".equals(tagName)) {
					PropertyFilePath p = generatePropertyFilePath(parser);
					if (p != null) {
						retval.add(p);
					}
				} else if ("property-long".equals(tagName)) {
					PropertyLong p = generatePropertyLong(parser);
					if (p != null) {
						retval.add(p);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				if ("properties".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects recview entries until the recviews end tag. Entries that fail are dropped; an
	 * unknown name or a stray end tag returns null.
	 */
	private List<RecView> generateRecViews(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0054;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<RecView> retval = new ArrayList<RecView>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("recview".equals(tagName)) {
					RecView p = generateRecView(parser);
					if (p != null) {
						retval.add(p);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("recviews".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the name attribute and accepts only an empty recview element. A child start tag gives
	 * null with leave code -3, and a closing tag with another name gives -4.
	 */
	private RecView generateRecView(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0055;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		RecView retval = new RecView();

		retval.name = parser.getAttributeValue(null, "name");

		int tag = nextTag(parser);
		String tagName = parser.getName();
		if (tag == XmlPullParser.START_TAG) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected start tag name: %s", tagName));
			}
			if (LogUtility.isLoggable()) {
				if (LogUtility.isLoggable()) {
					LogUtility.leave(LOG_ID, -3);
				}
			}
			return null;
		} else if (tag == XmlPullParser.END_TAG) {
			if (!"recview".equals(tagName)) {
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected end tag name: %s", tagName));
				}
				if (LogUtility.isLoggable()) {
					if (LogUtility.isLoggable()) {
						LogUtility.leave(LOG_ID, -4);
					}
				}
				return null;
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Maps the attribute named attribute to an Attribute constant by exact, case-sensitive match
	 * of six spellings: sort_filter_key gives SORT_FILTER_KEY, while Key gives null. An absent
	 * attribute also yields null but leaves with code -1, while an unknown spelling leaves with 0.
	 */
	private Attribute convertAttributeValue(XmlPullParser parser) {
		final int LOG_ID = 0x2C0017;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		String attr = parser.getAttributeValue(null, "attribute");
		if (attr == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		Attribute retval = null;

		if ("merge_sort_filter_key".equals(attr)) {
			retval = Attribute.MERGE_SORT_FILTER_KEY;
		} else if ("sort_filter_key".equals(attr)) {
			retval = Attribute.SORT_FILTER_KEY;
		} else if ("key".equals(attr)) {
			retval = Attribute.KEY;
		} else if ("none".equals(attr)) {
			retval = Attribute.NONE;
		} else if ("body".equals(attr)) {
			retval = Attribute.BODY;
		} else if ("temporal".equals(attr)) {
			retval = Attribute.TEMPORAL;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Pattern shared by the simple property readers: name and attribute come from the start tag,
	 * then the element must close at once. A child element gives null, and the caller drops it.
	 */
	private PropertyBool generatePropertyBool(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0010;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyBool retval = new PropertyBool();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-bool")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool; only the expected end tag differs.
	 */
	private PropertyInt generatePropertyInt(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0011;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyInt retval = new PropertyInt();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-int")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-float.
	 */
	private PropertyFloat generatePropertyFloat(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0012;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyFloat retval = new PropertyFloat();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-float")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-string.
	 */
	private PropertyString generatePropertyString(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0013;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyString retval = new PropertyString();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-string")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-stringarray.
	 */
	private PropertyStringArray generatePropertyStringArray(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0014;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyStringArray retval = new PropertyStringArray();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-stringarray")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-datetime.
	 */
	private PropertyDateTime generatePropertyDateTime(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0015;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyDateTime retval = new PropertyDateTime();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-datetime")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-binary.
	 */
	private PropertyBinary generatePropertyBinary(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C006D;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyBinary retval = new PropertyBinary();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-binary")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as property-bool, closing with property-long.
	 */
	private PropertyLong generatePropertyLong(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C006F;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyLong retval = new PropertyLong();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		if (!isEndTag(parser, "property-long")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Besides name and attribute, reads cleanup as a nullable Boolean flag plus the content-type
	 * and extension strings. For example, cleanup="true" extension="jpg" gives cleanUp TRUE and
	 * extension jpg, and the two omitted attributes are null.
	 */
	private PropertyFilePath generatePropertyFilePath(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0016;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PropertyFilePath retval = new PropertyFilePath();

		retval.name = parser.getAttributeValue(null, "name");
		retval.attribute = convertAttributeValue(parser);

		retval.cleanUp = getAttributeBooleanValue(parser, null, "cleanup");
		retval.contentType = parser.getAttributeValue(null, "content-type");
		retval.extension = parser.getAttributeValue(null, "extension");

		if (!isEndTag(parser, "property-filepath")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects resolve-policy entries until the resolve-policies end tag. Failed entries are
	 * dropped, and an unexpected name returns null, which fails the whole document in generate.
	 */
	private List<ResolvePolicy> generateResolvePolicies(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0028;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<ResolvePolicy> retval = new ArrayList<ResolvePolicy>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("resolve-policy".equals(tagName)) {
					ResolvePolicy p = generateResolvePolicy(parser);
					if (p != null) {
						retval.add(p);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("resolve-policies".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id attribute and the two optional defaults, default-resolve-collision and
	 * default-resolve-duplication, in either order. A repeated one overwrites the earlier value.
	 */
	private ResolvePolicy generateResolvePolicy(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0029;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ResolvePolicy retval = new ResolvePolicy();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("default-resolve-collision".equals(tagName)) {
					retval.defaultResolveCollision = generateDefaultResolveCollision(parser);
				} else if ("default-resolve-duplication".equals(tagName)) {
					retval.defaultResolveDuplication = generateDefaultResolveDuplication(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("resolve-policy".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element holding a type enum and two Boolean flags, merge and server-resolve. An
	 * unknown type string does not fail the element; it is simply stored as null.
	 */
	private DefaultResolveCollision generateDefaultResolveCollision(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0030;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DefaultResolveCollision retval = new DefaultResolveCollision();

		retval.type = getAttributeResolveCollisionType(parser);
		retval.merge = getAttributeBooleanValue(parser, null, "merge");
		retval.serverResolve = getAttributeBooleanValue(parser, null, "server-resolve");

		if (!isEndTag(parser, "default-resolve-collision")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Accepts four exact spellings: clientwin, serverwin, bothwin and serverstandby. Any other
	 * value, or no type attribute at all, returns null.
	 */
	private ResolveCollisionType getAttributeResolveCollisionType(XmlPullParser parser) {

		String type = parser.getAttributeValue(null, "type");
		if (type == null) {
			return null;
		}

		ResolveCollisionType retval = null;

		if ("clientwin".equals(type)) {
			retval = ResolveCollisionType.CLIENTWIN;
		} else if ("serverwin".equals(type)) {
			retval = ResolveCollisionType.SERVERWIN;
		} else if ("bothwin".equals(type)) {
			retval = ResolveCollisionType.BOTHWIN;
		} else if ("serverstandby".equals(type)) {
			retval = ResolveCollisionType.SERVERSTANDBY;
		}

		return retval;
	}

	/**
	 * Returns null for an absent attribute so callers can tell unset from false. Otherwise
	 * Boolean.parseBoolean gives true only for true in any case, so "1" gives false.
	 */
	private Boolean getAttributeBooleanValue(XmlPullParser parser, String namespace, String name) {

		String val = parser.getAttributeValue(namespace, name);
		if (val == null) {
			return null;
		}
		return Boolean.parseBoolean(val);
	}

	/**
	 * Mirrors the collision reader, with its own type mapping and the same merge and
	 * server-resolve flags, on an element that must be empty.
	 */
	private DefaultResolveDuplication generateDefaultResolveDuplication(XmlPullParser parser)
			throws PFSEngineException {
		final int LOG_ID = 0x2C0031;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		DefaultResolveDuplication retval = new DefaultResolveDuplication();

		retval.type = getAttributeResolveDuplicationType(parser);
		retval.merge = getAttributeBooleanValue(parser, null, "merge");
		retval.serverResolve = getAttributeBooleanValue(parser, null, "server-resolve");

		if (!isEndTag(parser, "default-resolve-duplication")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Knows only three spellings. bothwin, which the collision type accepts, maps to null here.
	 */
	private ResolveDuplicationType getAttributeResolveDuplicationType(XmlPullParser parser) {

		String type = parser.getAttributeValue(null, "type");
		if (type == null) {
			return null;
		}

		ResolveDuplicationType retval = null;

		if ("clientwin".equals(type)) {
			retval = ResolveDuplicationType.CLIENTWIN;
		} else if ("serverwin".equals(type)) {
			retval = ResolveDuplicationType.SERVERWIN;
		} else if ("serverstandby".equals(type)) {
			retval = ResolveDuplicationType.SERVERSTANDBY;
		}

		return retval;
	}

	/**
	 * Four arrangement kinds share one ArrangementBase list in document order, so a search
	 * followed by a get gives a two-element list with the search first. Failed arrangements are
	 * dropped; an unknown name returns null.
	 */
	private List<ArrangementBase> generateArrangements(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C003A;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<ArrangementBase> retval = new ArrayList<ArrangementBase>();

		int state = CONTINUE;
		while (state == CONTINUE) {

			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("arrangement-search".equals(tagName)) {
					ArrangementBase arr = generateArrangementSearch(parser);
					if (arr != null) {
						retval.add(arr);
					}
				} else if ("arrangement-auth".equals(tagName)) {
					ArrangementBase arr = generateArrangementAuth(parser);
					if (arr != null) {
						retval.add(arr);
					}
				} else if ("arrangement-get".equals(tagName)) {
					ArrangementBase arr = generateArrangementGet(parser);
					if (arr != null) {
						retval.add(arr);
					}
				} else if ("arrangement-put".equals(tagName)) {
					ArrangementBase arr = generateArrangementPut(parser);
					if (arr != null) {
						retval.add(arr);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arrangements".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id attribute, then five optional children in any order; a repeated child
	 * overwrites. A default branch fails on any event other than a start or end tag, as does a
	 * stray end tag or an unknown start tag.
	 */
	private ArrangementBase generateArrangementSearch(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C003B;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrangementSearch retval = new ArrangementSearch();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("transmission-policy".equals(tagName)) {
					retval.transmissionPolicy = generateTransmissionPolicy(parser);
				} else if ("retrieval-policy".equals(tagName)) {
					retval.retrievalPolicy = generateRetrievalPolicy(parser);
				} else if ("storeview-ref".equals(tagName)) {
					retval.storeViewRef = generateStoreViewRef(parser);
				} else if ("resolve-policy-idref".equals(tagName)) {
					retval.resolvePolicyIdRef = generateResolvePolicyIdRef(parser);
				} else if ("anchor-store-id-ref".equals(tagName)) {
					retval.anchorStoreIdRef = generateAnchorStoreIdRef(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arrangement-search".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected tags event: %s %d", tagName, type));
				}
				state = ERROR;
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element whose referenced id is carried in its id attribute.
	 */
	private AnchorStoreIdRef generateAnchorStoreIdRef(XmlPullParser parser) throws PFSEngineException {

		final int LOG_ID = 0x2C0075;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		AnchorStoreIdRef retval = new AnchorStoreIdRef();

		retval.id = parser.getAttributeValue(null, "id");

		if (!isEndTag(parser, "anchor-store-id-ref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads optional mode, level and recview-refs children. A start tag with another name falls
	 * through without changing the state, so the loop goes on from the next tag. Only a mismatched
	 * end tag makes it fail.
	 */
	private TransmissionPolicy generateTransmissionPolicy(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0050;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		TransmissionPolicy retval = new TransmissionPolicy();

		int state = CONTINUE;

		while (state == CONTINUE) {

			int type = nextTag(parser);
			String tagName = parser.getName();

			switch (type) {
			case XmlPullParser.START_TAG:
				if ("mode".equals(tagName)) {
					retval.mode = generateMode(parser);
				} else if ("level".equals(tagName)) {
					retval.level = generateLevel(parser);
				} else if ("recview-refs".equals(tagName)) {
					// recview-refs arrives as an ArrayList. A null list from a malformed block is
					// skipped, and the policy keeps any refs already added.
					ArrayList<RecViewRef> refs = generateRecViewRefs(parser);
					if (refs != null) {
						retval.recViewRefs.addAll(refs);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("transmission-policy".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Text element with an optional argument-idref attribute, which is read before nextText moves
	 * off the start tag. Empty text becomes null: <mode argument-idref="m"/> yields argumentIdRef
	 * m and text null, so callers see either real text or null.
	 */
	private Mode generateMode(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0052;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		Mode retval = new Mode();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "mode");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout and empty-text rule as mode: <level>2</level> gives text 2, and an empty level
	 * gives null.
	 */
	private Level generateLevel(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0053;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		Level retval = new Level();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "level");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as mode: an argument-idref attribute and text, with empty text stored as null.
	 */
	private ResolvePolicyIdRef generateResolvePolicyIdRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0056;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ResolvePolicyIdRef retval = new ResolvePolicyIdRef();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "resolve-policy-idref");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Empty element whose idref attribute names a store view.
	 */
	private StoreViewRef generateStoreViewRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C003D;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		StoreViewRef retval = new StoreViewRef();

		retval.idRef = parser.getAttributeValue(null, "idref");

		if (!isEndTag(parser, "storeview-ref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Strict layout: exactly one storeview-ref child, then the arrangement-auth end tag. A missing
	 * child leaves with -1; anything after the child leaves with -2 and logs the arrangement id.
	 */
	private ArrangementBase generateArrangementAuth(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C003E;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrangementAuth retval = new ArrangementAuth();

		retval.id = parser.getAttributeValue(null, "id");

		if (!isStartTag(parser, "storeview-ref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}
		// generateStoreViewRef expects to start on the storeview-ref start tag, which isStartTag
		// has just reached.
		retval.storeViewRef = generateStoreViewRef(parser);

		if (!isEndTag(parser, "arrangement-auth")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -2, retval.id);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Accepts retrieval-policy, storeview-ref and resolve-policy-idref in any order. As in the
	 * transmission-policy reader, other start tag names do not change the state.
	 */
	private ArrangementBase generateArrangementGet(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C003F;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrangementGet retval = new ArrangementGet();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("retrieval-policy".equals(tagName)) {
					retval.retrievalPolicy = generateRetrievalPolicy(parser);
				} else if ("storeview-ref".equals(tagName)) {
					retval.storeViewRef = generateStoreViewRef(parser);
				} else if ("resolve-policy-idref".equals(tagName)) {
					retval.resolvePolicyIdRef = generateResolvePolicyIdRef(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arrangement-get".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same as the arrangement-get reader, but takes a transmission-policy child in place of
	 * retrieval-policy.
	 */
	private ArrangementBase generateArrangementPut(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C005E;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrangementPut retval = new ArrangementPut();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("transmission-policy".equals(tagName)) {
					retval.transmissionPolicy = generateTransmissionPolicy(parser);
				} else if ("storeview-ref".equals(tagName)) {
					retval.storeViewRef = generateStoreViewRef(parser);
				} else if ("resolve-policy-idref".equals(tagName)) {
					retval.resolvePolicyIdRef = generateResolvePolicyIdRef(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arrangement-put".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Shares its child set and loop shape with the transmission-policy reader and fills the same
	 * three fields. Unknown start tags are passed over, and only a mismatched end tag returns
	 * null.
	 */
	private RetrievalPolicy generateRetrievalPolicy(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0051;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		RetrievalPolicy retval = new RetrievalPolicy();

		int state = CONTINUE;

		while (state == CONTINUE) {

			int type = nextTag(parser);

			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("mode".equals(tagName)) {
					retval.mode = generateMode(parser);
				} else if ("level".equals(tagName)) {
					retval.level = generateLevel(parser);
				} else if ("recview-refs".equals(tagName)) {
					ArrayList<RecViewRef> refs = generateRecViewRefs(parser);
					if (refs != null) {
						retval.recViewRefs.addAll(refs);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("retrieval-policy".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects syncmode entries until the syncmodes end tag. Failed modes are dropped, and an
	 * unexpected name returns null, which fails the document in generate.
	 */
	private List<SyncMode> generateSyncModes(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0032;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<SyncMode> retval = new ArrayList<SyncMode>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("syncmode".equals(tagName)) {
					SyncMode mode = generateSyncMode(parser);
					if (mode != null) {
						retval.add(mode);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("syncmodes".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id attribute, then arrangement-refs and arguments blocks, which append, and a
	 * tweakable-param-idref text child, which overwrites. Events other than tags fail through the
	 * default branch.
	 */
	private SyncMode generateSyncMode(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0033;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		SyncMode retval = new SyncMode();

		retval.id = parser.getAttributeValue(null, "id");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("arrangement-refs".equals(tagName)) {
					List<ArrangementRef> refs = generateArrangementRefs(parser);
					if (refs != null) {
						retval.arrangementRefs.addAll(refs);
					}
				} else if ("arguments".equals(tagName)) {
					List<Argument> args = generateArguments(parser);
					if (args != null) {
						retval.arguments.addAll(args);
					}
				} else if ("tweakable-param-idref".equals(tagName)) {
					retval.tweakableParamIdRef = generateTweakableParamIdRef(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("syncmode".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected tags event: %s %d", tagName, type));
				}
				state = ERROR;
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as mode: an argument-idref attribute and text, with empty text stored as null.
	 */
	private TweakableParamIdRef generateTweakableParamIdRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C005B;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		TweakableParamIdRef retval = new TweakableParamIdRef();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "tweakable-param-idref");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects arrangement-ref entries until the arrangement-refs end tag. Unknown names, stray
	 * end tags and non-tag events all fail the list.
	 */
	private List<ArrangementRef> generateArrangementRefs(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0057;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<ArrangementRef> retval = new ArrayList<ArrangementRef>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("arrangement-ref".equals(tagName)) {
					ArrangementRef ref = generateArrangementRef(parser);
					if (ref != null) {
						retval.add(ref);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arrangement-refs".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected tags event: %s %d", tagName, type));
				}
				state = ERROR;
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads name and idref, then allows one optional arguments block before the arrangement-ref
	 * end tag. When the first tag is not an arguments start tag, it is taken as the candidate end
	 * tag, so <arrangement-ref idref="a"/> goes straight to checkTag. A failing arguments block
	 * returns null at once.
	 */
	private ArrangementRef generateArrangementRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0034;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrangementRef retval = new ArrangementRef();

		retval.name = parser.getAttributeValue(null, "name");
		retval.idRef = parser.getAttributeValue(null, "idref");

		int type = nextTag(parser);
		String name = parser.getName();
		if (type == XmlPullParser.START_TAG && "arguments".equals(name)) {
			List<Argument> arguments = generateArguments(parser);
			if (arguments == null) {
				if (LogUtility.isLoggable()) {
					LogUtility.leave(LOG_ID, -1, name);
				}
				return null;
			}
			retval.arguments.addAll(arguments);

			// After the block the parser is on the arguments end tag, so one more nextTag is
			// needed to reach the candidate end of arrangement-ref.
			type = nextTag(parser);
			name = parser.getName();
		}
		if (!checkTag(type, name, XmlPullParser.END_TAG, "arrangement-ref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1, name);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Succeeds only when both the event type and the name match, and logs both pairs on a
	 * mismatch. Calling equals on expectedName keeps a null actualName from throwing.
	 */
	private boolean checkTag(int actualType, String actualName, int expectedType, String expectedName) {
		if ((actualType != expectedType) || !expectedName.equals(actualName)) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("not equal tag: actual:(%d %s) expected:(%d %s)", actualType,
						actualName, expectedType, expectedName));
			}
			return false;
		}
		return true;
	}

	/**
	 * Advances one tag and returns its name only when it is a start tag. For an end tag it logs a
	 * warning and returns null, but the tag is still consumed.
	 */
	private String nextStartTag(XmlPullParser parser) throws PFSEngineException {
		int type = nextTag(parser);
		String retval = parser.getName();
		if (type != XmlPullParser.START_TAG) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("is not start tag: %s %d", retval, type));
			}
			retval = null;
		}
		return retval;
	}

	/**
	 * Every start tag inside arguments goes to generateArgument, which decides by name whether it
	 * is a known argument kind. An unknown name, a stray end tag or any other event makes the
	 * whole list null. Unlike the other list readers, this one does not drop bad entries.
	 */
	private List<Argument> generateArguments(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0058;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<Argument> retval = new ArrayList<Argument>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				Argument argument = generateArgument(parser, tagName);
				if (argument != null) {
					retval.add(argument);
					state = CONTINUE;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("arguments".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			default:
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected tags type: %s, %d", tagName, type));
				}
				state = ERROR;
				break;
			}
		}

		// Instead of a separate negative leave code, the leave log records whether a list was
		// produced.
		if (state != FINISH) {
			retval = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0, Boolean.toString(retval != null));
		}
		return retval;
	}

	/**
	 * Reads the id and disabled attributes while the parser is still on the start tag. nextText
	 * then consumes the content and the end tag before the kind is chosen. So even an unknown tag
	 * name is fully consumed, and the null result only tells the caller to fail. Eleven tag names
	 * map to eleven Argument subclasses that share id, disabled and text.
	 */
	private Argument generateArgument(XmlPullParser parser, String tagName) throws PFSEngineException {
		final int LOG_ID = 0x2C0059;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		String id = parser.getAttributeValue(null, "id");
		Boolean disabled = getAttributeBooleanValue(parser, null, "disabled");
		// nextText needs the tag name it started from so it can compare the closing tag.
		String text = nextText(parser, tagName);

		Argument retval = null;
		if ("argument-luid".equals(tagName)) {
			retval = new ArgumentLuid();
		} else if ("argument-int".equals(tagName)) {
			retval = new ArgumentInt();
		} else if ("argument-float".equals(tagName)) {
			retval = new ArgumentFloat();
		} else if ("argument-bool".equals(tagName)) {
			retval = new ArgumentBool();
		} else if ("argument-string".equals(tagName)) {
			retval = new ArgumentString();
		} else if ("argument-stringarray".equals(tagName)) {
			retval = new ArgumentStringArray();
		} else if ("argument-datetime".equals(tagName)) {
			retval = new ArgumentDateTime();
		} else if ("argument-id".equals(tagName)) {
			retval = new ArgumentId();
		} else if ("argument-transmission-retrieval-mode".equals(tagName)) {
			retval = new ArgumentTransmissionRetrievalMode();
		} else if ("argument-transmission-retrieval-level".equals(tagName)) {
			retval = new ArgumentTransmissionRetrievalLevel();
		} else if ("argument-long".equals(tagName)) {
			retval = new ArgumentLong();
		} else {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected tags argument: %s", tagName));
			}
		}

		// Each kind gets the same three fields. For example, <argument-int id="n"
		// disabled="true">7</argument-int> yields an ArgumentInt with id n, disabled TRUE and text
		// 7, the text kept as a string.
		if (retval != null) {
			retval.id = id;
			retval.disabled = disabled;
			retval.text = text;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0, Boolean.toString(retval != null));
		}
		return retval;
	}

	/**
	 * Final check after the root loop: the loop must have ended in FINISH, and next must report
	 * END_DOCUMENT. It uses next because END_DOCUMENT is not a tag. Both failures leave with code
	 * -1, giving the state or the event type as detail.
	 */
	private boolean isGenerateSuccessfully(XmlPullParser parser, int state) throws PFSEngineException {
		final int LOG_ID = 0x2C0002;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1, Integer.toString(state));
			}
			return false;
		}

		int endEventType = next(parser);
		if (endEventType != XmlPullParser.END_DOCUMENT) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1, Integer.toString(endEventType));
			}
			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}

		return true;
	}

	/**
	 * Collects store-view entries until the store-views end tag. Failed views are dropped, and an
	 * unexpected name returns null, which fails the document in generate.
	 */
	private List<StoreView> generateStoreViews(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0041;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		List<StoreView> retval = new ArrayList<StoreView>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("store-view".equals(tagName)) {
					StoreView sv = generateStoreView(parser);
					if (sv != null) {
						retval.add(sv);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("store-views".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the id and datastore-idref attributes, then recview-refs, which append, and
	 * record-filter and sortlist-range, which overwrite, until the store-view end tag.
	 */
	private StoreView generateStoreView(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0042;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		StoreView retval = new StoreView();

		retval.id = parser.getAttributeValue(null, "id");
		retval.dataStoreIdRef = parser.getAttributeValue(null, "datastore-idref");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("recview-refs".equals(tagName)) {
					ArrayList<RecViewRef> refs = generateRecViewRefs(parser);
					if (refs != null) {
						retval.recViewRefs.addAll(refs);
					}
				} else if ("record-filter".equals(tagName)) {
					retval.recordFilter = generateRecordFilter(parser);
				} else if ("sortlist-range".equals(tagName)) {
					retval.sortListRange = generateSortListRange(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("store-view".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Collects recview-ref entries until the recview-refs end tag. A ref with the wrong layout is
	 * dropped; an unknown name or a stray end tag returns null.
	 */
	private ArrayList<RecViewRef> generateRecViewRefs(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C004F;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrayList<RecViewRef> retval = new ArrayList<RecViewRef>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("recview-ref".equals(tagName)) {
					RecViewRef r = generateRecViewRef(parser);
					if (r != null) {
						retval.add(r);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("recview-refs".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Strict order: the name attribute, then a datatype-idref child first, then the recview-ref
	 * end tag. Leave code -1 means the child was missing; -2 means extra content followed it.
	 */
	private RecViewRef generateRecViewRef(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0043;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		RecViewRef retval = new RecViewRef();

		retval.name = parser.getAttributeValue(null, "name");

		if (!isStartTag(parser, "datatype-idref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}
		retval.dataTypeIdRef = generateDataTypeIdRef(parser);

		if (!isEndTag(parser, "recview-ref")) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -2);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the name attribute and an eval-conditions-list child, which overwrites if repeated.
	 * Any other child or a stray end tag returns null.
	 */
	private RecordFilter generateRecordFilter(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0044;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		RecordFilter retval = new RecordFilter();

		retval.name = parser.getAttributeValue(null, "name");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("eval-conditions-list".equals(tagName)) {
					retval.evalConditionsList = generateEvalConditionsList(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("record-filter".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Builds a list of lists: each eval-conditions block becomes one inner ArrayList. Two blocks
	 * give an outer list of size two, each keeping its own conditions, and a block that fails is
	 * left out.
	 */
	private EvalConditionsList generateEvalConditionsList(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0060;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalConditionsList retval = new EvalConditionsList();

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("eval-conditions".equals(tagName)) {
					ArrayList<EvalCondition> evalConditions = generateEvalConditions(parser);
					if (evalConditions != null) {
						retval.list.add(evalConditions);
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("eval-conditions-list".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Reads the name attribute, then eval-conditions, sort-orders, max-records and pivot-offset
	 * children in any order until the sortlist-range end tag.
	 */
	private SortListRange generateSortListRange(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C004E;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		SortListRange retval = new SortListRange();

		retval.name = parser.getAttributeValue(null, "name");

		int state = CONTINUE;
		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("eval-conditions".equals(tagName)) {
					ArrayList<EvalCondition> conditions = generateEvalConditions(parser);
					if (conditions != null) {
						// The first eval-conditions block with content fills evalConditions, and
						// the next one fills evalConditions2; a third is parsed and dropped. An
						// empty block does not claim a slot, so if the first block is empty, the
						// second block lands in evalConditions.
						if (retval.evalConditions.isEmpty()) {
							retval.evalConditions.addAll(conditions);
						} else if (retval.evalConditions2.isEmpty()) {
							retval.evalConditions2.addAll(conditions);
						}
					}
				} else if ("sort-orders".equals(tagName)) {
					retval.sortOrders = generateSortOrders(parser);
				} else if ("max-records".equals(tagName)) {
					retval.maxRecords = generateMaxRecords(parser);
				} else if ("pivot-offset".equals(tagName)) {
					retval.pivotOffset = generatePivotOffset(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("sortlist-range".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Dispatches nine condition element names to their readers and adds each non-null result. An
	 * unknown name sets ERROR, and the loop stops without reading that element's content.
	 */
	private ArrayList<EvalCondition> generateEvalConditions(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0061;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		ArrayList<EvalCondition> retval = new ArrayList<EvalCondition>();

		int state = CONTINUE;

		while (state == CONTINUE) {
			int type = nextTag(parser);
			String tagName = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				EvalCondition v = null;
				if ("eval-property-string".equals(tagName)) {
					v = generateEvalPropertyString(parser);
				} else if ("eval-property-datetime".equals(tagName)) {
					v = generateEvalPropertyDateTime(parser);
				} else if ("eval-property-int".equals(tagName)) {
					v = generateEvalPropertyInt(parser);
				} else if ("eval-property-float".equals(tagName)) {
					v = generateEvalPropertyFloat(parser);
				} else if ("eval-property-bool".equals(tagName)) {
					v = generateEvalPropertyBool(parser);
				} else if ("eval-property-stringarray".equals(tagName)) {
					v = generateEvalPropertyStringArray(parser);
				} else if ("eval-property-filepath".equals(tagName)) {
					v = generateEvalPropertyFilePath(parser);
				} else if ("eval-size".equals(tagName)) {
					v = generateEvalSize(parser);
				} else if ("eval-property-long".equals(tagName)) {
					v = generateEvalPropertyLong(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}

				if (v != null) {
					retval.add(v);
				}

				break;
			case XmlPullParser.END_TAG:
				if ("eval-conditions".equals(tagName)) {
					state = FINISH;
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Creates the condition object and lets parseEvalCondition fill it, checking that it closes
	 * with eval-property-int. Returns null when that helper reports failure.
	 */
	private EvalCondition generateEvalPropertyInt(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0062;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyInt retval = new EvalPropertyInt();

		if (!parseEvalCondition(parser, "eval-property-int", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-float.
	 */
	private EvalCondition generateEvalPropertyFloat(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0063;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyFloat retval = new EvalPropertyFloat();

		if (!parseEvalCondition(parser, "eval-property-float", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-bool.
	 */
	private EvalCondition generateEvalPropertyBool(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0064;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyBool retval = new EvalPropertyBool();

		if (!parseEvalCondition(parser, "eval-property-bool", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-stringarray.
	 */
	private EvalCondition generateEvalPropertyStringArray(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0066;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyStringArray retval = new EvalPropertyStringArray();

		if (!parseEvalCondition(parser, "eval-property-stringarray", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-filepath.
	 */
	private EvalCondition generateEvalPropertyFilePath(XmlPullParser parser) throws PFSEngineException {

		final int LOG_ID = 0x2C0068;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyFilePath retval = new EvalPropertyFilePath();

		if (!parseEvalCondition(parser, "eval-property-filepath", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-size.
	 */
	private EvalCondition generateEvalSize(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0069;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalSize retval = new EvalSize();

		if (!parseEvalCondition(parser, "eval-size", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-string.
	 */
	private EvalCondition generateEvalPropertyString(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0065;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyString retval = new EvalPropertyString();

		if (!parseEvalCondition(parser, "eval-property-string", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-long.
	 */
	private EvalCondition generateEvalPropertyLong(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C006E;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyLong retval = new EvalPropertyLong();

		if (!parseEvalCondition(parser, "eval-property-long", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Fills the common EvalCondition fields: name, operator and argument-idref come from the start
	 * tag. The content is walked with next instead of nextTag because the condition's value is
	 * text that may sit beside a datatype-idref child. Succeeds only on reaching the expected end
	 * tag.
	 */
	private boolean parseEvalCondition(XmlPullParser parser, String endTag, EvalCondition retval)
			throws PFSEngineException {
		final int LOG_ID = 0x2C006A;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		retval.name = parser.getAttributeValue(null, "name");
		retval.operator = parser.getAttributeValue(null, "operator");
		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");

		int state = CONTINUE;
		while (state == CONTINUE) {
			// Each TEXT event overwrites text, so the last text run before a tag or the end wins.
			// For example, <eval-property-int name="n" operator="eq">5</eval-property-int> gives
			// text 5.
			final int type = next(parser);
			final String tagName = parser.getName();

			switch (type) {
			case XmlPullParser.START_TAG:
				if ("datatype-idref".equals(tagName)) {
					retval.dataTypeIdRef = generateDataTypeIdRef(parser);
				} else {
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
					}
					state = ERROR;
				}
				break;
			case XmlPullParser.END_TAG: {
				state = checkEndTag(endTag, tagName);
				break;
			}
			case XmlPullParser.TEXT:
				retval.text = parser.getText();
				break;
			// END_DOCUMENT arrives here and ends the loop with ERROR, so running out of input
			// cannot keep the loop reading.
			default: {
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", String.format("unexpected tags type: %d", type));
				}
				state = ERROR;
				break;
			}
			}
		}

		if (state != FINISH) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return false;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return true;
	}

	/**
	 * Turns an end-tag name into the next loop state: FINISH when it matches the expected name,
	 * ERROR with a warning otherwise.
	 */
	private int checkEndTag(final String expectedEndTag, final String tagName) {
		final int retval;
		if (expectedEndTag.equals(tagName)) {
			retval = FINISH;
		} else {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unexpected tags name: %s", tagName));
			}
			retval = ERROR;
		}
		return retval;
	}

	/**
	 * Same wrapper as the int condition, closing with eval-property-datetime.
	 */
	private EvalCondition generateEvalPropertyDateTime(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C0067;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		EvalPropertyDateTime retval = new EvalPropertyDateTime();

		if (!parseEvalCondition(parser, "eval-property-datetime", retval)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(LOG_ID, -1);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Text element with an optional argument-idref attribute. Empty text becomes null, and any
	 * other text is kept unparsed.
	 */
	private SortOrders generateSortOrders(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C006B;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		SortOrders retval = new SortOrders();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "sort-orders");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * The text stays a string, so 50 is stored as "50" with no number check here. An empty element
	 * gives null.
	 */
	private MaxRecords generateMaxRecords(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C006C;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		MaxRecords retval = new MaxRecords();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "max-records");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}

	/**
	 * Same layout as max-records: an argument-idref attribute plus raw text, with empty text
	 * stored as null.
	 */
	private PivotOffset generatePivotOffset(XmlPullParser parser) throws PFSEngineException {
		final int LOG_ID = 0x2C005F;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(LOG_ID);
		}

		PivotOffset retval = new PivotOffset();

		retval.argumentIdRef = parser.getAttributeValue(null, "argument-idref");
		retval.text = nextText(parser, "pivot-offset");
		if ((retval.text != null) && (retval.text.length() == 0)) {
			retval.text = null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(LOG_ID, 0);
		}
		return retval;
	}
}
