/*
 * Checks how GexApiClient maps HTTP codes and bodies to a Result's status, label, message and
 * payload, with answer() fed directly so no request is made. It also checks how
 * CoreExpirySelection turns a mode and date text into an identity, request parameters and a
 * summary line.
 */
package com.mellania.motivewave;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

class LevelsApiRulesTest {

  private static GexApiClient.Result answer(GexApiClient c, int code, String body) { return c.answer(code, body); }

  @Test
  void answersMapToStatuses() {
    // Nothing listens on port 1; this test only uses answer(), which parses the code and body it
    // is given.
    GexApiClient c = GexApiClient.forKey("http://127.0.0.1:1/", "rules-key");
    GexApiClient.Result live = answer(c, 200, "{\"ok\": true, \"connected\": true, \"license\": {\"label\": \"Pro\", \"plan\": \"monthly\"}}");
    assertTrue(live.isLive());
    assertEquals("Live", live.label);
    assertEquals(true, live.payload.get("ok"));
    // The licence label and plan of the live answer are kept on the client.
    assertEquals("Pro", c.licenseLabel());
    assertEquals("monthly", c.planName());
    // forKey returns the cached client for the same key once the base URL is trimmed and
    // normalized.
    assertSame(c, GexApiClient.forKey(" http://127.0.0.1:1 ", "rules-key"));

    // 401, 402 and 403 all lock, pass the server's message through and carry no payload.
    for (int code : new int[]{401, 402, 403}) {
      GexApiClient.Result r = answer(c, code, "{\"ok\": false, \"message\": \"Key expired\"}");
      assertEquals("license", r.status);
      assertEquals("Locked", r.label);
      assertEquals("Key expired", r.message);
      assertNull(r.payload);
    }
    // An empty body falls back to a message built from the code.
    assertEquals("The API refused the access key (HTTP 401).", answer(c, 401, "").message);
    assertEquals("network", answer(c, 429, "").status);
    assertEquals("Updating", answer(c, 503, "{}").label);
    assertEquals("unavailable", answer(c, 404, "{}").status);
    // A 200 with ok false, or with a body that is not JSON, still counts as unavailable.
    assertEquals("unavailable", answer(c, 200, "{\"ok\": false, \"connected\": true}").status);
    assertEquals("Unavailable", answer(c, 200, "<html>").label);
    assertEquals("", GexApiClient.normalizeBaseUrl(null));
  }

  @Test
  void expirySelectionIdentityAndParametersPerMode() {
    // An unknown mode falls back to legacy, which sends no parameters.
    CoreExpirySelection legacy = new CoreExpirySelection("bogus", "2026-12-18", "2026-12-19");
    assertEquals("legacy", legacy.mode);
    assertTrue(legacy.params().isEmpty());

    // Multi mode trims entries, drops an impossible date and a non-date, removes the duplicate and
    // sorts, so the identity holds two dates.
    CoreExpirySelection multi = new CoreExpirySelection("multi", " 2026-12-19,2026-02-30, 2026-12-18 ,x,2026-12-19", "");
    assertEquals("multi:2026-12-18,2026-12-19", multi.identity);
    assertEquals(Map.of("expiry_mode", "multi", "expirations", "2026-12-18,2026-12-19"), multi.params());
    // An empty multi list still sends an empty expirations parameter, which the summary calls all
    // available.
    assertEquals(Map.of("expiry_mode", "multi", "expirations", ""), new CoreExpirySelection("multi", "", "").params());
    assertNotEquals(multi.identity, new CoreExpirySelection("multi", "2026-12-18", "").identity);

    // Specific mode uses the third argument and ignores the second.
    CoreExpirySelection specific = new CoreExpirySelection("specific", "2026-12-18", "2026-12-24");
    assertEquals("specific:2026-12-24", specific.identity);
    assertEquals("2026-12-24", specific.params().get("expirations"));

    CoreExpirySelection zero = new CoreExpirySelection("0DTE", "", "");
    assertEquals("0dte", zero.params().get("expiry_mode"));
    // 0DTE is sent in lower case with today's New York date.
    assertEquals(LocalDate.now(ZoneId.of("America/New_York")).toString(), zero.params().get("expirations"));

    assertEquals("Expirations: 2026-12-18, 2026-12-19", multi.summary(Map.of()));
    assertEquals("Expirations: all available · book 10:00", new CoreExpirySelection("multi", "", "")
        .summary(Map.of("source_snapshot_time", "10:00")));
    // The summary prefers the expirations the payload reports over the selection's own dates.
    assertEquals("Expirations: 2026-12-17", zero.summary(Map.of("expirations", List.of("2026-12-17"))));
  }
}
