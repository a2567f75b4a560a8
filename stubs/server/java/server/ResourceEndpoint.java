package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the cloud server: the bodies of a user's synced files by guid,
 * GET /app/resource/resource-body/guid.GUID, for the user named in the query: either
 * username, password (and app) as query parameters, or the same pairs in one URL-safe Base64
 * "data" parameter (where the app's id and key may come too).
 */
final class ResourceEndpoint extends CloudServer.Endpoint {

    static final String PATH = "/app/resource/resource-body/guid.";

    private final CloudServer server;

    ResourceEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PATH)) {
            CloudServer.send(exchange, 404, "not found");
            return;
        }
        Map<String, String> query = IdentityEndpoint.query(exchange);
        if (query.containsKey("data")) {
            String data;
            try {
                data = new String(Base64.getUrlDecoder().decode(query.get("data")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                CloudServer.send(exchange, 400, "bad data");
                return;
            }
            query = new HashMap<String, String>();
            for (String pair : data.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        Users.User user = server.users.check(query.get("username"), query.get("password"));
        if (user == null) {
            CloudServer.send(exchange, 401, "wrong user name or password");
            return;
        }
        body(exchange, server.sync.store(user.kiiId, ShareEndpoint.FILES), path.substring(PATH.length()));
    }

    /** Answers with the body of the record with this id in the store, or 404. */
    static void body(HttpExchange exchange, SyncStore.Store store, String id) throws IOException {
        byte[] body = null;
        String type = null;
        synchronized (store) {
            SyncStore.Record record = store.records.get(id);
            if (record != null && !record.deleted) {
                body = record.body;
                JSONArray mime = record.props.optJSONArray("MimeType");
                type = mime == null ? null : mime.optString(1, null);
            }
        }
        if (body == null) {
            CloudServer.send(exchange, 404, "no body for " + id);
        } else {
            CloudServer.send(exchange, 200, type == null ? "application/octet-stream" : type, body);
        }
    }
}
