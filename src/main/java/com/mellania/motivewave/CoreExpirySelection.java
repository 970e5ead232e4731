package com.mellania.motivewave;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Which option expirations the core levels are built from: the API's default (legacy), several
 * dates (multi, empty = all available), one date (specific) or New York's today (0dte).
 */
final class CoreExpirySelection {

    final String mode;
    /** Mode plus normalized dates; changes whenever the selection does. */
    final String identity;
    private final List<String> dates;

    CoreExpirySelection(String mode, String expirations, String specific) {
        String m = mode == null ? "" : mode.trim().toLowerCase();
        this.mode = m.equals("multi") || m.equals("specific") || m.equals("0dte") ? m : "legacy";
        this.dates = "multi".equals(this.mode) ? normalize(expirations)
                : "specific".equals(this.mode) ? normalize(specific) : Collections.<String>emptyList();
        this.identity = this.mode + ":" + String.join(",", dates);
    }

    /** Valid YYYY-MM-DD dates only, trimmed, sorted, without repeats. */
    private static List<String> normalize(String csv) {
        TreeSet<String> out = new TreeSet<String>();
        for (String part : (csv == null ? "" : csv).split(",")) {
            String d = part.trim();
            if (!d.matches("\\d{4}-\\d{2}-\\d{2}")) continue;
            try { LocalDate.parse(d); out.add(d); } catch (DateTimeParseException ignored) { }
        }
        return new ArrayList<String>(out);
    }

    /** Query parameters for the levels request; none in legacy mode. */
    Map<String, String> params() {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if ("legacy".equals(mode)) return q;
        q.put("expiry_mode", mode);
        q.put("expirations", "0dte".equals(mode)
                ? LocalDate.now(ZoneId.of("America/New_York")).toString() : String.join(",", dates));
        return q;
    }

    /** The panel's expiration note: what the answer says it used, else the selection itself. */
    String summary(Map<String, Object> payload) {
        List<String> used = new ArrayList<String>();
        for (Object e : MiniJson.asList(MiniJson.pick(payload, "expirations"))) {
            if (!MiniJson.str(e).isEmpty()) used.add(MiniJson.str(e));
        }
        String what = !used.isEmpty() ? String.join(", ", used)
                : "0dte".equals(mode) ? "0DTE"
                : dates.isEmpty() ? "all available" : String.join(", ", dates);
        String book = MiniJson.str(MiniJson.pick(payload, "source_snapshot_time"));
        return "Expirations: " + what + (book.isEmpty() ? "" : " · book " + book);
    }
}
