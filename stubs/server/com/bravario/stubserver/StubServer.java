// Stand-in for the app's REST server (QueryService.HOST), which is not served here.
// A small HTTPS server on 127.0.0.1 that implements every endpoint the app calls (see Api),
// keeps all data in memory (Store), serves the uploaded photos (Image.ashx) and answers the
// geocode calls from places it holds. It makes a self-signed certificate at start with the
// JDK's keytool; clients trust it through keyStorePath()/trustStorePath() or clientSslContext().
// Admin endpoints (for tests): POST /stub/places [{"name":..,"lat":..,"lng":..}],
// GET /stub/users/{name} (what the server holds for one account).
package com.bravario.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String ALIAS = "stubserver";

    private final Path dir, keyStore, trustStore, certPem;
    private final String password;
    private final X509Certificate certificate;
    private final HttpsServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final Api api = new Api(store, this);
    private volatile String photoBaseUrl;
    private byte[] placeholder;

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        dir = Files.createTempDirectory("stubserver");
        keyStore = dir.resolve("server.p12");
        trustStore = dir.resolve("trust.p12");
        certPem = dir.resolve("server.pem");
        byte[] rnd = new byte[12];
        new SecureRandom().nextBytes(rnd);
        password = Base64.getUrlEncoder().withoutPadding().encodeToString(rnd);
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost, O=Stand-in REST server", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password,
                "-keypass", password, "-noprompt");
        SSLContext serverContext;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
            certificate = (X509Certificate) ks.getCertificate(ALIAS);
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry(ALIAS, certificate);
            try (OutputStream out = Files.newOutputStream(trustStore)) { ts.store(out, password.toCharArray()); }
            Files.writeString(certPem, "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't set up TLS: " + e, e);
        }
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        photoBaseUrl = baseUrl();
    }

    private void keytool(String... args) throws IOException {
        String javaHome = System.getenv("JAVA_HOME");
        File tool = javaHome == null ? null : new File(javaHome, "bin/keytool");
        if (tool == null || !tool.canExecute()) tool = new File(System.getProperty("java.home"), "bin/keytool");
        List<String> cmd = new ArrayList<>(List.of(args));
        cmd.add(0, tool.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
    }

    // ---- public API ---------------------------------------------------------------------

    public int port() { return http.getAddress().getPort(); }

    /** The API base, e.g. https://127.0.0.1:PORT/ (what QueryService.HOST should be). */
    public String baseUrl() { return "https://127.0.0.1:" + port() + "/"; }

    /** The base the photo URLs are built on (default: baseUrl()); photos are served at {base}Image.ashx?id=N. */
    public String photoBaseUrl() { return photoBaseUrl; }

    public void setPhotoBaseUrl(String base) { photoBaseUrl = base.endsWith("/") ? base : base + "/"; }

    /** Google-style geocode URL answered here: {base}maps/api/geocode/json?address=... */
    public String geocodeUrl() { return baseUrl() + "maps/api/geocode/json"; }

    /** PKCS12 key store holding the server's key and certificate (password: keyStorePassword()). */
    public Path keyStorePath() { return keyStore; }

    /** PKCS12 trust store holding only the certificate (same password). */
    public Path trustStorePath() { return trustStore; }

    /** The certificate as a PEM file (for curl --cacert). */
    public Path certificatePemPath() { return certPem; }

    public String keyStorePassword() { return password; }

    public X509Certificate certificate() { return certificate; }

    /** A trust manager that trusts exactly this server's certificate (e.g. for OkHttp's sslSocketFactory). */
    public X509TrustManager trustManager() {
        try {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry(ALIAS, certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            return (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An SSLContext for clients that trusts this server (e.g. HttpsURLConnection.setDefaultSSLSocketFactory). */
    public SSLContext clientSslContext() throws GeneralSecurityException {
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, new javax.net.ssl.TrustManager[]{trustManager()}, null);
        return c;
    }

    /** The server's data, for tests that check what the app sent. Lock it (synchronized) while using it. */
    public Store store() { return store; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (Path p : new Path[]{keyStore, trustStore, certPem, dir}) {
            try { Files.deleteIfExists(p); } catch (IOException ignored) { }
        }
    }

    /** Runs the server standalone: port from args[0] (default 0); prints the base URL. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.flush();
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { }
    }

    // ---- HTTP plumbing ------------------------------------------------------------------

    static final class Req {
        final String method, body;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Headers headers;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            headers = ex.getRequestHeaders();
            // Segments are decoded and trimmed (the app sends "%20name"); empty ones ("//") are dropped.
            // From the raw request target: java.net.URI would read "//api/..." as a host name.
            String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int qi = target.indexOf('?');
            String q = qi < 0 ? null : target.substring(qi + 1);
            for (String s : (qi < 0 ? target : target.substring(0, qi)).split("/")) {
                String d = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8).trim();
                if (!d.isEmpty()) seg.add(d);
            }
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String seg(int i) { return i < seg.size() ? seg.get(i) : null; }

        /** The body as JSON; an empty or non-JSON body is null. */
        JsonElement jsonAny() {
            if (body.isBlank()) return null;
            try { return JsonParser.parseString(body); } catch (RuntimeException e) { return null; }
        }

        /** The body as a JSON object; anything else is an empty object. */
        JsonObject json() {
            JsonElement e = jsonAny();
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Res json(int status, JsonElement body) {
            return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answer: status plus a JSON body in one of the shapes ServiceMessageParser reads. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) { super(body.toString(), null, false, false); this.status = status; this.body = body; }
    }

    private void handle(HttpExchange ex) {
        long t0 = System.nanoTime();
        Res res;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            res = route(new Req(ex));
        } catch (ApiError e) {
            res = Res.json(e.status, e.body);
        } catch (Exception e) {
            JsonObject b = new JsonObject();   // ASP.NET's shape; the app shows its generic error for it
            b.addProperty("Message", "An error has occurred.");
            b.addProperty("ExceptionMessage", String.valueOf(e));
            b.addProperty("ExceptionType", e.getClass().getName());
            b.addProperty("StackTrace", e.getStackTrace().length > 0 ? e.getStackTrace()[0].toString() : "");
            res = Res.json(500, b);
            e.printStackTrace();
        }
        try {
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", res.type);
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
            if (!head && res.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        } catch (IOException e) {
            System.err.println("stub-server: can't answer " + what + ": " + e);
        } finally {
            ex.close();
        }
        System.err.printf("stub-server %s -> %d (%d bytes, %d ms)%n", what, res.status, res.body.length,
                (System.nanoTime() - t0) / 1_000_000);
    }

    private Res route(Req r) {
        String first = r.seg(0) == null ? "" : r.seg(0).toLowerCase(Locale.ROOT);
        String last = r.seg.isEmpty() ? "" : r.seg.get(r.seg.size() - 1);   // photos: {photoBaseUrl}Image.ashx?id=N
        if (last.equalsIgnoreCase("Image.ashx") && (r.method.equals("GET") || r.method.equals("HEAD"))) return photo(r.query.get("id"));
        if (first.equals("stub")) return admin(r);
        // Basic-auth routes (gps/...Auth): challenge once, then accept any Basic credentials.
        if (first.equals("gps") && r.seg(1) != null && r.seg(1).toLowerCase(Locale.ROOT).endsWith("auth")) {
            String auth = r.headers.getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                JsonObject b = new JsonObject();
                b.addProperty("Message", "Authorization has been denied for this request.");
                Res res = Res.json(401, b);
                res.headers.put("WWW-Authenticate", "Basic realm=\"stub-server\"");
                return res;
            }
        }
        return api.handle(r);
    }

    /** URL of a stored photo (id < 0: the placeholder) at the given width/height. */
    String photoUrl(int id, int size) {
        return photoBaseUrl + "Image.ashx?id=" + id + "&width=" + size + "&height=" + size;
    }

    private Res photo(String idText) {
        int id;
        try { id = Integer.parseInt(idText == null ? "" : idText.trim()); } catch (NumberFormatException e) { id = 0; }
        byte[] data = null;
        if (id < 0) {
            data = placeholder();
        } else synchronized (store) {
            Store.Photo p = store.photos.get(id);
            if (p != null) data = p.data;
        }
        if (data == null) return new Res(404, "text/plain; charset=utf-8", "No such photo".getBytes(StandardCharsets.UTF_8));
        String type = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "image/png"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif"
                : data.length > 3 && data[0] == 'R' && data[1] == 'I' ? "image/webp" : "image/jpeg";
        return new Res(200, type, data);
    }

    private synchronized byte[] placeholder() {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);   // grey square, a head and shoulders
            for (int y = 0; y < 96; y++)
                for (int x = 0; x < 96; x++)
                    img.setRGB(x, y, Math.hypot(x - 48, y - 34) < 20 || Math.hypot(x - 48, y - 100) < 36 ? 0xAAAAAA : 0xDDDDDD);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    private Res admin(Req r) {
        String what = r.seg(1) == null ? "" : r.seg(1).toLowerCase(Locale.ROOT);
        synchronized (store) {
            if (what.equals("places") && r.method.equals("POST")) {
                JsonElement body = r.jsonAny();
                JsonArray list = body == null ? new JsonArray() : body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
                if (body != null && body.isJsonObject()) list.add(body);
                for (JsonElement e : list) {
                    JsonObject o = e.getAsJsonObject();
                    if (!o.has("name") || !o.has("lat") || !o.has("lng")) throw new ApiError(400, Api.messages("message", "Each place needs name, lat and lng."));
                    store.places.add(new Store.Place(o.get("name").getAsString(), o.get("lat").getAsDouble(), o.get("lng").getAsDouble()));
                }
                JsonObject res = new JsonObject();
                res.addProperty("places", store.places.size());
                return Res.json(200, res);
            }
            if (what.equals("users") && r.method.equals("GET") && r.seg(2) != null) {
                Store.Account a = store.account(r.seg(2));
                if (a == null) throw new ApiError(404, Api.messages("message", "No such user."));
                return Res.json(200, new Gson().toJsonTree(a));
            }
        }
        throw new ApiError(404, Api.messages("message", "Unknown admin endpoint."));
    }
}
