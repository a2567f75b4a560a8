package pfsengine;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.IQueueListener;
import com.teltaria.android.andred.jni.data.AllocateRecordRequest;
import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.CloseReqmsgReport;
import com.teltaria.android.andred.jni.data.CloseRespmsgReport;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.EndSessionReport;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyRange;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.NextNonceId;
import com.teltaria.android.andred.jni.data.OpenReqmsgReport;
import com.teltaria.android.andred.jni.data.OpenRespmsgReport;
import com.teltaria.android.andred.jni.data.PauseSessionReport;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RemoveRecordRequest;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.ReqcmdCount;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionRequest;
import com.teltaria.android.andred.jni.data.ResolveCollisionResponse;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationRequest;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.RespcmdCount;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.data.SentRecords;
import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.data.TweakableFeature;
import com.teltaria.android.andred.jni.data.WriteRecbodyRequest;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrRequest;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.data.arrangement.Arrangement;
import com.teltaria.android.andred.jni.data.arrangement.GetArrangement;
import com.teltaria.android.andred.jni.data.arrangement.PutArrangement;
import com.teltaria.android.andred.jni.data.arrangement.SearchArrangement;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementProgressState;
import com.teltaria.android.andred.jni.enums.CollisionReason;
import com.teltaria.android.andred.jni.enums.PauseReason;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.ProtocolResult;
import com.teltaria.android.andred.jni.enums.RecordState;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.RejectedReason;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SearchDirection;
import com.teltaria.android.andred.jni.enums.SessionResult;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.andred.jni.enums.TransportResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pfsengine.ChangeLog.Rec;

/**
 * Stand-in engine: one sync session. It runs as the native engine does, on the engine thread:
 * each driveWrench runs the queued steps until one calls a provider and waits for its
 * acknowledgement, which arrives later as a separate call and queues the next step.
 *
 * A round sends the local changes that the arrangements select (with the bodies read through
 * readRecbody), then asks for the server's changes since each arrangement's anchor, writes them
 * through allocateRecords / writeRechdr / writeRecbody / removeRecords, settles conflicts through
 * resolveCollision and resolveDuplication, and closes the response with the new anchors. Rounds
 * repeat while a conflict left something to send.
 */
final class Session {

    static final String CONTENT_TYPE = "application/json";
    static final int CHUNK = 64 * 1024;
    static final int MAX_ROUNDS = 4;

    interface Ack {
        void on(Object response) throws JSONException;
    }

    interface Step {
        void run() throws JSONException;
    }

    private final Engine e;
    private final SyncParam param;
    private final SyncProfile profile;
    private final int storeId;
    private int state = SessionState.RUNNING;

    private final Deque<Step> steps = new ArrayDeque<Step>();
    private int waiting;
    private Ack onAck;
    private int nextToken = 1;
    /** The luid whose header write the SDK pended until finishedWriteRechdrs. */
    private String pendedHeader;

    private int round;
    private boolean again;
    /** The server refused a change: the session ends with an error once the response is in. */
    private boolean rejected;
    private final ReqcmdCount reqCount = new ReqcmdCount();
    private final RespcmdCount respCount = new RespcmdCount();
    private int totalReq;
    private int totalResp;
    private boolean anythingSynced;
    private int stage;
    private int stepMax = 1;
    private int stepCount;

    /** This round's uploads: luid to body (null for header only), and what was sent. */
    private final Map<String, byte[]> outgoing = new LinkedHashMap<String, byte[]>();
    private final List<Luid> uploaded = new ArrayList<Luid>();
    /** Server records already settled this round. */
    private final Set<String> handled = new HashSet<String>();
    private SyncAnchor[] anchors;
    private int msgId;

    private Session(Engine e, SyncParam param, SyncProfile profile) {
        this.e = e;
        this.param = param;
        this.profile = profile;
        this.storeId = profile.storeId;
    }

    private static Result result(int value) {
        return new Result(value);
    }

    /** Asks the SDK for a driveWrench, as the engine does whenever work arrives outside one. */
    private static void queue(Engine e) {
        IQueueListener q = e.app.getQueueListener();
        q.catchBeginQueuing();
        q.catchEndQueuing();
    }

    private RequestToken token(Ack ack) {
        RequestToken token = new RequestToken();
        token.value = nextToken++;
        waiting = token.value;
        onAck = ack;
        return token;
    }

    interface Call {
        Result run();
    }

    /**
     * Makes a provider call that acknowledges later. When it refuses (or throws) and nothing is
     * acknowledged, the wait ends and fallback runs instead.
     */
    private void call(Call call, Step fallback) {
        Result r;
        try {
            r = call.run();
        } catch (RuntimeException x) {
            System.err.println("pfsengine: provider call failed: " + x);
            r = result(Result.NG);
        }
        if (r != null && r.value != Result.OK && waiting != 0) {
            waiting = 0;
            onAck = null;
            steps.addFirst(fallback);
        }
    }

    // ---- the controller's calls

    static Result start(Engine e, SyncParam param, SyncProfile[] profiles) {
        synchronized (e) {
            if (e.session != null) {
                return result(e.session.state == SessionState.PAUSED ? Result.SESSION_PAUSED : Result.SESSION_RUNNING);
            }
            if (param == null || profiles == null || profiles.length == 0 || !e.isStore(profiles[0].storeId)) {
                return result(Result.INVARGS);
            }
            final Session s = new Session(e, param, profiles[0]);
            s.anchors = new SyncAnchor[profiles[0].arrangements == null ? 0 : profiles[0].arrangements.length];
            e.session = s;
            s.steps.add(s::beginRound);
            queue(e);
            return result(Result.OK);
        }
    }

