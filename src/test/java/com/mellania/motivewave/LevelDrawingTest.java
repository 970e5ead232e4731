/*
 * Runs MellaNiaStudy through StudyHarness on a recorded payload, then checks drawLevels output
 * three ways: figure counts by class, painted pixel colours at the screen y of given prices, and
 * the texts of Levels-tab rows. Each test starts from only(), which clears the DEFAULT_ON keys and
 * turns on just the options under test, so no other figures cover the pixels or add rows. After
 * each settings change, calculateValues rebuilds the figures from the primed data before anything
 * is read.
 */
package com.mellania.motivewave;

import static com.mellania.motivewave.MellaNiaStudy.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** Jobs 4-8: what drawLevels puts on the chart and in the Levels tab, behind the licence check. */
class LevelDrawingTest {

  /**
   * Optional level keys that one test switches on together.
   */
  private static final String[] ALL_LEVELS = {SHOW_VOL_TRIGGER, SHOW_MAX_PAIN, SHOW_ZERO_DEX, SHOW_OI_WALLS,
      SHOW_ZERO_GAMMA, SHOW_FORECAST_BAND, SHOW_HEDGE_ZONE, SHOW_REGIME_TINT, SHOW_IV_ZONE};
  private static final String[] SESSION = {SHOW_SESSION_REFS, SHOW_OVERNIGHT, SHOW_VWAP, SHOW_ICT, SHADE_OR};
  /**
   * The keys only() switches off before turning on the ones a test asks for.
   */
  private static final String[] DEFAULT_ON = {SHOW_CORE, SHOW_FOCUS, SHOW_ZONES, SHOW_DVZ, SHOW_UNSTABLE_BAND,
      SHOW_NDX, SHOW_SESSION_REFS, SHOW_OVERNIGHT, SHOW_VWAP, SHOW_LABELS, SHOW_DISTANCE};

  private static StudyHarness only(String key, String... on) throws Exception {
    // The panel folds to its pill in the top-right corner, out of the way of the pixels read.
    StudyHarness h = new StudyHarness(key).set(PANEL_STATE, "h=1");
    for (String k : DEFAULT_ON) h.set(k, false);
    for (String k : on) h.set(k, true);
    return h;
  }

  private static void assertLevels(StudyHarness h, String... fragments) throws Exception {
    // On failure the message lists every Levels row, so a changed format is easy to see.
    for (String f : fragments) assertTrue(h.has("levels", f), "no level row " + f + " in " + h.texts("levels"));
  }

  @Test
  void coreLevelsAreDrawnAtThePayloadsPricesAndColours() throws Exception {
    StudyHarness h = only("core-key", SHOW_CORE);
    h.prime(StudyHarness.payload());
    // Three lines: call wall, put wall and gamma flip.
    assertEquals(3, h.figures(GexFigures.LevelLine.class).size());
    BufferedImage img = h.paint();
    // Column 300 lies clear of the labels on the right, so the pixel there is the line's own
    // colour constant, with nothing blended in.
    assertEquals(GexFigures.CALL, h.pixel(img, 300, 6075));
    assertEquals(GexFigures.PUT, h.pixel(img, 300, 6040));
    assertEquals(GexFigures.GAMMA, h.pixel(img, 300, 6052));
    assertLevels(h, "CW 6,075.00  P(touch) 35%", "PW 6,040.00", "GF 6,052.00");

    for (String k : ALL_LEVELS) h.set(k, true);
    for (String k : new String[]{SHOW_FOCUS, SHOW_ZONES, SHOW_DVZ, SHOW_UNSTABLE_BAND, SHOW_NDX}) h.set(k, true);
    // Rebuilds the figures with every option on, from the snapshot already primed.
    h.study.calculateValues(h.chart);
    assertLevels(h, "VT/HVL 6,055.00", "MP 6,058.00", "0DEX 6,048.00", "Call OI 6,125.00", "Put OI 5,990.00",
        "F1 H 6,070.00", "F2 M 6,046.00", "UCL · Resistance 6,072.00-6,078.00", "DCL · Support 6,037.00-6,042.00",
        "BZ 6,056.00-6,062.00", "DVZ AVG 6,057.00", "DVZ 0.5+ 6,062.00", "DVZ 2- 6,037.00",
        "Unstable · VT ≈ GF", "CW·NDX 6,080.00", "GF·NDX 6,066.00", "0γ model High 6,050.00", "0γ 6,046.00-6,054.00",
        "FC 6,044.00-6,076.00", "HEDGING 6,048.00-6,053.00", "IV± 60m");
    // The regime tint draws two unlabelled bands around the flip, tinted call above and put below.
    BufferedImage tinted = h.paint();
    // Column 20 is near the left edge and clear of labels; 6083 lies above the flip at 6052 and
    // 6035.5 below it.
    Color above = h.pixel(tinted, 20, 6083), below = h.pixel(tinted, 20, 6035.5);
    assertTrue(above.getGreen() > above.getRed() && below.getRed() > below.getGreen(), above + " " + below);

    // The model's flip replaces the payload's, and its row is tagged GF·M.
    h.set(USE_MODEL_GF, true).study.calculateValues(h.chart);
    assertLevels(h, "GF·M 6,050.00");
  }

