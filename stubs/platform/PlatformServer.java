/*
 * STAND-IN for the platform API server (https://platform.example/api/v1), which is the maker's
 * service and can't be had here. A small working replacement for every call PlatformApiClient
 * makes: registration with a random token, consent, telemetry batches, heartbeats, diagnostic
 * reports, client config, the update check and download resolution, and the package file itself.
 * It checks bearer tokens, keeps what it receives and shows it at GET /admin/state.
 *
 * Run as its own process (the JDK's TLS can't serve inside Robolectric's JVM):
 *   java stubs/platform/PlatformServer.java <keystore.p12> <settings.properties> [port]
 * The settings file is read again on every request (see release.properties beside this file).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {
    private static final String API = "/api/v1";
    private final File settingsFile;
    /** Token to installation id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Installation id to its consent: [telemetry, diagnostics]. */
    private final Map<String, boolean[]> consents = new HashMap<>();
    private final List<String> registrations = new ArrayList<>();
    private final List<String> consentUpdates = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> heartbeats = new ArrayList<>();
    private final List<String> diagnostics = new ArrayList<>();
    private int configRequests;

    private PlatformServer(File settingsFile) {
        this.settingsFile = settingsFile;
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[0])) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PlatformServer handler = new PlatformServer(new File(args[1]));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                handler.send(exchange, 500, handler.error("INTERNAL", String.valueOf(error)));
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("platform stand-in listening on https://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Properties settings = settings();
        if (path.equals("/admin/state")) {
            send(exchange, 200, "{\"configRequests\":" + configRequests
                    + ",\"registrations\":" + array(registrations)
                    + ",\"consents\":" + array(consentUpdates) + ",\"events\":" + array(events)
                    + ",\"heartbeats\":" + array(heartbeats)
                    + ",\"diagnostics\":" + array(diagnostics) + "}");
            return;
        }
        if (path.startsWith("/downloads/") && method.equals("GET")) {
            File file = packageFile(settings);
            if (file == null || !path.equals("/downloads/" + file.getName())) {
                send(exchange, 404, error("NOT_FOUND", "no such file"));
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
            return;
        }
        if (!path.startsWith(API)) {
            send(exchange, 404, error("NOT_FOUND", path));
            return;
        }
        String route = method + " " + path.substring(API.length());
        if (route.equals("GET /client/config")) {
            configRequests++;
            send(exchange, 200, data("{\"configVersion\":\"stand-in-1\"," + serviceSettings(settings) + "}"));
        } else if (route.equals("POST /installations/register")) {
            Thread.sleep(Long.parseLong(settings.getProperty("registerDelayMs", "0")));
            String installationId = "inst-" + UUID.randomUUID();
            String token = UUID.randomUUID().toString() + UUID.randomUUID();
            tokens.put(token, installationId);
            consents.put(installationId, new boolean[] {flag(body, "telemetry"), flag(body, "diagnostics")});
            registrations.add(body);
            send(exchange, 200, data("{\"installationId\":\"" + installationId
                    + "\",\"installationToken\":\"" + token + "\",\"tokenExpiresAt\":\""
                    + Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
                    + "\",\"maxOfflineQueueItems\":500," + serviceSettings(settings) + "}"));
        } else if (route.matches("PUT /installations/[^/]+/consent")) {
            String installationId = authorized(exchange);
            if (installationId == null) return;
            consents.put(installationId, new boolean[] {flag(body, "telemetry"), flag(body, "diagnostics")});
            consentUpdates.add(body);
            send(exchange, 200, data("{\"installationId\":\"" + installationId + "\"}"));
        } else if (route.equals("POST /telemetry/events")) {
            if (refused(exchange, settings, 0)) return;
            events.add(body);
            send(exchange, 200, data("{\"accepted\":true}"));
        } else if (route.equals("POST /telemetry/heartbeat")) {
            if (refused(exchange, settings, 0)) return;
            heartbeats.add(body);
            send(exchange, 200, data("{\"nextHeartbeatSec\":" + settings.getProperty("heartbeatIntervalSec", "120") + "}"));
        } else if (route.equals("POST /diagnostics/reports")) {
            if (refused(exchange, settings, 1)) return;
            diagnostics.add(body);
            send(exchange, 200, data("{\"accepted\":true}"));
        } else if (method.equals("GET") && path.matches(API + "/products/[^/]+/updates/check")) {
            checkUpdate(exchange, settings, query.getOrDefault("currentVersion", ""));
        } else if (route.equals("POST /public/downloads/resolve")) {
            resolveDownload(exchange, settings, text(body, "version"));
        } else {
            send(exchange, 404, error("NOT_FOUND", route));
        }
    }

    /** Answers 401 for an unknown token, 403 without consent for the kind, or the settings' failStatus. */
    private boolean refused(HttpExchange exchange, Properties settings, int consentIndex) throws IOException {
        String installationId = authorized(exchange);
        if (installationId == null) return true;
        if (!consents.get(installationId)[consentIndex] || "true".equals(settings.getProperty("revokeConsent"))) {
            send(exchange, 403, error("CONSENT_REQUIRED", "consent withdrawn"));
            return true;
        }
        String failStatus = settings.getProperty("failStatus", "");
        if (!failStatus.isEmpty()) {
            exchange.getResponseHeaders().set("Retry-After", settings.getProperty("retryAfterSec", "60"));
            send(exchange, Integer.parseInt(failStatus), error("UNAVAILABLE", "try later"));
            return true;
        }
        return false;
    }

    private String authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String installationId = header == null || !header.startsWith("Bearer ") ? null
                : tokens.get(header.substring("Bearer ".length()));
        if (installationId == null) send(exchange, 401, error("INVALID_TOKEN", "unknown token"));
        return installationId;
    }

    private void checkUpdate(HttpExchange exchange, Properties settings, String currentVersion) throws IOException {
        String latest = settings.getProperty("latestVersion", "");
        if (latest.isEmpty() || compareVersions(latest, currentVersion) <= 0) {
            send(exchange, 200, data("{\"updateAvailable\":false,\"latestVersion\":\"" + currentVersion + "\"}"));
            return;
        }
        send(exchange, 200, data("{\"updateAvailable\":true,\"latestVersion\":\"" + latest
                + "\",\"releaseNotesUrl\":\"" + settings.getProperty("releaseNotesUrl", "")
                + "\",\"downloadPageUrl\":\"" + settings.getProperty("downloadPageUrl", "")
                + "\",\"mandatory\":" + "true".equals(settings.getProperty("mandatory")) + "}"));
    }

    private void resolveDownload(HttpExchange exchange, Properties settings, String version) throws IOException {
        File file = packageFile(settings);
        if (file == null || !version.equals(settings.getProperty("latestVersion"))) {
            send(exchange, 409, error("DOWNLOAD_NOT_AVAILABLE", "no download for " + version));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String channelUrl = settings.getProperty("channelUrl", "");
        boolean direct = channelUrl.isEmpty();
        String sha256;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", item & 0xff));
            }
            sha256 = hex.toString();
        } catch (Exception error) {
            throw new IOException(error);
        }
        send(exchange, 200, data("{\"url\":\"" + (direct ? "https://platform.example/downloads/"
                + file.getName() : channelUrl) + "\",\"filename\":\"" + file.getName()
                + "\",\"provider\":\"" + (direct ? "official-site" : "web-channel")
                + "\",\"label\":\"" + (direct ? "官方下载" : settings.getProperty("channelLabel", ""))
                + "\",\"accessCode\":\"" + (direct ? "" : settings.getProperty("accessCode", ""))
                + "\",\"sha256\":\"" + sha256 + "\",\"sizeBytes\":" + bytes.length + "}"));
    }

    private String serviceSettings(Properties settings) {
        return "\"heartbeatIntervalSec\":" + settings.getProperty("heartbeatIntervalSec", "120")
                + ",\"telemetrySampleRate\":1.0,\"diagnosticSummaryEnabled\":"
                + !"false".equals(settings.getProperty("diagnosticSummaryEnabled"))
                + ",\"supportEmail\":\"" + settings.getProperty("supportEmail", "") + "\"";
    }

    private File packageFile(Properties settings) {
        String name = settings.getProperty("packageFile", "");
        if (name.isEmpty()) return null;
        File file = new File(name);
        if (!file.isAbsolute()) file = new File(settingsFile.getAbsoluteFile().getParentFile(), name);
        return file.isFile() ? file : null;
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile.toPath(), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        return settings;
    }

    /** Compares x.y.z numerically, then a release above its pre-releases. */
    static int compareVersions(String left, String right) {
        String[] a = left.split("-", 2);
        String[] b = right.split("-", 2);
        String[] coreA = a[0].split("\\.");
        String[] coreB = b[0].split("\\.");
        for (int index = 0; index < 3; index++) {
            int diff = Integer.compare(number(coreA, index), number(coreB, index));
            if (diff != 0) return diff;
        }
        if (a.length == 1 || b.length == 1) return Integer.compare(b.length, a.length);
        return a[1].compareTo(b[1]);
    }

    private static int number(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    private static boolean flag(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*(true|false)").matcher(json);
        return matcher.find() && matcher.group(1).equals("true");
    }

    private static String text(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String data(String json) {
        return "{\"requestId\":\"" + UUID.randomUUID() + "\",\"data\":" + json + "}";
    }

    private String error(String code, String message) {
        return "{\"requestId\":\"" + UUID.randomUUID() + "\",\"error\":{\"code\":\"" + code
                + "\",\"message\":\"" + message.replace("\"", "'") + "\"}}";
    }

    private void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
