package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in cloud server: the sync endpoint, POST /app/sync/pfs, which the stand-in engine's
 * messages reach through the SDK's transport. A request names the user and password, the
 * device and the server datastore, the device's changes and what it asks back (the changes since
 * an anchor, with or without bodies, or one record). The answer says how each change went, with
 * the server's copy where the record changed on the server since the device last had it, and
 * carries the records asked for and the new anchors.
 */
final class SyncEndpoint extends CloudServer.Endpoint {

    private final CloudServer server;

    SyncEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            CloudServer.send(exchange, 405, "POST only");
            return;
        }
        byte[] body = CloudServer.read(exchange.getRequestBody());
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject reply = answer(request);
            CloudServer.send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            CloudServer.send(exchange, 400, "bad message: " + e.getMessage());
        }
    }

    JSONObject answer(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        Users.User user = server.users.check(request.optString("user", null), request.optString("password", null));
        if (user == null) {
            reply.put("status", "unauthorized");
            return reply;
        }
        String device = request.getString("device");
        SyncStore.Store store = server.sync.store(user.kiiId, request.getString("store"));
        boolean changed = false;
        synchronized (store) {
            JSONArray results = new JSONArray();
            JSONArray changes = request.getJSONArray("changes");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject result = apply(user.kiiId, store, device, changes.getJSONObject(i));
                changed |= "ok".equals(result.getString("status"));
                results.put(result);
            }
            reply.put("results", results);
            JSONArray retrieved = new JSONArray();
            JSONArray retrieve = request.optJSONArray("retrieve");
            for (int i = 0; retrieve != null && i < retrieve.length(); i++) {
                retrieved.put(retrieve(store, retrieve.getJSONObject(i)));
            }
            reply.put("retrieved", retrieved);
            reply.put("usedSpace", store.usedSpace());
        }
        reply.put("status", "ok");
        if (changed) {
            server.synced(user.kiiId, device);
        }
        return reply;
    }

    /** The reject reason for a body that would take the user over the quota. */
    static final int QUOTA_EXCEEDED = 5;

    private JSONObject apply(String user, SyncStore.Store store, String device, JSONObject change) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("luid", change.getString("luid"));
        String op = change.getString("op");
        SyncStore.Record record = change.isNull("id") ? null : store.records.get(change.getString("id"));
        boolean force = change.optBoolean("force");
        if (!"add".equals(op) && record != null && record.version > change.optLong("base") && !force) {
            // Changed on the server since this device had it: the device settles it with the app.
            result.put("status", "collision");
            result.put("record", SyncStore.json(store, record, true));
            return result;
        }
        byte[] body = change.has("body") ? Base64.getDecoder().decode(change.getString("body")) : null;
        Long quota = server.quota(user);
        if (body != null && quota != null && store.usedSpace() + body.length
                - (record == null || record.body == null ? 0 : record.body.length) > quota) {
            result.put("status", "rejected");
            result.put("reason", QUOTA_EXCEEDED);
            return result;
        }
        if ("delete".equals(op)) {
            if (record != null && !record.deleted) {
                record.deleted = true;
                record.body = null;
                record.props = new JSONObject();
                store.touch(record, device);
            }
        } else if (record == null || (record.deleted && !force)) {
            if (record != null) {
                result.put("status", "collision");
                result.put("record", SyncStore.json(store, record, false));
                return result;
            }
            record = store.add(device, change.getString("type"), change.getJSONObject("props"), body);
        } else {
            record.deleted = false;
            record.type = change.getString("type");
            record.props = change.getJSONObject("props");
            if (body != null) {
                record.body = body;
            }
            store.touch(record, device);
        }
        result.put("status", "ok");
        result.put("id", record == null ? change.getString("id") : record.id);
        result.put("uri", store.path + "/" + (record == null ? change.getString("id") : record.id));
        result.put("version", record == null ? store.version : record.version);
        return result;
    }

    private JSONObject retrieve(SyncStore.Store store, JSONObject ask) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("ref", ask.getInt("ref"));
        boolean bodies = ask.optBoolean("bodies");
        JSONArray records = new JSONArray();
        if (ask.has("id")) {
            SyncStore.Record r = store.records.get(ask.getString("id"));
            if (r != null) {
                records.put(SyncStore.json(store, r, bodies));
            }
        } else {
            long anchor = ask.isNull("anchor") ? 0 : Long.parseLong(ask.getString("anchor"));
            java.util.Set<String> listed = new java.util.HashSet<String>();
            for (SyncStore.Record r : store.since(anchor)) {
                records.put(SyncStore.json(store, r, bodies));
                listed.add(r.id);
            }
            JSONArray missing = ask.optJSONArray("missing");
            for (int i = 0; bodies && missing != null && i < missing.length(); i++) {
                SyncStore.Record r = store.records.get(missing.getString(i));
                if (r != null && !r.deleted && r.body != null && listed.add(r.id)) {
                    records.put(SyncStore.json(store, r, true));
                }
            }
            out.put("anchor", Long.toString(store.version));
        }
        out.put("records", records);
        return out;
    }
}
