/*
 * Drives the study through StudyHarness from end to end: it runs calculateValues and
 * onSettingsUpdated on a chart, then checks the figures the study adds, the panel texts, the
 * PANEL_STATE string saved in the settings, and the requests recorded in
 * LevelsApiStandIn.REQUESTS. Several tests wait for background work before they read any state,
 * through loadAndAwait, awaitRedraw or a fixed sleep. REQUESTS is shared by every test in the run,
 * so the checks count entries that match a fragment holding each test's own access key, or compare
 * sizes before and after, rather than relying on the list's absolute size.
 */
package com.mellania.motivewave;

import static com.mellania.motivewave.MellaNiaStudy.*;
import static org.junit.jupiter.api.Assertions.*;

import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.draw.ResizePoint;
import org.junit.jupiter.api.Test;
import standin.LevelsApiStandIn;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StudyJobsTest {

  /**
   * Nothing here clears the shared request list, so a count belongs to one test only because the
   * fragment carries that test's own key.
   */
  private static long requests(String fragment) {
    return LevelsApiStandIn.REQUESTS.stream().filter(r -> r.contains(fragment)).count();
  }

  @Test
  void loadsWithSettingsTabsAndDrawsThePanelWithItsGrip() throws Exception {
    StudyHarness h = new StudyHarness("");
    List<String> tabs = new ArrayList<>();
    for (SettingTab t : h.study.getSettingsDescriptor().getTabs()) tabs.add(t.getName());
    assertEquals(List.of("Connection", "Research", "Levels", "Panel"), tabs);

    h.study.calculateValues(h.chart);
    assertEquals(1, h.figures(ResizePoint.class).size());
    BufferedImage img = h.paint();
    Point2D grip = h.figures(ResizePoint.class).get(0).getGraphLocation();
    assertTrue(h.panel().panelRect().contains(grip), "grip on the panel");
    // The pixel under the grip must differ from the background colour, so a grip drawn off the
    // image or left unpainted fails; the int casts truncate its coordinates to a pixel.
    assertNotEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB((int) grip.getX(), (int) grip.getY()));
  }

  @Test
  void emptyKeyIsLockedAndSendsNoRequest() throws Exception {
    // A key of only spaces counts as empty.
    StudyHarness h = new StudyHarness("   ");
    int before = LevelsApiStandIn.REQUESTS.size();
    h.study.calculateValues(h.chart);
    assertEquals("license", h.entry().status);
    assertTrue(h.has(null, "Locked"));
    assertTrue(h.has(null, "Paste your access key in the study settings."));
    // The sleep gives any background fetch time to reach the request list; lastTryMs staying 0
    // shows that no attempt was even started.
    Thread.sleep(300);
    assertEquals(before, LevelsApiStandIn.REQUESTS.size());
    assertEquals(0, h.entry().lastTryMs);
  }

  @Test
  void keyRefusedByTheApiShowsLockedWithTheServersMessage() throws Exception {
    StudyHarness h = new StudyHarness("refused-key");
    h.loadAndAwait();
    assertEquals("license", h.entry().status);
    assertTrue(h.texts(null).get(1).startsWith("Locked"));
    assertTrue(h.has(null, "stand-in refuses every key"));
    // The key travels in the header, never in the URL.
    assertEquals(1, requests("/v1/levels?symbol=ES&locked=1&extended=0&basis=signed_flow&es_source=SPY key=refused-key"));
    // No request carries the key followed by '&', so the key never appears as a query parameter
    // followed by another.
    assertEquals(0, requests("refused-key&"));
  }

  @Test
  void noServerShowsUpdatingAndASettingsChangeForcesARefresh() throws Exception {
    // Port 9 on the loopback address is expected to refuse the connection, so the load ends with
    // the network status.
    StudyHarness h = new StudyHarness("no-server-key").set(API_BASE_URL, "http://127.0.0.1:9/");
    h.loadAndAwait();
    assertEquals("network", h.entry().status);
    assertTrue(h.texts(null).get(1).startsWith("Updating"));
    assertTrue(h.has(null, "retrying automatically"));

    long firstTry = h.entry().lastTryMs;
    // The pause makes any new attempt get a later lastTryMs than the first one.
    Thread.sleep(20);
    h.study.calculateValues(h.chart);   // within the refresh interval: no new try
    assertEquals(firstTry, h.entry().lastTryMs);
    h.set(API_BASE_URL, StudyHarness.API_URL);
    h.study.onSettingsUpdated(h.chart);
    assertTrue(h.entry().lastTryMs > firstTry);
  }

  @Test
  void chartSymbolMapsToTheApiSymbolAndTheOverrideWins() throws Exception {
    // MNQZ5 to NQ and CME:MESM4 to ES show that the micro prefix, the contract suffix and the
    // exchange prefix are dropped; SPY passes through unchanged and a blank symbol maps to "".
    assertEquals("NQ", mapSymbol("MNQZ5"));
    assertEquals("ES", mapSymbol("ESH25"));
    assertEquals("ES", mapSymbol("CME:MESM4"));
    assertEquals("GC", mapSymbol("GC5"));
    assertEquals("SPY", mapSymbol("SPY"));
    assertEquals("", mapSymbol("  "));

    StudyHarness h = new StudyHarness("", "MNQZ5");
    h.study.calculateValues(h.chart);
    assertEquals("GEX LEVELS  ·  NQ", h.texts(null).get(0));
    // The override is trimmed and upper-cased (" qqq " becomes QQQ) and replaces the chart's
    // symbol.
    h.set(SYMBOL_OVERRIDE, " qqq ").study.calculateValues(h.chart);
    assertEquals("GEX LEVELS  ·  QQQ", h.texts(null).get(0));
  }

  @Test
  void payloadFromAnotherScaleIsNotDrawnAndThePanelSaysWhy() throws Exception {
    Map<String, Object> p = StudyHarness.payload();
    MiniJson.asMap(p.get("display_levels")).put("spot", 5500.0);
    StudyHarness h = new StudyHarness("scale-key");
    h.prime(p);
    assertTrue(h.figures(GexFigures.LevelLine.class).isEmpty());
    assertTrue(h.figures(GexFigures.ZoneBand.class).isEmpty());
    assertTrue(h.has(null, "Scale guard: refusing to draw"));
    // The gap is measured against the chart price: (6,061.50 − 5,500) / 6,061.50 = 561.5 / 6,061.5
    // ≈ 0.093, shown as 9.3%.
    assertTrue(h.has(null, "payload spot 5,500.00 vs chart 6,061.50  (9.3% apart)"));
  }

  @Test
  void scaleGuardRules() {
    // With the first flag false the bound is 2% and inclusive: 0.021 trips it and 0.02 does not; a
    // NaN gap counts as a mismatch.
    assertTrue(scaleMismatch(false, true, true, 0.021));
    assertFalse(scaleMismatch(false, true, true, 0.02));
    assertFalse(scaleMismatch(true, true, true, 0.01));
    assertFalse(scaleMismatch(true, false, true, 0.09));   // locked, no capture bar: 10 %
    assertTrue(scaleMismatch(true, false, true, 0.11));
    assertTrue(scaleMismatch(true, false, false, 0.0));    // ... for the chart's own symbol only
    assertTrue(scaleMismatch(false, true, true, Double.NaN));
  }

  @Test
  void panelControlsToggleAndTheGripDragIsKeptInTheSettings() throws Exception {
    StudyHarness h = new StudyHarness("panel-key");
    // Zones are turned off before the payload is primed, so the line count taken next is the
    // baseline that the later toggles are compared against.
    h.set(SHOW_ZONES, false).prime(StudyHarness.payload());
    int lines = h.figures(GexFigures.LevelLine.class).size();
    assertTrue(lines > 0);

    h.click("tab:context");
    assertEquals("context", GexFigures.PanelState.decode(h.study.getSettings().getString(PANEL_STATE, "")).tab);
    h.click("tab:levels");
    h.click("fold:core");
    // Folding one section writes its name as the last field of the state.
    assertTrue(h.study.getSettings().getString(PANEL_STATE, "").endsWith(";f=core"));
    h.click("btn:fold");
    // btn:fold folds all four sections when some are open; the second press clears the list to
    // "f=".
    assertTrue(h.study.getSettings().getString(PANEL_STATE, "").contains("f=core,zones,flow,session"));
    h.click("btn:fold");
    assertTrue(h.study.getSettings().getString(PANEL_STATE, "").endsWith(";f="));
    h.click("btn:lines");
    assertTrue(h.figures(GexFigures.LevelLine.class).isEmpty());
    h.click("btn:lines");
    assertEquals(lines, h.figures(GexFigures.LevelLine.class).size());
    h.click("btn:simple");
    assertTrue(h.figures(GexFigures.LevelLine.class).size() < lines);
    h.click("btn:simple");
    h.click("btn:zones");
    assertTrue(h.figures(GexFigures.LevelLine.class).size() < lines);
    h.click("btn:zones");

    h.click("btn:hide");
    // Hiding the panel also removes its grip figure.
    assertTrue(h.figures(ResizePoint.class).isEmpty());
    h.click("btn:show");
    assertEquals(1, h.figures(ResizePoint.class).size());

    // Drag the grip 400 px left and 40 px down.
    ResizePoint grip = h.figures(ResizePoint.class).get(0);
    // The drag's origin is read from the panel rectangle after this paint.
    h.paint();
    double x0 = h.panel().panelRect().getX(), y0 = h.panel().panelRect().getY();
    // Begin, resize and end are called in the order the host uses for a drag.
    h.study.onBeginResize(grip, h.chart);
    Point2D at = grip.getGraphLocation();
    grip.setGraphLocation(new Point2D.Double(at.getX() - 400, at.getY() + 40));
    h.study.onResize(grip, h.chart);
    h.study.onEndResize(grip, h.chart);
    GexFigures.PanelState saved = GexFigures.PanelState.decode(h.study.getSettings().getString(PANEL_STATE, ""));
    // A tolerance of 1 px allows for saved positions being rounded to whole pixels.
    assertEquals(x0 - 400, saved.dragX, 1);
    assertEquals(y0 + 40, saved.dragY, 1);
    h.paint();
    assertEquals(x0 - 400, h.panel().panelRect().getX(), 1);

    // A workflow preset opens its tab without touching the saved state.
    h.set(WORKFLOW_PRESET, "positioning").study.calculateValues(h.chart);
    h.find("tab:context");
    // The preset opened the context tab for display only; the saved tab is still "levels".
    assertEquals("levels", GexFigures.PanelState.decode(h.study.getSettings().getString(PANEL_STATE, "")).tab);
  }

  @Test
  void panelStateEncodingKeepsWholePositionsOnly() {
    // x appears without y, so the position is dropped and dragX stays NaN.
    GexFigures.PanelState s = GexFigures.PanelState.decode("t=fear;h=1;f=zones,flow;x=12.4");
    assertEquals("fear", s.tab);
    assertTrue(s.hidden && s.isFolded("flow"));
    assertTrue(Double.isNaN(s.dragX), "half a position falls back to the corner");
    s.dragX = 10.6; s.dragY = 20.2;
    // Encoding rounds 10.6 to 11 and 20.2 to 20, fills in the defaults s=0, l=1 and z=1, and
    // writes its fields in the fixed order t, h, s, l, z, f, x, y.
    assertEquals("t=fear;h=1;s=0;l=1;z=1;f=zones,flow;x=11;y=20", s.encode());
    // An unknown tab name falls back to "levels".
    assertEquals("levels", GexFigures.PanelState.decode("t=bogus").tab);
  }

  @Test
  void nonLegacyExpirationsShowCapturedDelayedOiAndAFailedAnswerClearsTheBook() throws Exception {
    StudyHarness h = new StudyHarness("multi-key").set(CORE_EXPIRATIONS, "multi")
        .set(CORE_EXPIRY_DATES, "2026-12-19, 2026-12-18");
    Map<String, Object> p = StudyHarness.payload();
    p.put("expirations", List.of("2026-12-18", "2026-12-19"));
    p.put("source_snapshot_time", "2026-12-16T14:30:00Z");
    GexSnapshot s = h.prime(p);
    assertEquals(1, requests("expiry_mode=multi&expirations=2026-12-18%2C2026-12-19 key=multi-key"));
    // The test writes the expiration note into the snapshot itself before recalculating.
    s.expirationNote = h.entry().config.expiry.summary(p);
    h.study.calculateValues(h.chart);
    assertTrue(h.texts(null).get(1).startsWith("Captured delayed OI"));
    assertTrue(h.has(null, "Expirations: 2026-12-18, 2026-12-19 · book 2026-12-16T14:30:00Z"));

    // A forced reload under this key gets the license status and leaves no snapshot.
    h.loadAndAwaitForced();
    assertNull(h.entry().snapshot);
    assertEquals("license", h.entry().status);
  }

  @Test
  void researchRequestSendsOneRequestPerNewPositiveValue() throws Exception {
    StudyHarness h = new StudyHarness("research-key").set(SHOW_POSITIONING, true).set(RESEARCH_DAY, "2026-12-16");
    h.prime(StudyHarness.payload());
    assertTrue(h.has("context", "Research for 2026-12-16: set 'Research request'"));

    h.set(RESEARCH_REQUEST, 1);
    // The redraw count is taken before the calculation, so awaitRedraw waits for a redraw that
    // comes after this request.
    int seen = h.study.redrawCount();
    h.study.calculateValues(h.chart);
    assertTrue(h.study.awaitRedraw(seen, 10_000));
    assertEquals(1, requests("/v1/research?symbol=ES&es_source=SPY&day=2026-12-16 key=research-key"));
    assertTrue(h.has("context", "Research: Levels API stand-in: this access key has no licence"));

    // Calculating again and updating settings with the same request value of 1 must not send a
    // second request.
    h.study.calculateValues(h.chart);
    h.study.onSettingsUpdated(h.chart);
    Thread.sleep(300);
    assertEquals(1, requests("/v1/research?symbol=ES&es_source=SPY&day=2026-12-16 key=research-key"));
  }

  @Test
  void aMovedWallGivesAStructuralAlertInTheContextTab() throws Exception {
    StudyHarness h = new StudyHarness("alert-key").set(STRUCTURAL_ALERTS, true);
    h.prime(StudyHarness.payload());
    assertFalse(h.has("context", "Alert"));
    Map<String, Object> moved = StudyHarness.payload();
    // Moving the call wall from 6,075 to 6,080 between two snapshots is what raises the alert.
    MiniJson.asMap(moved.get("display_levels")).put("call_wall", 6080.0);
    h.entry().snapshot = GexSnapshot.from(moved);
    h.study.calculateValues(h.chart);
    assertTrue(h.has("context", "ES  Call wall 6,075.00 -> 6,080.00"));
  }

  @Test
  void lockedAtOpenDoesNotPollUntilTheReopenInstant() throws Exception {
    Map<String, Object> p = StudyHarness.payload();
    p.put("locked_mode", true);
    p.put("locked_captured_at", "2026-12-16T14:40:00Z");
    // The reopen instant is in Unix seconds (ms / 1000.0), one hour ahead.
    p.put("locked_refresh_after_unix", System.currentTimeMillis() / 1000.0 + 3600);
    StudyHarness h = new StudyHarness("locked-key");
    GexSnapshot s = h.prime(p);
    assertTrue(h.texts(null).get(1).startsWith("Locked at open"));
    // 14:40Z is shown as 09:40 ET, the UTC−5 offset in December.
    assertTrue(h.has(null, "Locked at open  ·  captured 09:40 ET"));
    assertFalse(h.figures(GexFigures.LevelLine.class).isEmpty(), "capture-time bar anchors the scale guard");

    // Resetting lastTryMs to 0 makes any new poll show up as a nonzero value.
    h.entry().lastTryMs = 0;
    h.study.calculateValues(h.chart);
    assertEquals(0, h.entry().lastTryMs, "no poll in the freeze window");
    // Moving the reopen instant one second into the past ends the freeze window.
    s.lockedRefreshAfter = System.currentTimeMillis() / 1000.0 - 1;
    h.study.calculateValues(h.chart);
    assertTrue(h.entry().lastTryMs > 0, "polls again after the reopen instant");
  }
}
