/*
 * Turns three raw readings into a 0–100 fear score and a band word. A lazily created shared
 * instance loads one breakpoint table per input, plus one for the score, from a classpath JSON
 * resource. compute maps each input to a 0..1 percentile by linear interpolation between
 * breakpoints, averages the three, and places that average on the score table. If any table is
 * absent or malformed, available() is false and compute returns null. If only flip stress is
 * given, the result is a partial read built from it alone.
 */
package com.mellania.motivewave;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fear score: flip stress, 5-day realized vol and VIX, each placed on its percentile table
 * (fear-percentiles-v1.json), averaged, and the average placed on the score's own table.
 */
public final class FearModel {

    /**
     * One input's display line: its label, its raw value formatted for the panel, and where that
     * value falls on its own table.
     */
    public static final class Component {
        public final String label, valueText;
        /** 0..1 */
        public final double percentile;
        Component(String label, String valueText, double percentile) {
            this.label = label; this.valueText = valueText; this.percentile = percentile;
        }
    }

    /**
     * full is false for a partial read. score is the average input percentile ×100, and
     * scorePercentile is that score placed on the score table ×100. In a partial read both are the
     * flip-stress percentile ×100. The constructor derives classification from scorePercentile.
     */
    public static final class Fear {
        public final boolean full;
        public final double score, scorePercentile;
        public final String classification;
        public final List<Component> components;
        public final List<String> missing;
        public final String note;
        Fear(boolean full, double score, double scorePercentile, List<Component> components,
             List<String> missing, String note) {
            this.full = full; this.score = score; this.scorePercentile = scorePercentile;
            this.classification = classify(scorePercentile);
            this.components = components; this.missing = missing; this.note = note;
        }
    }

    private static final String TABLE = "/fear-percentiles-v1.json";
    /**
     * The field is volatile so the double check in get() is sound: only one thread runs load().
     * load() never returns null, so later calls skip the lock.
     */
    private static volatile FearModel instance;

    public static FearModel get() {
        if (instance == null) {
            synchronized (FearModel.class) {
                if (instance == null) instance = load();
            }
        }
        return instance;
    }

    private final double[] flipStress, rvol5, vix, score;
    private final String note;

    /**
     * Each table is null on its own when its key is absent or invalid, and note is "" when absent.
     */
    FearModel(Map<String, Object> table) {
        flipStress = breakpoints(table, "flip_stress");
        rvol5 = breakpoints(table, "rvol5");
        vix = breakpoints(table, "vix");
        score = breakpoints(table, "score");
        note = MiniJson.str(MiniJson.pick(table, "note"));
    }

    /**
     * A missing resource or any read or parse failure yields a model built from an empty map. All
     * of its tables are null, so available() is false instead of get() throwing.
     */
    private static FearModel load() {
        try (InputStream in = FearModel.class.getResourceAsStream(TABLE)) {
            if (in != null)
                return new FearModel(MiniJson.asMap(MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        } catch (Exception ignored) { }
        return new FearModel(Collections.<String, Object>emptyMap());
    }

    /** Ascending breakpoints of one input, or null when the table lacks them. */
    private static double[] breakpoints(Map<String, Object> table, String key) {
        List<Object> raw = MiniJson.asList(table.get(key));
        // Fewer than two points leave no interval to interpolate. A single non-numeric or
        // descending entry rejects the whole table, while equal neighbours are allowed.
        if (raw.size() < 2) return null;
        double[] out = new double[raw.size()];
        for (int i = 0; i < out.length; i++) {
            Double v = MiniJson.num(raw.get(i));
            if (v == null || (i > 0 && v < out[i - 1])) return null;
            out[i] = v;
        }
        return out;
    }

    public boolean available() {
        return flipStress != null && rvol5 != null && vix != null && score != null;
    }

    /** The value's place among the breakpoints, 0..1: linear between neighbours, clamped at the ends. */
    static double percentile(double value, double[] bps) {
        // Example with breakpoints {10, 20, 40} and value 30: last = 2, the loop stops at i = 1,
        // and the result is (1 + 10/20) / 2 = 0.75. The loop ends before the top because value <
        // bps[last]. Zero-width intervals are stepped over, so the divisor is never zero.
        int last = bps.length - 1;
        if (value <= bps[0]) return 0;
        if (value >= bps[last]) return 1;
        int i = 0;
        while (value >= bps[i + 1]) i++;
        return (i + (value - bps[i]) / (bps[i + 1] - bps[i])) / last;
    }

    /** Null without flip stress; a partial read (flip stress alone) when either market input is missing. */
    public Fear compute(Double flipStressValue, Double rvol5Value, Double vixValue) {
        if (flipStressValue == null || !available()) return null;
        double pFlip = percentile(flipStressValue, flipStress);
        List<Component> parts = new ArrayList<Component>();
        parts.add(new Component("Flip stress",
                String.format(Locale.US, "%+.2f%%", flipStressValue * 100), pFlip));
        if (rvol5Value == null || vixValue == null) {
            List<String> missing = new ArrayList<String>();
            if (rvol5Value == null) missing.add("5-day realized vol");
            if (vixValue == null) missing.add("VIX");
            // A partial read skips the score table entirely.
            return new Fear(false, pFlip * 100, pFlip * 100, parts, missing, note);
        }
        double pRv = percentile(rvol5Value, rvol5), pVix = percentile(vixValue, vix);
        // Realized vol is already in percent units and is printed as it is.
        parts.add(new Component("Realized vol 5d", String.format(Locale.US, "%.1f%%", rvol5Value), pRv));
        parts.add(new Component("VIX", String.format(Locale.US, "%.2f", vixValue), pVix));
        // Example: percentiles 0.75, 0.5 and 0.25 give s = 50. scorePercentile is then
        // percentile(50, score) × 100.
        double s = (pFlip + pRv + pVix) / 3 * 100;
        return new Fear(true, s, percentile(s, score) * 100, parts, Collections.<String>emptyList(), note);
    }

    /** Plain word on the panel's colour bands: under 25, under 60, under 85, and above. */
    static String classify(double scorePercentile) {
        // Each bound belongs to the band above it: exactly 25 is "normal" and exactly 85 is
        // "fearful".
        if (scorePercentile < 25) return "calm";
        if (scorePercentile < 60) return "normal";
        if (scorePercentile < 85) return "elevated";
        return "fearful";
    }
}
