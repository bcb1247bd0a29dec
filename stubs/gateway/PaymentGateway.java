/*
 * Stand-in for the payment gateway (the billing service behind ZePay / PayManager): an HTTPS
 * server on this machine configured from stubs/gateway/payment-gateway.json. It speaks the
 * encrypted wire format of SecureHttpClient (Base64 of AES/CBC with the IV first, SHA-256 hex
 * digests, key 0 derived from the Api-Key header, the others handed out by api/v1/keys), serves
 * the payment configuration, creates orders that stay unpaid unless a test calls setPaid, answers
 * order queries, lists ads (a provider's own list where adsBySp has one) and draws one-colour PNG
 * logos.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentGateway {
    private static final String CONFIG = "stubs/gateway/payment-gateway.json";
    private static HttpsServer server;
    private static JSONObject data;
    private static final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger sequence = new AtomicInteger();

    private PaymentGateway() {
    }

    /** Starts the server once (later calls do nothing while it runs). */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8));
        char[] password = data.getString("keyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data.getString("keyStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SecureRandom random = new SecureRandom();
        for (int i = 1; i <= 2; i++) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            keys.put(i, key);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(data.getString("bind"), data.getInt("port")), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/gateway/", PaymentGateway::handle);
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The only way an order becomes paid. */
    public static void setPaid(String orderId) {
        paid.add(orderId);
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring("/gateway/".length());
            if (path.startsWith("img/")) {
                reply(exchange, 200, "image/png", png(path));
            } else if (path.startsWith("api/v1/ads/")) {
                JSONArray ads = new JSONArray();
                JSONArray list = data.getJSONObject("adsBySp").optJSONArray(path.substring(path.lastIndexOf('/') + 1));
                list = list == null ? data.getJSONArray("ads") : list;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject ad = new JSONObject(list.getJSONObject(i).toString());
                    ads.put(ad.put("picture", absolute(ad.getString("picture"))));
                }
                reply(exchange, 200, "application/json", ads.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("pay/") || path.startsWith("payment/")) {
                String order = exchange.getRequestURI().getQuery();
                String html = path.startsWith("pay/page") ? "<html><body><a href=\"" + absolute("payment/callback?" + order)
                        + "\">Pay</a></body></html>" : "<html><body>Payment submitted</body></html>";
                reply(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else {
                api(exchange, path);
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void api(HttpExchange exchange, String path) throws Exception {
        int index = Integer.parseInt(exchange.getRequestHeaders().getFirst("Encrypt-Index"));
        String apiKey = exchange.getRequestHeaders().getFirst("Api-Key");
        byte[] key = index == 0 ? initialKey(apiKey == null ? "" : apiKey) : keys.get(index);
        byte[] body = Base64.getDecoder().decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
        if (key == null || !digest(body).equals(exchange.getRequestHeaders().getFirst("Encrypt-Digest"))) {
            reply(exchange, 400, "application/json", "\"bad key or digest\"".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject params = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, body), StandardCharsets.UTF_8));
        JSONObject answer;
        int status = 200;
        switch (path) {
            case "api/v1/keys":
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, byte[]> k : keys.entrySet()) {
                    list.put(new JSONObject().put("index", k.getKey()).put("key", Base64.getEncoder().encodeToString(k.getValue())));
                }
                answer = new JSONObject().put("current", keys.size()).put("keys", list);
                break;
            case "api/v1/profiles":
                answer = configuration();
                break;
            case "api/v1/orders":
                String refusal = refusal(params);
                if (refusal != null) {
                    status = 400;
                    answer = new JSONObject().put("message", refusal);
                    break;
                }
                String orderId = "PG" + System.currentTimeMillis() + "-" + sequence.incrementAndGet();
                orders.put(orderId, params);
                answer = new JSONObject().put("orderId", orderId);
                JSONArray webSps = data.getJSONArray("webPaySps");
                for (int i = 0; i < webSps.length(); i++) {
                    if (String.valueOf(webSps.getInt(i)).equals(params.getString("spId"))) {
                        answer.put("payWebUrl", absolute("pay/page?order=" + orderId));
                    }
                }
                break;
            case "api/v1/orders/query":
                String id = params.getString("orderId");
                if (!orders.containsKey(id)) {
                    status = 404;
                    answer = new JSONObject().put("message", "no such order");
                } else {
                    boolean done = paid.contains(id);
                    answer = new JSONObject().put("orderId", id).put("status", done ? 0 : 1)
                            .put("message", done ? "paid" : data.getString("unpaidMessage"));
                }
                break;
            default:
                status = 404;
                answer = new JSONObject().put("message", "unknown path " + path);
        }
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, key, answer.toString().getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Encrypted", "true");
        exchange.getResponseHeaders().add("Encrypt-Index", String.valueOf(index));
        exchange.getResponseHeaders().add("Encrypt-Digest", digest(sealed));
        reply(exchange, status, "application/json",
                ("\"" + Base64.getEncoder().encodeToString(sealed) + "\"").getBytes(StandardCharsets.UTF_8));
    }

    /** Why an order request is refused (unknown provider/country pair, currency or amount), or null. */
    private static String refusal(JSONObject params) throws Exception {
        JSONArray profiles = data.getJSONObject("config").getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            if (String.valueOf(p.getLong("spId")).equals(params.optString("spId"))
                    && p.getString("countryCode").equals(params.optString("countryCode"))) {
                JSONArray currencies = p.getJSONArray("currencyInfo");
                for (int j = 0; j < currencies.length(); j++) {
                    JSONObject c = currencies.getJSONObject(j);
                    if (c.getString("currency").equals(params.optString("currency"))) {
                        double amount = params.getDouble("amount");
                        return amount >= Double.parseDouble(c.getString("min")) && amount <= Double.parseDouble(c.getString("max"))
                                ? null : "amount outside " + c.getString("min") + "-" + c.getString("max");
                    }
                }
                return "currency not supported";
            }
        }
        return "provider not available in this country";
    }

    /** The configuration of the data file with its relative URLs made absolute. */
    private static JSONObject configuration() throws Exception {
        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
        JSONArray sps = config.getJSONArray("supportedSp");
        for (int i = 0; i < sps.length(); i++) {
            JSONObject sp = sps.getJSONObject(i);
            sp.put("spLogo", absolute(sp.getString("spLogo")));
            JSONArray parameters = sp.getJSONArray("clientParameters");
            for (int j = 0; j < parameters.length(); j++) {
                JSONObject entry = parameters.getJSONObject(j);
                for (String url : new String[]{"paymentUrl", "queryUrl"}) {
                    if (entry.has(url)) {
                        entry.put(url, absolute(entry.getString(url)));
                    }
                }
            }
        }
        JSONArray countries = config.getJSONArray("supportedCountries");
        for (int i = 0; i < countries.length(); i++) {
            countries.getJSONObject(i).put("iconUrl", absolute(countries.getJSONObject(i).getString("iconUrl")));
        }
        config.getJSONObject("cpInfo").put("logoUrl", absolute(config.getJSONObject("cpInfo").getString("logoUrl")));
        return config;
    }

    private static String absolute(String relative) throws Exception {
        return data.getString("base") + relative;
    }

    /** A 24x24 PNG in one colour taken from the name. */
    private static byte[] png(String name) throws Exception {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0x7F7F7F | 0x404040;
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] initialKey(String apiKey) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return key;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    private static String digest(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
