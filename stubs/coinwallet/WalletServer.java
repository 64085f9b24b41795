/*
 * Stand-in for the wallet web server (https://coinwallet.example/), which can't be had here: a small
 * working replacement for the API calls that the app makes, on the JDK's HTTPS server with a certificate
 * for coinwallet.example that keytool makes at start. It listens on 127.0.0.1; runs and tests send the app's
 * own URLs to it through a CONNECT proxy named by the JVM's https.proxyHost / https.proxyPort, and trust it.
 */
package coinwallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WalletServer {
    private static final char[] PASSWORD = "wallet".toCharArray();
    private final HttpsServer server;
    private final SSLContext tls;
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // "api:id" -> the values that came for that id, in order; the last one is the current one
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();

    /** Starts on the given port of 127.0.0.1 (0: any free one). */
    public WalletServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        tls = tls();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        keep("api_token_reg", "c_id", "token");
        keep("put_finger_status", "mb_id", "fingerStatus");
        keep("put_finger_result", "mb_id", "fingerResult");
        server.start();
        new Thread(this::tunnel).start();
    }

    /** A TLS context that both serves and trusts a new self-signed certificate for coinwallet.example. */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("wallet").toFile(), file = new File(dir, "wallet.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wallet", "-keyalg", "RSA",
                "-dname", "CN=coinwallet.example", "-ext", "SAN=dns:coinwallet.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        if (process.waitFor() != 0)
            throw new IOException("keytool failed: " + Files.readString(new File(dir, "keytool.log").toPath()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** The CONNECT proxy: takes each client's request and then joins the client to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> join(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void join(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) { // the request head ends with an empty line
                int c = in.read();
                if (c < 0)
                    return;
                last = (last << 8) | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.start();
            target.getInputStream().transferTo(client.getOutputStream());
            up.join();
        } catch (IOException | InterruptedException ignored) {
        }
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

    /** Sends this JVM's HTTPS calls to this server, and has the JVM trust its certificate. */
    public void proxyThisJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }
}
