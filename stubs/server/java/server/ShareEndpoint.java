package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the cloud server: the share service under /app/share/, which shares a
 * user's synced files. Sharing with addresses of users puts a copy of each file into each such
 * user's datastore, marked as shared from the sharer (once per file and recipient: sharing again
 * renews that copy), so the recipient's devices get it at their next sync; addresses of no user
 * come back as undelivered. Sharing by mail, SMS or the web makes public links to the sharer's
 * files, served under /app/share/link/.
 */
final class ShareEndpoint extends CloudServer.Endpoint {

    static final String PATH = "/app/share/";
    /** The datastore that the client's files sync to. */
    static final String FILES = "files";

    private final CloudServer server;
    /** file guid and recipient kii id -> the id of the recipient's copy */
    private final Map<String, String> copies = new HashMap<String, String>();
    /** link token -> the sharer's kii id, then the guids */
    private final Map<String, List<String>> links = new HashMap<String, List<String>>();

    ShareEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PATH.length());
        if (route.startsWith("GET link/")) {
            link(exchange, route.substring(9).split("/"));
            return;
        }
        String text = new String(CloudServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Users.User user = IdentityEndpoint.caller(exchange, server);
        if (user == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject(text);
            List<String> guids = strings(request.optJSONArray("guids"));
            if (guids.isEmpty() || !owns(user, guids)) {
                CloudServer.send(exchange, 404, "no such file");
                return;
            }
            switch (route) {
            case "POST share":
                share(exchange, user, guids, strings(request.optJSONArray("emails")),
                        strings(request.optJSONArray("phones")));
                return;
            case "POST share-via-email":
                for (String email : strings(request.optJSONArray("emails"))) {
                    server.users.send(email, user.kiiId + " shared files with you: " + link(user, guids));
                }
                CloudServer.send(exchange, 200, null);
                return;
            case "POST share-via-sms":
                JSONObject urls = new JSONObject();
                for (String phone : strings(request.optJSONArray("phones"))) {
                    urls.put(phone, link(user, guids));
                }
                IdentityEndpoint.json(exchange, urls);
                return;
            case "POST share-via-web":
                IdentityEndpoint.json(exchange, new JSONObject().put("url", link(user, guids)));
                return;
            default:
                CloudServer.send(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            CloudServer.send(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void share(HttpExchange exchange, Users.User user, List<String> guids, List<String> emails,
            List<String> phones) throws IOException, JSONException {
        JSONArray undeliveredEmails = new JSONArray();
        JSONArray undeliveredPhones = new JSONArray();
        JSONArray deliveredPhones = new JSONArray();
        Set<Users.User> recipients = new LinkedHashSet<Users.User>();
        for (String email : emails) {
            Users.User recipient = recipient(email, null);
            if (recipient == null) {
                undeliveredEmails.put(email);
            } else {
                recipients.add(recipient);
            }
        }
        for (String phone : phones) {
            Users.User recipient = recipient(phone, user.country);
            (recipient == null ? undeliveredPhones : deliveredPhones).put(phone);
            if (recipient != null) {
                recipients.add(recipient);
            }
        }
        recipients.remove(user);
        long now = System.currentTimeMillis();
        for (Users.User recipient : recipients) {
            for (String guid : guids) {
                copy(user, guid, recipient, now);
            }
            server.synced(recipient.kiiId, null);
        }
        IdentityEndpoint.json(exchange, new JSONObject()
                .put("undelivered", new JSONObject().put("emails", undeliveredEmails).put("phones", undeliveredPhones))
                .put("delivered", new JSONObject().put("phones", deliveredPhones)));
    }

    /** The user whose verified account this address is, or null. */
    private Users.User recipient(String address, String country) {
        synchronized (server.users) {
            String normal = Users.normalise(address, country);
            Users.User user = server.users.byAddress(normal);
            return user != null && user.account(normal).verified ? user : null;
        }
    }

    /** Puts the sharer's file into the recipient's datastore as shared from the sharer. */
    private void copy(Users.User sharer, String guid, Users.User recipient, long now) throws JSONException {
        SyncStore.Store from = server.sync.store(sharer.kiiId, FILES);
        SyncStore.Record record;
        JSONObject props;
        synchronized (from) {
            record = from.records.get(guid);
            props = new JSONObject(record.props.toString());
        }
        // the sharer's recipients stay the sharer's; the recipient has not seen the file yet
        props.remove("ShareTo");
        props.put("ShareFrom", new JSONArray().put(4).put(sharer.kiiId));
        props.put("ShareTimestamp", new JSONArray().put(8).put(now));
        props.put("X-KiiFile-Read", new JSONArray().put(4).put("0"));
        SyncStore.Store to = server.sync.store(recipient.kiiId, FILES);
        String key = guid + " " + recipient.kiiId;
        synchronized (this) {
            synchronized (to) {
                copies.put(key, to.copy(copies.get(key), record.type, props, record.body).id);
            }
        }
    }

    private boolean owns(Users.User user, List<String> guids) {
        SyncStore.Store store = server.sync.store(user.kiiId, FILES);
        synchronized (store) {
            for (String guid : guids) {
                SyncStore.Record record = store.records.get(guid);
                if (record == null || record.deleted) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A new public link to the user's files. */
    private String link(Users.User user, List<String> guids) {
        String token = server.users.code(20);
        List<String> link = new ArrayList<String>();
        link.add(user.kiiId);
        link.addAll(guids);
        synchronized (this) {
            links.put(token, link);
        }
        return server.baseUrl() + PATH + "link/" + token;
    }

    /** A link's file, or with several files a list of one link per file (the link, "/", an index). */
    private void link(HttpExchange exchange, String[] path) throws IOException {
        List<String> link;
        synchronized (this) {
            link = links.get(path[0]);
        }
        if (link == null) {
            CloudServer.send(exchange, 404, "no such link");
            return;
        }
        if (path.length == 1 && link.size() > 2) {
            StringBuilder list = new StringBuilder();
            for (int i = 1; i < link.size(); i++) {
                list.append(server.baseUrl()).append(PATH).append("link/").append(path[0]).append('/').append(i - 1)
                        .append('\n');
            }
            CloudServer.send(exchange, 200, list.toString());
            return;
        }
        int index;
        try {
            index = path.length == 1 ? 0 : Integer.parseInt(path[1]);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= link.size() - 1) {
            CloudServer.send(exchange, 404, "no such file");
            return;
        }
        ResourceEndpoint.body(exchange, server.sync.store(link.get(0), FILES), link.get(index + 1));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
