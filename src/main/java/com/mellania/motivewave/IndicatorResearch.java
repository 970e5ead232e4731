/*
 * Holds one research payload and a short alert list, both tied to an identity, and renders them as
 * panel text. reset(identity) clears all state. accept stores an answer only while its identity
 * matches the latest reset, so a late answer for an older selection is discarded. observeLevels
 * compares call wall, put wall and gamma flip with the values last seen and, outside a cooldown,
 * prepends an alert while keeping the five newest. lines builds the chosen views from the payload
 * and then appends the alerts. The stateful methods synchronize on the instance because they share
 * payload, alerts and observed.
 */
package com.mellania.motivewave;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The on-demand research layer: one research answer per request (positioning captures,
 * expirations, strikes), read into lines for the panel's Context tab, plus structural alerts
 * from the live levels.
 */
final class IndicatorResearch {

    private static final ZoneId NY = ZoneId.of("America/New_York");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * LEVEL_KEYS, LEVEL_NAMES and observed are parallel arrays indexed together.
     */
    private static final String[] LEVEL_KEYS = {"call_wall", "put_wall", "gamma_flip"};
    private static final String[] LEVEL_NAMES = {"Call wall", "Put wall", "Gamma flip"};
    private static final int MAX_ALERTS = 5;

    /** Status of the last research request; "" when none is pending or failed. */
    volatile String status = "";
    private volatile String identity = "";
    private volatile Map<String, Object> payload;
    private final LinkedList<String> alerts = new LinkedList<String>();
    /**
     * Null until a level is first seen, so the first sighting of a level never raises an alert.
     */
    private final Double[] observed = new Double[LEVEL_KEYS.length];
    /**
     * 0 means no alert has fired yet, so the first qualifying move passes the cooldown check.
     */
    private long lastAlertMs;

    /** New York's date today, YYYY-MM-DD. */
    static String day() { return LocalDate.now(NY).toString(); }

    synchronized void reset(String identity) {
        this.identity = identity;
        payload = null;
        alerts.clear();
        java.util.Arrays.fill(observed, null);
        lastAlertMs = 0;
        status = "";
    }

    /** Keeps a research answer for the current identity; an answer for another one is dropped. */
    synchronized void accept(Map<String, Object> payload, String symbol, String esOptionsSource, String day,
                             String identity) {
        // Only the identity decides; the other arguments do not affect what is kept. An accepted
        // answer replaces the previous one and clears status.
        if (!this.identity.equals(identity)) return;
        this.payload = payload;
        status = "";
    }

    /** Compares the live levels with the last observation; a move of a tick or more may alert. */
    synchronized void observeLevels(Map<String, Object> raw, String symbol, boolean structuralAlerts,
                                    int cooldownSeconds, double tickSize) {
        if (raw == null) return;
        // A locked view with a capture time is frozen, so observed is left untouched.
        if (MiniJson.bool(raw.get("locked_mode")) && !MiniJson.str(raw.get("locked_captured_at")).isEmpty()) return;
        // display_levels is preferred, then snapshot, then data.
        Object d = MiniJson.pick(raw, "display_levels", "snapshot", "data");
        List<String> moves = new ArrayList<String>();
        for (int i = 0; i < LEVEL_KEYS.length; i++) {
            Double now = MiniJson.levelValue(MiniJson.pick(d, LEVEL_KEYS[i]));
            if (now == null) continue;
            Double was = observed[i];
            // Example with a tick of 0.25: 5000.00 -> 5000.25 moves exactly one tick and alerts,
            // and the 1e-9 absorbs rounding. A move of 0.10 does not alert.
            double moved = was == null ? 0 : Math.abs(now - was);
            if (moved > 0 && moved + 1e-9 >= tickSize)
                moves.add(LEVEL_NAMES[i] + " " + price(was) + " -> " + price(now));
            // observed updates even without an alert, so a run of moves each under one tick never
            // alerts.
            observed[i] = now;
        }
        long nowMs = System.currentTimeMillis();
        // Moves found during the cooldown are dropped, not queued. Using 1000L keeps the
        // multiplication in long arithmetic.
        if (moves.isEmpty() || !structuralAlerts || nowMs - lastAlertMs < cooldownSeconds * 1000L) return;
        lastAlertMs = nowMs;
        // The newest alert goes first, and the loop below trims the oldest entries beyond
        // MAX_ALERTS.
        alerts.addFirst("Alert " + HHMM.format(Instant.ofEpochMilli(nowMs).atZone(NY)) + " ET  " + symbol + "  "
                + String.join("; ", moves));
        while (alerts.size() > MAX_ALERTS) alerts.removeLast();
    }

    synchronized List<String> lines(boolean showPositioning, boolean showExpiry, boolean showInspector,
                                    String expiryLens, double inspectorStrike, String day) {
        List<String> out = new ArrayList<String>();
        boolean anyView = showPositioning || showExpiry || showInspector;
        // When no view is selected, the result holds only the alerts.
        if (anyView && !status.isEmpty()) out.add("Research: " + status);
        if (anyView && payload == null) {
            out.add("Research for " + day + ": set 'Research request' to a new positive number to load it.");
        } else if (anyView) {
            if (showPositioning) positioning(out);
            if (showExpiry) expiryLens(out, expiryLens, day);
            // A strike of zero or less turns the inspector off.
            if (showInspector && inspectorStrike > 0) inspector(out, inspectorStrike);
        }
        out.addAll(alerts);
        return out;
    }

