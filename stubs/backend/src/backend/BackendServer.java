// Stand-in for the app's backend, https://api.backend.example/v2/ (the real one can't be had).
// A JDK HttpsServer on 127.0.0.1:<port> that answers the app's WSManager calls from data kept in
// memory, seeded at start from a seed file. The test JVM reaches it through -Djdk.net.hosts.file
// (api.backend.example -> 127.0.0.1) and -Djavax.net.ssl.trustStore (our self-signed certificate).
//
// Usage: java -cp <classpath with gson> backend.BackendServer <port> <keystore.p12> <password> <seed.json>
//
// Transport rules (see /work/shared/backend-api.md section 0): request bodies are gzip-compressed
// JSON (0 bytes when empty, still labelled gzip); every handled call answers HTTP 200 with the
// envelope {"err":{"code":N},"data":{...}} (code 0 = success; never an empty body); unknown routes
// answer HTTP 404. Routes live in AccountRoutes, SearchRoutes, SocialRoutes and Images.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Store store;
    private final Router router = new Router();
    private HttpsServer server;

    BackendServer(Store store) {
        this.store = store;
        AccountRoutes.register(router);
        SearchRoutes.register(router);
        SocialRoutes.register(router);
        MerchantRoutes.register(router);
        TagRoutes.register(router);
        DetailRoutes.register(router);
        SettingsRoutes.register(router);
        store.images.register(router);
    }

    /** The URL prefix the app uses; also the base of the image URLs we hand out. */
    static String baseUrl(int port) {
        return "https://api.backend.example" + (port == 443 ? "" : ":" + port) + "/v2/";
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 4) {
            System.err.println("usage: BackendServer <port> <keystore.p12> <storepass> <seed.json>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Store store = Store.load(Paths.get(args[3]), baseUrl(port));
        BackendServer b = new BackendServer(store);
        b.start(port, args[1], args[2].toCharArray());
        log("backend stand-in listening on https://127.0.0.1:" + port + "/v2/ (seed " + args[3] + ": "
                + store.consumers.size() + " consumers, " + store.merchants.size() + " merchants, "
                + store.posts.size() + " posts, " + store.promotions.size() + " promotions)");
        for (String r : b.router.describe()) log("  route " + r);
        if (Boolean.getBoolean("backend.exitOnStdinEof")) {
            // Started by Backend.start(): stdin is a pipe from the test JVM. When that JVM goes away,
            // even without running its shutdown hooks, the pipe closes and we exit, freeing the port.
            Thread t = new Thread(() -> {
                try {
                    while (System.in.read() != -1) {
                        // ignore input
                    }
                } catch (IOException ignored) {
                }
                log("stdin closed: stopping");
                System.exit(0);
            }, "stdin-watch");
            t.setDaemon(true);
            t.start();
        }
    }

    void start(int port, String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Bind only when everything is set up: Backend.start() takes an accepted connection as "ready".
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128);
        server.start();
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.nanoTime();
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath(); // %XX decoded; the client does not encode its ids
        String rawQuery = ex.getRequestURI().getRawQuery();
        int status = 200;
        String note = "";
        try {
            byte[] raw = readAll(ex.getRequestBody());
            byte[] body = raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b ? gunzip(raw) : raw;
            if (path == null || !path.startsWith("/v2/")) {
                status = 404;
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = path.substring(4);
            Router.Match m = router.find(method, rel);
            if (m == null) {
                status = 404;
                send(ex, 404, "text/plain; charset=utf-8", ("no route for " + method + " " + path + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonElement json = null;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            Object result;
            if (!text.isEmpty()) {
                try {
                    json = JsonParser.parseString(text);
                } catch (JsonParseException e) {
                    json = null;
                    text = null;
                }
            }
            String token = ex.getRequestHeaders().getFirst("token");
            Router.Req req = new Router.Req(store, method, rel, m.params, parseQuery(rawQuery), json, token == null ? "" : token.trim());
            try {
                if (text == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "body is not JSON");
                synchronized (store) {
                    result = m.route.handler.handle(req);
                }
            } catch (Router.ApiError e) {
                note = " err " + e.code + " (" + e.getMessage() + ")";
                JsonObject env = new JsonObject();
                JsonObject err = new JsonObject();
                err.addProperty("code", e.code);
                env.add("err", err);
                sendJson(ex, env);
                return;
            }
            if (result == Router.NOT_FOUND) {
                status = 404;
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (result instanceof Router.Raw) {
                Router.Raw r = (Router.Raw) result;
                send(ex, 200, r.contentType, r.bytes);
                return;
            }
            JsonObject env = new JsonObject();
            JsonObject err = new JsonObject();
            err.addProperty("code", Store.OK);
            env.add("err", err);
            env.add("data", result == null ? new JsonObject() : (JsonElement) result);
            sendJson(ex, env);
        } catch (Throwable e) {
            // A bug here, not a business error: answer 500 so it shows, and log the stack.
            status = 500;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            note = " FAILED\n" + sw;
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
            log(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status + note
                    + String.format(" (%.1f ms)", (System.nanoTime() - t0) / 1e6));
        }
    }

    private static void sendJson(HttpExchange ex, JsonElement env) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] raw) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return readAll(in);
        }
    }

    /** Query values: '+' is a space and %XX is decoded (the client uses URLEncoder). */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                q.put(k, v);
            }
        }
        return q;
    }
}
