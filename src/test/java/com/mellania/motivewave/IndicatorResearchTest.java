/*
 * Tests how IndicatorResearch turns a research JSON payload into panel lines: expiration rows
 * picked by a lens and a day, an exact-strike inspector, positioning changes between captures, and
 * structural level alerts. Each case resets the object with an identity, feeds it parsed JSON
 * through accept or observeLevels, and reads lines(). The three booleans of lines() pick the
 * positioning, expiry-lens and inspector sections, as the calls here show.
 */
package com.mellania.motivewave;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

class IndicatorResearchTest {

  /**
   * Three captures, where the call wall changes in the second and the flip in the third. Four
   * expirations cover same-day, same-week, next-Monday and next-month cases. Two strikes differ by
   * a quarter point to show that matching is exact.
   */
  private static final String RESEARCH = "{\"ok\": true, \"connected\": true, \"captures\": ["
      + "{\"captured_at\": \"2026-12-16T14:30:00Z\", \"call_wall\": 6075, \"put_wall\": 6040, \"gamma_flip\": 6052},"
      + "{\"captured_at\": \"2026-12-16T15:00:00Z\", \"call_wall\": 6080, \"put_wall\": 6040, \"gamma_flip\": 6052},"
      + "{\"captured_at\": \"2026-12-16T15:30:00Z\", \"call_wall\": 6080, \"put_wall\": 6040, \"gamma_flip\": 6050}],"
      + "\"expirations\": [{\"expiration\": \"2026-12-16\", \"net_gex\": 1.2e9, \"call_wall\": 6075, \"put_wall\": 6040},"
      + "{\"expiration\": \"2026-12-18\", \"net_gex\": -3e8, \"call_wall\": 6100, \"put_wall\": 6000},"
      + "{\"expiration\": \"2026-12-21\", \"net_gex\": 5e8, \"call_wall\": 6090, \"put_wall\": 6020},"
      + "{\"expiration\": \"2027-01-15\", \"net_gex\": 2e9, \"call_wall\": 6200, \"put_wall\": 5900}],"
      + "\"strikes\": [{\"strike\": 6050, \"expiration\": \"2026-12-16\", \"call_oi\": 12345, \"put_oi\": 6789, \"net_gex\": 4e8},"
      + "{\"strike\": 6050.25, \"expiration\": \"2026-12-16\", \"call_oi\": 1, \"put_oi\": 1, \"net_gex\": 1}]}";

  private static IndicatorResearch loaded() {
    IndicatorResearch r = new IndicatorResearch();
    // The identity given to reset must equal the one passed to accept; otherwise the answer is
    // dropped, as the stale-identity test shows.
    r.reset("id");
    r.accept(MiniJson.asMap(MiniJson.parse(RESEARCH)), "ES", "SPY", "2026-12-16", "id");
    return r;
  }

  private static List<String> lens(IndicatorResearch r, String lens, String day) {
    // Only the expiry-lens section is on; the strike argument 0 goes unused.
    return r.lines(false, true, false, lens, 0, day);
  }

  @Test
  void expiryLensSelectsByDay() {
    IndicatorResearch r = loaded();
    // Only the expiration on the day itself matches: 1.2e9 is shown as +1.20B, and walls get
    // thousands separators and two decimals.
    assertEquals(List.of("Expiry 2026-12-16  net GEX +1.20B  CW 6,075.00  PW 6,040.00"), lens(r, "0DTE", "2026-12-16"));
    // The week lens adds the Friday of the same week (-3e8 shown as -300.00M) but not the
    // following Monday.
    assertEquals(2, lens(r, "week", "2026-12-16").size());
    assertTrue(lens(r, "week", "2026-12-16").get(1).startsWith("Expiry 2026-12-18  net GEX -300.00M"));
    assertEquals(1, lens(r, "monthly", "2026-12-16").size());   // the 18th is December's third Friday
    // Once the day is past the month's third Friday, the monthly lens moves on to the next month's
    // third Friday.
    assertTrue(lens(r, "monthly", "2026-12-19").get(0).startsWith("Expiry 2027-01-15"));
    assertEquals(LocalDate.of(2027, 1, 15), IndicatorResearch.thirdFriday(LocalDate.of(2026, 12, 19)));
    assertEquals(4, lens(r, "available", "2026-12-16").size());
    // An empty match gives a single explanatory line, not an empty list.
    assertEquals(List.of("Expiry lens (0DTE): no matching expiration in the research payload."), lens(r, "0DTE", "2026-12-17"));
  }

