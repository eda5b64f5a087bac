// Replaces, for tests and LaunchApp, every https host the app calls: one in-process HTTPS server on
// 127.0.0.1:443 that dispatches on the Host header to the replacement of that host. The JVM points the
// names at this machine (-Djdk.net.hosts.file) and trusts the local certificate (see pom.xml).
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalServer {
    static final String KEY = "local.server.state";

    private LocalServer() {}

    /** One host's replacement; what it throws becomes a 500. */
    interface Host { void route(HttpExchange exchange) throws Exception; }

    /**
     * The state shared by every Robolectric sandbox of this JVM (each loads these classes anew), typed
     * only with JDK classes: the running server under "server" and each replacement's own entries.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        System.getProperties().putIfAbsent(KEY, new ConcurrentHashMap<String, Object>());
        return (Map<String, Object>) System.getProperties().get(KEY);
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() {
        Map<String, Object> state = state();
        if (state.containsKey("server")) return;
        Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(() -> {
            try { state.put("server", open()); } catch (Throwable e) { failure[0] = e; }
        }, "local-server-start");
        starter.setDaemon(true); // the dispatcher inherits the flag, so no JVM waits for it
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (failure[0] != null) throw new IllegalStateException("Local server could not start on 127.0.0.1:443"
                + " (is another JVM running the tests or LaunchApp?): " + failure[0], failure[0]);
    }

    static HttpsServer open() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("local.server.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        // Conscrypt, installed first by Robolectric, breaks the JDK's TLS named groups if they first load
        // through it: load them once with Conscrypt out of the provider list, then put it back.
        Provider[] providers = Security.getProviders();
        int position = Arrays.asList(providers).indexOf(Security.getProvider("Conscrypt"));
        if (position >= 0) Security.removeProvider("Conscrypt");
        try { context.createSSLEngine(); }
        finally { if (position >= 0) Security.insertProviderAt(providers[position], position + 1); }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("local.server.address", "127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        Map<String, Host> hosts = hosts(new File(System.getProperty("local.server.data")));
        server.createContext("/", exchange -> {
            String host = host(exchange);
            try {
                // The body is read before any reply: a reply first left it unread and hung the connection's next request.
                exchange.setStreams(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()), null);
                if (!hosts.containsKey(host)) send(exchange, 404, "text/plain", "unknown host " + host);
                else hosts.get(host).route(exchange);
            } catch (Exception e) {
                try { send(exchange, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) {}
            } finally { exchange.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "local-server"); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    /** Which replacement answers which host name. */
    static Map<String, Host> hosts(File data) throws Exception {
        Map<String, Host> hosts = new LinkedHashMap<>();
        JSONObject library = read(data, "library.json"), cloud = read(data, "cloud.json");
        Host libraries = new Library(library)::route, images = new Images()::route, vidbox = new Vidbox(library)::route;
        for (String host : new String[]{"library-a.example", "library-b.example", "library-c.example"}) hosts.put(host, libraries);
        for (String host : new String[]{"image.tmdb.org", "wsrv.nl", "lh3.googleusercontent.com"}) hosts.put(host, images);
        hosts.put("vidbox.wtf", vidbox); hosts.put("vidbox.vc", vidbox); hosts.put("reelix.ac", new Reelix(library)::route);
        hosts.put("cloud-service.example", new Cloud(cloud, library, Files.readAllBytes(new File(data, "live.m3u").toPath()))::route);
        hosts.put("updates.example", new Updates(cloud.getJSONObject("update"))::route);
        return hosts;
    }

    static JSONObject read(File data, String name) throws IOException {
        try { return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new IOException(name + ": " + e.getMessage(), e); }
    }

    /** The Host header without its port, lower case. */
    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

}
