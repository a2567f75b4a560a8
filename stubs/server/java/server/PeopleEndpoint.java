package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the cloud server: the people directory under /app/identity/people/,
 * which tells which addresses belong to users, with their names, verified accounts and pictures,
 * and pokes users or invites the addresses that belong to none.
 */
final class PeopleEndpoint extends CloudServer.Endpoint {

    private final CloudServer server;

    PeopleEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring(IdentityEndpoint.PATH.length() + 7);
        String text = new String(CloudServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Users users = server.users;
        try {
            synchronized (users) {
                if (route.equals("POST match")) {
                    String country = IdentityEndpoint.query(exchange).get("country");
                    JSONArray addresses = new JSONArray(text);
                    JSONObject reply = new JSONObject();
                    for (int i = 0; i < addresses.length(); i++) {
                        String address = addresses.getString(i);
                        reply.put(address, new JSONObject().put("isKiiUser", verified(address, country)));
                    }
                    IdentityEndpoint.json(exchange, reply);
                    return;
                }
                Users.User caller = IdentityEndpoint.caller(exchange, server);
                if (caller == null) {
                    return;
                }
                if (route.equals("POST search")) {
                    JSONArray addresses = new JSONArray(text);
                    JSONObject reply = new JSONObject();
                    for (int i = 0; i < addresses.length(); i++) {
                        String address = addresses.getString(i);
                        Users.User user = users.find(address, caller.country);
                        if (user != null) {
                            reply.put(address, person(user, address, caller.country));
                        }
                    }
                    IdentityEndpoint.json(exchange, reply);
                } else if (route.equals("POST match-and-poke")) {
                    JSONArray addresses = new JSONArray(text);
                    for (int i = 0; i < addresses.length(); i++) {
                        String address = Users.normalise(addresses.getString(i), caller.country);
                        Users.User user = users.find(address, null);
                        if (user == null) {
                            users.invite(address, caller.site);
                        } else if (user != caller && verified(address, null)) {
                            users.send(user.kiiId, "POKE " + caller.kiiId);
                        }
                    }
                    CloudServer.send(exchange, 200, null);
                } else if (route.startsWith("GET ") && route.endsWith("/display-picture")) {
                    Users.User user = users.get(route.substring(4, route.length() - 16));
                    byte[] picture = user == null ? null : user.picture;
                    CloudServer.send(exchange, picture == null ? 404 : 200, "image/jpeg", picture);
                } else if (route.startsWith("GET ")) {
                    String address = route.substring(4);
                    Users.User user = users.find(address, caller.country);
                    if (user == null) {
                        CloudServer.send(exchange, 404, "no user " + address);
                    } else {
                        IdentityEndpoint.json(exchange, person(user, address, caller.country));
                    }
                } else {
                    CloudServer.send(exchange, 404, "not found");
                }
            }
        } catch (JSONException e) {
            CloudServer.send(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    /** Whether the address is a kii id or a verified account of a user. */
    private boolean verified(String address, String country) {
        Users.User user = server.users.find(address, country);
        Users.Account account = user == null ? null : user.account(Users.normalise(address, country));
        return user != null && (user.kiiId.equals(address) || account != null && account.verified);
    }

    /** A user as others see it, found by this address: its name and its kii id and verified accounts. */
    private JSONObject person(Users.User user, String address, String country) throws JSONException {
        JSONArray accounts = new JSONArray().put(new JSONObject().put("type", "KII_ID").put("address", user.kiiId));
        for (Users.Account account : user.accounts) {
            if (account.verified) {
                accounts.put(new JSONObject().put("type", account.type).put("address", account.address));
            }
        }
        return new JSONObject().put("displayName", user.displayName).put("accounts", accounts)
                .put("verificationStatus", verified(address, country) ? "VERIFIED" : "UNVERIFIED");
    }
}
