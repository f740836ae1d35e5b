/*
 * Stand-in for the app's REST server (IConfig.getBaseUrl() and the other base URLs), which cannot be had here.
 * A small in-memory HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver), seeded from standin-seed.json;
 * each area's routes class adds the paths its code calls. Used by the tests and the start command.
 */
package com.tordevio.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    /** The system property that Config reads to point the app's base URLs at this server. */
    public static final String URL_PROPERTY = "tordevio.server.url";
    /** The system property that Config reads for the route feedback address (HTTPS only, as the feedback library asks). */
    public static final String FEEDBACK_URL_PROPERTY = "tordevio.feedback.url";
    private static SSLContext sTls;

    public static final Gson GSON = new Gson();

    /** One request as a route sees it. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Matcher match;
        public final byte[] body;

        Request(HttpExchange exchange, Matcher match, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.match = match;
            this.body = body;
            parseForm(exchange.getRequestURI().getRawQuery(), query);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            return JsonParser.parseString(bodyText());
        }

        /** Fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(bodyText(), form);
            return form;
        }
    }

    /** A route's answer. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            return new Response(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object body) {
            return json(200, body);
        }

        /**
         * A status without content. An error status still carries its number as text: Volley on
         * the JVM fails with a NullPointerException on an error answer without a body.
         */
        public static Response status(int status) {
            byte[] body = status >= 400 ? String.valueOf(status).getBytes(StandardCharsets.UTF_8) : new byte[0];
            return new Response(status, "text/plain", body);
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private static class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    private final List<Entry> mRoutes = new ArrayList<>();
    /** "METHOD /path" of every request received, in order (tests read it). */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final JsonObject mSeed;
    private HttpServer mServer;
    private HttpsServer mFeedbackServer;

    public StandInServer() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-seed.json")) {
            mSeed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AuthRoutes.install(this);
        LoadsRoutes.install(this);
        MessagingRoutes.install(this);
        ScanningRoutes.install(this);
        NavigationRoutes.install(this);
        FeedbackRoutes.install(this);
    }

    /** The seed's section of one area, e.g. "auth" or "loads"; routes keep their state in it. */
    public JsonObject seed(String area) {
        return mSeed.getAsJsonObject(area);
    }

    /** Adds a route: method ("GET", "POST", ... or "*") and a regular expression over the whole path. */
    public void route(String method, String pathRegex, Route route) {
        mRoutes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    /** Starts on 127.0.0.1 at a free port, sets the URL property and answers the base URL. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::dispatch);
        mServer.start();
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    /**
     * Also answers the same paths over HTTPS on another free port, with a certificate for 127.0.0.1 made once per run
     * by the JDK's keytool and trusted by this JVM's HTTPS connections; sets the feedback URL property.
     */
    public String startFeedback() throws Exception {
        synchronized (StandInServer.class) {
            if (sTls == null) {
                File store = new File(Files.createTempDirectory("standin-tls").toFile(), "standin.p12");
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                        .inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, "standin".toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, "standin".toCharArray());
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keys);
                sTls = SSLContext.getInstance("TLS");
                sTls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
            }
        }
        mFeedbackServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mFeedbackServer.setHttpsConfigurator(new HttpsConfigurator(sTls));
        mFeedbackServer.createContext("/", this::dispatch);
        mFeedbackServer.start();
        String url = "https://127.0.0.1:" + mFeedbackServer.getAddress().getPort();
        System.setProperty(FEEDBACK_URL_PROPERTY, url);
        return url;
    }

    public void stop() {
        if (mFeedbackServer != null) {
            mFeedbackServer.stop(0);
            mFeedbackServer = null;
            System.clearProperty(FEEDBACK_URL_PROPERTY);
        }
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        System.clearProperty(URL_PROPERTY);
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        Response response = Response.status(404);
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            for (Entry entry : mRoutes) {
                Matcher matcher = entry.pattern.matcher(path);
                if ((entry.method.equals("*") || entry.method.equals(exchange.getRequestMethod())) && matcher.matches()) {
                    response = entry.route.handle(new Request(exchange, matcher, body));
                    break;
                }
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
