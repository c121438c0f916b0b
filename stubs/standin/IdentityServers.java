/*
 * Both servers share one pool of daemon threads. On the HTTPS side, every path except the three
 * platform paths goes to the Tencent handler; those three, like the HTTP time path, go to
 * handleHttp. Each request body is read as a URL-encoded form and kept per path for lastForm. A
 * register call stores its outcome under the form's userId, and registerquery returns that stored
 * outcome, so a query only succeeds after a register with the same userId. An ID number passes on
 * its length, its digits, a strictly parsed birth date that is not in the future, and the weighted
 * check character.
 */
package standin;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the identity check talks to (official real-name platform, time server,
 * Tencent Cloud ID card verification), which cannot be reached here; it runs on 127.0.0.1 for the
 * start and the tests and computes each answer from the request.
 *
 * <p>The time server on HTTP port 80, the other two on HTTPS port 443; set {@code stub.keystore},
 * {@code stub.keystore.password} and {@code stub.config} before {@link #start()}.
 */
public final class IdentityServers {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final DateTimeFormatter BIRTH =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final String TENCENT_HOST = "faceid.tencentcloudapi.com";

    private static IdentityServers instance;

    private final Map<String, Map<String, String>> forms = new HashMap<>();
    private final Map<String, JsonObject> outcomes = new ConcurrentHashMap<>();
    private final String secretId;
    private final String secretKey;
    private HttpServer http;
    private HttpsServer https;

    private IdentityServers(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /** Starts both servers once per JVM and returns the running instance. */
    @SuppressWarnings("deprecation") // JsonObject.readFrom(String) is the minimal-json 0.9.5 way
    public static synchronized IdentityServers start() {
        if (instance != null) {
            return instance;
        }
        String config = Objects.requireNonNull(System.getProperty("stub.config"), "stub.config");
        try {
            JsonObject json = JsonObject.readFrom(Files.readString(Path.of(config), StandardCharsets.UTF_8));
            IdentityServers servers = new IdentityServers(
                    json.getString("s_sdk_tencent_cloud_secretid", ""),
                    json.getString("s_sdk_tencent_cloud_secretkey", ""));
            SSLContext ssl = serverTls();

            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "identity-stand-in");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/returntime", servers::handleHttp);
            http.setExecutor(executor);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", servers::handleTencent);
            for (String path : new String[]{"/userregister", "/registerquery", "/postdata"}) {
                https.createContext(path, servers::handleHttp);
            }
            https.setExecutor(executor);

            // The servers' dispatcher threads inherit the daemon flag of the thread that starts them.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            servers.http = http;
            servers.https = https;
            instance = servers;
            return servers;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot start identity stand-in", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting identity stand-in", e);
        }
    }

    /** The TLS context of the stand-ins' HTTPS side, from {@code stub.keystore}: the certificate the test JVM trusts. */
    public static SSLContext serverTls() throws IOException, GeneralSecurityException {
        String keyStore = Objects.requireNonNull(System.getProperty("stub.keystore"), "stub.keystore");
        char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keyStore))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Stops both servers, so that the hosts they stand for are unreachable again. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance = null;
        }
    }

    /** The last form received on {@code path}, or null. */
    public synchronized Map<String, String> lastForm(String path) {
        return forms.get(path);
    }

    private synchronized void record(String path, Map<String, String> form) {
        forms.put(path, form);
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/returntime")) {
            DayOfWeek day = LocalDate.now().getDayOfWeek();
            boolean holiday = day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
            send(exchange, new JsonObject()
                    .add("date", Instant.now().getEpochSecond())
                    .add("isHoliday", holiday ? 1 : 0));
            return;
        }
        if (!path.equals("/userregister") && !path.equals("/registerquery") && !path.equals("/postdata")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = readForm(exchange);
        record(path, form);
        if (isBlank(form.get("appId")) || isBlank(form.get("bizId"))) {
            send(exchange, result(0, "缺少appId或bizId"));
        } else if (path.equals("/userregister")) {
            send(exchange, register(form));
        } else if (path.equals("/registerquery")) {
            JsonObject outcome = outcomes.get(String.valueOf(form.get("userId")));
            send(exchange, outcome != null ? outcome : result(0, "未查询到认证记录"));
        } else {
            List<String> missing = new ArrayList<>();
            if (isBlank(form.get("si"))) {
                missing.add("si");
            }
            if (isBlank(form.get("bt"))) {
                missing.add("bt");
            }
            if (isBlank(form.get("pi")) && isBlank(form.get("di"))) {
                missing.add("pi或di");
            }
            send(exchange, missing.isEmpty() ? result(1, "上报成功") : result(0, "缺少" + String.join("、", missing)));
        }
    }

    private JsonObject register(Map<String, String> form) {
        String idNumber = form.get("idNumber");
        JsonObject outcome;
        if (!isLegalId(idNumber)) {
            outcome = result(0, "身份证号不合法");
        } else if (!isChineseName(form.get("userName"))) {
            outcome = result(0, "姓名不合法");
        } else {
            outcome = result(1, "认证成功").add("pi", "1fffff" + sha256Hex(idNumber).substring(0, 16));
        }
        outcomes.put(String.valueOf(form.get("userId")), outcome);
        return outcome;
    }

    private void handleTencent(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        record(exchange.getRequestURI().getPath(), form);
        JsonObject response = new JsonObject();
        if (!secretId.equals(form.get("SecretId"))) {
            response.add("Error", error("AuthFailure.SecretIdNotFound", "The SecretId is not found."));
        } else if (!signatureMatches(form)) {
            response.add("Error", error("AuthFailure.SignatureFailure", "The provided signature is invalid."));
        } else if (!"IdCardVerification".equals(form.get("Action"))) {
            response.add("Error", error("InvalidAction", "The requested action is not supported."));
        } else if (!isLegalId(form.get("IdCard"))) {
            response.add("Result", "-2").add("Description", "身份证号码非法");
        } else if (!isChineseName(form.get("Name"))) {
            response.add("Result", "-3").add("Description", "姓名非法");
        } else {
            // Any legal ID number paired with a name of Chinese characters is reported as
            // consistent, while the Tencent service compares the pair with its identity records.
            response.add("Result", "0").add("Description", "姓名和身份证号一致");
        }
        response.add("RequestId", UUID.randomUUID().toString());
        send(exchange, new JsonObject().add("Response", response));
    }

    private boolean signatureMatches(Map<String, String> form) {
        String given = form.get("Signature");
        if (given == null) {
            return false;
        }
        // Timestamp is only signed here, never checked for age, unlike the Tencent API, which
        // rejects an expired Timestamp.
        Map<String, String> sorted = new TreeMap<>(form);
        sorted.remove("Signature");
        StringJoiner query = new StringJoiner("&");
        sorted.forEach((k, v) -> query.add(k + "=" + v));
        String text = "POST" + TENCENT_HOST + "/" + "?" + query;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).equals(given);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static boolean isLegalId(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        try {
            if (LocalDate.parse(id.substring(6, 14), BIRTH).isAfter(LocalDate.now())) {
                return false;
            }
        } catch (DateTimeParseException e) {
            return false;
        }
        return id.charAt(17) == CHECK_CHARS.charAt(sum % 11);
    }

    static boolean isChineseName(String name) {
        return name != null && name.matches("^[\\u4e00-\\u9fa5]+$");
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject result(int code, String msg) {
        return new JsonObject().add("code", code).add("msg", msg);
    }

    private static JsonObject error(String code, String message) {
        return new JsonObject().add("Code", code).add("Message", message);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return Collections.unmodifiableMap(form);
    }

    private static void send(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
