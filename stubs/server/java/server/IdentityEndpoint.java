package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the cloud server: the identity service under /app/identity/, which
 * signs users up, tells a client its site's URLs, signs users in with Basic authentication and
 * keeps each user's accounts, password, display name and picture and one-time activation codes.
 */
final class IdentityEndpoint extends CloudServer.Endpoint {

    static final String PATH = "/app/identity/";

    private final CloudServer server;

    IdentityEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> query = query(exchange);
        byte[] body = CloudServer.read(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8);
        Users users = server.users;
        try {
            synchronized (users) {
                if (route.equals("POST sign-up")) {
                    signUp(exchange, new JSONObject(text));
                } else if (route.startsWith("GET site/")) {
                    String site = route.substring(9);
                    if (Users.SITE.equals(site)) {
                        json(exchange, site());
                    } else {
                        CloudServer.send(exchange, 404, "no site " + site);
                    }
                } else if (route.startsWith("POST remind-password/")) {
                    String address = route.substring(21);
                    Users.User user = users.byAddress(address);
                    if (user != null) {
                        users.send(address, "password=" + user.password);
                    }
                    CloudServer.send(exchange, user == null ? 404 : 200, null);
                } else if (route.startsWith("GET self-invitation/")) {
                    activate(exchange, users.get(route.substring(20)), query.get("uuid"));
                } else if (route.startsWith("GET verification/sms/")) {
                    Users.User user = users.get(query.get("id"));
                    Users.Account account = user == null ? null
                            : user.account(Users.normalise(route.substring(21), user.country));
                    boolean right = account != null && !account.verified && account.code.equals(query.get("response"));
                    if (right) {
                        account.verified = true;
                        users.send(user.kiiId, "ACCOUNT_VERIFIED " + account.type + ":" + account.address);
                    }
                    CloudServer.send(exchange, right ? 200 : 403, null);
                } else {
                    Users.User user = caller(exchange, server);
                    if (user != null) {
                        mine(exchange, user, route, text, body);
                    }
                }
            }
        } catch (JSONException e) {
            CloudServer.send(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    /** The signed-in user's own requests, under me/ and self-invitation/create. */
    private void mine(HttpExchange exchange, Users.User user, String route, String text, byte[] body)
            throws IOException, JSONException {
        switch (route) {
        case "GET me":
            JSONObject me = new JSONObject().put("kiiId", user.kiiId).put("displayName", user.displayName)
                    .put("site", user.site).put("country", user.country).put("accounts", accounts(user));
            json(exchange, me);
            return;
        case "GET me/accounts":
            json(exchange, accounts(user));
            return;
        case "POST me/accounts":
            JSONObject added = new JSONObject(text);
            String type = added.getString("type");
            String address = Users.normalise(added.getString("address"), user.country);
            if (!type.equals("EMAIL") && !type.equals("PHONE")) {
                CloudServer.send(exchange, 400, "no account type " + type);
            } else if (server.users.find(address, null) != null) {
                CloudServer.send(exchange, 409, address + " is taken");
            } else {
                server.users.addAccount(user, type, address, false);
                CloudServer.send(exchange, 201, null);
            }
            return;
        case "PUT me/display-picture":
        case "DELETE me/display-picture":
            user.picture = route.startsWith("PUT") ? body : null;
            CloudServer.send(exchange, 200, null);
            return;
        case "GET me/display-picture":
            CloudServer.send(exchange, user.picture == null ? 404 : 200, "image/jpeg", user.picture);
            return;
        case "PUT me/display-name":
            user.displayName = text;
            CloudServer.send(exchange, 200, null);
            return;
        case "POST me/change-password":
            user.password = text;
            CloudServer.send(exchange, 200, user.kiiId);
            return;
        case "POST self-invitation/create":
            String uuid = server.users.code(16);
            user.activationCodes.add(uuid);
            json(exchange, new JSONObject().put("uuid", uuid).put("kiiId", user.kiiId));
            return;
        }
        if (route.startsWith("DELETE me/accounts/")) {
            String[] account = route.substring(19).split(":", 2);
            Users.Account gone = account.length < 2 ? null : user.account(account[1]);
            if (gone != null && gone.type.equals(account[0])) {
                user.accounts.remove(gone);
            }
            CloudServer.send(exchange, gone == null ? 404 : 204, null);
            return;
        }
        CloudServer.send(exchange, 404, "not found");
    }

    private void signUp(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        Users users = server.users;
        String country = request.optString("country", null);
        String email = request.optString("emailAddress", null);
        String phone = Users.normalise(request.optString("phoneNumber", null), country);
        String password = request.optString("password", "");
        if (password.isEmpty() || email == null && phone == null) {
            CloudServer.send(exchange, 400, "a password and an address are needed");
            return;
        }
        if (email != null && users.find(email, null) != null || phone != null && users.find(phone, null) != null) {
            CloudServer.send(exchange, 409, "the address is taken");
            return;
        }
        String site = Users.SITE;
        if (request.has("invitationCode")) {
            site = users.acceptInvitation(request.getString("invitationCode"), email != null ? email : phone);
            if (site == null) {
                CloudServer.send(exchange, 403, "no such invitation");
                return;
            }
        }
        Users.User user = users.create(password);
        user.country = country;
        user.site = site;
        user.displayName = request.optString("displayName", "");
        // an invitation reached its address, so that address is verified
        boolean invited = request.has("invitationCode");
        if (email != null) {
            users.addAccount(user, "EMAIL", email, invited);
        }
        if (phone != null) {
            users.addAccount(user, "PHONE", phone, invited && email == null);
        }
        CloudServer.send(exchange, 200, user.kiiId);
    }

    /** A one-time activation code gives a new device the user's sign-in. */
    private void activate(HttpExchange exchange, Users.User user, String uuid) throws IOException, JSONException {
        if (user == null || !user.activationCodes.remove(uuid)) {
            CloudServer.send(exchange, 404, "no such code");
            return;
        }
        JSONObject reply = new JSONObject().put("kiiId", user.kiiId).put("password", user.password);
        for (Users.Account account : user.accounts) {
            if (account.verified) {
                reply.put(account.type.equals("EMAIL") ? "emailAddress" : "phoneNumber", account.address);
            }
        }
        json(exchange, reply);
    }

    private JSONObject site() throws JSONException {
        String base = server.baseUrl();
        return new JSONObject().put("share", base + "/app/share").put("resource", base + "/app/resource")
                .put("sync", base + "/app/sync").put("push", base + "/app/sync/push")
                .put("identity", base + "/app/identity");
    }

    private static JSONArray accounts(Users.User user) throws JSONException {
        JSONArray accounts = new JSONArray();
        accounts.put(new JSONObject().put("type", "KII_ID").put("address", user.kiiId).put("verified", true));
        for (Users.Account account : user.accounts) {
            accounts.put(new JSONObject().put("type", account.type).put("address", account.address)
                    .put("verified", account.verified));
        }
        return accounts;
    }

    /**
     * The user named by the request's Basic credentials, by kii id or, once verified, by address;
     * otherwise answers 401 and gives null.
     */
    static Users.User caller(HttpExchange exchange, CloudServer server) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(
                        auth.substring(6).trim().replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
                credentials = pair.split(":", 2);
            } catch (IllegalArgumentException e) {
                credentials = null;
            }
        }
        Users.User user = credentials == null || credentials.length < 2 ? null : server.users.find(credentials[0], null);
        String refused = user == null || !user.password.equals(credentials[1]) ? "wrong user name or password"
                : !user.kiiId.equals(credentials[0]) && !user.verified() ? "non-verified account" : null;
        if (refused != null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
            CloudServer.send(exchange, 401, refused);
            return null;
        }
        return user;
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    static void json(HttpExchange exchange, Object json) throws IOException {
        CloudServer.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
