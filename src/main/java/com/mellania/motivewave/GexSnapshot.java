/*
 * Turns one already-parsed server response (nested maps and lists) into a snapshot of dealer
 * levels, bands, zones and notes for a display panel. The static from() is the only way to build
 * one: it checks the ok/connected flags, then fills the public fields one section at a time. Most
 * sections read the display_levels block and the root map, and the code decides which of the two
 * wins for each key. Band lists are built by buildHeatBands, which sorts the rows, splits the axis
 * at the midpoints between neighbouring rows and scales values to the largest magnitude. After
 * parsing, instance methods such as topStrikes, quadrantName/quadrantText, unstableCorridor and
 * flipStress compute display values from the filled fields only.
 */
package com.mellania.motivewave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A typed view over one parsed {@code display_levels} payload.
 */
public final class GexSnapshot {

    /**
     * Holds the whole root map handed to from(), not just the display block, so callers can read
     * keys this class does not parse.
     */
    public final Map<String, Object> raw;
    /**
     * Upper-cased and trimmed by upper(); an empty string rather than null when the key is absent,
     * and the same holds for the two symbols below.
     */
    public String requestedSymbol = "";
    public String resolvedSymbol = "";
    /**
     * Falls back to requestedSymbol when display_levels has no display_symbol, so it is only empty
     * when both are missing.
     */
    public String displaySymbol = "";

    /** {@code [price, netGex]} per strike. */
    private final List<double[]> profile = new ArrayList<double[]>();

    // Account-map mode / focus preset summary for the panel.
    public String mapText;

    // Locked replay state.
    public boolean lockedMode;
    /**
     * lockedMode is only set when this is non-empty, so a locked flag without a capture time reads
     * as unlocked.
     */
    public String lockedCapturedAt = "";
    /**
     * Defaults to 0.0 when locked_refresh_after_unix is missing.
     */
    public double lockedRefreshAfter;
    // Source conversion metadata.
    public Double conversionRatio;
    /**
     * The two notes below go through scrubProvider, but this status string is stored as received.
     */
    public String conversionStatus = "";
    public String conversionNote = "";
    public String mappingNote = "";
    // Selected expiration metadata.
    public String expirationPolicy = "";
    /**
     * These three expiration fields and sourceSnapshotTime come from the root map only, never from
     * the display block.
     */
    public String selectedExpiration = "";
    public String expirationNote = "";
    public String sourceSnapshotTime = "";

    // Account-map focus zones — only those with a value are kept.
    public final List<Focus> focus = new ArrayList<Focus>();
    // Upside / downside cluster and battle zones.
    public final List<Zone> zones = new ArrayList<Zone>();
    // Own-model summary text (pin score, hedge size, spot vs flip).
    public String ownText;

    // --- Core dealer levels ---
    public Double spot;
    /**
     * Each wall, flip and trigger level is read through MiniJson.levelValue, and stays null when
     * the payload has no usable value.
     */
    public Double callWall;
    public Double putWall;
    public Double gammaFlip;
    public Double volTrigger;
    public Double maxPain;
    public Double zeroDex;
    public Double callOiWall;
    public Double putOiWall;
    /**
     * Taken from display_levels first (net_gex or total_gex), then from the root map when that
     * gives null.
     */
    public Double netGex;
    public Double netDex;
    public Double netDeltaNotional;   // from flow, display levels, or root (first found)
    // NDX levels from server
    public Double ndxCallWall;
    /**
     * These stay null unless display_levels.ndx_levels is a map.
     */
    public Double ndxPutWall;
    public Double ndxGammaFlip;

    // --- Execution bands ---
    public Double atmIv;
    /**
     * vannaFlip and charmFlip are only set when vanna_charm_flips is a map; the hybrid values need
     * hybrid_walls in the display block.
     */
    public Double vannaFlip;
    public Double charmFlip;
    public Double hybridCallWall;
    public Double hybridPutWall;
    public Double hybridVolTrigger;

    // --- Session references ---
    public Double pdh, pdl, rthOpen, orLow, orHigh;
    /**
     * Filled only when overnight_inventory (root first, then display) is a map.
     */
    public Double ovnPriorClose, onh, onl;

    // --- VWAP Regime ---
    public Double vwap;
    /**
     * Index 0..2 holds band1..band3; an entry stays null when that band is not a map or has no
     * plus/minus value.
     */
    public final Double[] vwapPlus = new Double[3];
    public final Double[] vwapMinus = new Double[3];

    // --- ICT sessions (server-pushed) ---
    public Double ictMidnightOpen;
    // [low, high, index] with index: 0=asia, 1=london, 2=ny_am
    public final List<double[]> ictRanges = new ArrayList<double[]>();

    // --- Vanna / Charm / IV extremes ---
    public final List<double[]> vannaWalls = new ArrayList<double[]>();   // [strike, intensity]
    /**
     * At most six strikes are kept, in payload order; vannaWalls keeps at most eight and
     * charmZones at most six.
     */
    public final List<Double> vegaWalls = new ArrayList<Double>();         // strike
    public Double ivCallWall, ivPutWall;
    /**
     * Zones whose high is below their low are dropped, but a zero-width zone (high == low) is
     * kept.
     */
    public final List<double[]> charmZones = new ArrayList<double[]>();   // [low, high]

    // --- ZeroGamma and hedge-flow forecast ---
    // zeroGammaConf is the server's confidence label; zeroGammaBand is the
    // server's [lower, upper] range around ZeroGamma.
    public Double zeroGamma;
    /**
     * Stays empty when zero_gamma has no confidence.
     */
    public String zeroGammaConf = "";
    public double[] zeroGammaBand;   // [lo, hi] or null
    /**
     * Set only when extended_levels.hedge_flow reports available; each pair is filled only if its
     * sub-map (charm, vanna, pressure_zone) is present.
     */
    public Double fcCharmUsd, fcVannaUsd, fcPressLo, fcPressHi;
    public String fcCharmDir, fcVannaDir;

    // --- GEX, charm and delta heat bands ([lo, hi, strength]) ---
    public final List<double[]> heatBands = new ArrayList<double[]>();
    /**
     * Built the same way as heatBands, from charm_by_strike rows and the delta entries of
     * strike_greeks respectively.
     */
    public final List<double[]> charmBands = new ArrayList<double[]>();
    public final List<double[]> deltaBands = new ArrayList<double[]>();

    // --- Label exposures ([strike, gamma, delta]) ---
    public final List<double[]> exposures = new ArrayList<double[]>();

