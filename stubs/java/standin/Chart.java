// Stand-in for a MotiveWave chart (not MotiveWave): one instrument, bars read from a CSV, one
// price pane, and the host's pass that lays out and paints a study's figures.
package standin;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.Study;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

public final class Chart implements DataContext, DrawContext, Instrument, DataSeries {
  public static final Color BACKGROUND = new Color(18, 22, 30);
  private final String symbol;
  private final float tickSize;
  private final long[] start, end;
  private final double[] close;
  private final Rectangle pane;
  private final double top, bottom;   // prices at the pane's top and bottom rows

  /** Bars from a CSV with a header: start,end (ISO-8601 instants),open,high,low,close. */
  public Chart(Path csv, String symbol, float tickSize, int width, int height) throws IOException {
    List<String> lines = Files.readAllLines(csv);
    int n = lines.size() - 1;
    this.symbol = symbol;
    this.tickSize = tickSize;
    start = new long[n]; end = new long[n]; close = new double[n];
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      String[] c = lines.get(i + 1).split(",");
      start[i] = Instant.parse(c[0].trim()).toEpochMilli();
      end[i] = Instant.parse(c[1].trim()).toEpochMilli();
      hi = Math.max(hi, Double.parseDouble(c[3].trim()));
      lo = Math.min(lo, Double.parseDouble(c[4].trim()));
      close[i] = Double.parseDouble(c[5].trim());
    }
    // A quarter of the bars' range is left free above and below them.
    double margin = Math.max((hi - lo) * 0.25, tickSize);
    top = hi + margin;
    bottom = lo - margin;
    pane = new Rectangle(0, 0, width, height);
  }

  @Override public Instrument getInstrument() { return this; }
  @Override public DataSeries getDataSeries() { return this; }
  @Override public String getSymbol() { return symbol; }
  @Override public float getTickSize() { return tickSize; }
  @Override public int size() { return close.length; }
  @Override public double getClose(int i) { return close[i]; }
  @Override public long getStartTime(int i) { return start[i]; }
  @Override public long getEndTime(int i) { return end[i]; }
  @Override public Rectangle getBounds() { return new Rectangle(pane); }
  @Override public int translateValue(double price) {
    return pane.y + (int) Math.round((top - price) / (top - bottom) * pane.height);
  }

  /** Lays out every figure of the study, tells it so, and paints them over the closes. */
  public BufferedImage paint(Study study) {
    BufferedImage img = new BufferedImage(pane.width, pane.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g.setColor(BACKGROUND);
    g.fillRect(0, 0, pane.width, pane.height);
    g.setColor(new Color(110, 120, 135));
    for (int i = 1; i < close.length; i++) {
      g.drawLine(pane.x + (i - 1) * pane.width / close.length, translateValue(close[i - 1]),
          pane.x + i * pane.width / close.length, translateValue(close[i]));
    }
    List<Figure> figures = study.getFigures();
    for (Figure f : figures) f.layout(this);
    study.onFiguresLaidOut(this);
    for (Figure f : figures) f.draw(g, this);
    g.dispose();
    return img;
  }
}
