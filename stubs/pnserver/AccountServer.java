/* Stand-in for the game's account server: a game's own server, not available here, so a plain
 * stand-in on 127.0.0.1 (the SDK's pages find it at config.json's "server" setting). It issues
 * JWT-shaped passports for guest and provider sign-ins, answers keep-alive and anti-addiction
 * queries, creates orders (priced from the app's billing catalogue), checks receipts and serves plain
 * player pages, all computed from what it is sent. It also stands in for Sentry's event intake (the
 * manifest's DSN points here): it takes the envelopes the Sentry SDK posts and prints each event.
 * JSON in and out; every answer carries Access-Control-Allow-Origin: * because the pages are
 * file:// pages.
 *
 * Run: java -cp <classes> pnserver.AccountServer [port] [catalogue]
 *      (port defaults to config.json's, 8765; catalogue to src/main/assets/pnsdk/billing_catalogue.json) */
package pnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
    private static final String SECRET = "pnserver-stand-in-secret";
    private static final long PASSPORT_SECONDS = 7 * 24 * 3600;
    private static final Set<String> PROVIDERS = Set.of("guest", "facebook", "google", "wechat", "atauth", "taptap");
    private static final Map<String, String> PAGES = Map.of(
            "/usercenter", "User center", "/bugreport", "Bug report",
            "/service", "Service", "/feedback", "Feedback", "/notice", "Notice");
    private static final String[] PAGE_FIELDS = {"srvid", "nickname", "version", "name", "extra"};
    private static final Path CATALOGUE = Paths.get("src/main/assets/pnsdk/billing_catalogue.json");

    private final HttpServer server;
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final AtomicLong orderCount = new AtomicLong();
    /** Product id to price in currency units, as text ("0.99"). */
    private final Map<String, String> prices;

    private AccountServer(HttpServer server, Map<String, String> prices) {
        this.server = server;
        this.prices = prices;
    }

    /** Starts the server on 127.0.0.1 with the app's billing catalogue; port 0 takes any free port. */
    public static AccountServer start(int port) {
        return start(port, CATALOGUE);
    }

    /** Starts the server on 127.0.0.1, pricing orders from a billing catalogue file (a JSON array of
     *  products with "productId" and "price_amount_micros"); port 0 takes any free port. */
    public static AccountServer start(int port, Path catalogue) {
        try {
            Map<String, String> prices = new LinkedHashMap<>();
            for (Object item : Json.parseArray(Files.readString(catalogue))) {
                Map<?, ?> product = (Map<?, ?>) item;
                long micros = ((Number) product.get("price_amount_micros")).longValue();
                prices.put(String.valueOf(product.get("productId")),
                        BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString());
            }
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            AccountServer accountServer = new AccountServer(http, prices);
            http.createContext("/", accountServer::handle);
            http.start();
            return accountServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves on the port given, else on the port of config.json's "server", and blocks. */
    public static void main(String[] args) throws Exception {
        int port = 8765;
        Path catalogue = args.length > 1 ? Paths.get(args[1]) : CATALOGUE;
        Path config = Paths.get("src/main/assets/pnsdk/config.json");
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (Files.exists(config)) {
            Matcher m = Pattern.compile("\"server\"\\s*:\\s*\"[^\"]*:(\\d+)").matcher(Files.readString(config));
            if (m.find()) {
                port = Integer.parseInt(m.group(1));
            }
        }
        AccountServer accountServer = start(port, catalogue);
        System.out.println("account server on http://127.0.0.1:" + accountServer.getPort());
        Thread.currentThread().join();
    }

    /** An answer other than 200, with its error text. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            // Any project id in the path is accepted and no Sentry key is checked. Events are only
            // printed, not stored, whereas Sentry's intake rejects unknown keys and keeps the
            // events it takes.
            if ("POST".equals(method) && path.matches("/api/[^/]+/envelope/?")) {
                envelope(exchange);
                send(exchange, 200, "application/json", "{}");
            } else if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> in;
                try {
                    in = Json.parseObject(body);
                } catch (RuntimeException e) {
                    throw new Failure(400, "bad JSON: " + e.getMessage());
                }
                Map<String, Object> out;
                switch (path) {
                    case "/passport": out = passport(in); break;
                    case "/alive": out = alive(in); break;
                    case "/antiaddiction": out = antiaddiction(in, exchange); break;
                    case "/order": out = order(in); break;
                    case "/receipt": out = receipt(in); break;
                    default: throw new Failure(404, "no endpoint " + path);
                }
                send(exchange, 200, "application/json", Json.write(out));
            } else if ("GET".equals(method) && PAGES.containsKey(path)) {
                send(exchange, 200, "text/html; charset=utf-8", page(path, query(exchange.getRequestURI().getRawQuery())));
            } else {
                throw new Failure(404, "no endpoint " + method + " " + path);
            }
        } catch (Failure f) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", f.getMessage());
            send(exchange, f.status, "application/json", Json.write(error));
        }
    }

    // ---- endpoints ----

    private Map<String, Object> passport(Map<String, Object> in) {
        String provider = required(in, "provider");
        String identifier = required(in, "openid");
        if (!PROVIDERS.contains(provider)) {
            throw new Failure(400, "unknown provider " + provider);
        }
        String appid = text(in, "appid");
        String guid = text(in, "guid").isEmpty() ? text(in, "deviceid") : text(in, "guid");
        byte[] hash = sha256(appid + "\n" + provider + "\n" + identifier);
        long iat = System.currentTimeMillis() / 1000;

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("uid", new BigInteger(1, Arrays.copyOf(hash, 6)).longValue());
        payload.put("guid", guid);
        payload.put("appid", appid);
        payload.put("provider", provider);
        payload.put("identifier", identifier);
        payload.put("age", 8 + (hash[6] & 0xff) % 50);
        payload.put("idmd5", hex(digest("MD5", identifier.getBytes(StandardCharsets.UTF_8))));
        payload.put("iat", iat);
        payload.put("exp", iat + PASSPORT_SECONDS);

        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(Json.write(payload).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jwt", unsigned + "." + base64Url(hmac(unsigned)));
        return out;
    }

    private Map<String, Object> alive(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("uid", verify(text(in, "jwt")).get("uid"));
        return out;
    }

    private Map<String, Object> antiaddiction(Map<String, Object> in, HttpExchange exchange) {
        Map<String, Object> payload = verify(text(in, "jwt"));
        long age = ((Number) payload.get("age")).longValue();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", age < 18 ? "restricted" : "normal");
        // disable_fcm_dialog makes the SDK pause its anti-addiction timer while the notice is open.
        out.put("notice", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + "/notice?uid=" + payload.get("uid") + "&disable_fcm_dialog=1");
        return out;
    }

    private Map<String, Object> order(Map<String, Object> in) {
        Map<String, Object> payload = verify(text(in, "jwt"));
        String product = required(in, "product");
        String price = prices.get(product);
        if (price == null) {
            throw new Failure(400, "no product " + product);
        }
        String provider = text(in, "paytype").isEmpty() ? "google" : text(in, "paytype");
        long now = System.currentTimeMillis() / 1000;
        String orderid = "PN" + now + String.format("%06d", orderCount.incrementAndGet());

        Map<String, Object> order = new LinkedHashMap<>();
        order.put("uid", payload.get("uid"));
        order.put("product", product);
        order.put("srvid", text(in, "srvid"));
        order.put("nonce", text(in, "nonce"));
        order.put("extra", text(in, "extra"));
        orders.put(orderid, order);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("orderid", orderid);
        out.put("provider", provider);
        out.put("price", price);
        String appid = String.valueOf(payload.get("appid"));
        if ("weixin".equals(provider)) {
            Map<String, Object> info = new TreeMap<>();
            info.put("appid", appid);
            info.put("partnerid", String.format("1%09d", new BigInteger(1, sha256(appid)).mod(BigInteger.valueOf(1_000_000_000)).longValue()));
            info.put("prepayid", "wx" + orderid);
            info.put("package", "Sign=WXPay");
            info.put("noncestr", hex(digest("MD5", (orderid + text(in, "nonce")).getBytes(StandardCharsets.UTF_8))));
            info.put("timestamp", String.valueOf(now));
            info.put("sign", hex(digest("MD5", (join(info) + "&key=" + SECRET).getBytes(StandardCharsets.UTF_8))).toUpperCase());
            out.put("info", info);
        } else if ("alipay".equals(provider)) {
            Map<String, Object> biz = new LinkedHashMap<>();
            biz.put("out_trade_no", orderid);
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            biz.put("subject", product);
            Map<String, Object> fields = new TreeMap<>();
            fields.put("app_id", appid);
            fields.put("biz_content", Json.write(biz));
            fields.put("charset", "utf-8");
            fields.put("method", "alipay.trade.app.pay");
            fields.put("sign_type", "HMAC-SHA256");
            fields.put("timestamp", String.valueOf(now));
            fields.put("version", "1.0");
            String sign = Base64.getEncoder().encodeToString(hmac(join(fields)));
            StringBuilder info = new StringBuilder();
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                info.append(e.getKey()).append('=').append(encode(String.valueOf(e.getValue()))).append('&');
            }
            out.put("info", info.append("sign=").append(encode(sign)).toString());
            out.put("mode", "sandbox"); // this stand-in's orders are for Alipay's sandbox
        }
        return out;
    }

    private Map<String, Object> receipt(Map<String, Object> in) {
        Map<String, Object> payload = verify(text(in, "jwt"));
        String orderid = required(in, "orderid");
        Map<String, Object> order = orders.get(orderid);
        if (order == null || !order.get("uid").equals(payload.get("uid"))) {
            throw new Failure(400, "no order " + orderid);
        }
        String product = (String) order.get("product");
        if (!product.equals(text(in, "productid"))) {
            throw new Failure(400, "order " + orderid + " is for " + product);
        }
        // The receipt is {"INAPP_PURCHASE_DATA": purchase JSON text, "INAPP_DATA_SIGNATURE": ...}.
        Map<String, Object> purchase;
        try {
            purchase = Json.parseObject(text(Json.parseObject(required(in, "receipt")), "INAPP_PURCHASE_DATA"));
        } catch (RuntimeException e) {
            throw new Failure(400, "bad receipt: " + e.getMessage());
        }
        if (!mentions(purchase, product)) {
            throw new Failure(400, "receipt is not for " + product);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("transactionid", text(purchase, "orderId").isEmpty() ? orderid : text(purchase, "orderId"));
        return out;
    }

    /** A Sentry envelope (gzip or plain): a header line, then items, each a header line and a payload
     *  of the header's "length" bytes, else up to the next newline. Prints each event. */
    private static void envelope(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        try {
            for (int pos = lineEnd(body, 0) + 1; pos < body.length; ) {
                int end = lineEnd(body, pos);
                String line = new String(body, pos, end - pos, StandardCharsets.UTF_8).trim();
                pos = end + 1;
                if (line.isEmpty()) {
                    continue;
                }
                Map<String, Object> header = Json.parseObject(line);
                int stop = header.get("length") instanceof Number
                        ? Math.min(body.length, pos + ((Number) header.get("length")).intValue()) : lineEnd(body, pos);
                if ("event".equals(header.get("type"))) {
                    printEvent(Json.parseObject(new String(body, pos, stop - pos, StandardCharsets.UTF_8)));
                }
                pos = stop + 1;
            }
        } catch (RuntimeException e) {
            throw new Failure(400, "bad envelope: " + e.getMessage());
        }
    }

    /** Each exception's type, value and number of stack frames; without exceptions, the message. */
    private static void printEvent(Map<String, Object> event) {
        Object exceptions = event.get("exception") instanceof Map ? ((Map<?, ?>) event.get("exception")).get("values") : null;
        if (exceptions instanceof List && !((List<?>) exceptions).isEmpty()) {
            for (Object item : (List<?>) exceptions) {
                Map<?, ?> exception = (Map<?, ?>) item;
                Object frames = exception.get("stacktrace") instanceof Map ? ((Map<?, ?>) exception.get("stacktrace")).get("frames") : null;
                System.out.println("sentry event " + event.get("event_id") + ": " + exception.get("type") + ": "
                        + exception.get("value") + " (" + (frames instanceof List ? ((List<?>) frames).size() : 0) + " frames)");
            }
        } else {
            Object message = event.get("message");
            if (message instanceof Map) {
                Map<?, ?> parts = (Map<?, ?>) message;
                message = parts.get("formatted") != null ? parts.get("formatted") : parts.get("message");
            }
            System.out.println("sentry event " + event.get("event_id") + ": " + message);
        }
    }

    private static int lineEnd(byte[] bytes, int from) {
        int i = from;
        while (i < bytes.length && bytes[i] != '\n') {
            i++;
        }
        return i;
    }

    private String page(String path, Map<String, String> query) {
        Object uid = query.get("uid");
        String jwt = query.getOrDefault("jwt", "");
        String status = null;
        if (!jwt.isEmpty()) {
            try {
                Map<String, Object> payload = verify(jwt);
                uid = payload.get("uid");
                status = ((Number) payload.get("age")).longValue() < 18 ? "restricted" : "normal";
            } catch (Failure f) {
                uid = "not signed in (" + f.getMessage() + ")";
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + PAGES.get(path)
                + "</title></head><body><h1>" + PAGES.get(path) + "</h1>");
        if ("/notice".equals(path)) {
            html.append("<p>Play time is limited for players under 18.</p>");
        }
        if ("/service".equals(path) && "certification".equals(query.get("name")) && status != null) {
            // The certification page, shown in the SDK's web view: confirming hands the account's
            // status to the SDK and tells the game through the passport notification.
            html.append("<p>Certified status: ").append(status).append("</p><button onclick=\"")
                    .append("PnSDKNative.Method(JSON.stringify({method:'save',key:'privateAntiAStatus',value:'")
                    .append(status).append("',persistence:false}));")
                    .append("PnSDKNative.Method(JSON.stringify({method:'notify',notice:'PnSDKPassportNotification'}));")
                    .append("PnSDKNative.Method(JSON.stringify({method:'close'}));\">Confirm</button>");
        }
        html.append("<table>");
        row(html, "uid", uid);
        for (String field : PAGE_FIELDS) {
            if (query.containsKey(field)) {
                row(html, field, query.get(field));
            }
        }
        return html.append("</table></body></html>").toString();
    }

    // ---- helpers ----

    private static void row(StringBuilder html, String name, Object value) {
        html.append("<tr><th>").append(escape(name)).append("</th><td>")
                .append(escape(value == null ? "" : String.valueOf(value))).append("</td></tr>");
    }

    /** Checks a passport's signature and expiry and returns its payload. */
    private static Map<String, Object> verify(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            throw new Failure(401, "no passport");
        }
        byte[] signature;
        Map<String, Object> payload;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
            payload = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Failure(401, "bad passport");
        }
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) {
            throw new Failure(401, "bad passport signature");
        }
        if (!(payload.get("exp") instanceof Number)
                || ((Number) payload.get("exp")).longValue() <= System.currentTimeMillis() / 1000) {
            throw new Failure(401, "passport expired");
        }
        return payload;
    }

    /** Whether a JSON value holds the text anywhere among its values. */
    private static boolean mentions(Object value, String text) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).values().stream().anyMatch(v -> mentions(v, text));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().anyMatch(v -> mentions(v, text));
        }
        return text.equals(value);
    }

    private static String text(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String required(Map<String, Object> in, String key) {
        String value = text(in, key);
        if (value.isEmpty()) {
            throw new Failure(400, "missing " + key);
        }
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** key=value pairs joined with '&', in the map's order. */
    private static String join(Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String s) {
        return digest("SHA-256", s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
