/*
 * Stands in for the cloud font server the app's clients talk to (cloudfont.CloudFontApi,
 * FontDetailRequest, OrderGenerator, OrderSerialUpdater, PaymentStatusClient, PaymentStatusUpdater,
 * PaymentRecordRequest, fonts.network.DownloadConfirmer). It serves, over HTTPS on 127.0.0.1:443, a
 * catalogue computed from a folder of real font files (md5, size, name and version read from each
 * file), with prices and the like from stubs/fontserver/catalog.properties, and the font files
 * themselves. Billing: nothing is paid until the owner of this object calls markPaid.
 */
package com.transsion.fantasyfont.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.transsion.fantasyfont.fonts.util.FontNameReader;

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
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontServer {
    public static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu";
    public static final String CATALOG = "stubs/fontserver/catalog.properties";
    public static final String KEY_STORE = "target/stub-tls.p12";
    /** The host the handed-out file URLs name; stubs/hosts points it (and the others) here. */
    public static final String BASE_URL = "https://fonts.cloud.example";
    private static final String API = "/osFont/api/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /*
     * The server speaks TLS 1.2 with ECDHE_RSA suites (auth type "ECDHE_RSA"). It takes the
     * default provider: SunJSSE breaks on its EC setup once Conscrypt is installed first.
     */
    private static final String[] SUITES = {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};

    /** One font of the catalogue. */
    public static class Font {
        public String id, fileName, fontName, version, md5, price, currency, recommend, publishTime;
        public long size;
        File file;

        public boolean isFree() {
            return price.isEmpty();
        }
    }

    private final List<Font> fonts = new ArrayList<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map.Entry<String, Map<String, String>>> received = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private ExecutorService pool;

    public FontServer() throws IOException {
        this(new File(FONT_DIR), new File(CATALOG));
    }

    /** Reads catalog lines "file name = id, price (empty: free), currency, recommend, publish time". */
    public FontServer(File fontDir, File catalog) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(catalog)) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            String[] v = props.getProperty(name).split(",", -1);
            Font f = new Font();
            f.file = new File(fontDir, name);
            f.fileName = name;
            f.id = v[0].trim();
            f.price = v[1].trim();
            f.currency = v[2].trim();
            f.recommend = v[3].trim();
            f.publishTime = v[4].trim();
            byte[] bytes = Files.readAllBytes(f.file.toPath());
            f.size = bytes.length;
            f.md5 = md5(bytes);
            FontNameReader reader = new FontNameReader();
            reader.load(f.file.getPath());
            f.fontName = reader.getFullName();
            f.version = reader.getVersion();
            fonts.add(f);
        }
        fonts.sort(Comparator.comparing(f -> f.id));
    }

    public synchronized void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = tls.getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                p.setCipherSuites(SUITES);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return BASE_URL;
    }

    public List<Font> catalogue() {
        return Collections.unmodifiableList(fonts);
    }

    /** The only way a font becomes paid for a user. */
    public void markPaid(String userId, String fontId) {
        paid.add(userId + "\n" + fontId);
    }

    /** Orders by number: the fields generate received, then serialNo and payStatus as updated. */
    public Map<String, Map<String, String>> orders() {
        synchronized (orders) {
            return new LinkedHashMap<>(orders);
        }
    }

    /** The fields of each request to an endpoint, e.g. "font/list" or "confirmDownload", in order. */
    public List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> r : received) {
            if (endpoint.equals(r.getKey())) {
                out.add(r.getValue());
            }
        }
        return out;
    }

    private boolean isPaid(String userId, String fontId) {
        return paid.contains(userId + "\n" + fontId);
    }

    private Font font(String key, String value) {
        for (Font f : fonts) {
            if (value != null && value.equals("id".equals(key) ? f.id : f.fileName)) {
                return f;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.matches("/(files|samples)/[^/]+")) {
                Font f = font("fileName", path.substring(path.lastIndexOf('/') + 1));
                if (f == null) {
                    send(ex, 404, new byte[0], null);
                } else {
                    send(ex, 200, Files.readAllBytes(f.file.toPath()), "font/ttf");
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(API)) {
                send(ex, 404, new byte[0], null);
                return;
            }
            String endpoint = path.substring(API.length());
            Map<String, String> in = fields(ex);
            received.add(new AbstractMap.SimpleImmutableEntry<>(endpoint, in));
            JSONObject reply = answer(endpoint, in);
            if (reply == null) {
                send(ex, 404, new byte[0], null);
            } else {
                send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), JSON);
            }
        } catch (JSONException e) {
            send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> in) throws JSONException {
        JSONObject reply = new JSONObject().put("status", "1000");
        String user = in.get("userId");
        switch (endpoint) {
            case "font/list": {
                JSONArray list = new JSONArray();
                for (Font f : fonts) {
                    list.put(entry(f, user, "id"));
                }
                return reply.put("data", list);
            }
            case "font/detail": {
                Font f = font("id", in.get("id"));
                return f == null ? null : reply.put("data", entry(f, user, "id"));
            }
            case "payment/order/generate": {
                if (font("id", in.get("resourceId")) == null) {
                    return null;
                }
                Map<String, String> order = new HashMap<>(in);
                String orderNo;
                synchronized (orders) {
                    orderNo = String.format("FS%08d", orders.size() + 1);
                    orders.put(orderNo, order);
                }
                return reply.put("data", new JSONObject().put("orderNo", orderNo));
            }
            case "payment/order/update":
                return update(in.get("orderNo"), "serialNo", in.get("serialNo"), reply);
            case "payment/update":
                return update(in.get("orderNo"), "payStatus", in.get("status"), reply);
            case "payment/check":
                return reply.put("data", new JSONObject().put("status", checkStatus(user, in.get("resourceId"))));
            case "payment/record": {
                JSONArray list = new JSONArray();
                for (Font f : fonts) {
                    if (isPaid(user, f.id)) {
                        list.put(entry(f, user, "goodId"));
                    }
                }
                return reply.put("data", new JSONObject().put("list", list));
            }
            case "confirmDownload":
                return reply;
            default:
                return null;
        }
    }

    private JSONObject update(String orderNo, String key, String value, JSONObject reply) throws JSONException {
        Map<String, String> order = orderNo == null ? null : orders.get(orderNo);
        if (order == null) {
            return reply.put("status", "1001");
        }
        order.put(key, value);
        return reply;
    }

    /** "0" paid; "10001" an order of this user's for it has a payment under way; else "10000". */
    private String checkStatus(String user, String fontId) {
        if (isPaid(user, fontId)) {
            return "0";
        }
        synchronized (orders) {
            for (Map<String, String> o : orders.values()) {
                if (String.valueOf(user).equals(o.get("userId")) && String.valueOf(fontId).equals(o.get("resourceId"))
                        && o.containsKey("serialNo") && !o.containsKey("payStatus")) {
                    return "10001";
                }
            }
        }
        return "10000";
    }

    private JSONObject entry(Font f, String user, String idKey) throws JSONException {
        return new JSONObject().put(idKey, f.id).put("fontName", f.fontName).put("fileName", f.fileName)
                .put("fontVersion", f.version).put("filePath", BASE_URL + "/files/" + f.fileName)
                .put("samplePath", BASE_URL + "/samples/" + f.fileName).put("md5", f.md5).put("size", f.size)
                .put("recommend", f.recommend).put("promotionPrice", "").put("isFree", f.isFree() ? "1" : "0")
                .put("price", f.price).put("currency", f.currency).put("paid", isPaid(user, f.id) ? "1" : "0")
                .put("publishTime", f.publishTime);
    }

    /** A JSON object's top-level values or a urlencoded form, by the request's Content-Type. */
    private static Map<String, String> fields(HttpExchange ex) throws IOException, JSONException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> out = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String k = keys.next();
                out.put(k, json.getString(k));
            }
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "text/plain; charset=utf-8" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
