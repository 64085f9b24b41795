/*
 * Stand-in for the wallet web server (http://coinwallet.example/), which can't be had here: a small
 * working replacement for the API calls that the app makes, on the JDK's HTTP server. It listens on
 * 127.0.0.1; runs and tests send the app's own URLs to it through the JVM's http.proxyHost / http.proxyPort.
 */
package coinwallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WalletServer {
    private final HttpServer server;
    // "api:id" -> the values that came for that id, in order; the last one is the current one
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();

    /** Starts on the given port of 127.0.0.1 (0: any free one). */
    public WalletServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        keep("api_token_reg", "c_id", "token");
        keep("put_finger_status", "mb_id", "fingerStatus");
        keep("put_finger_result", "mb_id", "fingerResult");
        server.start();
    }

    private void keep(String api, String idName, String valueName) {
        server.createContext("/api/" + api + ".php", exchange -> {
            Map<String, String> query = query(exchange);
            String id = query.get(idName), value = query.get(valueName);
            System.out.println("wallet server: " + exchange.getRequestURI());
            if (id == null || value == null) {
                reply(exchange, 400, "missing " + idName + " or " + valueName);
                return;
            }
            kept.computeIfAbsent(api + ":" + id, k -> Collections.synchronizedList(new ArrayList<>())).add(value);
            reply(exchange, 200, "OK");
        });
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The values kept for an id by one API ("api_token_reg", "put_finger_status", "put_finger_result"). */
    public List<String> kept(String api, String id) {
        List<String> values = kept.get(api + ":" + id);
        return values == null ? List.of() : new ArrayList<>(values);
    }

    /** Sends this JVM's plain HTTP calls to this server. */
    public void proxyThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