  @Test
  void flowLevelsAndWallExtenders() throws Exception {
    // WALL_EXTENDERS 3 allows up to three strikes beyond each wall, but the payload has two beyond
    // the call wall and one beyond the put wall.
    StudyHarness h = only("flow-key", SHOW_HYBRID, SHOW_VANNA, SHOW_CHARM, SHOW_IV_WALLS, SHOW_VEGA).set(WALL_EXTENDERS, 3);
    h.prime(StudyHarness.payload());
    assertLevels(h, "H-CW 6,072.00", "H-PW 6,043.00", "H-VT 6,054.00", "VW [37] 6,068.00", "VF 6,064.00",
        "CHZ 6,044.00-6,049.00", "CF 6,047.00", "IV-C 6,078.00", "IV-P 6,041.00", "VG 6,062.00",
        "PW-1 5,990.00", "CW+1 6,090.00", "CW+2 6,125.00");
    // Extender and hybrid rows belong to the "flow" family.
    for (GexFigures.Row r : h.rows()) if (r.text.startsWith("CW+") || r.text.startsWith("H-")) assertEquals("flow", r.family);
    assertFalse(h.has("levels", "PW-2"), "only strikes beyond the put wall extend it");
  }

  @Test
  void heatmapsAreTintedBySignAndStrengthAndTheProfileSitsOnTheRightEdge() throws Exception {
    StudyHarness h = only("heat-key", SHOW_GEX_HEATMAP);
    h.prime(StudyHarness.payload());
    assertEquals(3, h.figures(GexFigures.HeatBand.class).size());
    BufferedImage img = h.paint();
    // The strong positive band (6080) is greener than the weak one (6062), the weak one is still
    // tinted above the background, and the negative band (6045) is red.
    Color pos = h.pixel(img, 20, 6080), weak = h.pixel(img, 20, 6062), neg = h.pixel(img, 20, 6045);
    assertTrue(pos.getGreen() > weak.getGreen() && weak.getGreen() > StudyHarness.BACKGROUND.getGreen(), pos + " " + weak);
    assertTrue(neg.getRed() > neg.getGreen(), neg.toString());

    // Raising HEAT_MIN to 50 drops one band, the one whose strength is 0.27.
    h.set(HEAT_MIN, 50).study.calculateValues(h.chart);
    assertEquals(2, h.figures(GexFigures.HeatBand.class).size(), "the 0.27 band is under the minimum");
    h.set(HEAT_OPACITY, 60).study.calculateValues(h.chart);
    assertTrue(h.pixel(h.paint(), 20, 6080).getGreen() > pos.getGreen(), "more opacity, stronger tint");

    for (String k : new String[]{SHOW_CHARM_MAP, SHOW_DELTA_MAP, SHOW_VANNA_MAP, SHOW_VEGA_MAP}) h.set(k, true);
    h.set(HEAT_MIN, 0).study.calculateValues(h.chart);
    // All five maps at a zero minimum give fifteen bands in all.
    assertEquals(15, h.figures(GexFigures.HeatBand.class).size());

    StudyHarness p = only("profile-key", SHOW_GEX_PROFILE);
    p.prime(StudyHarness.payload());
    BufferedImage prof = p.paint();
    // In the 1280-pixel-wide pane the profile paints only at the right edge (x 1278), leaving the
    // middle (x 700) untouched.
    assertNotEquals(StudyHarness.BACKGROUND, p.pixel(prof, 1278, 6075));
    assertEquals(StudyHarness.BACKGROUND, p.pixel(prof, 700, 6075));
  }

