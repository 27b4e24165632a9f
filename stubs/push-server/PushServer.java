/*
 * Stand-in for the push server at push.example, which is not here. It takes the app's form POST to
 * /messaging/API/GCM/register_device.php (fields app_id and gcm_id), keeps the newest id of each
 * app, prints each registration and answers 200. It serves HTTPS on 127.0.0.1:443 with the
 * self-signed certificate for push.example that the build makes (target/push/server.p12).
 *
 * Run: java stubs/push-server/PushServer.java [keystore]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the PKCS12 keystore named by the first argument, or the default path, with a fixed
 * password, builds a TLS context from its keys and serves one path on loopback. Non-POST requests
 * get 405; a form lacking either field gets 400. Registrations live in a concurrent map only while
 * the process runs.
 */
public class PushServer {

    private static final Map<String, String> REGISTRATIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/push/server.p12";
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/messaging/API/GCM/register_device.php", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String appId = form.get("app_id");
                String gcmId = form.get("gcm_id");
                status = 400;
                if (appId != null && gcmId != null) {
                    REGISTRATIONS.put(appId, gcmId);
                    System.out.println("registered app_id=" + appId + " gcm_id=" + gcmId
                            + " (" + REGISTRATIONS.size() + " apps)");
                    status = 200;
                }
            }
            byte[] body = (status == 200 ? "OK" : "Bad request").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("push server listening on https://push.example (127.0.0.1:443)");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
