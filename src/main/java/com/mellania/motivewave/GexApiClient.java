/*
 * Sends GET requests to the levels and research endpoints and turns each HTTP answer into a Result
 * with one of four statuses. Instances are cached in a static map keyed by normalized base URL and
 * trimmed key, so equal forKey calls share one client and the account fields that answer()
 * updates. get builds a URL-encoded query string, sends it through one shared HttpClient, and
 * passes the code and body to answer. answer parses the JSON leniently, records the licence
 * details and classifies the result. fetchLevels lets I/O and interruption escape to its caller,
 * while fetchResearch turns them into a "network" Result.
 */
package com.mellania.motivewave;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client of the GEX Levels API. One client per base URL and access key, so what the last answer
 * said of the account (licence label, plan) stays with that key.
 */
public final class GexApiClient {

    /** One API answer, mapped to the status the panel shows. */
    public static final class Result {
        public final String status;   // live | license | network | unavailable
        public final String label;
        public final String message;
        /**
         * Null for every status except "live".
         */
        public final Map<String, Object> payload;   // the parsed root, live answers only
        Result(String status, String label, String message, Map<String, Object> payload) {
            this.status = status; this.label = label; this.message = message; this.payload = payload;
        }
        public boolean isLive() { return "live".equals(status); }
    }

    /**
     * Keyed by base and key joined with a newline. computeIfAbsent makes concurrent first calls
     * for the same pair share one instance.
     */
    private static final Map<String, GexApiClient> CLIENTS = new ConcurrentHashMap<>();
    /**
     * Connect timeout is shared across requests; the 20-second read timeout is set on each
     * request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(20);

    private final String baseUrl;
    private final String accessKey;
    /**
     * Both fields are "" until an answer carries a license object. They are volatile so a value
     * written in answer() is seen by readers on other threads.
     */
    private volatile String licenseLabel = "";
    private volatile String planName = "";

    private GexApiClient(String baseUrl, String accessKey) {
        this.baseUrl = baseUrl;
        this.accessKey = accessKey;
    }

    /** Trimmed, without a trailing '/', "" for null. */
    public static String normalizeBaseUrl(String url) {
        // Every trailing slash is stripped, so " host/v1// " becomes "host/v1". This keeps get()
        // from producing a double slash before the endpoint.
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public static GexApiClient forKey(String baseUrl, String accessKey) {
        String base = normalizeBaseUrl(baseUrl);
        String key = accessKey == null ? "" : accessKey.trim();
        // Normalizing before the lookup lets inputs that differ only in spaces or trailing slashes
        // reuse one client.
        return CLIENTS.computeIfAbsent(base + "\n" + key, k -> new GexApiClient(base, key));
    }

    public String licenseLabel() { return licenseLabel; }
    public String planName() { return planName; }

    public Result fetchLevels(String symbol, boolean locked, boolean extended, String basis,
                              String esOptionsSource, CoreExpirySelection expiry)
            throws IOException, InterruptedException {
        // The LinkedHashMap keeps the parameters in the order they are inserted. The expiry
        // parameters come last, and legacy mode adds none.
        Map<String, String> q = new LinkedHashMap<>();
        q.put("symbol", symbol);
        q.put("locked", locked ? "1" : "0");
        q.put("extended", extended ? "1" : "0");
        q.put("basis", basis);
        q.put("es_source", esOptionsSource);
        if (expiry != null) q.putAll(expiry.params());
        return get("/v1/levels", q);
    }

    /** Never throws for a network failure: the research callback gets a "network" Result instead. */
    public Result fetchResearch(String symbol, String esOptionsSource, String day) {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("symbol", symbol);
        q.put("es_source", esOptionsSource);
        q.put("day", day);
        try {
            // Unlike fetchLevels, failures are caught here. An HTTP error code still goes through
            // answer() like any other reply.
            return get("/v1/research", q);
        } catch (IOException | InterruptedException e) {
            return new Result("network", "Updating",
                    "Research request failed (" + e.getClass().getSimpleName() + ") — set a new value to retry.", null);
        }
    }

    private Result get(String endpoint, Map<String, String> query) throws IOException, InterruptedException {
        // Keys are appended as written and only values are URL-encoded; a null value is sent as
        // empty.
        StringBuilder url = new StringBuilder(baseUrl).append(endpoint);
        char sep = '?';
        for (Map.Entry<String, String> p : query.entrySet()) {
            url.append(sep).append(p.getKey()).append('=')
               .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(READ_TIMEOUT)
                .header("X-Access-Key", accessKey)
                .header("Accept", "application/json")
                .GET().build();
        HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // HttpClient does not throw on error statuses, so every code reaches answer().
        return answer(res.statusCode(), res.body());
    }

    /** Maps an HTTP code and body to a Result, and keeps what the body says of the account. */
    Result answer(int code, String body) {
        // root stays null for a malformed or non-object body. pick accepts null, so the lines
        // below still run and classify by code alone.
        Map<String, Object> root = null;
        try {
            Object parsed = MiniJson.parse(body);
            if (parsed instanceof Map) root = MiniJson.asMap(parsed);
        } catch (RuntimeException ignored) { }
        // Account fields update from any answer that carries a license object, refusals included,
        // before the status is decided.
        Object license = MiniJson.pick(root, "license");
        if (license instanceof Map) {
            licenseLabel = MiniJson.str(MiniJson.pick(license, "label"));
            planName = MiniJson.str(MiniJson.pick(license, "plan"));
        }
        String message = MiniJson.str(MiniJson.pick(root, "message"));
        // A 200 also needs truthy "ok" and "connected"; without them it falls through to
        // "unavailable".
        if (code == 200 && root != null && MiniJson.bool(root.get("ok")) && MiniJson.bool(root.get("connected")))
            return new Result("live", "Live", message, root);
        if (code == 401 || code == 402 || code == 403)
            return new Result("license", "Locked",
                    message.isEmpty() ? "The API refused the access key (HTTP " + code + ")." : message, null);
        // Rate-limit and server errors ignore the body's message and always read as transient.
        if (code == 429 || code >= 500)
            return new Result("network", "Updating",
                    "The API is busy (HTTP " + code + ") — retrying automatically.", null);
        // Every remaining case lands here, for example a 404 or a 200 that is not connected.
        return new Result("unavailable", "Unavailable",
                message.isEmpty() ? "The API answered without levels (HTTP " + code + ")." : message, null);
    }
}
