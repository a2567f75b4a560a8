package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the cloud server: the push service, GET /app/sync/push/KIIID/receive.
 * A device of the user holds the request open: after a Basic challenge it gets a stream of JSON
 * messages, each ended by a blank line, with keep-alives in between. SYNC messages say that a
 * device of the user changed the user's records; IDENTITY messages carry what the server sends to
 * the user's kii id (pokes, verified accounts). Messages for a user with no open stream wait for
 * the next one.
 */
final class PushEndpoint extends CloudServer.Endpoint {

    static final String PATH = "/app/sync/push/";
    /** Well within the client's three-minute read timeout. */
    static final long KEEP_ALIVE_MILLIS = 20000;
    /** Kept for a user without an open stream, at most. */
    private static final int WAITING_MAX = 50;
    private static final String CLOSE = new String("close");

    private final CloudServer server;
    private final Map<String, List<BlockingQueue<String>>> streams = new HashMap<String, List<BlockingQueue<String>>>();
    private final Map<String, List<String>> waiting = new HashMap<String, List<String>>();

    PushEndpoint(CloudServer server) {
        this.server = server;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith("/receive")) {
            CloudServer.send(exchange, 404, "not found");
            return;
        }
        Users.User user = IdentityEndpoint.caller(exchange, server);
        if (user == null) {
            return;
        }
        if (!user.kiiId.equals(path.substring(PATH.length(), path.length() - 8))) {
            CloudServer.send(exchange, 403, "not your messages");
            return;
        }
        BlockingQueue<String> queue = open(user.kiiId);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String chunk; (chunk = queue.poll(KEEP_ALIVE_MILLIS, TimeUnit.MILLISECONDS)) != CLOSE;) {
                if (chunk == null) {
                    chunk = "{\"keepAlive\":\"" + System.currentTimeMillis() + "\"}";
                }
                out.write((chunk + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the device went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                streams.get(user.kiiId).remove(queue);
            }
            exchange.close();
        }
    }

    private synchronized BlockingQueue<String> open(String kiiId) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        List<String> kept = waiting.remove(kiiId);
        if (kept != null) {
            queue.addAll(kept);
        }
        List<BlockingQueue<String>> open = streams.get(kiiId);
        if (open == null) {
            streams.put(kiiId, open = new ArrayList<BlockingQueue<String>>());
        }
        open.add(queue);
        return queue;
    }

    /** Sends a message to the user's open streams, or keeps it for the next one. */
    void publish(String kiiId, String application, String message, String device) {
        String text;
        try {
            JSONObject json = new JSONObject().put("application", application).put("message", message)
                    .put("when", Long.toString(System.currentTimeMillis()));
            text = (device == null ? json : json.put("deviceUuid", device)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (this) {
            List<BlockingQueue<String>> open = streams.get(kiiId);
            if (open != null && !open.isEmpty()) {
                for (BlockingQueue<String> queue : open) {
                    queue.add(text);
                }
                return;
            }
            List<String> kept = waiting.get(kiiId);
            if (kept == null) {
                waiting.put(kiiId, kept = new ArrayList<String>());
            }
            kept.add(text);
            if (kept.size() > WAITING_MAX) {
                kept.remove(0);
            }
        }
    }

    /** Ends every open stream. */
    synchronized void close() {
        for (List<BlockingQueue<String>> open : streams.values()) {
            for (BlockingQueue<String> queue : open) {
                queue.add(CLOSE);
            }
        }
    }
}