  @Test
  void sessionReferences() throws Exception {
    StudyHarness h = only("session-key", SESSION);
    h.prime(StudyHarness.payload());
    assertLevels(h, "PDH 6,072.50", "PDL 6,038.25", "OPEN 6,046.25", "OR-H 6,051.00", "OR-L 6,043.00", "OR",
        "CLOSE 6,041.00", "ONH 6,069.00", "ONL 6,036.00", "VWAP 6,054.00", "+1σ 6,059.00", "-3σ 6,039.00",
        "ASIA", "LONDON", "NY AM", "00:00 6,045.00");
    for (GexFigures.Row r : h.rows()) if (r.text.startsWith("PDH")) assertEquals("session", r.family);
    // Four zone bands: the opening-range shade plus three ICT ranges.
    assertEquals(4, h.figures(GexFigures.ZoneBand.class).size(), "OR shade and three ICT ranges");
  }

  @Test
  void labelOptions() throws Exception {
    // AXIS_EXPOSURE 3 adds GEX and DEX to the labels; the two distance options add points to spot
    // and a ratio to the expected move.
    StudyHarness h = only("label-key", SHOW_CORE, SHOW_OI_WALLS, SHOW_LABELS, SHOW_DISTANCE, SHOW_EM_DISTANCE)
        .set(AXIS_EXPOSURE, 3);
    h.prime(StudyHarness.payload());
    // Worked: spot 6060 and an expected move of about 40 give +15 / 40 = 0.375, shown as 0.38, for
    // the call wall, and -20 / 40 = 0.50 for the put wall.
    assertLevels(h, "CW 6,075.00 GEX 1.1B DEX 340.00M  +15.00 · 0.38× EM  P(touch) 35%",
        "PW 6,040.00 GEX -900.00M DEX -200.00M  -20.00 · 0.50× EM");

    // Off-screen OI walls are pinned to the pane's edges; without pinning they are not drawn.
    BufferedImage img = h.paint();
    // y 8 and y 712 are just inside the top and bottom of the 720-pixel pane, where the pinned OI
    // walls are drawn.
    assertNotEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(300, 8));
    assertNotEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(300, 712));
    h.set(PIN_OFFSCREEN, false).study.calculateValues(h.chart);
    img = h.paint();
    assertEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(300, 8));

    // Labels sit on the right by default, on the left when asked.
    int y = h.chart.translateValue(6040) - 6;
    assertNotEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(1270, y));
    assertEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(8, y));
    h.set(LABELS_RIGHT, false).study.calculateValues(h.chart);
    img = h.paint();
    assertNotEquals(StudyHarness.BACKGROUND.getRGB(), img.getRGB(8, y));

    // Far levels keep their panel row but leave the chart; the gamma flip always stays.
    h.set(HIDE_FAR_POINTS, 25).study.calculateValues(h.chart);
    assertEquals(3, h.figures(GexFigures.LevelLine.class).size());
    assertLevels(h, "Call OI 6,125.00");
    // At 5 points both walls go, and only the flip line remains.
    h.set(HIDE_FAR_POINTS, 5).study.calculateValues(h.chart);
    assertEquals(1, h.figures(GexFigures.LevelLine.class).size());
  }
}