    static Result stop(Engine e, StopType type) {
        synchronized (e) {
            final Session s = e.session;
            if (s == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            final int how = type != null && type.value == StopType.FORCIBLE
                    ? SessionResult.STOPPED_FORCIBLY : SessionResult.STOPPED_NORMALLY;
            s.steps.clear();
            s.waiting = 0;
            s.onAck = null;
            s.state = SessionState.RUNNING;
            s.steps.add(() -> s.end(how, ProtocolResult.OK, TransportResult.NONE));
            queue(e);
            return result(Result.OK);
        }
    }

    static Result pause(Engine e, PauseType type) {
        Session s;
        synchronized (e) {
            s = e.session;
            if (s == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            if (s.state == SessionState.PAUSED) {
                return result(Result.SESSION_PAUSED);
            }
            s.state = SessionState.PAUSED;
        }
        PauseSessionReport report = new PauseSessionReport();
        report.pauseReason = new PauseReason();
        report.pauseReason.value = type != null && type.value == PauseType.FORCIBLE
                ? PauseReason.FORCIBLY : PauseReason.NORMALLY;
        e.app.getSessionListener().catchPauseSession(report);
        return result(Result.OK);
    }

    static Result resume(Engine e) {
        synchronized (e) {
            Session s = e.session;
            if (s == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            if (s.state == SessionState.RUNNING) {
                return result(Result.SESSION_RUNNING);
            }
            s.state = SessionState.RUNNING;
            queue(e);
            return result(Result.OK);
        }
    }

    static Result check(Engine e, SessionState out) {
        synchronized (e) {
            out.value = e.session == null ? SessionState.NOTFOUND : e.session.state;
            return result(Result.OK);
        }
    }

    /** Stages: send, receive, write; the steps of a stage are its records. */
    static Result progress(Engine e, SessionProgress out) {
        synchronized (e) {
            Session s = e.session;
            if (s == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            out.stageMax = 3;
            out.stageCount = Math.min(s.stage, 2);
            out.stepMax = Math.max(1, s.stepMax);
            out.stepCount = Math.min(s.stepCount, out.stepMax);
            return result(Result.OK);
        }
    }

    static Result drive(Engine e) {
        synchronized (e) {
            Session s = e.session;
            if (s != null) {
                s.inDrive = true;
            }
            try {
                while (s != null && e.session == s && s.state == SessionState.RUNNING && s.waiting == 0
                        && !s.steps.isEmpty()) {
                    s.steps.poll().run();
                }
            } catch (JSONException | RuntimeException x) {
                x.printStackTrace();
                if (e.session == s) {
                    s.fail(Result.NG);
                }
            } finally {
                if (s != null) {
                    s.inDrive = false;
                }
            }
            return result(Result.OK);
        }
    }

    static Result ack(Engine e, RequestToken token, final Object response) {
        synchronized (e) {
            final Session s = e.session;
            if (s == null || token == null || token.value != s.waiting || s.onAck == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            if (s.state == SessionState.PAUSED) {
                return result(Result.SESSION_PAUSED);
            }
            final Ack handler = s.onAck;
            s.waiting = 0;
            s.onAck = null;
            s.steps.addFirst(() -> handler.on(response));
            queue(e);
            return result(Result.OK);
        }
    }

    static Result finishedWriteRechdrs(Engine e, int storeId, Luid[] luids, boolean[] omitRecbody, boolean[] success) {
        synchronized (e) {
            Session s = e.session;
            if (s == null || s.pendedHeader == null || luids == null) {
                return result(Result.SESSION_NOTFOUND);
            }
            for (int i = 0; i < luids.length; i++) {
                if (luids[i] != null && s.pendedHeader.equals(luids[i].recordId) && s.onAck != null) {
                    WriteRechdrResponse r = new WriteRechdrResponse();
                    r.result = result(success != null && success[i] ? Result.OK : Result.NG);
                    r.omitRecbody = omitRecbody != null && omitRecbody[i];
                    Ack handler = s.onAck;
                    s.pendedHeader = null;
                    s.waiting = 0;
                    s.onAck = null;
                    s.steps.addFirst(() -> handler.on(r));
                    if (!s.inDrive) {
                        queue(e);
                    }
                }
            }
            return result(Result.OK);
        }
    }

    private boolean inDrive;

    // ---- a round: what to send

    private DataTypeInfo type(Rec rec) {
        return e.dataTypes[rec.dataTypeId];
    }

    private static boolean withBody(ArrangementMode mode) {
        return mode != null && (mode.value == ArrangementMode.MINIMAL || mode.value == ArrangementMode.MAXIMAL);
    }

    private void beginRound() throws JSONException {
        e.log.store(storeId).values().removeIf(rec -> rec.state == RecordState.OBSOLETED);
        round++;
        again = false;
        stage = 0;
        outgoing.clear();
        uploaded.clear();
        handled.clear();
        Map<String, Boolean> send = new LinkedHashMap<String, Boolean>();
        for (Arrangement a : profile.arrangements) {
            if (a instanceof SearchArrangement) {
                SearchArrangement sa = (SearchArrangement) a;
                if (sa.transmissionMode == null || sa.direction == null
                        || sa.direction.value == SearchDirection.ONEWAY_FROM_SERVER) {
                    continue;
                }
                for (Rec rec : e.log.store(storeId).values()) {
                    if (Engine.isLocalChange(rec.state) && e.matches(rec, sa.propertyFilter)) {
                        send.put(rec.luid, Boolean.TRUE.equals(send.get(rec.luid)) || withBody(sa.transmissionMode));
                    }
                }
            } else if (a instanceof PutArrangement) {
                PutArrangement pa = (PutArrangement) a;
                Rec rec = pa.luid == null ? null : e.log.store(storeId).get(pa.luid.recordId);
                if (rec != null && Engine.isLocalChange(rec.state)) {
                    send.put(rec.luid, withBody(pa.transmissionMode));
                }
            }
        }
        stepMax = send.size();
        stepCount = 0;
        e.app.getSessionListener().notifyUploadCandidates(storeId, luids(send.keySet()));
        OpenReqmsgReport open = new OpenReqmsgReport();
        open.mayAllocateRecord = true;
        e.app.getSessionListener().catchOpenReqmsg(new OpenReqmsgReport[] { open },
                param.defaultTweakableParam, new TweakableFeature[0]);
        for (Map.Entry<String, Boolean> entry : send.entrySet()) {
            Rec rec = e.log.store(storeId).get(entry.getKey());
            boolean body = entry.getValue() && rec.state != RecordState.CLIENT_DELETE_WAITING && rec.remainderUpdated;
            outgoing.put(rec.luid, null);
            if (body) {
                final String luid = rec.luid;
                steps.add(() -> readBody(luid, new ByteArrayOutputStream()));
            }
        }
        steps.add(this::sendRequest);
    }

    private static Luid[] luids(Iterable<String> ids) {
        List<Luid> list = new ArrayList<Luid>();
        for (String id : ids) {
            list.add(new Luid(id));
        }
        return list.toArray(new Luid[0]);
    }

    private void readBody(final String luid, final ByteArrayOutputStream body) {
        Rec rec = e.log.store(storeId).get(luid);
        if (rec == null) {
            outgoing.remove(luid);
            return;
        }
        ReadRecbodyRequest request = new ReadRecbodyRequest();
        request.storeId = storeId;
        request.luid = new Luid(luid);
        request.dataTypeId = rec.dataTypeId;
        request.propertyValueIndex = indexes(type(rec));
        request.dataStartOffset = body.size();
        request.dataMaxLength = CHUNK;
        RequestToken token = token(response -> {
            ReadRecbodyResponse r = (ReadRecbodyResponse) response;
            if (r.result == null || r.result.value != Result.OK) {
                // The file can't be read: the record waits for a later session.
                outgoing.remove(luid);
                return;
            }
            if (r.dataBuf != null && r.dataBuf.value != null) {
                body.write(r.dataBuf.value, 0, r.dataBuf.value.length);
            }
            if (r.isLastChunk) {
                outgoing.put(luid, body.toByteArray());
            } else {
                steps.addFirst(() -> readBody(luid, body));
            }
        });
        call(() -> e.app.getRecordIOProvider().readRecbody(token, request), () -> outgoing.remove(luid));
    }

    private static int[] indexes(DataTypeInfo type) {
        int[] all = new int[type.propertyDescs.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private void sendRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("user", param.authUsername);
        request.put("password", param.authPassword);
        request.put("device", e.log.deviceId);
        request.put("store", e.datastores[storeId].serverStorePath);
        JSONArray changes = new JSONArray();
        for (Map.Entry<String, byte[]> out : outgoing.entrySet()) {
            Rec rec = e.log.store(storeId).get(out.getKey());
            JSONObject change = new JSONObject();
            change.put("luid", rec.luid);
            change.put("id", rec.serverId == null ? JSONObject.NULL : rec.serverId);
            change.put("base", rec.serverVersion);
            change.put("force", rec.force);
            change.put("type", type(rec).contentTypeName);
            if (rec.state == RecordState.CLIENT_DELETE_WAITING) {
                change.put("op", "delete");
                reqCount.sendDelete++;
            } else {
                change.put("op", rec.serverId == null ? "add" : "replace");
                change.put("props", Wire.props(type(rec), rec.values));
                if (out.getValue() != null) {
                    change.put("body", Wire.encode(out.getValue()));
                }
                if (rec.serverId == null) {
                    reqCount.sendAdd++;
                    rec.state = RecordState.CLIENT_ADD_ONGOING;
                } else {
                    reqCount.sendReplace++;
                    rec.state = RecordState.CLIENT_REPLACE_ONGOING;
                }
            }
            changes.put(change);
        }
        request.put("changes", changes);
        JSONArray retrieve = new JSONArray();
        for (int i = 0; i < profile.arrangements.length; i++) {
            Arrangement a = profile.arrangements[i];
            JSONObject r = new JSONObject();
            r.put("ref", i);
            if (a instanceof SearchArrangement) {
                SearchArrangement sa = (SearchArrangement) a;
                if (sa.retrievalMode == null || sa.direction == null
                        || sa.direction.value == SearchDirection.ONEWAY_FROM_CLIENT) {
                    continue;
                }
                r.put("anchor", sa.anchor == null || sa.anchor.baseRetrievalCondition == null
                        ? JSONObject.NULL : sa.anchor.baseRetrievalCondition);
                r.put("bodies", withBody(sa.retrievalMode));
                if (withBody(sa.retrievalMode)) {
                    JSONArray missing = new JSONArray();
                    for (Rec rec : e.log.store(storeId).values()) {
                        if (rec.serverId != null && (rec.state == RecordState.RECHDR_COMPLETED
                                || rec.state == RecordState.SKELETONIZED) && e.matches(rec, sa.propertyFilter)) {
                            missing.put(rec.serverId);
                        }
                    }
                    r.put("missing", missing);
                }
            } else if (a instanceof GetArrangement) {
                GetArrangement ga = (GetArrangement) a;
                Rec rec = ga.luid == null ? null : e.log.store(storeId).get(ga.luid.recordId);
                if (rec == null || rec.serverId == null) {
                    continue;
                }
                r.put("id", rec.serverId);
                r.put("bodies", withBody(ga.retrievalMode));
            } else {
                continue;
            }
            retrieve.put(r);
        }
        request.put("retrieve", retrieve);
        e.changed();

        CloseReqmsgReport close = new CloseReqmsgReport();
        close.arrangementProgressStates = states(ArrangementProgressState.ONGOING);
        close.reqcmdCount = reqCount;
        e.app.getSessionListener().catchCloseReqmsg(new CloseReqmsgReport[] { close });

        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        totalReq += body.length;
        ReqmsgMetadata meta = new ReqmsgMetadata();
        meta.msgId = ++msgId;
        meta.authUsername = param.authUsername;
        meta.authPassword = param.authPassword;
        meta.contentType = CONTENT_TYPE;
        stage = 1;
        RequestToken token = token(this::onSent);
        call(() -> e.app.getTransportProvider().sendReqmsg(token, param.url, meta, new IDataBuffer(body)),
                () -> fail(Result.NG));
    }

    private ArrangementProgressState[] states(int value) {
        ArrangementProgressState[] states = new ArrangementProgressState[profile.arrangements.length];
        for (int i = 0; i < states.length; i++) {
            states[i] = new ArrangementProgressState();
            states[i].value = value;
        }
        return states;
    }

    private void onSent(Object response) {
        Object[] ack = (Object[]) response;
        TransportResult result = (TransportResult) ack[0];
        if (result == null || result.value != TransportResult.OK) {
            end(SessionResult.FAILED_TRANSPORTERROR, ProtocolResult.OK,
                    result == null ? TransportResult.NG : result.value);
            return;
        }
        RequestToken token = token(this::onReceived);
        call(() -> e.app.getTransportProvider().receiveRespmsg(token, (RespmsgToken) ack[1]), () -> fail(Result.NG));
    }

    // ---- a round: what came back

    private void onReceived(Object response) throws JSONException {
        IDataBuffer buf = (IDataBuffer) ((Object[]) response)[1];
        if (buf == null || buf.value == null) {
            end(SessionResult.FAILED_TRANSPORTERROR, ProtocolResult.OK, TransportResult.NG);
            return;
        }
        totalResp += buf.value.length;
        JSONObject reply = new JSONObject(new String(buf.value, StandardCharsets.UTF_8));
        if (!"ok".equals(reply.optString("status"))) {
            end(SessionResult.FAILED_PROTOCOLERROR, "unauthorized".equals(reply.optString("status"))
                    ? ProtocolResult.AUTHFAILED : ProtocolResult.UNEXPECTEDSTATE, TransportResult.OK);
            return;
        }
        stage = 2;
        JSONArray records = new JSONArray();
        JSONArray retrieved = reply.optJSONArray("retrieved");
        for (int i = 0; retrieved != null && i < retrieved.length(); i++) {
            JSONObject r = retrieved.getJSONObject(i);
            JSONArray list = r.getJSONArray("records");
            int ref = r.getInt("ref");
            for (int j = 0; j < list.length(); j++) {
                // A record asked for by a get arrangement is written even when this device has it.
                records.put(list.getJSONObject(j).put("asked", profile.arrangements[ref] instanceof GetArrangement));
            }
            if (r.has("anchor") && profile.arrangements[ref] instanceof SearchArrangement) {
                SyncAnchor anchor = new SyncAnchor();
                anchor.baseRetrievalCondition = r.getString("anchor");
                anchor.sortListRange = new IndexedPropertyRange[0];
                anchors[ref] = anchor;
            }
        }
        OpenRespmsgReport open = new OpenRespmsgReport();
        open.storeId = storeId;
        open.totalObjCount = records.length();
        open.totalObjSize = reply.optLong("usedSpace");
        e.app.getSessionListener().catchOpenRespmsg(new OpenRespmsgReport[] { open });

        JSONArray results = reply.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            applyResult(results.getJSONObject(i));
        }
        e.changed();
        stepMax = records.length();
        stepCount = 0;
        for (int i = 0; i < records.length(); i++) {
            final JSONObject record = records.getJSONObject(i);
            steps.add(() -> applyServerRecord(record));
        }
        steps.add(this::closeResponse);
    }

    private void applyResult(JSONObject result) throws JSONException {
        Rec rec = e.log.store(storeId).get(result.getString("luid"));
        if (rec == null) {
            return;
        }
        String status = result.getString("status");
        if ("ok".equals(status)) {
            uploaded.add(new Luid(rec.luid));
            anythingSynced = true;
            rec.force = false;
            if (rec.state == RecordState.CLIENT_DELETE_WAITING) {
                respCount.completedSendDelete++;
                e.log.store(storeId).remove(rec.luid);
                return;
            }
            if (rec.state == RecordState.CLIENT_ADD_ONGOING) {
                respCount.completedSendAdd++;
            } else {
                respCount.completedSendReplace++;
            }
            rec.serverId = result.getString("id");
            rec.serverUri = result.getString("uri");
            rec.serverVersion = result.getLong("version");
            rec.changed.clear();
            if (outgoing.get(rec.luid) != null) {
                rec.remainderUpdated = false;
            }
            rec.state = rec.remainderUpdated ? RecordState.RECHDR_COMPLETED : RecordState.COMPLETED;
        } else if ("rejected".equals(status)) {
            // Refused by the server (e.g. over quota): the change waits, and the app is told.
            rec.state = rec.state == RecordState.CLIENT_ADD_ONGOING
                    ? RecordState.CLIENT_ADD_WAITING : RecordState.CLIENT_REPLACE_WAITING;
            RejectedReason reason = new RejectedReason();
            reason.value = result.getInt("reason");
            RecordState state = new RecordState();
            state.value = rec.state;
            e.app.getRecordIOProvider().catchRejectedRecord(storeId, new Luid(rec.luid), reason, state);
            rejected = true;
        } else if ("collision".equals(status)) {
            // The server's copy comes in the record, and is settled with the app below.
            if (rec.state == RecordState.CLIENT_DELETE_WAITING) {
                respCount.collidedSendDelete++;
            } else {
                respCount.collidedSendReplace++;
                rec.state = rec.state == RecordState.CLIENT_ADD_ONGOING
                        ? RecordState.CLIENT_ADD_WAITING : RecordState.CLIENT_REPLACE_WAITING;
            }
            final JSONObject record = result.getJSONObject("record");
            steps.add(() -> applyServerRecord(record));
        }
    }

    private void closeResponse() {
        CloseRespmsgReport close = new CloseRespmsgReport();
        close.arrangementProgressStates = states(ArrangementProgressState.DONE);
        close.respcmdCount = respCount;
        close.nonceId = new NextNonceId();
        close.nonceId.value = round;
        SentRecords sent = new SentRecords();
        sent.storeId = storeId;
        sent.luids = uploaded.toArray(new Luid[0]);
        close.sentRecords = new SentRecords[] { sent };
        close.anchors = anchors.clone();
        e.changed();
        e.app.getSessionListener().catchCloseRespmsg(new CloseRespmsgReport[] { close });
        if (rejected) {
            steps.add(() -> fail(Result.RESOURCE));
        } else if (again && round < MAX_ROUNDS && e.session == this) {
            steps.add(this::beginRound);
        } else {
            steps.add(() -> end(SessionResult.DONE, ProtocolResult.OK,
                    anythingSynced ? TransportResult.OK : TransportResult.NONE));
        }
    }

    // ---- server records

    /** The values of the merge-key properties, in property order. */
    private PropertyValue[] mergeKey(DataTypeInfo type, IndexedPropertyValue[] values) {
        List<PropertyValue> key = new ArrayList<PropertyValue>();
        for (int i = 0; i < type.propertyDescs.length; i++) {
            PropertyAttribute attribute = type.propertyDescs[i].attribute;
            if (attribute != null && attribute.value == PropertyAttribute.MERGE_SORT_FILTER_KEY) {
                for (IndexedPropertyValue v : values) {
                    if (v.index == i) {
                        key.add(v.value);
                    }
                }
            }
        }
        return key.toArray(new PropertyValue[0]);
    }

    private AllocateRecordRequest allocation(int dataTypeId, JSONObject record, Luid luid) throws JSONException {
        AllocateRecordRequest request = new AllocateRecordRequest();
        request.storeId = storeId;
        request.dataTypeId = dataTypeId;
        request.luid = luid;
        request.estimatedSize = record.optInt("size");
        request.mergeKeyValues = record.optBoolean("deleted") ? new PropertyValue[0]
                : mergeKey(e.dataTypes[dataTypeId], Wire.values(e.dataTypes[dataTypeId], record.getJSONObject("props")));
        return request;
    }

    private void applyServerRecord(final JSONObject record) throws JSONException {
        stepCount++;
        final String id = record.getString("id");
        final long version = record.getLong("version");
        if (!handled.add(id)) {
            return;
        }
        final Rec known = e.log.byServerId(storeId, id);
        boolean deleted = record.optBoolean("deleted");
        if (deleted) {
            if (known == null) {
                return;
            }
            if (known.state == RecordState.CLIENT_DELETE_WAITING) {
                e.log.store(storeId).remove(known.luid);
                e.changed();
            } else if (Engine.isLocalChange(known.state) || known.state == RecordState.CLIENT_ADD_ONGOING
                    || known.state == RecordState.CLIENT_REPLACE_ONGOING) {
                collide(known, record, CollisionReason.BY_DELETE);
            } else {
                remove(known);
            }
            return;
        }
        final int dataTypeId = Wire.dataType(e.dataTypes, record.getString("type"));
        if (dataTypeId < 0) {
            return;
        }
        boolean hasBody = record.has("body");
        if (known != null) {
            boolean needsBody = hasBody && (known.state == RecordState.RECHDR_COMPLETED
                    || known.state == RecordState.SKELETONIZED);
            if (known.serverVersion >= version && !needsBody && !record.optBoolean("asked")) {
                return;
            }
            if (known.state == RecordState.COLLISION) {
                return;
            }
            if (Engine.isLocalChange(known.state)) {
                collide(known, record, known.state == RecordState.CLIENT_DELETE_WAITING
                        ? CollisionReason.BY_REPLACE_AND_DELETE : CollisionReason.BY_REPLACE);
                return;
            }
            write(known.luid, record, known.serverVersion >= version ? RecordState.SERVER_REPLACE_RECBODY_ONGOING
                    : RecordState.SERVER_REPLACE_RECHDR_ONGOING);
            return;
        }
        AllocateRecordRequest request = allocation(dataTypeId, record, null);
        RequestToken token = token(response -> {
            AllocateRecordResponse[] responses = (AllocateRecordResponse[]) response;
            AllocateRecordResponse r = responses == null || responses.length == 0 ? null : responses[0];
            if (r == null || r.result == null) {
                return;
            }
            if (r.result.value == Result.OK && r.luid != null) {
                respCount.receivedAdd++;
                write(r.luid.recordId, record, RecordState.SERVER_ADD_RECHDR_ONGOING);
            } else if (r.result.value == Result.DETECT_DUPLICATION && r.luid != null) {
                duplicate(r.luid, record, dataTypeId);
            }
        });
        call(() -> e.app.getRecordIOProvider().allocateRecords(token, new AllocateRecordRequest[] { request }), () -> { });
    }

    /** Writes the server's record into the app record luid: header, then body chunks. */
    private void write(final String luid, final JSONObject record, int ongoing) throws JSONException {
        final int dataTypeId = Wire.dataType(e.dataTypes, record.getString("type"));
        final IndexedPropertyValue[] values = Wire.values(e.dataTypes[dataTypeId], record.getJSONObject("props"));
        final byte[] body = Wire.body(record);
        Rec rec = e.log.store(storeId).get(luid);
        if (rec == null) {
            rec = new Rec();
            rec.luid = luid;
            rec.dataTypeId = dataTypeId;
            e.log.store(storeId).put(luid, rec);
        }
        rec.serverId = record.getString("id");
        rec.serverUri = record.getString("uri");
        rec.state = ongoing;
        e.changed();
        WriteRechdrRequest request = new WriteRechdrRequest();
        request.storeId = storeId;
        request.dataTypeId = dataTypeId;
        request.luid = new Luid(luid);
        request.isRecbodyOmitted = body == null;
        request.summaryPropertyValues = values;
        RequestToken token = token(response -> {
            WriteRechdrResponse r = (WriteRechdrResponse) response;
            if (r.result != null && r.result.value == Result.PENDED_WRITE_RECHDR) {
                // The SDK finishes the header later, through finishedWriteRechdrs.
                pendedHeader = luid;
                token(onAckOf(luid, record, values, body));
                return;
            }
            onAckOf(luid, record, values, body).on(r);
        });
        call(() -> e.app.getRecordIOProvider().writeRechdr(token, request), () -> written(luid, record, values, false, false));
    }

    private Ack onAckOf(final String luid, final JSONObject record, final IndexedPropertyValue[] values,
            final byte[] body) {
        return response -> {
            WriteRechdrResponse r = (WriteRechdrResponse) response;
            boolean ok = r.result != null && r.result.value == Result.OK;
            if (ok && body != null && !r.omitRecbody) {
                writeBody(luid, record, values, body, 0);
            } else {
                written(luid, record, values, ok, false);
            }
        };
    }

    private void writeBody(final String luid, final JSONObject record, final IndexedPropertyValue[] values,
            final byte[] body, final int chunk) throws JSONException {
        int from = chunk * CHUNK;
        int to = Math.min(body.length, from + CHUNK);
        final boolean last = to >= body.length;
        WriteRecbodyRequest request = new WriteRecbodyRequest();
        request.storeId = storeId;
        request.dataTypeId = Wire.dataType(e.dataTypes, record.getString("type"));
        request.luid = new Luid(luid);
        request.isLastChunk = last;
        request.dataBuf = new IDataBuffer(Arrays.copyOfRange(body, from, to));
        request.chunkIndex = chunk;
        request.recpatchType = new RecpatchType(RecpatchType.NONE);
        RequestToken token = token(response -> {
            WriteRecbodyResponse r = (WriteRecbodyResponse) response;
            boolean ok = r.result != null && r.result.value == Result.OK;
            if (ok && !last) {
                writeBody(luid, record, values, body, chunk + 1);
            } else {
                written(luid, record, values, ok, ok);
            }
        });
        call(() -> e.app.getRecordIOProvider().writeRecbody(token, request), () -> written(luid, record, values, false, false));
    }

    /** The record now holds the server's version; complete says whether its body came too. */
    private void written(String luid, JSONObject record, IndexedPropertyValue[] values, boolean ok, boolean complete)
            throws JSONException {
        Rec rec = e.log.store(storeId).get(luid);
        if (rec == null) {
            return;
        }
        if (!ok) {
            rec.state = rec.serverVersion > 0 ? RecordState.COMPLETED : RecordState.BAD_RECORD;
            e.changed();
            return;
        }
        boolean replaced = rec.serverVersion > 0;
        Engine.putValues(rec, values, false);
        rec.changed.clear();
        rec.serverVersion = record.getLong("version");
        rec.remainderUpdated = false;
        rec.force = false;
        rec.state = complete || !record.optBoolean("hasBody") ? RecordState.COMPLETED : RecordState.RECHDR_COMPLETED;
        anythingSynced = true;
        if (replaced) {
            respCount.completedReceivedReplace++;
        } else {
            respCount.completedReceivedAdd++;
        }
        e.changed();
    }

    private void remove(final Rec rec) {
        RemoveRecordRequest request = new RemoveRecordRequest();
        request.luid = new Luid(rec.luid);
        respCount.receivedDelete++;
        RequestToken token = token(response -> {
            RemoveRecordResponse[] responses = (RemoveRecordResponse[]) response;
            e.log.store(storeId).remove(rec.luid);
            if (responses != null && responses.length > 0 && responses[0] != null
                    && responses[0].result != null && responses[0].result.value == Result.OK) {
                respCount.completedReceivedDelete++;
            }
            anythingSynced = true;
            e.changed();
        });
        call(() -> e.app.getRecordIOProvider().removeRecords(token, storeId, new RemoveRecordRequest[] { request }),
                () -> { });
    }

    // ---- conflicts

    private void collide(final Rec local, final JSONObject record, int reason) throws JSONException {
        ResolveCollisionRequest request = new ResolveCollisionRequest();
        request.storeId = storeId;
        request.luid = new Luid(local.luid);
        request.collisionReason = new CollisionReason();
        request.collisionReason.value = reason;
        int dataTypeId = record.has("type") ? Wire.dataType(e.dataTypes, record.getString("type")) : local.dataTypeId;
        request.request = allocation(dataTypeId < 0 ? local.dataTypeId : dataTypeId, record, null);
        final boolean serverDeleted = record.optBoolean("deleted");
        RequestToken token = token(response -> {
            ResolveCollisionResponse r = (ResolveCollisionResponse) response;
            if (r.result == null || r.result.value != Result.OK || r.type == null) {
                return;
            }
            long version = record.getLong("version");
            switch (r.type.value) {
            case ResolveCollisionType.CLIENTWIN:
                // The local change goes again, over the server's version.
                keepLocal(local, serverDeleted, version);
                break;
            case ResolveCollisionType.SERVERWIN:
                if (serverDeleted) {
                    e.log.store(storeId).remove(local.luid);
                    e.changed();
                } else {
                    Luid target = r.targetLuid != null ? r.targetLuid : new Luid(local.luid);
                    if (!target.recordId.equals(local.luid)) {
                        e.log.store(storeId).remove(local.luid);
                    }
                    write(target.recordId, record, RecordState.SERVER_REPLACE_RECHDR_ONGOING);
                }
                break;
            case ResolveCollisionType.BOTHWIN:
                bothWin(local, record, r.targetLuid, serverDeleted);
                break;
            default:
                standBy(local, record, r.targetLuid);
                break;
            }
        });
        call(() -> e.app.getRecordIOProvider().resolveCollision(token, request), () -> { });
    }

    private void keepLocal(Rec local, boolean serverDeleted, long version) {
        again |= overServer(e.log.store(storeId), local, serverDeleted, version);
        e.changed();
    }

    /**
     * The local change goes again, over the server's version: forced as a replace, or as a new
     * record where the server deleted its copy (a local delete then has nothing left to do).
     * @return whether something is left to send
     */
    private static boolean overServer(Map<String, Rec> store, Rec local, boolean serverDeleted, long version) {
        if (serverDeleted) {
            Engine.unlink(local);
            if (local.state == RecordState.CLIENT_DELETE_WAITING) {
                store.remove(local.luid);
                return false;
            }
            local.state = RecordState.CLIENT_ADD_WAITING;
            local.remainderUpdated = true;
        } else {
            local.serverVersion = version;
            local.force = true;
            if (local.state != RecordState.CLIENT_DELETE_WAITING) {
                local.state = RecordState.CLIENT_REPLACE_WAITING;
            }
        }
        return true;
    }

    /** The server's record goes into a record of its own; the local one is sent as new. */
    private void bothWin(Rec local, JSONObject record, Luid target, boolean serverDeleted) throws JSONException {
        Engine.unlink(local);
        if (local.state == RecordState.CLIENT_DELETE_WAITING) {
            e.log.store(storeId).remove(local.luid);
        } else {
            local.state = RecordState.CLIENT_ADD_WAITING;
            local.remainderUpdated = true;
            again = true;
        }
        e.changed();
        if (!serverDeleted && target != null) {
            write(target.recordId, record, RecordState.SERVER_ADD_RECHDR_ONGOING);
        }
    }

    /**
     * The app decides later: the server's copy waits in the pended record target (a record of its
     * own here too), and the local record is in COLLISION until registerResolveCollision.
     */
    private void standBy(Rec local, JSONObject record, Luid target) throws JSONException {
        local.state = RecordState.COLLISION;
        local.pendingServer = record.toString();
        local.pendedLuid = target == null ? null : target.recordId;
        boolean deleted = record.optBoolean("deleted");
        IndexedPropertyValue[] values = deleted ? new IndexedPropertyValue[0]
                : Wire.values(e.dataTypes[local.dataTypeId], record.getJSONObject("props"));
        if (target != null) {
            Rec copy = new Rec();
            copy.luid = target.recordId;
            copy.dataTypeId = local.dataTypeId;
            Engine.putValues(copy, values, false);
            copy.state = RecordState.COLLISION;
            copy.pendingServer = local.pendingServer;
            e.log.store(storeId).put(copy.luid, copy);
        }
        e.changed();
        if (target != null && !deleted) {
            WriteRechdrRequest request = new WriteRechdrRequest();
            request.storeId = storeId;
            request.dataTypeId = local.dataTypeId;
            request.luid = target;
            request.isRecbodyOmitted = true;
            request.summaryPropertyValues = values;
            RequestToken token = token(response -> { });
            call(() -> e.app.getRecordIOProvider().writeRechdr(token, request), () -> { });
        }
    }

    private void duplicate(final Luid existing, final JSONObject record, int dataTypeId) throws JSONException {
        ResolveDuplicationRequest request = new ResolveDuplicationRequest();
        request.storeId = storeId;
        request.luid = existing;
        request.request = allocation(dataTypeId, record, existing);
        RequestToken token = token(response -> {
            ResolveDuplicationResponse r = (ResolveDuplicationResponse) response;
            if (r.result == null || r.result.value != Result.OK || r.type == null) {
                return;
            }
            Rec local = e.log.store(storeId).get(existing.recordId);
            switch (r.type.value) {
            case ResolveDuplicationType.CLIENTWIN:
                if (local != null) {
                    local.serverId = record.getString("id");
                    local.serverUri = record.getString("uri");
                    keepLocal(local, false, record.getLong("version"));
                }
                break;
            case ResolveDuplicationType.BOTHWIN:
                if (r.targetLuid != null) {
                    write(r.targetLuid.recordId, record, RecordState.SERVER_ADD_RECHDR_ONGOING);
                }
                break;
            case ResolveDuplicationType.SERVERSTANDBY:
                if (local != null) {
                    standBy(local, record, r.targetLuid);
                }
                break;
            default:
                Luid target = r.targetLuid != null ? r.targetLuid : existing;
                write(target.recordId, record, RecordState.SERVER_REPLACE_RECHDR_ONGOING);
                break;
            }
        });
        call(() -> e.app.getRecordIOProvider().resolveDuplication(token, request), () -> { });
    }

    // ---- the app's later decisions on pended conflicts

    static Result resolveCollisionLater(Engine e, int storeId, ResolveCollisionSummary summary) {
        if (summary == null || summary.type == null || summary.sourceLuid == null) {
            return result(Result.INVARGS);
        }
        return resolvePended(e, storeId, summary.sourceLuid, summary.targetLuid, summary.replacedRecordSummary,
                summary.type.value == ResolveCollisionType.CLIENTWIN, summary.type.value == ResolveCollisionType.BOTHWIN);
    }

    static Result resolveDuplicationLater(Engine e, int storeId, ResolveDuplicationSummary summary) {
        if (summary == null || summary.type == null || summary.sourceLuid == null) {
            return result(Result.INVARGS);
        }
        return resolvePended(e, storeId, summary.sourceLuid, summary.targetLuid, summary.replacedRecordSummary,
                summary.type.value == ResolveDuplicationType.CLIENTWIN, summary.type.value == ResolveDuplicationType.BOTHWIN);
    }

    /**
     * Settles a record left in COLLISION. The client wins: the local record (with the replaced
     * values, if any) is sent over the server's version. The server wins: the pended copy becomes
     * the server's record, which the SDK then moves to the app's luid. Both win: the server's
     * record lives on in target (the pended copy, under its new luid) and the local record is sent
     * as a new one.
     */
    private static Result resolvePended(Engine e, int storeId, Luid source, Luid target,
            com.teltaria.android.andred.jni.data.RecordSummary replaced, boolean clientWins, boolean bothWin) {
        synchronized (e) {
            if (!e.isStore(storeId)) {
                return result(Result.INVARGS);
            }
            Map<String, Rec> store = e.log.store(storeId);
            Rec rec = store.get(source.recordId);
            if (rec == null || rec.state != RecordState.COLLISION || rec.pendingServer == null) {
                return result(Result.NOTFOUND);
            }
            Rec copy = store.get(target != null ? target.recordId : String.valueOf(rec.pendedLuid));
            try {
                JSONObject server = new JSONObject(rec.pendingServer);
                boolean serverDeleted = server.optBoolean("deleted");
                if (replaced != null) {
                    Engine.putValues(rec, replaced.propertyValues, true);
                }
                if (clientWins) {
                    if (copy != null && copy != rec) {
                        store.remove(copy.luid);
                    }
                    overServer(store, rec, serverDeleted, server.getLong("version"));
                } else if (serverDeleted) {
                    store.remove(rec.luid);
                    if (copy != null) {
                        store.remove(copy.luid);
                    }
                } else {
                    if (copy == null) {
                        copy = rec;
                    }
                    copy.serverId = server.getString("id");
                    copy.serverUri = server.getString("uri");
                    copy.serverVersion = server.getLong("version");
                    if (copy.state == RecordState.COLLISION) {
                        copy.state = server.optBoolean("hasBody") ? RecordState.RECHDR_COMPLETED : RecordState.COMPLETED;
                    }
                    copy.pendingServer = null;
                    if (copy != rec) {
                        Engine.unlink(rec);
                        rec.state = bothWin ? RecordState.CLIENT_ADD_WAITING : RecordState.OBSOLETED;
                        rec.remainderUpdated = bothWin;
                    }
                }
                rec.pendingServer = null;
                rec.pendedLuid = null;
            } catch (JSONException x) {
                return result(Result.NG);
            }
            e.changed();
            return result(Result.OK);
        }
    }

    /** Registers again, forcibly, an add that notifyFailedRegister reported as a duplicate. */
    static Result resolveNotifiedDuplication(Engine e, FailedRegisterInfo info, ResolveDuplicationType type) {
        if (info == null || info.summary == null) {
            return result(Result.INVARGS);
        }
        com.teltaria.android.andred.jni.enums.RegisterType forcible = new com.teltaria.android.andred.jni.enums.RegisterType(
                com.teltaria.android.andred.jni.enums.RegisterType.FORCIBLE);
        return e.registerAddRecord(info.storeId, info.summary, forcible);
    }

    // ---- the end

    private void fail(int result) {
        EndSessionReport report = report(SessionResult.FAILED_GENERALERROR, ProtocolResult.OK, TransportResult.OK);
        report.generalErrorInfo = new com.teltaria.android.andred.jni.data.ErrorInfo();
        report.generalErrorInfo.result = result(result);
        finish(report);
    }

    private void end(int sessionResult, int protocolResult, int transportResult) {
        finish(report(sessionResult, protocolResult, transportResult));
    }

    private EndSessionReport report(int sessionResult, int protocolResult, int transportResult) {
        EndSessionReport report = new EndSessionReport();
        report.sessionResult = new SessionResult();
        report.sessionResult.value = sessionResult;
        report.protocolResult = new ProtocolResult();
        report.protocolResult.value = protocolResult;
        report.transportResult = new TransportResult(transportResult);
        report.totalReqmsgSize = totalReq;
        report.totalRespmsgSize = totalResp;
        return report;
    }

    private void finish(EndSessionReport report) {
        if (e.session != this) {
            return;
        }
        for (Rec rec : e.log.store(storeId).values()) {
            if (rec.state == RecordState.CLIENT_ADD_ONGOING) {
                rec.state = RecordState.CLIENT_ADD_WAITING;
            } else if (rec.state == RecordState.CLIENT_REPLACE_ONGOING) {
                rec.state = RecordState.CLIENT_REPLACE_WAITING;
            }
        }
        e.changed();
        steps.clear();
        waiting = 0;
        onAck = null;
        e.session = null;
        e.app.getSessionListener().catchEndSession(report);
    }
}