    private void positioning(List<String> out) {
        int before = out.size();
        Map<String, Object> prev = null;
        // Captures are compared in payload order, pair by consecutive pair, and each change is
        // stamped with the later capture's time. A level missing on either side is skipped, and
        // equality is exact.
        for (Object o : MiniJson.asList(payload.get("captures"))) {
            Map<String, Object> cur = MiniJson.asMap(o);
            if (prev != null) {
                for (int i = 0; i < LEVEL_KEYS.length; i++) {
                    Double a = MiniJson.levelValue(prev.get(LEVEL_KEYS[i]));
                    Double b = MiniJson.levelValue(cur.get(LEVEL_KEYS[i]));
                    if (a != null && b != null && !a.equals(b))
                        out.add("Positioning " + nyTime(MiniJson.str(cur.get("captured_at"))) + "  "
                                + LEVEL_NAMES[i] + " " + price(a) + " -> " + price(b));
                }
            }
            prev = cur;
        }
        if (out.size() == before) out.add("Positioning: no wall or flip change between captures.");
    }

    private void expiryLens(List<String> out, String lens, String day) {
        LocalDate d0 = date(day);
        LocalDate from = d0, to = d0;
        // Any lens other than week, monthly or available covers the day alone. Week runs through
        // the Friday on or after the day, and monthly is the single third Friday. If the day does
        // not parse, from is null and nothing matches except under "available".
        if ("week".equals(lens) && d0 != null) to = d0.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        if ("monthly".equals(lens) && d0 != null) { from = thirdFriday(d0); to = from; }
        boolean all = "available".equals(lens);
        int before = out.size();
        for (Object o : MiniJson.asList(payload.get("expirations"))) {
            Map<String, Object> e = MiniJson.asMap(o);
            LocalDate x = date(MiniJson.str(e.get("expiration")));
            if (!all && (x == null || from == null || x.isBefore(from) || x.isAfter(to))) continue;
            out.add("Expiry " + MiniJson.str(e.get("expiration")) + "  net GEX " + amount(MiniJson.num(e.get("net_gex")))
                    + "  CW " + price(MiniJson.levelValue(e.get("call_wall")))
                    + "  PW " + price(MiniJson.levelValue(e.get("put_wall"))));
        }
        if (out.size() == before) out.add("Expiry lens (" + lens + "): no matching expiration in the research payload.");
    }

    /** The next third Friday on or after the day. */
    static LocalDate thirdFriday(LocalDate day) {
        // Example: if this month's third Friday is the 15th and the day is the 16th, next month's
        // third Friday is returned.
        LocalDate f = day.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
        return f.isBefore(day) ? day.plusMonths(1).with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY)) : f;
    }

    private void inspector(List<String> out, double strike) {
        int before = out.size();
        for (Object o : MiniJson.asList(payload.get("strikes"))) {
            Map<String, Object> r = MiniJson.asMap(o);
            Double k = MiniJson.num(r.get("strike"));
            // Matching is exact double equality, so 5000 matches 5000.0 but 4999.999 does not. A
            // strike listed under several expirations yields one line each.
            if (k == null || k != strike) continue;
            out.add("Strike " + price(strike) + "  " + MiniJson.str(r.get("expiration"))
                    + "  call OI " + count(MiniJson.num(r.get("call_oi")))
                    + "  put OI " + count(MiniJson.num(r.get("put_oi")))
                    + "  net GEX " + amount(MiniJson.num(r.get("net_gex"))));
        }
        if (out.size() == before) out.add("Inspector: strike " + price(strike) + " is not in the research payload.");
    }

    private static LocalDate date(String s) {
        // Unparsable or null text gives null, which the callers treat as "no date".
        try { return LocalDate.parse(s); } catch (RuntimeException e) { return null; }
    }

    private static String nyTime(String iso) {
        try {
            // A trailing "Z" goes through Instant.parse and other offsets through OffsetDateTime.
            // On failure the raw text is shown, so "" stays "".
            Instant t = iso.endsWith("Z") ? Instant.parse(iso) : OffsetDateTime.parse(iso).toInstant();
            return HHMM.format(t.atZone(NY)) + " ET";
        } catch (RuntimeException e) { return iso; }
    }

    /**
     * Null values render as a dash so a missing field keeps the line's layout.
     */
    private static String price(Double v) { return v == null ? "—" : String.format(Locale.US, "%,.2f", v); }
    private static String count(Double v) { return v == null ? "—" : String.format(Locale.US, "%,.0f", v); }
    /**
     * Examples: -1,234,567,890 becomes "-1.23B", 2,500,000 becomes "+2.50M", 1234 becomes
     * "+1,234", and 0 becomes "+0".
     */
    private static String amount(Double v) {
        if (v == null) return "—";
        double a = Math.abs(v);
        String sign = v >= 0 ? "+" : "-";
        if (a >= 1e9) return sign + String.format(Locale.US, "%.2fB", a / 1e9);
        if (a >= 1e6) return sign + String.format(Locale.US, "%.2fM", a / 1e6);
        return sign + String.format(Locale.US, "%,.0f", a);
    }
}
