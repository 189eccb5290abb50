/*
 * Stand-in for the voice-call server at https://voice.example/api/v1/voice-calls/, which can't be
 * had here. It serves what VoiceCallService calls: GET state and POST end, over HTTPS on
 * 127.0.0.1:443 with its own certificate for voice.example, for the bearer tokens it is started with.
 * Run alone: java stubs/VoiceCallServer.java <keystore.p12> <password> <token>...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps one shared, lock-guarded record per call id: the first state poll for an unknown id
 * creates it as ringing, a poll with mediaConnected=1 moves a ringing call to connected, and an
 * end, whether posted or called directly, marks the call ended with its reason and appends to a
 * log that ends() returns as a copy. Requests without one of the bearer tokens given at start get
 * 401 before any of this.
 */
public final class VoiceCallServer {
    private static final String BASE = "/api/v1/voice-calls/";
    private final HttpsServer server;
    private final Set<String> tokens;
    /** Call id to {status, reason}. */
    private final Map<String, String[]> calls = new HashMap<>();
    /** Each end request as "callId clientId reason". */
    private final List<String> ends = new ArrayList<>();

    public VoiceCallServer(String keystore, String password, String... tokens) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            store.load(input, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        this.tokens = Set.of(tokens);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends a call as a client would; every later poll reads it as ended. */
    public synchronized void end(String callId, String clientId, String reason) {
        calls.put(callId, new String[] { "ended", reason });
        ends.add(callId + " " + clientId + " " + reason);
    }

    public synchronized List<String> ends() {
        return new ArrayList<>(ends);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if ("GET".equals(exchange.getRequestMethod()) && "state".equals(path)) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            String callId = query.get("callId");
            if (callId == null || query.get("clientId") == null) {
                send(exchange, 400, "{\"error\":\"callId and clientId are required\"}");
                return;
            }
            String[] call;
            synchronized (this) {
                call = calls.computeIfAbsent(callId, id -> new String[] { "ringing", null });
                if ("ringing".equals(call[0]) && "1".equals(query.get("mediaConnected"))) {
                    call[0] = "connected";
                }
                call = call.clone();
            }
            send(exchange, 200, "{\"call\":{\"callId\":" + json(callId) + ",\"status\":"
                    + json(call[0]) + ",\"reason\":" + json(call[1]) + "}}");
        } else if ("POST".equals(exchange.getRequestMethod()) && "end".equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String callId = field(body, "callId");
            if (callId == null) {
                send(exchange, 400, "{\"error\":\"callId is required\"}");
                return;
            }
            end(callId, field(body, "clientId"), field(body, "reason"));
            send(exchange, 200, "{\"ok\":true}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** A string field of a flat JSON object. */
    private static String field(String body, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return match.find() ? match.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        new VoiceCallServer(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("voice-call stand-in on https://127.0.0.1:443" + BASE);
    }
}
