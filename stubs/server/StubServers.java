/*
 * Test stand-in for two HTTPS servers the app talks to, which are not reachable here:
 *  1. the app-config CDN  https://cdn.appconfig.example/init/initialize_v2.json  (port 443), which
 *     serves the file stubs/server/initialize_v2.json (see ConfigRepositoryImpl / AppConfigResponse);
 *  2. the card SDK server https://cardsdk.example:32423/app/ and https://dev.cardsdk.example:32423/app/
 *     (see app.sdk.network.ApiService and EVMPClient): sdk/addSdk, sdk/syncSdk, sdk/reset,
 *     card/addOnlineCard, card/addOfflineCard, card/readCardList, card/reissuance, card/deleteCard.
 * JDK only. Both listen on the loopback address with the self-signed certificate in
 * stubs/server/stub-keystore.p12 (PKCS12, store and key password "stubpass"). Clients need
 *   -Djdk.net.hosts.file=stubs/server/hosts
 *   -Djavax.net.ssl.trustStore=stubs/server/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=stubpass
 * Run:  java stubs/server/StubServers.java [--key K] [--config-file F] [--config-status N]
 *                                         [--card-status N --card-body B] [--config-port P] [--card-port P] [--dir D]
 * Each --some-option maps to the system property stub.some.option, read at start (ports, dir) or
 * on every request (key, config file, config status, card status and body).
 * In-process: stubs.server.StubServers.start(...) / stop(); start is a no-op while running in this JVM.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    public static final String KEYSTORE_PASSWORD = "stubpass";   // stub-keystore.p12 and stub-truststore.p12
    public static final String DEFAULT_KEY = "stubkey0123456789ABCDEFGHIJKLMNO"; // 32 chars; AES key/IV = "stubkey012345678"
    public static final int DEFAULT_CONFIG_PORT = 443;
    public static final int DEFAULT_CARD_PORT = 32423;

    /** Set to "true" while the servers run in this JVM (shared by every class loader). */
    public static final String STARTED_PROPERTY = "stub.started";
    private static final String THREAD_NAME = "StubServers-main";
    /** A string literal: the same object in every class loader, so it guards start/stop JVM-wide. */
    private static final Object LOCK = "StubServers.lock";

    // ---- public API ---------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        start(args);
        Thread.currentThread().join();   // the server threads are daemons; stay until killed
    }

    /**
     * Parses "--name value" pairs into system properties "stub.name" (dashes become dots), then
     * starts both servers unless they already run in this JVM. Throws if a port cannot be bound.
     */
    public static void start(String... args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("expected --option value, got: " + args[i]);
            }
            System.setProperty("stub." + args[i].substring(2).replace('-', '.'), args[++i]);
        }
        synchronized (LOCK) {
            if (Boolean.getBoolean(STARTED_PROPERTY)) return;
            StubServers stub = new StubServers();
            CompletableFuture<Void> ready = new CompletableFuture<>();
            Thread t = new Thread(() -> stub.run(ready), THREAD_NAME);
            t.setDaemon(true);   // threads it creates (the HTTP dispatchers) inherit this
            t.start();
            try {
                ready.join();
            } catch (RuntimeException e) {
                throw new IllegalStateException("StubServers failed to start", e.getCause() != null ? e.getCause() : e);
            }
            System.setProperty(STARTED_PROPERTY, "true");
        }
    }

    /** Stops the servers (whichever class loader started them) and forgets all SDK state. */
    public static void stop() {
        synchronized (LOCK) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (THREAD_NAME.equals(t.getName())) {
                    t.interrupt();
                    try {
                        t.join(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            System.clearProperty(STARTED_PROPERTY);
        }
    }

    /** JSON file the config host serves from now on; null restores stubs/server/initialize_v2.json. */
    public static void setConfigFile(String path) { setOrClear("stub.config.file", path); }

    /** HTTP status the config host answers from now on; 0 or 200 restores normal answers. */
    public static void setConfigStatus(int status) { setOrClear("stub.config.status", status == 0 || status == 200 ? null : String.valueOf(status)); }

    /** HTTP status and body the card server answers every request with from now on; a null body restores normal answers. */
    public static void setCardReply(int status, String body) {
        setOrClear("stub.card.status", body == null ? null : String.valueOf(status));
        setOrClear("stub.card.body", body);
    }

    /** Whether both servers send their replies chunked, of unknown length, from now on. */
    public static void setChunked(boolean chunked) { setOrClear("stub.chunked", chunked ? "true" : null); }

    /** Card encryption key from the next request on; null restores DEFAULT_KEY. */
    public static void setKey(String key) { setOrClear("stub.key", key); }

    private static void setOrClear(String name, String value) {
        if (value == null) System.clearProperty(name); else System.setProperty(name, value);
    }

    // ---- server lifecycle ---------------------------------------------------------------------

    private final Map<String, Sdk> sdks = new HashMap<>();
    private final AtomicLong sequence = new AtomicLong(1);

    private static final class Sdk {
        final String id;
        String updateDatetime = now("yyyyMMddHHmmss");
        final Map<String, String> cards = new LinkedHashMap<>();   // plain cardNo -> plain FCI hex
        Sdk(String id) { this.id = id; }
    }

    private void run(CompletableFuture<Void> ready) {
        List<HttpsServer> servers = new ArrayList<>();
        try {
            String dir = System.getProperty("stub.dir", "stubs/server");
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(dir + "/stub-keystore.p12")) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            // The JDK's own TLS, also where a test sandbox puts another provider first
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer config = newServer(ssl, Integer.getInteger("stub.config.port", DEFAULT_CONFIG_PORT));
            servers.add(config);
            config.createContext("/", ex -> handle(ex, "config", () -> config(ex, dir)));
            HttpsServer card = newServer(ssl, Integer.getInteger("stub.card.port", DEFAULT_CARD_PORT));
            servers.add(card);
            card.createContext("/", ex -> handle(ex, "card", () -> card(ex)));
            servers.forEach(HttpsServer::start);
            System.out.println("StubServers: config on https://cdn.appconfig.example:" + config.getAddress().getPort()
                    + "/init/initialize_v2.json, card SDK on https://cardsdk.example:" + card.getAddress().getPort() + "/app/");
            ready.complete(null);
        } catch (Throwable e) {
            servers.forEach(s -> s.stop(0));
            ready.completeExceptionally(e);
            return;
        }
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException stopRequested) {
            servers.forEach(s -> s.stop(0));
            System.out.println("StubServers: stopped");
        }
    }

    private static HttpsServer newServer(SSLContext ssl, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** A reply: HTTP status, JSON body, and for the log the result code. */
    private record Reply(int status, String body, String code) { }

    private interface Handler { Reply handle() throws Exception; }

    private void handle(HttpExchange ex, String name, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.handle();
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":" + q(String.valueOf(e)) + "}", "-");
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        System.out.println(now("HH:mm:ss.SSS") + " [" + name + "] " + ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status()
                + (reply.code().isEmpty() ? "" : " " + reply.code()));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : Boolean.getBoolean("stub.chunked") ? 0 : body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- app-config host ----------------------------------------------------------------------

    private static Reply config(HttpExchange ex, String dir) throws IOException {
        if (!"/init/initialize_v2.json".equals(ex.getRequestURI().getPath())) {
            return new Reply(404, "{\"error\":\"not found\"}", "");
        }
        if (!"GET".equals(ex.getRequestMethod())) return new Reply(405, "{\"error\":\"method not allowed\"}", "");
        Integer forced = Integer.getInteger("stub.config.status");
        if (forced != null && forced != 200) return new Reply(forced, "{\"error\":\"stub status " + forced + "\"}", "");
        Path file = Path.of(System.getProperty("stub.config.file", dir + "/initialize_v2.json"));
        try {
            return new Reply(200, Files.readString(file, StandardCharsets.UTF_8), "");
        } catch (NoSuchFileException e) {
            return new Reply(404, "{\"error\":" + q("no file " + file) + "}", "");
        }
    }

    // ---- card SDK server ----------------------------------------------------------------------

    private Reply card(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) return fail(405, "9999", "method not allowed");
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String forced = System.getProperty("stub.card.body");
        if (forced != null) return new Reply(Integer.getInteger("stub.card.status", 200), forced, "set");
        String op = path.startsWith("/app/") ? path.substring(5) : "";
        if (op.equals("sdk/addSdk")) {
            synchronized (sdks) {
                Sdk sdk = new Sdk(String.format("SDK%s%05d", now("yyyyMMdd"), sequence.getAndIncrement()));
                sdks.put(sdk.id, sdk);
                return ok(sdkInfo(sdk));
            }
        }
        if (!List.of("sdk/syncSdk", "sdk/reset", "card/reissuance", "card/addOnlineCard", "card/addOfflineCard",
                "card/readCardList", "card/deleteCard").contains(op)) {
            return fail(404, "9999", "unknown endpoint " + path);
        }
        String sdkId = form.get("sdkId");
        if (sdkId == null || sdkId.isEmpty()) return fail(200, "E001", "required parameter missing: sdkId");
        synchronized (sdks) {
            Sdk sdk = sdks.get(sdkId);
            if (sdk == null) return fail(200, "7002", "SDK not registered or needs sync: " + sdkId);
            String key = System.getProperty("stub.key", DEFAULT_KEY);
            String tid = ex.getRequestHeaders().getFirst("tid");
            if (tid == null || tid.isEmpty()) tid = "STUB" + now("yyyyMMddHHmmssSSS");
            switch (op) {
                case "sdk/syncSdk":
                case "card/reissuance":
                    return ok(sdkInfo(sdk) + "," + cardList(sdk, key));
                case "sdk/reset":
                    sdks.remove(sdkId);
                    return ok("\"sdkId\":" + q(sdkId));
                case "card/readCardList":
                    return ok(cardList(sdk, key));
                case "card/addOfflineCard":
                    return ok("\"sdkId\":" + q(sdkId) + ",\"tid\":" + q(tid));
                case "card/addOnlineCard": {
                    if (sdk.cards.size() >= 10) return fail(200, "C004", "at most 10 cards per SDK");
                    String cardNo = newCardNumber();
                    sdk.cards.put(cardNo, "6F188407D4100000030001A50DBF0C0AC708" + cardNo);
                    sdk.updateDatetime = now("yyyyMMddHHmmss");
                    return ok("\"sdkId\":" + q(sdkId) + ",\"tid\":" + q(tid) + ",\"cardNo\":" + q(encrypt(cardNo, key))
                            + ",\"fci\":" + q(encrypt(sdk.cards.get(cardNo), key)));
                }
                default: {   // card/deleteCard
                    String encrypted = form.get("cardNo");
                    if (encrypted == null || encrypted.isEmpty()) return fail(200, "E001", "required parameter missing: cardNo");
                    String cardNo;
                    try {
                        cardNo = decrypt(encrypted, key);
                    } catch (Exception e) {
                        return fail(200, "E999", "cannot decrypt cardNo with the server key");
                    }
                    if (sdk.cards.remove(cardNo) == null) return fail(200, "C003", "card already deleted or unknown");
                    sdk.updateDatetime = now("yyyyMMddHHmmss");
                    return ok("\"sdkId\":" + q(sdkId) + ",\"cardNo\":" + q(encrypt(cardNo, key)));
                }
            }
        }
    }

    /** 16 digits: fixed prefix, sequence, Luhn check digit. */
    private String newCardNumber() {
        String body = String.format("941000%09d", sequence.getAndIncrement());
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            int d = body.charAt(body.length() - 1 - i) - '0';
            if (i % 2 == 0) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return body + (10 - sum % 10) % 10;
    }

    private static String sdkInfo(Sdk sdk) {
        return "\"sdkInfo\":{\"sdkId\":" + q(sdk.id) + ",\"sdkVersion\":\"1.0.6\",\"requiredUpdateVersion\":\"1.0.0\","
                + "\"sdkState\":\"A\",\"updateDatetime\":" + q(sdk.updateDatetime) + ",\"updateYn\":\"N\"}";
    }

    private static String cardList(Sdk sdk, String key) throws Exception {
        StringBuilder sb = new StringBuilder("\"cardListCnt\":" + sdk.cards.size() + ",\"cardList\":[");
        for (Map.Entry<String, String> c : sdk.cards.entrySet()) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"cardNo\":").append(q(encrypt(c.getKey(), key)))
              .append(",\"fci\":").append(q(encrypt(c.getValue(), key))).append('}');
        }
        return sb.append(']').toString();
    }

    private static Reply ok(String fields) {
        return new Reply(200, "{\"result\":{\"code\":\"0000\",\"message\":\"success\"}," + fields + "}", "0000");
    }

    private static Reply fail(int status, String code, String message) {
        return new Reply(status, "{\"result\":{\"code\":" + q(code) + ",\"message\":" + q(message) + "}}", code);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** Same scheme as app.nfc.CardCrypto: AES/CBC/PKCS5Padding, key = IV = first 16 chars, Base64 without wrapping. */
    static String encrypt(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String encrypted, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k16 = key.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        byte[] aesKey = new byte[16];
        System.arraycopy(k16, 0, aesKey, 0, Math.min(16, k16.length));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(k16));
        return c;
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