    // --- Per-strike vanna / vega bands ([lo, hi, strength]) ---
    public final List<double[]> vannaBands = new ArrayList<double[]>();
    /**
     * Strength is the per-strike value divided by the largest absolute value in its set, so it
     * lies in [-1, 1].
     */
    public final List<double[]> vegaBands = new ArrayList<double[]>();

    // --- Implied-density P(touch) ([price, p_touch_pct]) ---
    public final List<double[]> pTouch = new ArrayList<double[]>();
    // --- Forecast band [p16, p84] ---
    public double[] forecastBand;

    // --- Net drift ---
    public Double driftNet, driftCall, driftPut, driftVol;
    /**
     * True only when net_drift carries a net_cum value; the call, put and volume fields may still
     * be null then.
     */
    public boolean hasDrift;

    // --- Strike rows, focus zones and cluster zones ---
    public static final class StrikeRow {
        /**
         * One clustered profile row from topStrikes: the cluster's anchor strike, summed GEX, row
         * count, 0..100 intensity and a wall tag.
         */
        public final double price, gex;
        public final int count, intensity;
        public final String tag;
        StrikeRow(double p, double g, int c, int i, String t) {
            // The constructor is package-private, so rows are only created by topStrikes (or other
            // code in this package).
            price = p; gex = g; count = c; intensity = i; tag = t;
        }
    }
    /**
     * One focus_1..focus_3 point of interest; value is always present because entries without one
     * are skipped in from().
     */
    public static final class Focus {
        public final String key, label, shortLabel, confidence;
        public final double value;
        Focus(String k, String l, String sl, String c, double v) {
            key = k; label = l; shortLabel = sl; confidence = c; value = v;
        }
        /**
         * Matches after trimming and ignoring case, so " very high " gives "VH"; null or any other
         * label gives an empty string.
         */
        public String confidenceShort() {
            String c = confidence == null ? "" : confidence.trim();
            if (c.equalsIgnoreCase("Very High")) return "VH";
            if (c.equalsIgnoreCase("High"))      return "H";
            if (c.equalsIgnoreCase("Medium"))    return "M";
            if (c.equalsIgnoreCase("Low"))       return "L";
            return "";
        }
    }
    /**
     * A price range whose bounds are stored in order whatever order the payload gave them.
     */
    public static final class Zone {
        public final String key, shortLabel;
        public final double low, high;
        Zone(String k, String sl, double a, double b) {
            // Sorting the two bounds here means low <= high holds even if the payload swapped low
            // and high.
            key = k; shortLabel = sl; low = Math.min(a, b); high = Math.max(a, b);
        }
    }

    // --- GEX basis and dealer flow ---
    public static final class Basis {
        /**
         * Raw basis strings as sent; the label methods below map them for display.
         */
        public final String requested, effective;
        public final boolean fallback;
        public final String requestedStatus, memberStatus;
        Basis(String r, String e, boolean fb, String rs, String ms) {
            requested = r; effective = e; fallback = fb; requestedStatus = rs; memberStatus = ms;
        }
        /**
         * Both labels go through prettyBasis, so unknown values pass through trimmed instead of
         * being dropped.
         */
        public String effectiveLabel() { return prettyBasis(effective); }
        public String requestedLabel() { return prettyBasis(requested); }
    }
    /**
     * Null when gex_basis is not a map or names neither a requested nor an effective basis.
     */
    public Basis basis;
    /**
     * Any of the three values may be null; parseDealerFlow only builds a Pin when at least one is
     * present.
     */
    public static final class Pin {
        public final Double strike, strength, distancePct;
        Pin(Double s, Double st, Double d) { this.strike = s; this.strength = st; this.distancePct = d; }
    }
    /**
     * Dealer-hedging summary; all fields are optional, and parseDealerFlow returns null instead of
     * an object with every field empty.
     */
    public static final class DealerFlow {
        public final Double gammaNotionalPerPct;
        public final String regime, hedgingNote;
        public final Pin pin;
        public final String charmDrift;
        public final Double netVanna;
        public final String vannaNote;
        public final Double gexSkewAbovePct;
        DealerFlow(Double g, String r, String hn, Pin p, String cd, Double nv, String vn, Double sk) {
            gammaNotionalPerPct = g; regime = r; hedgingNote = hn; pin = p; charmDrift = cd; netVanna = nv; vannaNote = vn; gexSkewAbovePct = sk;
        }
        /**
         * A regime of only whitespace counts as absent.
         */
        public boolean hasRegime() { return regime != null && !regime.trim().isEmpty(); }
        /**
         * Compared after trimming and ignoring case, so "SHORT_GAMMA " also matches; longGamma
         * works the same way.
         */
        public boolean shortGamma() { return "short_gamma".equalsIgnoreCase(regime == null ? "" : regime.trim()); }
        public boolean longGamma()  { return "long_gamma".equalsIgnoreCase(regime == null ? "" : regime.trim()); }
        /**
         * Known regimes get fixed labels; any other value is shown trimmed, and null becomes an
         * empty string.
         */
        public String regimeLabel() {
            if (shortGamma()) return "SHORT gamma";
            if (longGamma()) return "LONG gamma";
            return regime == null ? "" : regime.trim();
        }
        /**
         * Lower-cases and trims before matching; an unknown or missing drift value gives an empty
         * label so the caller can skip it.
         */
        public String charmLabel() {
            String s = charmDrift == null ? "" : charmDrift.trim().toLowerCase();
            if (s.equals("up_into_close"))   return "drift up into close";
            if (s.equals("down_into_close")) return "drift down into close";
            if (s.equals("flat"))            return "flat into close";
            return "";
        }
    }
    /**
     * Null when dealer_flow is missing, not a map, or has no field set.
     */
    public DealerFlow dealerFlow;

    // --- Greek exposure ---
    public static final class Greek {
        /**
         * Net and gross are as received; tilt is clamped to [-1, 1] by parseGreeks.
         */
        public final String name;
        public final Double net, gross, tilt;
        Greek(String n, Double net, Double g, Double t) { this.name = n; this.net = net; gross = g; tilt = t; }
    }
    /**
     * Filled in the fixed order gamma, delta, vanna, vega, charm, skipping greeks that are missing
     * or fully empty.
     */
    public final List<Greek> greeks = new ArrayList<Greek>();

    /**
     * Server-computed regime; parseServerRegime needs a quadrant, label or note before it builds
     * one.
     */
    public static final class ServerRegime {
        public final String quadrant, label, gamma, delta, note;
        ServerRegime(String q, String l, String g, String d, String n) {
            quadrant = q; label = l; gamma = g; delta = d; note = n;
        }
    }
    /**
     * Null when regime is missing or carries only gamma/delta strings.
     */
    public ServerRegime serverRegime;

