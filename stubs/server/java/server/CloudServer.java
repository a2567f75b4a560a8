package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud server that the sync client talks to, which can't be had: one small
 * program on the JDK's HTTP server, listening on a loopback port. It keeps its users and their
 * synced records in memory and computes every answer from them.
 *
 * Run: java server.CloudServer PORT [--user KIIID:PASSWORD ...] [--quota KIIID:BYTES ...]
 */
public final class CloudServer {

    private final HttpServer http;
    final Users users = new Users();
    final SyncStore sync = new SyncStore();
    private final PushEndpoint push = new PushEndpoint(this);
    private final Map<String, Long> quotas = new ConcurrentHashMap<String, Long>();

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/app/sync/pfs", new SyncEndpoint(this));
        http.createContext(IdentityEndpoint.PATH, new IdentityEndpoint(this));
        http.createContext(IdentityEndpoint.PATH + "people/", new PeopleEndpoint(this));
        http.createContext(PushEndpoint.PATH, push);
        http.createContext(ShareEndpoint.PATH, new ShareEndpoint(this));
        http.createContext("/app/resource/", new ResourceEndpoint(this));
        users.push = push;
    }

    /** Starts a server on the loopback port (0 picks a free one). */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL that the client's setServerBaseUrl takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds a user who can sign in with this kii id and password. */
    public void addUser(String kiiId, String password) {
        users.add(kiiId, password);
    }

    /** Gives the user a verified account: an EMAIL address or a PHONE number. */
    public void addAccount(String kiiId, String type, String address) {
        users.addAccount(users.get(kiiId), type, address, true);
    }

    /** Limits the bytes of bodies the user's files may take in a datastore. */
    public void setQuota(String kiiId, long bytes) {
        quotas.put(kiiId, bytes);
    }

    Long quota(String kiiId) {
        return quotas.get(kiiId);
    }

    /** The user's record as the server keeps it, body included, or null; for looking in from tests. */
    public JSONObject record(String kiiId, String storePath, String id) throws JSONException {
        SyncStore.Store store = sync.store(kiiId, storePath);
        synchronized (store) {
            SyncStore.Record record = store.records.get(id);
            return record == null ? null : SyncStore.json(store, record, true);
        }
    }

    /** The last mail, SMS or push message that the server sent to an address or a kii id, or null. */
    public String lastMessageTo(String addressOrKiiId) {
        return users.lastMessageTo(addressOrKiiId);
    }

    /** A device of the user (or a share, with no device) changed the user's records. */
    void synced(String kiiId, String device) {
        push.publish(kiiId, "SYNC", "records changed", device);
    }

    public void stop() {
        push.close();
        http.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8",
                text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    /** A handler whose unexpected failures answer 500 instead of dropping the connection. */
    abstract static class Endpoint implements HttpHandler {
        @Override
        public final void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, String.valueOf(e));
            }
        }

        abstract void serve(HttpExchange exchange) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java server.CloudServer PORT [--user KIIID:PASSWORD ...]");
            System.exit(2);
        }
        CloudServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i + 1 < args.length; i += 2) {
            String[] value = args[i + 1].split(":", 2);
            if ("--user".equals(args[i])) {
                server.addUser(value[0], value[1]);
            } else if ("--quota".equals(args[i])) {
                server.setQuota(value[0], Long.parseLong(value[1]));
            }
        }
        System.out.println("server: listening on " + server.baseUrl());
    }
}
