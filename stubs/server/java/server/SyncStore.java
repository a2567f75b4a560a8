package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in cloud server: the records that users' devices synced, per user and server datastore.
 * Every change takes the store's next version number; a device's anchor is the last version it
 * has seen.
 */
final class SyncStore {

    static final class Record {
        final String id;
        long version;
        boolean deleted;
        String type;
        JSONObject props = new JSONObject();
        byte[] body;
        /** The device that made the last change. */
        String device;

        Record(String id) {
            this.id = id;
        }
    }

    static final class Store {
        final String path;
        long version;
        final Map<String, Record> records = new LinkedHashMap<String, Record>();

        Store(String path) {
            this.path = path;
        }

        String uri(Record record) {
            return path + "/" + record.id;
        }

        /** Records changed after the anchor; tombstones only for a device that saw them before. */
        List<Record> since(long anchor) {
            List<Record> list = new ArrayList<Record>();
            for (Record r : records.values()) {
                if (r.version > anchor && (!r.deleted || anchor > 0)) {
                    list.add(r);
                }
            }
            return list;
        }

        Record add(String device, String type, JSONObject props, byte[] body) {
            Record r = new Record(UUID.randomUUID().toString());
            records.put(r.id, r);
            r.type = type;
            r.props = props;
            r.body = body;
            touch(r, device);
            return r;
        }

        /** A copy of another store's record, put here anew or over the record with this id, at a new version. */
        Record copy(String id, String type, JSONObject props, byte[] body) {
            Record r = id == null ? null : records.get(id);
            if (r == null) {
                return add(null, type, props, body);
            }
            r.deleted = false;
            r.type = type;
            r.props = props;
            r.body = body;
            touch(r, null);
            return r;
        }

        void touch(Record r, String device) {
            r.version = ++version;
            r.device = device;
        }

        long usedSpace() {
            long total = 0;
            for (Record r : records.values()) {
                if (!r.deleted && r.body != null) {
                    total += r.body.length;
                }
            }
            return total;
        }
    }

    private final Map<String, Store> stores = new HashMap<String, Store>();

    synchronized Store store(String kiiId, String path) {
        String key = kiiId + "/" + path;
        Store store = stores.get(key);
        if (store == null) {
            store = new Store(path);
            stores.put(key, store);
        }
        return store;
    }

    /** A record as a message carries it; its body only when asked for. */
    static JSONObject json(Store store, Record r, boolean withBody) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("id", r.id);
        out.put("uri", store.uri(r));
        out.put("version", r.version);
        if (r.deleted) {
            out.put("deleted", true);
            return out;
        }
        out.put("type", r.type);
        out.put("props", r.props);
        out.put("hasBody", r.body != null);
        out.put("size", r.body == null ? 0 : r.body.length);
        if (withBody && r.body != null) {
            out.put("body", Base64.getEncoder().encodeToString(r.body));
        }
        return out;
    }
}
