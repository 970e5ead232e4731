/*
 * Checks the Context, Strikes and Fear tab rows, along with the badge rows above the tabs, through
 * StudyHarness on a recorded payload. Context rows are matched by exact text, then options are
 * switched off to show that their sections vanish. The Fear test serves CSV files from
 * stubs/market over a loopback HTTP server and matches score and percentile patterns, because
 * those depend on the data files.
 */
package com.mellania.motivewave;

import static com.mellania.motivewave.MellaNiaStudy.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Jobs 11-13: the Context, Fear and Strikes tabs, behind the licence check. */
class PanelTabsTest {

  @Test
  void contextTabRows() throws Exception {
    // SHOW_NET_DRIFT adds the net premium drift row, matched by prefix further down.
    StudyHarness h = new StudyHarness("context-key").set(SHOW_NET_DRIFT, true);
    h.prime(StudyHarness.payload());
    List<String> ctx = h.texts("context");
    for (String row : new String[]{"Structure", "Call wall     6,075.00", "Net GEX       +1.25B", "Net DEX       -340.00M",
        "Spot vs flip  +8.00 (above)", "Your map", "Full · Focus: Flow (3)", "Own model",
        "pin 62/100 · hedge -13k sh/1% (pro-cyclical) · spot above flip", "Regime quadrant (γ × Δflow)",
        "LONG-γ · +Δflow", "Unstable zone 6,052.00-6,055.00  ·  VT near flip",
        "Dealer flow — hedging context, not a signal", "LONG gamma", "  Dealers sell rallies and buy dips",
        "  Pin 6,050.00  -0.17%", "  Charm: drift up into close", "  Net vanna -32.00M", "  GEX above spot 58%",
        "  Hedge / 1% move +2.10B", "  Exp. move ±1σ ≈ 40.00  (ATM IV 14.0%)",
        "calls +$3.1M  puts -$750.0k  · 125.0k contracts", "Forecast — dealer hedging (v4.1)",
        "  charm buy +150.00M into close  · vanna sell -20.00M/IVpt  · pressure 6,048.00-6,053.00",
        "  Gamma  net +1.25B  tilt +0.31", "  Delta  net -340.00M  tilt -0.20"})
      assertTrue(ctx.contains(row), "no context row '" + row + "' in " + ctx);
    assertTrue(h.has("context", "Net premium drift  +$2."));
    // The source badge and the conversion note stand above the tabs.
    assertTrue(h.texts(null).contains("Source: Settlement OI  ·  requested Signed-Flow → served Settlement OI"));
    assertTrue(h.texts(null).contains("SPY levels converted to ES  ×10.0213"));

    // Switching off these four options removes the quadrant, dealer-flow and greeks sections and
    // the source badge.
    h.set(SHOW_QUADRANT, false).set(SHOW_DEALER_FLOW, false).set(SHOW_GREEKS, false).set(SHOW_BASIS, false)
        .study.calculateValues(h.chart);
    assertFalse(h.has("context", "Regime quadrant") || h.has("context", "Dealer flow") || h.has("context", "Gamma  net"));
    assertFalse(h.has(null, "Source:"));
  }

  @Test
  void strikesTabClustersTopStrikesWithIntensityAndWallTags() throws Exception {
    StudyHarness h = new StudyHarness("strikes-key");
    h.prime(StudyHarness.payload());
    // Strikes are listed high to low, with intensity scaled so the largest |GEX| is 100. ×2 marks
    // two clustered strikes, and CW, VT, Flip and PW tag the levels; spot closes the list.
    assertEquals(List.of("Top strikes by |GEX| — intensity 0-100, ×N clustered", "  6,125.00  [55]", "  6,090.00  [45]",
        "  6,075.00  [100]  CW", "  6,060.00  [45] ×2  VT", "  6,052.00  [9]  Flip", "  6,040.00  [100] ×2  PW",
        "  5,990.00  [36]", "  spot 6,060.00"), h.texts("strikes"));
    h.set(STRIKE_COUNT, 3).study.calculateValues(h.chart);
    // Header, three strikes and the spot row make 5 rows.
    assertEquals(5, h.texts("strikes").size());
  }

  @Test
  void fearTabScoresAgainstThePercentileTableWithThePublicDailyData() throws Exception {
    HttpServer data = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    data.createContext("/", ex -> {
      // Each request path is read as a file under stubs/market, so {symbol}.csv must exist there
      // for each symbol.
      byte[] body = Files.readAllBytes(Path.of("stubs/market", ex.getRequestURI().getPath()));
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    data.start();
    try {
      System.setProperty("gex.extras.url", "http://127.0.0.1:" + data.getAddress().getPort() + "/{symbol}.csv");
      // The harness turns the extras off by default, so the Fear data is enabled here.
      StudyHarness h = new StudyHarness("fear-key").set(FEAR_EXTRAS, true);
      h.prime(StudyHarness.payload());
      List<String> fear = h.texts("fear");
      assertEquals("Fear — vs 12y of sessions", fear.get(0));
      // Score and percentile come from the data files, so only their shape and a known class are
      // checked.
      assertTrue(fear.get(1).matches("\\d+  ·  p\\d+ over 12y  ·  (calm|normal|elevated|fearful)"), fear.get(1));
      assertTrue(fear.get(2).startsWith("  Flip stress -0.13% · p"), fear.get(2));
      assertTrue(fear.get(3).startsWith("  Realized vol 5d "), fear.get(3));
      assertTrue(fear.get(4).startsWith("  VIX 20.48 · p"), fear.get(4));
      assertTrue(fear.get(5).contains("Approximate breakpoints"));
    } finally {
      data.stop(0);
      System.setProperty("gex.extras.url", "http://127.0.0.1:9/{symbol}.csv");
    }
  }
}