  @Test
  void inspectorMatchesTheStrikeExactly() {
    IndicatorResearch r = loaded();
    // Strike 6050 picks its own row and not the 6050.25 one; 4e8 is shown as +400.00M.
    assertEquals(List.of("Strike 6,050.00  2026-12-16  call OI 12,345  put OI 6,789  net GEX +400.00M"),
        r.lines(false, false, true, "0DTE", 6050, "2026-12-16"));
    // There is no nearest-strike fallback: 6051 is reported as absent.
    assertEquals(List.of("Inspector: strike 6,051.00 is not in the research payload."),
        r.lines(false, false, true, "0DTE", 6051, "2026-12-16"));
  }

  @Test
  void positioningListsEachChangeBetweenCaptures() {
    IndicatorResearch r = loaded();
    // One row for each field that changed between consecutive captures, stamped with the later
    // capture's time in ET (15:00Z is 10:00 ET); unchanged fields give no rows.
    assertEquals(List.of("Positioning 10:00 ET  Call wall 6,075.00 -> 6,080.00",
        "Positioning 10:30 ET  Gamma flip 6,052.00 -> 6,050.00"), r.lines(true, false, false, "0DTE", 0, "2026-12-16"));
    // Without any accepted payload, no section produces lines.
    assertTrue(new IndicatorResearch().lines(false, false, false, "0DTE", 0, "d").isEmpty());
  }

  @Test
  void anAnswerForAStaleIdentityIsDropped() {
    IndicatorResearch r = new IndicatorResearch();
    r.reset("new");
    // The status is set by hand, as a pending request would leave it.
    r.status = "Research request in progress.";
    // This answer carries the old identity while the object was reset to "new", so it is ignored
    // and only the status and a prompt appear.
    r.accept(MiniJson.asMap(MiniJson.parse(RESEARCH)), "ES", "SPY", "2026-12-16", "old");
    assertEquals(List.of("Research: Research request in progress.",
        "Research for 2026-12-16: set 'Research request' to a new positive number to load it."),
        r.lines(true, false, false, "0DTE", 0, "2026-12-16"));
  }

  /**
   * The call wall is a bare number and the put wall a {value} object, so both level shapes pass
   * through observeLevels.
   */
  private static Map<String, Object> levels(double callWall, boolean locked) {
    return MiniJson.asMap(MiniJson.parse("{\"locked_mode\": " + locked + ", \"locked_captured_at\": \"2026-12-16T14:30:00Z\","
        + " \"display_levels\": {\"call_wall\": " + callWall + ", \"put_wall\": {\"value\": 6040}}}"));
  }

  @Test
  void structuralAlertsNeedATickLiveCapturesAndTheCooldown() {
    IndicatorResearch r = new IndicatorResearch();
    r.reset("id");
    // The arguments after the symbol are: alerts on, a cooldown in seconds, and a tick of 0.25.
    // The first observation only sets the baseline.
    r.observeLevels(levels(6075, false), "ES", true, 0, 0.25);
    // A 0.1 move is under one tick, so no alert, yet 6075.1 still becomes the baseline.
    r.observeLevels(levels(6075.1, false), "ES", true, 0, 0.25);
    assertTrue(r.lines(false, false, false, "0DTE", 0, "d").isEmpty(), "under a tick");
    r.observeLevels(levels(6080, true), "ES", true, 0, 0.25);
    assertTrue(r.lines(false, false, false, "0DTE", 0, "d").isEmpty(), "locked payloads are not observed");
    // 6075.35 - 6075.10 = 0.25, exactly one tick, which is enough for an alert; the locked 6080
    // never moved the baseline.
    r.observeLevels(levels(6075.35, false), "ES", true, 0, 0.25);
    List<String> one = r.lines(false, false, false, "0DTE", 0, "d");
    assertEquals(1, one.size());
    assertTrue(one.get(0).matches("Alert \\d\\d:\\d\\d ET  ES  Call wall 6,075.10 -> 6,075.35"), one.get(0));

    // A 3600-second cooldown right after an alert suppresses this change.
    r.observeLevels(levels(6090, false), "ES", true, 3600, 0.25);
    assertEquals(1, r.lines(false, false, false, "0DTE", 0, "d").size(), "within the cooldown");
    // With alerts off no alert is made, but the baseline still moves to 6095.
    r.observeLevels(levels(6095, false), "ES", false, 0, 0.25);
    assertEquals(1, r.lines(false, false, false, "0DTE", 0, "d").size(), "alerts off");
    r.observeLevels(levels(6100, false), "ES", true, 0, 0.25);
    assertTrue(r.lines(false, false, false, "0DTE", 0, "d").get(0).endsWith("Call wall 6,095.00 -> 6,100.00"),
        "newest first, and the observation moved on while no alert was made");
  }
}
