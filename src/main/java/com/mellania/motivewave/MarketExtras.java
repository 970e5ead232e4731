package com.mellania.motivewave;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The fear score's market inputs from public daily data: the last VIX close and the S&P 500's
 * 5-day realized volatility. Fetched at most once per 30 minutes; a failed refresh keeps the
 * last values.
 */
public final class MarketExtras {

    /** Daily CSV per index; {symbol} is vix or spx. Overridden by the system property gex.extras.url. */
    static final String DEFAULT_URL = "https://stooq.com/q/d/l/?s=%5E{symbol}&i=d";
    private static final long REFRESH_MS = 30L * 60_000L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();

    private static final MarketExtras INSTANCE = new MarketExtras();
    public static MarketExtras get() { return INSTANCE; }

    private volatile Double vix;
    private volatile Double rvol5;
    private long lastTryMs;

    MarketExtras() {}

    public Double vix() { return vix; }
    public Double rvol5() { return rvol5; }

    public synchronized void refreshIfStale() {
        long now = System.currentTimeMillis();
        if (lastTryMs != 0 && now - lastTryMs < REFRESH_MS) return;
        lastTryMs = now;
        String template = System.getProperty("gex.extras.url", DEFAULT_URL);
        try {
            List<Double> v = closes(fetch(template.replace("{symbol}", "vix")));
            if (!v.isEmpty()) vix = v.get(v.size() - 1);
        } catch (Exception ignored) { }
        try {
            Double r = realizedVol5(closes(fetch(template.replace("{symbol}", "spx"))));
            if (r != null) rvol5 = r;
        } catch (Exception ignored) { }
    }

    private static String fetch(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
        return res.body();
    }

    /** The Close column of a daily CSV with a header row, oldest first; rows without a date or close are skipped. */
    static List<Double> closes(String csv) {
        List<Double> out = new ArrayList<Double>();
        String[] lines = csv == null ? new String[0] : csv.split("\\r?\\n");
        if (lines.length == 0) return out;
        String[] head = lines[0].split(",");
        int date = -1, close = -1;
        for (int i = 0; i < head.length; i++) {
            if (head[i].trim().equalsIgnoreCase("date")) date = i;
            if (head[i].trim().equalsIgnoreCase("close")) close = i;
        }
        if (date < 0 || close < 0) return out;
        for (int i = 1; i < lines.length; i++) {
            String[] cells = lines[i].split(",");
            if (cells.length <= Math.max(date, close) || cells[date].trim().isEmpty()) continue;
            Double c = MiniJson.num(cells[close]);
            if (c != null && c > 0) out.add(c);
        }
        return out;
    }

    /** Sample standard deviation of the last 5 daily log returns × sqrt(252) × 100; needs 6 closes. */
    static Double realizedVol5(List<Double> closes) {
        int n = closes.size();
        if (n < 6) return null;
        double[] r = new double[5];
        double mean = 0;
        for (int i = 0; i < 5; i++) {
            r[i] = Math.log(closes.get(n - 5 + i) / closes.get(n - 6 + i));
            mean += r[i] / 5;
        }
        double var = 0;
        for (double x : r) var += (x - mean) * (x - mean) / 4;
        return Math.sqrt(var) * Math.sqrt(252) * 100;
    }
}