    /**
     * The active flag alone does not make a corridor: parseServerCorridor needs a low, high or
     * note.
     */
    public static final class ServerCorridor {
        public final boolean active;
        public final Double low, high;
        public final String note;
        ServerCorridor(boolean a, Double l, Double h, String n) {
            active = a; low = l; high = h; note = n;
        }
    }
    /**
     * Distinct from unstableCorridor(), which derives a corridor locally from volTrigger and
     * gammaFlip.
     */
    public ServerCorridor serverCorridor;

    /**
     * Volatility-zone inputs as sent by the server; each value may be null.
     */
    public static final class VolZones {
        public final Double anchor, atmIv, em1Sigma, measuredPremium, premium;
        VolZones(Double a, Double v, Double e, Double mp, Double p) {
            anchor = a; atmIv = v; em1Sigma = e; measuredPremium = mp; premium = p;
        }
    }
    public VolZones volZones;

    /**
     * Private, so every instance comes from from() and holds the root map it was parsed from.
     */
    private GexSnapshot(Map<String, Object> raw) { this.raw = raw; }

    /**
     * Returns null instead of throwing when the payload is unusable, so callers must null-check
     * the result.
     */
    public static GexSnapshot from(Map<String, Object> root) {
        // A null or empty root means there is nothing to show.
        if (root == null || root.isEmpty()) return null;
        // Both the ok and connected flags must read true through MiniJson.bool, otherwise the
        // payload is rejected even if it has levels.
        if (!bool(root.get("ok")) || !bool(root.get("connected"))) return null;

        Object dispObj = MiniJson.pick(root, "display_levels", "snapshot", "data");
        // Without a display map none of the level fields can be filled, so the whole snapshot is
        // dropped.
        if (!(dispObj instanceof Map)) return null;
        Map<String, Object> d = MiniJson.asMap(dispObj);

        GexSnapshot s = new GexSnapshot(root);
        s.requestedSymbol = upper(str(MiniJson.pick(root, "requested_symbol")));
        s.resolvedSymbol = upper(str(MiniJson.pick(root, "resolved_symbol", "symbol")));
        // When the root has no resolved symbol, the display block's symbol is used instead.
        if (s.resolvedSymbol.isEmpty()) s.resolvedSymbol = upper(str(d.get("symbol")));
        s.displaySymbol = upper(str(MiniJson.pick(d, "display_symbol")));
        if (s.displaySymbol.isEmpty()) s.displaySymbol = s.requestedSymbol;
        s.spot = MiniJson.levelValue(d.get("spot"));
        s.callWall = MiniJson.levelValue(d.get("call_wall"));
        s.putWall = MiniJson.levelValue(d.get("put_wall"));
        s.gammaFlip = MiniJson.levelValue(d.get("gamma_flip"));
        s.volTrigger = MiniJson.levelValue(d.get("vol_trigger"));

        // Account map: mode, focus preset and optional focus count as one line.
        Map<String, Object> am = asMap(d.get("account_map"));
        if (!am.isEmpty()) {
            final String mode = str(am.get("mode"));
            final String fp = str(am.get("focus_preset"));
            final Double fc = num(am.get("focus_count"));
            // Unknown or missing modes fall into "Full", and unknown presets into "Balanced"; for
            // example mode "minimal", preset "oi", count 3 give "Minimal · Focus: OI (3)".
            String prefix = "gex_only".equals(mode) ? "GEX only" : "minimal".equals(mode) ? "Minimal" : "custom".equals(mode) ? "Custom" : "Full";
            prefix += " \u00b7 Focus: " + ("gex_only".equals(fp) ? "GEX only" : "oi".equals(fp) ? "OI" : "flow".equals(fp) ? "Flow" : "custom".equals(fp) ? "Custom" : "Balanced");
            // intValue truncates, so a count of 2.9 shows as "(2)".
            if (fc != null) prefix += " (" + fc.intValue() + ")";
            s.mapText = prefix;
        }

        // Own-model summary: pinning score, hedge shares per 1% move, spot vs flip.
        Map<String, Object> own = asMap(d.get("own_model"));
        if (own != null) {
            StringBuilder ownText = new StringBuilder();
            Double ps = num(own.get("pinning_score"));
            // Math.round gives a whole score, e.g. 72.6 becomes "pin 73/100".
            if (ps != null) ownText.append("pin ").append(Math.round(ps)).append("/100");
            Double hs = num(own.get("hedge_1pct_shares"));
            if (hs != null) {
                final String hd = str(own.get("hedge_direction"));
                final String hsfx = "dampening".equals(hd) ? " (dampening)" : "pro_cyclical".equals(hd) ? " (pro-cyclical)" : "";
                if (ownText.length() > 0) ownText.append(" \u00b7 ");
                // Shares are shown in thousands with the sign kept apart: -1,234,567 gives "hedge
                // -1235k sh/1%" (1234.567 rounds to 1235).
                ownText.append("hedge ").append(hs < 0 ? "-" : "").append(Math.round(Math.abs(hs) / 1000.0)).append("k sh/1%").append(hsfx);
            }
            final String side = str(own.get("flip_side"));
            // Only the two known sides are shown, so any other flip_side adds nothing.
            if ("above".equals(side) || "below".equals(side)) {
                if (ownText.length() > 0) ownText.append(" \u00b7 ");
                ownText.append("spot ").append(side).append(" flip");
            }
            // ownText stays null when none of the three parts was present.
            if (ownText.length() > 0) s.ownText = ownText.toString();
        }

        Map<String, Object> zg = asMap(d.get("zero_gamma"));
        if (zg != null) {
            s.zeroGamma = num(zg.get("price"));
            String gconf = str(zg.get("confidence"));
            if (gconf != null) s.zeroGammaConf = gconf;
            Map<String, Object> band = asMap(zg.get("band"));
            if (band != null) {
                Double lo = num(band.get("lower")), hi = num(band.get("upper"));
                // The band is kept only when both ends exist and upper is strictly above lower;
                // otherwise zeroGammaBand stays null.
                if (lo != null && hi != null && hi > lo) s.zeroGammaBand = new double[]{lo, hi};
            }
        }

        s.maxPain = MiniJson.levelValue(d.get("max_pain"));
        s.zeroDex = MiniJson.levelValue(d.get("zero_dex"));
        s.callOiWall = MiniJson.levelValue(d.get("call_oi_wall"));
        s.putOiWall = MiniJson.levelValue(d.get("put_oi_wall"));

        Object ndxObj = d.get("ndx_levels");
        if (ndxObj instanceof Map) {
            s.ndxCallWall = MiniJson.levelValue(MiniJson.pick(ndxObj, "call_wall"));
            s.ndxPutWall = MiniJson.levelValue(MiniJson.pick(ndxObj, "put_wall"));
            s.ndxGammaFlip = MiniJson.levelValue(MiniJson.pick(ndxObj, "gamma_flip"));
        }

        s.netGex = num(MiniJson.pick(d, "net_gex", "total_gex"));
        // The display block wins; the root is consulted only when it yields null, and netDex below
        // follows the same order.
        if (s.netGex == null) s.netGex = num(MiniJson.pick(root, "net_gex", "total_gex"));
        s.netDex = num(MiniJson.pick(d, "net_dex", "total_dex"));
        if (s.netDex == null) s.netDex = num(MiniJson.pick(root, "net_dex", "total_dex"));

        Object drift = MiniJson.pick(d, "net_drift");
        // The display block's net_drift is preferred over the root's.
        if (drift == null) drift = MiniJson.pick(root, "net_drift");
        Map<String, Object> dm = asMap(drift);
        Double netCum = num(dm.get("net_cum"));
        if (netCum != null) {
            s.hasDrift = true;
            s.driftNet = netCum;
            s.driftCall = num(dm.get("call_cum"));
            s.driftPut = num(dm.get("put_cum"));
            s.driftVol = num(dm.get("total_vol"));
        }

        // Net delta notional: flow block first, then display levels, then root.
        Object flowObj = MiniJson.pick(root, "flow");
        if (flowObj == null) flowObj = MiniJson.pick(d, "flow");
        if (flowObj == null) flowObj = MiniJson.path(d, "order_flow", "flow");
        // Candidate flow blocks are tried in order: root.flow, display.flow, then
        // display.order_flow.flow.
        s.netDeltaNotional = num(MiniJson.pick(flowObj, "net_delta_notional"));
        if (s.netDeltaNotional == null) s.netDeltaNotional = num(MiniJson.pick(d, "net_delta_notional"));
        if (s.netDeltaNotional == null) s.netDeltaNotional = num(MiniJson.pick(root, "net_delta_notional"));

        // Locked-session state and source metadata.
        s.lockedCapturedAt = str(MiniJson.pick(root, "locked_captured_at"));
        // Requires both the locked flag and a capture time, so lockedCapturedAt must be read
        // first.
        s.lockedMode = bool(root.get("locked_mode")) && !s.lockedCapturedAt.isEmpty();
        Double lockRefresh = num(root.get("locked_refresh_after_unix"));
        s.lockedRefreshAfter = (lockRefresh != null) ? lockRefresh : 0.0;
        s.conversionRatio = num(MiniJson.pick(root, "conversion_ratio"));
        // Root first, then the display block.
        if (s.conversionRatio == null) s.conversionRatio = num(MiniJson.pick(d, "conversion_ratio"));
        s.conversionStatus = str(MiniJson.pick(root, "conversion_status"));
        // Server notes are scrubbed before storage, so display code never sees the raw provider
        // wording.
        s.conversionNote = scrubProvider(str(MiniJson.pick(root, "conversion_note")));
        s.mappingNote = scrubProvider(str(MiniJson.pick(root, "mapping_note")));
        s.expirationPolicy = str(MiniJson.pick(root, "expiration_policy"));
        s.selectedExpiration = str(MiniJson.pick(root, "selected_expiration"));
        s.sourceSnapshotTime = str(MiniJson.pick(root, "source_snapshot_time"));

        // Account-map focus zones (focus_1..3). Only zones with a value are
        // kept; missing labels fall back to positional names.
        Object poi = MiniJson.pick(root, "points_of_interest");
        // The root's points_of_interest wins over the display block's.
        if (poi == null) poi = MiniJson.pick(d, "points_of_interest");
        String[] focusKeys = {"focus_1", "focus_2", "focus_3"};
        for (int i = 0; i < focusKeys.length; i++) {
            Object fz = MiniJson.pick(poi, focusKeys[i]);
            Double v = MiniJson.levelValue(MiniJson.pick(fz, "value", "price"));
            // Focus slots without a value are skipped, so focus may hold fewer than three entries
            // and keeps slot order.
            if (v == null) continue;
            String fLabel = str(MiniJson.pick(fz, "label"));
            String fShort = str(MiniJson.pick(fz, "short_label"));
            // Blank labels fall back to the slot number, e.g. slot index 1 becomes "Focus 2" /
            // "F2".
            if (fLabel.isEmpty()) fLabel = "Focus " + (i + 1);
            if (fShort.isEmpty()) fShort = "F" + (i + 1);
            s.focus.add(new Focus(focusKeys[i], fLabel, fShort, str(MiniJson.pick(fz, "confidence")), v));
        }

        Object zones = MiniJson.pick(root, "zones");
        // Root zones win over display zones; each of the three keys is then added only if it has a
        // non-degenerate range.
        if (zones == null) zones = MiniJson.pick(d, "zones");
        addZone(s, zones, "upside_cluster", "UCL");
        addZone(s, zones, "downside_cluster", "DCL");
        addZone(s, zones, "battle_zone", "BZ");

        Object profileObj = MiniJson.pick(d, "gex_profile");
        // Unlike zones, the profile prefers the display block and only then looks in the root.
        if (profileObj == null) profileObj = MiniJson.pick(root, "gex_profile");
        for (Object rowObj : asList(profileObj)) {
            Double price = num(MiniJson.pick(rowObj, "price", "strike", "level"));
            Double net = num(MiniJson.pick(rowObj, "gex", "net_gex", "value"));
            // Rows with zero net GEX are dropped, so every profile entry has a non-zero value and
            // topStrikes clustering never counts empty strikes.
            if (price == null || net == null || net == 0.0) continue;
            s.profile.add(new double[]{price, net});
        }

        // Requested vs effective GEX basis.
        s.basis = parseBasis(MiniJson.pick(root, "gex_basis"));
        // Each of these blocks uses pickRootOrDisplay, so a value in the root hides the display
        // block's version.
        s.dealerFlow = parseDealerFlow(pickRootOrDisplay(root, d, "dealer_flow"));
        parseGreeks(s, pickRootOrDisplay(root, d, "greek_exposure"));
        s.serverRegime = parseServerRegime(pickRootOrDisplay(root, d, "regime"));
        s.serverCorridor = parseServerCorridor(pickRootOrDisplay(root, d, "unstable_corridor"));
        s.volZones = parseVolZones(pickRootOrDisplay(root, d, "vol_zones"));

        Object ivw = pickRootOrDisplay(root, d, "iv_walls");
        // Each IV wall stays null unless the block has a call or put entry with a strike.
        s.ivCallWall = num(MiniJson.path(ivw, "call", "strike"));
        s.ivPutWall  = num(MiniJson.path(ivw, "put",  "strike"));
        // atmIv is read from the display block only, unlike vol_zones.atm_iv, which is kept
        // separately in volZones.
        s.atmIv      = num(d.get("atm_iv"));
        Object eflip = pickRootOrDisplay(root, d, "vanna_charm_flips");
        if (eflip instanceof Map) {
            Map<String, Object> ef = asMap(eflip);
            s.vannaFlip = num(ef.get("vanna_flip"));
            s.charmFlip = num(ef.get("charm_flip"));
        }
        Object hw = d.get("hybrid_walls");
        if (hw instanceof Map) {
            Map<String, Object> hwm = asMap(hw);
            s.hybridCallWall = num(hwm.get("call_wall"));
            s.hybridPutWall = num(hwm.get("put_wall"));
            s.hybridVolTrigger = num(hwm.get("vol_trigger"));
        }
        for (Object vwO : asList(d.get("vanna_walls"))) {
            // The cap counts only kept walls, so entries skipped below do not use up any of the
            // eight slots.
            if (s.vannaWalls.size() >= 8) break;
            if (!(vwO instanceof Map)) continue;
            Map<String, Object> vw = asMap(vwO);
            Double vs = num(vw.get("strike"));
            if (vs == null) continue;
            Double vi = num(vw.get("intensity"));
            // A wall without intensity is kept with intensity 0.0.
            s.vannaWalls.add(new double[]{vs, vi != null ? vi : 0.0});
        }
        for (Object vgO : asList(d.get("vega_walls"))) {
            if (s.vegaWalls.size() >= 6) break;
            if (!(vgO instanceof Map)) continue;
            Double vg = num(asMap(vgO).get("strike"));
            if (vg != null) s.vegaWalls.add(vg);
        }
        for (Object czO : asList(pickRootOrDisplay(root, d, "charm_zones"))) {
            if (s.charmZones.size() >= 6) break;
            if (!(czO instanceof Map)) continue;
            Map<String, Object> cz = asMap(czO);
            Double cl = num(cz.get("low")), ch = num(cz.get("high"));
            // A reversed range is skipped, but equal low and high pass and give a zero-width zone.
            if (cl == null || ch == null || ch < cl) continue;
            s.charmZones.add(new double[]{cl, ch});
        }

        // extended_levels: implied-density P(touch) levels and forecast band,
        // plus hedge-flow estimates.
        Map<String, Object> ext = asMap(MiniJson.pick(root, "extended_levels"));
        Map<String, Object> iden = asMap(MiniJson.pick(ext, "implied_density"));
        // extended_levels is read from the root only; its density data is used only when it
        // reports available.
        if (iden != null && bool(iden.get("available"))) {
            for (Object trObj : asList(iden.get("levels"))) {
                if (!(trObj instanceof Map)) continue;
                Map<String, Object> tr = asMap(trObj);
                Double lp = num(tr.get("price")), lpct = num(tr.get("p_touch_pct"));
                if (lp == null || lpct == null) continue;
                s.pTouch.add(new double[]{lp, lpct});
            }
            Map<String, Object> stats = asMap(iden.get("stats"));
            if (stats != null) {
                Double p16 = num(stats.get("p16")), p84 = num(stats.get("p84"));
                // The forecast band needs p84 strictly above p16, otherwise it stays null.
                if (p16 != null && p84 != null && p84 > p16) s.forecastBand = new double[]{p16, p84};
            }
        }
        Map<String, Object> hf = asMap(MiniJson.pick(ext, "hedge_flow"));
        if (hf != null && bool(hf.get("available"))) {
            Map<String, Object> hc = asMap(hf.get("charm"));
            if (hc != null) { s.fcCharmUsd = num(hc.get("hedge_usd")); s.fcCharmDir = str(hc.get("direction")); }
            Map<String, Object> hv = asMap(hf.get("vanna"));
            if (hv != null) { s.fcVannaUsd = num(hv.get("hedge_usd_per_volpt")); s.fcVannaDir = str(hv.get("direction")); }
            Map<String, Object> hpz = asMap(hf.get("pressure_zone"));
            if (hpz != null) { s.fcPressLo = num(hpz.get("lower")); s.fcPressHi = num(hpz.get("upper")); }
        }

        // --- GEX heat bands: gex_topo rows, cells summed per strike -> [lo, hi, strength]. ---
        {
            Map<String, Object> topo = asMap(MiniJson.pick(d, "gex_topo"));
            List<double[]> topoPts = new ArrayList<double[]>();
            // Each strike's cells are summed across the row; non-numeric cells are ignored, and a
            // row with no cells still adds a zero-strength point that shapes its neighbours' band
            // edges.
            for (Object rowObj : asList(topo.get("rows"))) {
                Map<String, Object> row = asMap(rowObj);
                Double strike = num(row.get("strike"));
                if (strike == null) continue;
                double total = 0.0;
                for (Object cell : asList(row.get("cells"))) {
                    Double c = num(cell);
                    if (c != null) total += c;
                }
                topoPts.add(new double[]{strike, total});
            }
            // buildHeatBands sorts topoPts in place before building bands.
            buildHeatBands(topoPts, s.heatBands);
        }

        // --- Charm track: charm_by_strike rows -> bands. ---
        {
            List<double[]> charmPts = new ArrayList<double[]>();
            for (Object cbsO : asList(pickRootOrDisplay(root, d, "charm_by_strike"))) {
                Map<String, Object> row = asMap(cbsO);
                Double strike = num(row.get("strike")), charm = num(row.get("charm"));
                if (strike != null && charm != null) charmPts.add(new double[]{strike, charm});
            }
            buildHeatBands(charmPts, s.charmBands);
        }

        // --- Exposure rows: label_exposures parallel arrays. ---
        {
            Map<String, Object> le = asMap(d.get("label_exposures"));
            List<Object> strikes = asList(le.get("strikes")),
                         gamma   = asList(le.get("gamma")),
                         delta   = asList(le.get("delta"));
            // Strikes drive the loop: a missing or non-numeric gamma or delta at the same index is
            // stored as NaN, not zero.
            for (int i = 0; i < strikes.size(); i++) {
                Double k = num(strikes.get(i));
                Double g = i < gamma.size() ? num(gamma.get(i)) : null;
                Double dl = i < delta.size() ? num(delta.get(i)) : null;
                // Entries whose strike is not numeric are dropped, so exposures may be shorter
                // than the strikes array.
                if (k != null)
                    s.exposures.add(new double[]{k, g != null ? g : Double.NaN, dl != null ? dl : Double.NaN});
            }
        }

        // --- Per-strike delta / vanna / vega bands: [lo, hi, strength -1..1]. ---
        {
            Map<String, Object> sg = asMap(pickRootOrDisplay(root, d, "strike_greeks"));
            // All three band sets come from one strike_greeks map that shares its strikes array
            // across fields.
            buildGreekBands(sg, "delta", s.deltaBands);
            buildGreekBands(sg, "vanna", s.vannaBands);
            buildGreekBands(sg, "vega",  s.vegaBands);
        }

        // --- Session refs from server-pushed values. ---
        {
            Object sr = pickRootOrDisplay(root, d, "session_refs");
            if (sr instanceof Map) {
                Map<String, Object> sref = asMap(sr);
                s.pdh = num(sref.get("pdh"));
                s.pdl = num(sref.get("pdl"));
                s.rthOpen = num(sref.get("rth_open"));
                // Prefer the 30-minute opening range, else the 15-minute one.
                Object openingRange = sref.get("or30");
                // or15 is used only when or30 is missing or not a map, not when or30 has bad
                // values.
                if (!(openingRange instanceof Map)) openingRange = sref.get("or15");
                if (openingRange instanceof Map) {
                    Map<String, Object> orm = asMap(openingRange);
                    Double orl = num(orm.get("low")), orh = num(orm.get("high"));
                    // An opening range must have high strictly above low, otherwise orLow and
                    // orHigh both stay null.
                    if (orl != null && orh != null && orh > orl) {
                        s.orLow = orl;
                        s.orHigh = orh;
                    }
                }
            }
            Object on = pickRootOrDisplay(root, d, "overnight_inventory");
            if (on instanceof Map) {
                Map<String, Object> onm = asMap(on);
                s.ovnPriorClose = num(onm.get("prior_rth_close"));
                s.onh = num(onm.get("onh"));
                s.onl = num(onm.get("onl"));
            }
        }

        // --- VWAP and its three bands. ---
        {
            Object vr = pickRootOrDisplay(root, d, "vwap_regime");
            if (vr instanceof Map) {
                Map<String, Object> vrm = asMap(vr);
                s.vwap = num(vrm.get("vwap"));
                // Payload keys band1..band3 map to array indices 0..2.
                for (int i = 1; i <= 3; i++) {
                    Object band = vrm.get("band" + i);
                    if (band instanceof Map) {
                        Map<String, Object> bm = asMap(band);
                        s.vwapPlus[i - 1] = num(bm.get("plus"));
                        s.vwapMinus[i - 1] = num(bm.get("minus"));
                    }
                }
            }
        }

        // --- ICT sessions from server (midnight open + session H/L). ---
        {
            Object ict = pickRootOrDisplay(root, d, "ict_sessions");
            if (ict instanceof Map) {
                Map<String, Object> im = asMap(ict);
                String[] sessKeys = {"asia", "london", "ny_am"};
                for (int i = 0; i < sessKeys.length; i++) {
                    Object sess = im.get(sessKeys[i]);
                    if (sess instanceof Map) {
                        Map<String, Object> sm = asMap(sess);
                        Double lo = num(sm.get("low")), hi = num(sm.get("high"));
                        // Equal low and high are accepted here, unlike the opening range, which
                        // needs high above low.
                        if (lo != null && hi != null && !(hi < lo)) {
                            // The session index is stored as a double in slot 2 so the range fits
                            // the shared double[] shape.
                            s.ictRanges.add(new double[]{lo, hi, i});
                        }
                    }
                }
                // The midnight open is read even when no session range is valid.
                s.ictMidnightOpen = num(im.get("midnight_open"));
            }
        }

        return s;
    }

