package com.mellania.motivewave;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One shared poller for every loaded instance of the GEX overlay.
 *
 * A single lightweight daemon heartbeat thread plus a small fetch pool (so one
 * slow API call can't stall the others). Instances subscribe/unsubscribe by
 * their config + an onUpdate callback.
 */
public final class GexDataService {

    /** Identity of "which data does this study want", expressed by key(). */
    public static final class Config {
        public final String  baseUrl;
        public final String  accessKey;
        public final String  symbol;
        public final boolean locked;
        public final boolean extended;
        public final String  basis;
        public final String  esOptionsSource;
        public final boolean fearExtras;
        public final int     refreshSeconds;
        /** Multi-expiration selection (built from the instance's settings). */
        final CoreExpirySelection expiry;

        /** Constructor without an expiration selection (legacy mode). */
        public Config(String baseUrl, String accessKey, String symbol, boolean locked,
                      boolean extended, String basis, String esOptionsSource,
                      boolean fearExtras, int refreshSeconds) {
            // Legacy mode with empty expiration and DTE lists.
            this(baseUrl, accessKey, symbol, locked, extended, basis, esOptionsSource,
                 fearExtras, refreshSeconds, "legacy", "", "");
        }

        public Config(String baseUrl, String accessKey, String symbol, boolean locked,
                      boolean extended, String basis, String esOptionsSource,
                      boolean fearExtras, int refreshSeconds,
                      String expiryMode, String expiryExpirations, String expiryDteBuckets) {
            this.baseUrl        = GexApiClient.normalizeBaseUrl(baseUrl);
            this.accessKey      = accessKey == null ? "" : accessKey.trim();
            this.symbol         = symbol == null ? "" : symbol.trim().toUpperCase();
            this.locked         = locked;
            this.extended       = extended;
            this.basis          = basis == null || basis.isEmpty() ? "signed_flow" : basis;
            // Anything other than exactly "SPX", null included, becomes "SPY".
            this.esOptionsSource= "SPX".equals(esOptionsSource) ? "SPX" : "SPY";
            this.fearExtras     = fearExtras;
            // Clamped to 180..600 seconds, so a requested 60 polls every 180 s and 900 every 600
            // s.
            this.refreshSeconds = Math.max(180, Math.min(600, refreshSeconds));
            this.expiry         = new CoreExpirySelection(expiryMode, expiryExpirations, expiryDteBuckets);
        }
        /** Everything that changes what the API returns, including the expiration
         *  selection — so changing the mode or picks re-keys and re-fetches. */
        public String key() {
            // Only a hash of the access key goes into the key. refreshSeconds and fearExtras are
            // left out, so instances that differ only in those share one Entry.
            return baseUrl + "|" + accessKey.hashCode() + "|" + symbol + "|"
                    + (locked ? "L" : "D") + "|" + (extended ? "X" : "-") + "|"
                    + basis + "|" + esOptionsSource + "|" + expiry.identity;
        }
    }

    /** Per-config cache entry, shared by every instance with that config. */
    public static final class Entry {
        public volatile GexSnapshot snapshot;
        public volatile String status  = "idle";
        public volatile String label   = "Idle";
        public volatile String message = "Waiting for the first refresh.";
        public volatile long   lastOkMs;
        public volatile long   lastTryMs;
        public volatile String licenseLabel = "";
        public volatile String planName     = "";

        final AtomicBoolean    inFlight   = new AtomicBoolean(false);
        final Set<Runnable>    listeners  = ConcurrentHashMap.newKeySet();
        volatile long          touchedMs  = System.currentTimeMillis();
        volatile Config        config;

        public boolean isStale(int refreshSeconds) {
            if (snapshot == null) return true;
            if (isSessionLocked()) return false;
            // Stale after the larger of 90 s and three refresh intervals. With refreshSeconds 180
            // that is 540 s.
            return System.currentTimeMillis() - lastOkMs > Math.max(90_000L, refreshSeconds * 3000L);
        }
        /** True only for the locked freeze window (now is before the
         *  backend-advertised reopen instant in lockedRefreshAfter). Once that
         *  instant passes this is false and polling resumes.
         *  Requires the config to still be locked (and not an "Extended" override). */
        public boolean isSessionLocked() {
            GexSnapshot s = snapshot;
            double nowSec = System.currentTimeMillis() / 1000d;
            // 259_200 s is 3 days. A reopen instant further out than that is ignored, and polling
            // goes on.
            return config != null && config.locked && !config.extended && s != null
                   && s.lockedMode
                   && s.lockedRefreshAfter > nowSec
                   // only trust a reopen within 3 days
                   && s.lockedRefreshAfter <= nowSec + 259_200d;
        }
        /** Whole seconds since the last successful refresh (-1 = never fetched).
         *  Recomputed from lastOkMs each call. */
        public long ageSeconds() {
            // lastOkMs is 0 until the first successful parse, so this returns -1 until then.
            if (lastOkMs <= 0) return -1L;
            return Math.max(0L, (System.currentTimeMillis() - lastOkMs) / 1000L);
        }
    }

    /**
     * volatile is required for the double-checked locking in get().
     */
    private static volatile GexDataService INSTANCE;
    public static GexDataService get() {
        if (INSTANCE == null) {
            synchronized (GexDataService.class) {
                if (INSTANCE == null) INSTANCE = new GexDataService();
            }
        }
        return INSTANCE;
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeat;
    private final ExecutorService fetchers;

    private GexDataService() {
        ThreadFactory tf = r -> {
            // Daemon threads, so the pool never keeps the JVM alive.
            Thread t = new Thread(r, "gex-levels-io");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
        heartbeat = Executors.newSingleThreadScheduledExecutor(tf);
        // Two threads shared by level refreshes and research fetches.
        fetchers  = Executors.newFixedThreadPool(2, tf);
        // Polls every 5 seconds after a 5-second start. tick catches every Throwable, because an
        // exception escaping a scheduled task stops its later runs.
        try { heartbeat.scheduleWithFixedDelay(this::tick, 5, 5, TimeUnit.SECONDS); }
        catch (Throwable ignored) {}
    }

    /**
     * Register interest. Returns the shared entry for this config; onUpdate is run
     * on a fetch thread after each refresh attempt. Subscribing also triggers a
     * refresh if the entry is due for one.
     */
    public Entry subscribe(Config cfg, Runnable onUpdate) {
        Entry e = entries.computeIfAbsent(cfg.key(), k -> new Entry());
        // The latest subscriber's Config replaces the stored one, so its refreshSeconds and
        // fearExtras now apply to every instance on this key.
        e.config    = cfg;
        // touchedMs is set only here, so the heartbeat polls an entry for 10 minutes after its
        // latest subscribe.
        e.touchedMs = System.currentTimeMillis();
        if (onUpdate != null) e.listeners.add(onUpdate);
        maybeRefresh(e, false);
        return e;
    }

    public void unsubscribe(Entry e, Runnable onUpdate) {
        if (e == null || onUpdate == null) return;
        e.listeners.remove(onUpdate);
    }

    /** Refresh now, bypassing the interval throttle and the locked freeze window. */
    public void forceRefresh(Entry e) {
        if (e == null) return;
        maybeRefresh(e, true);
    }

    private void tick() {
        try {
            long now = System.currentTimeMillis();
            for (Entry e : entries.values()) {
                // Idle entries stay in the map and keep their last snapshot, so a later subscribe
                // with the same key reuses them.
                if (now - e.touchedMs > IDLE_TIMEOUT_MS) continue; // not subscribed recently
                maybeRefresh(e, false);
            }
        } catch (Throwable ignored) {}
    }

    // Entries not subscribed for 10 min are no longer polled by the heartbeat.
    private static final long IDLE_TIMEOUT_MS = 10L * 60_000L;

    private void maybeRefresh(Entry e, boolean force) {
        Config cfg = e.config;
        if (cfg == null) return;
        // An empty symbol returns without touching the status. Only an empty access key sets the
        // "license" state.
        if (cfg.accessKey.isEmpty() || cfg.symbol.isEmpty()) {
            if (cfg.accessKey.isEmpty()) {
                e.status  = "license";
                e.label   = "Locked";
                e.message = "No access key — open the study settings and paste your GEX Levels key.";
            }
            return;
        }
        long now = System.currentTimeMillis();
        long interval = cfg.refreshSeconds * 1000L;

        // Locked mode: the engine froze the snapshot until lockedRefreshAfter.
        // Skip the poll only during that freeze window; once it closes polling
        // resumes. This gate runs before the interval throttle; forceRefresh
        // still wins.
        if (!force && e.isSessionLocked()) {
            return;
        }

        if (!force && now - e.lastTryMs < interval) return;
        // At most one fetch per entry at a time. The flag is cleared in run's finally, or right
        // away if submit throws.
        if (!e.inFlight.compareAndSet(false, true)) return;
        // Stamped before the fetch, so a failed attempt also waits a full interval before the next
        // non-forced try.
        e.lastTryMs = now;
        try {
            fetchers.submit(() -> run(e, cfg));
        } catch (Throwable t) {
            e.inFlight.set(false);
        }
    }

    private void run(Entry e, Config cfg) {
        try {
            // Refresh the macro extras for the fear-gauge helper if enabled.
            if (cfg.fearExtras) {
                // Failures here are swallowed so the level fetch still runs.
                try { MarketExtras.get().refreshIfStale(); } catch (Throwable ignored) {}
            }
            GexApiClient api = GexApiClient.forKey(cfg.baseUrl, cfg.accessKey);
            GexApiClient.Result res = api.fetchLevels(cfg.symbol, cfg.locked, cfg.extended,
                    cfg.basis, cfg.esOptionsSource, cfg.expiry);
            e.licenseLabel = api.licenseLabel();
            e.planName     = api.planName();
            e.status       = res.status;
            e.label        = res.label;
            e.message      = res.message;
            // A non-legacy selection with a bad answer clears the shared snapshot
            // rather than keep an older book on the chart. Legacy mode keeps the
            // last good snapshot.
            if (!"legacy".equals(cfg.expiry.mode) && !res.isLive()) {
                // Cleared before the payload is parsed, so a failed non-legacy answer never leaves
                // the previous book in place.
                e.snapshot = null;
            }

            if (res.isLive() && res.payload != null) {
                GexSnapshot parsed = GexSnapshot.from(res.payload);
                // Non-legacy selections stamp their own expiration note.
                if (parsed != null && !"legacy".equals(cfg.expiry.mode)) {
                    parsed.expirationNote = cfg.expiry.summary(res.payload);
                }
                if (parsed != null) {
                    e.snapshot = parsed;
                    e.lastOkMs = System.currentTimeMillis();
                } else {
                    e.status = "unavailable";
                    if (!"legacy".equals(cfg.expiry.mode)) {
                        e.snapshot = null;
                    }
                    e.label  = "Unavailable";
                    // Legacy mode keeps the previous snapshot here, so only the message says the
                    // levels are old.
                    e.message = "legacy".equals(cfg.expiry.mode)
                            ? "The API answered without a usable snapshot — keeping the last good levels."
                            : "Selected expirations unavailable: no usable captured book.";
                }
            }
        } catch (Throwable t) {
            if (!"legacy".equals(cfg.expiry.mode)) {
                e.snapshot = null;
            }
            e.status  = "network";
            e.label   = "Updating";
            e.message = "Refresh failed (" + t.getClass().getSimpleName() + ") — retrying automatically.";
        } finally {
            // Cleared before listeners run, so a listener that calls forceRefresh can start a new
            // fetch.
            e.inFlight.set(false);
            // Notify listeners on this fetch thread.
            for (Runnable r : e.listeners) {
                // Each listener is isolated, so one that throws does not stop the others.
                try { r.run(); } catch (Throwable ignored) {}
            }
        }
    }
    /** Research fetch on the fetch pool; the result is handed to onDone. */
    public void requestResearch(Config cfg, String expirations, Consumer<GexApiClient.Result> onDone) {
        // If fetchResearch or onDone throws, the exception stays in the discarded Future and
        // onDone is not called.
        fetchers.submit(() -> {
            GexApiClient api = GexApiClient.forKey(cfg.baseUrl, cfg.accessKey);
            GexApiClient.Result res = api.fetchResearch(cfg.symbol, cfg.esOptionsSource, expirations);
            onDone.accept(res);
        });
    }
}
