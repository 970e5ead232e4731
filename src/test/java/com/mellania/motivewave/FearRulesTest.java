/*
 * Checks FearModel's breakpoint interpolation, its scoring and classification of full and partial
 * inputs, and how MarketExtras reads daily CSV closes. The last test starts a loopback HTTP
 * server, points the "gex.extras.url" system property at it and counts requests. It then stops the
 * server and checks that a failed refresh leaves the earlier VIX and realized-vol values in place.
 */
package com.mellania.motivewave;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class FearRulesTest {

  @Test
  void percentileIsLinearBetweenBreakpointsAndClamped() {
    // Four breakpoints split 0..1 into three equal segments, so breakpoint i maps to i/3 and
    // values in between are interpolated linearly inside their segment.
    double[] bps = {0, 10, 20, 40};
    // Inputs below the first breakpoint clamp to 0, and inputs above the last clamp to 1.
    assertEquals(0, FearModel.percentile(-5, bps));
    assertEquals(1, FearModel.percentile(99, bps));
    // 15 lies halfway along the second segment (10 to 20), so the result is (1 + 0.5) / 3 = 0.5.
    assertEquals(1.5 / 3, FearModel.percentile(15, bps), 1e-9);
    assertEquals(2.5 / 3, FearModel.percentile(30, bps), 1e-9);
    assertEquals(1.0 / 3, FearModel.percentile(10, bps), 1e-9);
  }

  @Test
  void fullPartialAndWarmingUpReads() {
    FearModel m = FearModel.get();
    assertTrue(m.available());
    // A null first input yields no result at all, while nulls in the later inputs still give a
    // partial read.
    assertNull(m.compute(null, 10.0, 15.0));

    // Each input exactly on its 50th percentile: score 50, and 50 lies 1/8 of the way from 49 to 56.
    FearModel.Fear full = m.compute(-0.006, 10.3, 15.8);
    assertTrue(full.full);
    assertEquals(50, full.score, 1e-9);
    assertEquals(51.4285714, full.scorePercentile, 1e-6);
    assertEquals("normal", full.classification);
    // Components come back in this fixed order, whatever order the inputs have.
    assertEquals(List.of("Flip stress", "Realized vol 5d", "VIX"), full.components.stream().map(c -> c.label).toList());
    // Each value has its own format: -0.006 becomes a signed percent with two decimals, realized
    // vol a percent with one decimal, and VIX a plain number with two decimals.
    assertEquals(List.of("-0.60%", "10.3%", "15.80"), full.components.stream().map(c -> c.valueText).toList());
    assertTrue(full.missing.isEmpty());
    assertTrue(full.note.startsWith("Approximate breakpoints"));

    // With realized vol null the read is not full: it counts a single component, and the missing
    // input is named instead of scored.
    FearModel.Fear partial = m.compute(0.012, null, 15.8);
    assertFalse(partial.full);
    assertEquals(90, partial.score, 1e-9);
    assertEquals(90, partial.scorePercentile, 1e-9);
    assertEquals("fearful", partial.classification);
    assertEquals(1, partial.components.size());
    assertEquals(List.of("5-day realized vol"), partial.missing);
    // Missing inputs are listed in component order.
    assertEquals(List.of("5-day realized vol", "VIX"), m.compute(0.0, null, null).missing);
    // These probes sit on either side of the classify bands: 24.9 is still calm and 60 is
    // elevated.
    assertEquals("calm", FearModel.classify(24.9));
    assertEquals("elevated", FearModel.classify(60));
  }

  @Test
  void realizedVolAndVixFromCsvAnswersAndAFailedRefreshKeepsThem() throws Exception {
    // Six closes give five daily log returns; five closes alone give null, as checked further
    // down.
    String spx = "Date,Open,High,Low,Close\n2026-12-01,0,0,0,100\n2026-12-02,0,0,0,101\n2026-12-03,0,0,0,100\n"
        + "2026-12-04,0,0,0,102\n2026-12-07,0,0,0,101\n2026-12-08,0,0,0,103\n";
    String vix = "Date,Close\n2026-12-07,17.2\n2026-12-08,18.25\n";
    AtomicInteger hits = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      hits.incrementAndGet();
      // Any path containing "vix" gets the VIX CSV, and every other symbol gets the index closes.
      byte[] b = (ex.getRequestURI().getPath().contains("vix") ? vix : spx).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    });
    server.start();
    // The earlier value is saved so the finally block can put it back.
    String before = System.getProperty("gex.extras.url");
    try {
      // {symbol} in the URL is replaced by each requested symbol, so a single refresh makes two
      // requests.
      System.setProperty("gex.extras.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/{symbol}.csv");
      MarketExtras x = new MarketExtras();
      x.refreshIfStale();
      // VIX is the close on the last row.
      assertEquals(18.25, x.vix());
      double[] r = new double[5];
      double[] c = {100, 101, 100, 102, 101, 103};
      double mean = 0, var = 0;
      // The expected value is the sample variance (divided by n-1 = 4) of the five log returns,
      // scaled by 252 sessions, square-rooted and given in percent.
      for (int i = 0; i < 5; i++) { r[i] = Math.log(c[i + 1] / c[i]); mean += r[i] / 5; }
      for (double v : r) var += (v - mean) * (v - mean) / 4;
      assertEquals(Math.sqrt(var * 252) * 100, x.rvol5(), 1e-9);
      // A second refresh right away makes no request, so the hit count stays at 2.
      x.refreshIfStale();
      assertEquals(2, hits.get(), "at most one fetch per 30 minutes");

      server.stop(0);
      // Setting lastTryMs back to 0 makes the next refresh due at once, without waiting out the
      // interval.
      Field last = MarketExtras.class.getDeclaredField("lastTryMs");
      last.setAccessible(true);
      last.setLong(x, 0);
      // The server is down, so this fetch fails, and the values from the earlier fetch must
      // survive.
      x.refreshIfStale();
      assertEquals(18.25, x.vix());
      assertNotNull(x.rvol5());
      assertNull(MarketExtras.realizedVol5(List.of(1.0, 2.0, 3.0, 4.0, 5.0)));
      // A CSV without Date and Close headers gives no closes.
      assertTrue(MarketExtras.closes("Day,Price\n2026-12-08,1\n").isEmpty());
    } finally {
      server.stop(0);
      System.setProperty("gex.extras.url", before);
    }
  }
}