    /**
     * Returns the internal list itself, so changes by the caller also change what topStrikes and
     * hasProfile see.
     */
    public List<double[]> profileRows() { return profile; }

    /*
     * Turns (level, value) rows into bands: each level's band spans the
     * half-way points to its neighbours, and the value is normalized to the
     * largest absolute value. Needs at least three rows.
     */
    private static void buildHeatBands(List<double[]> rows, List<double[]> outbands) {
        // The output list is cleared first, so calling again replaces old bands instead of adding
        // to them.
        outbands.clear();
        // Fewer than three rows gives no bands, leaving outbands empty.
        if (rows.size() < 3) return;
        // Sorts the caller's list in place by level; band edges are only valid between neighbours
        // after this sort.
        Collections.sort(rows, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); }
        });
        double maxAbs = 0.0;
        for (double[] r : rows) maxAbs = Math.max(maxAbs, Math.abs(r[1]));
        // When every value is zero there is nothing to scale against, so no bands are produced.
        if (maxAbs <= 0) return;
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            double level = rows.get(i)[0];
            // The first row has no lower neighbour, so its band reaches half the gap to the next
            // row; e.g. levels 100, 105, 115 give 97.5..102.5 for 100.
            double lo = (i > 0) ? (rows.get(i - 1)[0] + level) * 0.5
                                : level - Math.abs(rows.get(i + 1)[0] - level) * 0.5;
            // The last row mirrors the first: for 115 after 105 the band is 110..120, and the
            // middle row 105 spans 102.5..110.
            double hi = (i < n - 1) ? (rows.get(i + 1)[0] + level) * 0.5
                                    : level + Math.abs(level - rows.get(i - 1)[0]) * 0.5;
            // Duplicate levels give zero-width bands (hi == lo), which are dropped here along with
            // NaN edges.
            if (hi <= lo || Double.isNaN(lo) || Double.isNaN(hi)) continue;
            // Strength is value over maxAbs: values 2, -4, 1 with maxAbs 4 give 0.5, -1 and 0.25.
            outbands.add(new double[]{lo, hi, rows.get(i)[1] / maxAbs});
        }
    }

    /*
     * Builds bands from the strikes array and one parallel greek array of a
     * strike_greeks block.
     */
    private static void buildGreekBands(Map<String, Object> greek, String field, List<double[]> outbands) {
        outbands.clear();
        // An empty block clears the output and returns before any arrays are read.
        if (greek.isEmpty()) return;
        List<Object> strikes = asList(greek.get("strikes"));
        List<Object> values = asList(greek.get(field));
        // Only indices present in both arrays are paired, so extra strikes or values are ignored.
        int n = Math.min(strikes.size(), values.size());
        List<double[]> rows = new ArrayList<double[]>(n);
        for (int i = 0; i < n; i++) {
            Double strike = num(strikes.get(i));
            Double value = num(values.get(i));
            // Pairs with a non-numeric strike or value are skipped instead of ending the loop.
            if (strike == null || value == null) continue;
            rows.add(new double[]{strike, value});
        }
        buildHeatBands(rows, outbands);
    }

    /**
     * The root value wins whenever it is non-null; the display block is only a fallback.
     */
    private static Object pickRootOrDisplay(Map<String, Object> root, Map<String, Object> d, String key) {
        Object v = MiniJson.pick(root, key);
        if (v == null) v = MiniJson.pick(d, key);
        return v;
    }

    private static void addZone(GexSnapshot s, Object zones, String key, String shortLabel) {
        Object z = MiniJson.pick(zones, key);
        Double lo = MiniJson.levelValue(MiniJson.pick(z, "low"));
        Double hi = MiniJson.levelValue(MiniJson.pick(z, "high"));
        // Missing ends or a range narrower than 1e-6 are skipped, so zero-width zones never reach
        // the list.
        if (lo == null || hi == null || Math.abs(lo - hi) < 1e-6) return;
        s.zones.add(new Zone(key, shortLabel, lo, hi));
    }

    private static boolean bool(Object v) { return MiniJson.bool(v); }
    private static Map<String, Object> asMap(Object v) { return MiniJson.asMap(v); }
    private static List<Object> asList(Object v) { return MiniJson.asList(v); }
    private static Double num(Object v) { return MiniJson.num(v); }
    private static String str(Object v) { return MiniJson.str(v); }

    /**
     * Null becomes an empty string, which keeps the symbol fields non-null.
     */
    private static String upper(String s) { return s == null ? "" : s.trim().toUpperCase(); }

    // Replaces the data provider's name in server text with a neutral term.
    private static String scrubProvider(String text) {
        // Null and empty input both return an empty string, so callers can test isEmpty() without
        // a null check.
        if (text == null || text.isEmpty()) return "";
        // The pattern ignores case and allows any whitespace, or none, between the two words.
        return text.replaceAll("(?i)free\\s*flow", "market data");
    }

    /*
     * Clusters profile strikes lying within 0.12% of spot of each other,
     * keeps the top N clusters by |sum|, sorts them by strike (descending)
     * and scales intensity to the dominant cluster.
     */
    public List<StrikeRow> topStrikes(int max) {
        List<StrikeRow> out = new ArrayList<StrikeRow>();
        // Returns an empty list, never null, when there is no profile, no positive spot or a
        // non-positive max.
        if (profile.isEmpty() || spot == null || spot <= 0 || max <= 0) return out;
        // The cluster width scales with spot: spot 5000 gives a bucket of 6 price points.
        final double bucket = spot * 0.0012;
        List<double[]> src = new ArrayList<double[]>(profile);
        // Rows are visited strongest first, so every cluster is anchored at the strike of its
        // largest-magnitude row.
        Collections.sort(src, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) { return Double.compare(Math.abs(b[1]), Math.abs(a[1])); }
        });
        // clusters: {strike, sum, count}
        List<double[]> clusters = new ArrayList<double[]>();
        for (double[] row : src) {
            double[] hit = null;
            for (double[] c : clusters) {
                // A row joins the first cluster whose anchor is within one bucket; the anchor
                // strike never moves as rows join.
                if (Math.abs(c[0] - row[0]) <= bucket) { hit = c; break; }
            }
            // With bucket 6, rows (5010, 300) then (5005, -100) merge into one cluster at 5010
            // with sum 200 and count 2.
            if (hit != null) { hit[1] += row[1]; hit[2] += 1.0; }
            else clusters.add(new double[]{row[0], row[1], 1.0});
        }
        Collections.sort(clusters, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) { return Double.compare(Math.abs(b[1]), Math.abs(a[1])); }
        });
        int n = Math.min(max, clusters.size());
        double maxAbs = 0.0;
        // Only the n clusters that will be shown set the scale, so intensity is relative to the
        // strongest shown cluster.
        for (int i = 0; i < n; i++) maxAbs = Math.max(maxAbs, Math.abs(clusters.get(i)[1]));
        // If all shown sums are zero (e.g. rows cancelling), no rows are returned.
        if (maxAbs <= 0) return out;
        List<double[]> picked = new ArrayList<double[]>(clusters.subList(0, n));
        // The picked clusters are shown from the highest strike down, whatever their strength.
        Collections.sort(picked, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) { return Double.compare(b[0], a[0]); }
        });
        for (double[] c : picked) {
            // A cluster with sum 200 beside one of 50 gives intensities 100 and 25.
            int intensity = (int) Math.round(100.0 * Math.abs(c[1]) / maxAbs);
            // Tags use the same bucket as clustering, so a cluster within 6 of callWall at spot
            // 5000 is tagged "CW".
            String tag = wallTag(c[0], bucket);
            out.add(new StrikeRow(c[0], c[1], (int) c[2], intensity, tag));
        }
        return out;
    }

    public boolean hasProfile() { return !profile.isEmpty(); }

    private String wallTag(double strike, double bucket) {
        // Checks run in a fixed order, so a strike near both walls gets "CW" and nothing else.
        if (near(strike, callWall, bucket)) return "CW";
        if (near(strike, putWall, bucket)) return "PW";
        if (near(strike, gammaFlip, bucket)) return "Flip";
        if (near(strike, volTrigger, bucket)) return "VT";
        return "";
    }
    private static boolean near(double strike, Double lvl, double bucket) {
        // A missing level never matches.
        return lvl != null && Math.abs(strike - lvl) <= bucket;
    }

    public String quadrantName() {
        // Without netGex there is no quadrant, so an empty string is returned.
        if (netGex == null) return "";
        // Zero net GEX counts as long gamma; the same >= 0 rule applies to delta flow.
        boolean gPos = netGex >= 0;
        // When only gamma is known, just the gamma side is named.
        if (netDeltaNotional == null) return (gPos ? "LONG-γ" : "SHORT-γ");
        boolean dPos = netDeltaNotional >= 0;
        return (gPos ? "LONG-γ" : "SHORT-γ") + " · " + (dPos ? "+Δflow" : "-Δflow");
    }

    public String quadrantText() {
        // Uses the same sign rules as quadrantName, so the text and the name always describe the
        // same quadrant.
        if (netGex == null) return "";
        boolean gPos = netGex >= 0;
        if (netDeltaNotional == null)
            return "Δ-flow not in this payload — showing the gamma regime only.";
        boolean dPos = netDeltaNotional >= 0;
        if (gPos && dPos)
            return "Maximum dampening: hedging fades rallies AND buys dips — tightest range, mean reversion at levels.";
        if (gPos)
            return "Dampened but heavy: gamma fades moves while delta flow leans on rallies — range with a downward tilt.";
        if (dPos)
            return "Unstable upside: hedging amplifies moves, delta flow supports dips — extensions can run.";
        return "Maximum acceleration: hedging sells weakness and buys strength — trend regime, elevated realized vol.";
    }

    public double[] unstableCorridor() {
        // Needs all three levels and a positive spot, else null.
        if (volTrigger == null || gammaFlip == null || spot == null || spot <= 0) return null;
        // The two levels must be within 0.35% of spot: at spot 5000 the limit is 17.5, so flip
        // 4990 and trigger 5005 (gap 15) give [4990, 5005], while a gap of 20 gives null.
        if (Math.abs(volTrigger - gammaFlip) > spot * 0.0035) return null;
        return new double[]{Math.min(gammaFlip, volTrigger), Math.max(gammaFlip, volTrigger)};
    }

    public Double flipStress() {
        if (gammaFlip == null || spot == null || spot <= 0) return null;
        // A signed fraction of spot, not a percent: flip 4950 at spot 5000 gives -0.01.
        return (gammaFlip - spot) / spot;
    }

    // Maps the three known raw basis values to display labels; others pass through trimmed.
    static String prettyBasis(String raw) {
        // Matching trims and lower-cases, but the pass-through keeps the original case.
        String l = raw == null ? "" : raw.trim().toLowerCase();
        if (l.equals("signed_flow"))    return "Signed-Flow";
        if (l.equals("settlement_oi"))  return "Settlement OI";
        if (l.equals("estimated_oi"))   return "Estimated OI";
        return raw == null ? "" : raw.trim();
    }

    // Parses {requested, effective, fallback, ...} into a typed Basis.
    private static Basis parseBasis(Object raw) {
        if (!(raw instanceof Map)) return null;
        String r = str(MiniJson.pick(raw, "requested"));
        String e = str(MiniJson.pick(raw, "effective"));
        // At least one of requested or effective must be non-empty; the status strings alone do
        // not make a Basis.
        if (r.isEmpty() && e.isEmpty()) return null;
        boolean fb = bool(MiniJson.pick(raw, "fallback"));
        String rs = str(MiniJson.pick(raw, "requested_status"));
        String ms = str(MiniJson.pick(raw, "member_status"));
        return new Basis(r, e, fb, rs, ms);
    }

    // Returns null when every dealer-flow field is absent.
    private static DealerFlow parseDealerFlow(Object o) {
        if (!(o instanceof Map)) return null;
        Double g  = num(MiniJson.pick(o, "gamma_notional_per_pct"));
        String r  = str(MiniJson.pick(o, "regime"));
        String h  = scrubProvider(str(MiniJson.pick(o, "hedging_note")));
        Pin pin = null;
        Object pinO = MiniJson.pick(o, "pin");
        if (pinO instanceof Map) {
            Double ps  = MiniJson.levelValue(MiniJson.pick(pinO, "strike"));
            Double psr = num(MiniJson.pick(pinO, "strength"));
            Double pd  = num(MiniJson.pick(pinO, "distance_pct"));
            // A pin map with none of its three values yields no Pin, so it does not by itself keep
            // the DealerFlow alive.
            if (ps != null || psr != null || pd != null)
                pin = new Pin(ps, psr, pd);
        }
        String cd = str(MiniJson.pick(o, "charm_drift"));
        Double nv = num(MiniJson.pick(o, "net_vanna"));
        String vn = scrubProvider(str(MiniJson.pick(o, "vanna_note")));
        Double sk = num(MiniJson.pick(o, "gex_skew_above_pct"));
        // Every field is checked, including the scrubbed notes, so a block of only empty strings
        // maps to null.
        if (g == null && r.isEmpty() && h.isEmpty() && pin == null && cd.isEmpty() && nv == null && vn.isEmpty() && sk == null) return null;
        return new DealerFlow(g, r, h, pin, cd, nv, vn, sk);
    }

    private static void parseGreeks(GexSnapshot s, Object ge) {
        if (!(ge instanceof Map)) return;
        String[] keys = {"gamma", "delta", "vanna", "vega", "charm"};
        String[] names = {"Gamma", "Delta", "Vanna", "Vega", "Charm"};
        for (int i = 0; i < keys.length; i++) {
            Object gi = MiniJson.pick(ge, keys[i]);
            if (!(gi instanceof Map)) continue;
            Double net = num(MiniJson.pick(gi, "net"));
            Double gr  = num(MiniJson.pick(gi, "gross"));
            Double tl  = num(MiniJson.pick(gi, "tilt"));
            // Greeks with none of net, gross or tilt are left out instead of added as empty rows.
            if (net == null && gr == null && tl == null) continue;
            // Tilt is clamped to [-1, 1], so 1.4 is stored as 1.0.
            if (tl != null) tl = Math.max(-1.0, Math.min(1.0, tl));
            s.greeks.add(new Greek(names[i], net, gr, tl));
        }
    }

    private static ServerRegime parseServerRegime(Object o) {
        if (!(o instanceof Map)) return null;
        String q = str(MiniJson.pick(o, "quadrant"));
        String l = str(MiniJson.pick(o, "label"));
        String g = str(MiniJson.pick(o, "gamma"));
        String d = str(MiniJson.pick(o, "delta"));
        String n = scrubProvider(str(MiniJson.pick(o, "note")));
        // Gamma and delta strings alone are not enough to create a regime.
        if (q.isEmpty() && l.isEmpty() && n.isEmpty()) return null;
        return new ServerRegime(q, l, g, d, n);
    }

    private static ServerCorridor parseServerCorridor(Object o) {
        if (!(o instanceof Map)) return null;
        boolean active = bool(MiniJson.pick(o, "active"));
        Double lo = MiniJson.levelValue(MiniJson.pick(o, "low"));
        Double hi = MiniJson.levelValue(MiniJson.pick(o, "high"));
        String n  = scrubProvider(str(MiniJson.pick(o, "note")));
        // The active flag is still read, but a corridor with no bounds and no note is dropped.
        if (lo == null && hi == null && n.isEmpty()) return null;
        return new ServerCorridor(active, lo, hi, n);
    }

    private static VolZones parseVolZones(Object o) {
        if (!(o instanceof Map)) return null;
        Double anchor  = num(MiniJson.pick(o, "anchor"));
        Double atmIv   = num(MiniJson.pick(o, "atm_iv"));
        Double em1s    = num(MiniJson.pick(o, "em_1sigma"));
        Double mp      = num(MiniJson.pick(o, "measured_premium"));
        Double premium = num(MiniJson.pick(o, "premium"));
        // Returns null only when all five values are missing; any single value is enough to keep
        // the zones.
        if (anchor == null && atmIv == null && em1s == null && mp == null && premium == null) return null;
        return new VolZones(anchor, atmIv, em1s, mp, premium);
    }
}
