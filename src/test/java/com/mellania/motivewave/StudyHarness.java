package com.mellania.motivewave;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.sun.net.httpserver.HttpServer;
import standin.Chart;
import standin.LevelsApiStandIn;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The study on the chart stand-in, as MotiveWave joins them, with the levels API stand-in. */
final class StudyHarness {
  static final HttpServer API;
  static {
    try { API = LevelsApiStandIn.start(0); } catch (Exception e) { throw new IllegalStateException(e); }
  }
  static final String API_URL = "http://127.0.0.1:" + API.getAddress().getPort();
  static final Color BACKGROUND = Chart.BACKGROUND;

  final MellaNiaStudy study = new MellaNiaStudy();
  final Chart chart;

  /** A distinct access key per test keeps each test on its own shared entry. */
  StudyHarness(String accessKey) throws Exception { this(accessKey, "ESZ6"); }

  StudyHarness(String accessKey, String chartSymbol) throws Exception {
    chart = new Chart(Path.of("stubs/es-5min.csv"), chartSymbol, 0.25f, 1280, 720);
    study.initialize(new Defaults());
    study.onLoad(new Defaults());
    set(MellaNiaStudy.API_BASE_URL, API_URL).set(MellaNiaStudy.ACCESS_KEY, accessKey)
        .set(MellaNiaStudy.FEAR_EXTRAS, false);
  }

  StudyHarness set(String key, Object v) {
    Settings s = study.getSettings();
    if (v instanceof Boolean) s.setBoolean(key, (Boolean) v);
    else if (v instanceof Integer) s.setInteger(key, (Integer) v);
    else s.setString(key, (String) v);
    return this;
  }

  /** calculateValues, then waits for the data callback of the request it started. */
  void loadAndAwait() throws Exception {
    int seen = study.redrawCount();
    study.calculateValues(chart);
    assertTrue(study.awaitRedraw(seen, 10_000), "no data callback");
  }

  /** A settings change: the study forces a refresh; waits for its data callback. */
  void loadAndAwaitForced() throws Exception {
    int seen = study.redrawCount();
    study.onSettingsUpdated(chart);
    assertTrue(study.awaitRedraw(seen, 10_000), "no data callback");
  }

  GexDataService.Entry entry() throws Exception {
    Field f = MellaNiaStudy.class.getDeclaredField("entry");
    f.setAccessible(true);
    return (GexDataService.Entry) f.get(study);
  }

  /**
   * Behind the licence check: the stand-in refuses the key, then the payload goes into the entry
   * that the study subscribed to, and the study runs again.
   */
  GexSnapshot prime(Map<String, Object> payload) throws Exception {
    loadAndAwait();
    GexDataService.Entry e = entry();
    GexSnapshot s = GexSnapshot.from(payload);
    e.snapshot = s;
    e.status = "live";
    e.label = "Live";
    e.message = "";
    e.lastOkMs = System.currentTimeMillis();
    study.calculateValues(chart);
    return s;
  }

  static Map<String, Object> payload() throws Exception {
    try (InputStream in = StudyHarness.class.getResourceAsStream("/payload-es.json")) {
      return MiniJson.asMap(MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }
  }

  <T> List<T> figures(Class<T> type) {
    List<T> out = new ArrayList<>();
    for (Object f : study.getFigures()) if (type.isInstance(f)) out.add(type.cast(f));
    return out;
  }

  GexFigures.InfoPanel panel() {
    List<GexFigures.InfoPanel> p = figures(GexFigures.InfoPanel.class);
    return p.isEmpty() ? null : p.get(0);
  }

  @SuppressWarnings("unchecked")
  List<GexFigures.Row> rows() throws Exception {
    Field f = GexFigures.InfoPanel.class.getDeclaredField("rows");
    f.setAccessible(true);
    return (List<GexFigures.Row>) f.get(panel());
  }

  /** The texts of the panel rows in one tab ("levels", "context", ...); null = every row. */
  List<String> texts(String tab) throws Exception {
    List<String> out = new ArrayList<>();
    for (GexFigures.Row r : rows()) if (tab == null || tab.equals(r.tab)) out.add(r.text);
    return out;
  }

  boolean has(String tab, String fragment) throws Exception {
    for (String t : texts(tab)) if (t.contains(fragment)) return true;
    return false;
  }

  BufferedImage paint() { return chart.paint(study); }

  Color pixel(BufferedImage img, int x, double price) {
    return new Color(img.getRGB(x, chart.translateValue(price)));
  }

  /** Paints, then finds a point on the panel whose control runs the action. */
  Point find(String action) {
    paint();
    Rectangle2D r = panel().panelRect();
    assertNotNull(r, "panel not laid out");
    for (int y = (int) r.getMinY(); y < r.getMaxY(); y++)
      for (int x = (int) r.getMinX(); x < r.getMaxX(); x++)
        if (action.equals(panel().hitAction(x, y))) return new Point(x, y);
    throw new AssertionError("no control for " + action);
  }

  void click(String action) {
    assertFalse(study.onClick(find(action), 0), "click not consumed: " + action);
  }
}
