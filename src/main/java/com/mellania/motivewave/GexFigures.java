package com.mellania.motivewave;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.draw.ResizePoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleFunction;

/**
 * GexFigures
 * -----------
 * Drawing components for the GEX indicator: level lines, zone and heat bands,
 * the strike profile and the interactive info panel. Prices are converted to
 * pixels through the DrawContext.
 *
 * Rendering is defensive: every draw/layout path is wrapped so a single bad
 * rect can never blank the whole chart.
 */
public final class GexFigures {
  private GexFigures() {}

  // ---------------- color palette ----------------
  public static final Color CALL   = new Color(115, 240, 176); // mint green   = support / calls
  public static final Color PUT    = new Color(255, 139, 139); // soft red     = resistance / puts
  public static final Color GAMMA  = new Color(246, 180, 95);  // amber        = gamma flip
  public static final Color FOCUS  = new Color(105, 194, 255); // pale blue    = focus / accent
  public static final Color NEUTRAL= new Color(200, 210, 224); // cool gray
  public static final Color PANEL_BG     = new Color(11, 15, 22, 214); // frosted dark glass
  public static final Color PANEL_BORDER = new Color(58, 70, 88);
  public static final Color DIM    = new Color(140, 154, 173);

  public static final Color HEAT_POS = new Color(115, 240, 176);
  public static final Color HEAT_NEG = new Color(255, 139, 139);
  public static final Color CHARM_POS= new Color(120, 214, 224);
  public static final Color CHARM_NEG= new Color(230, 169, 74);

  public static final Color DELTA_POS = new Color(150, 120, 255); // violet
  public static final Color DELTA_NEG = new Color(255, 110, 110); // salmon
  public static final Color VANNA_POS = new Color(209, 140, 255); // lavender
  public static final Color VANNA_NEG = new Color(255, 159, 122); // orange
  public static final Color VEGA_POS  = new Color(120, 220, 200); // jade
  public static final Color VEGA_NEG  = new Color(255, 150, 170); // rose

  public static Color alpha(Color c, int a) {
    // The alpha is clamped to 0..255, so out-of-range values never throw.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
  }

  private static void quality(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  private static int textWidth(Graphics2D g, Font f, String s) {
    return (s == null || s.isEmpty()) ? 0 : (int) Math.ceil(f.getStringBounds(s, g.getFontRenderContext()).getWidth());
  }

  // Graphics-free text measurement for layout(), where no Graphics2D is at hand.
  private static final FontRenderContext MEASURE_FRC =
      new FontRenderContext(null, true, true); // antialias, fractional metrics

  static int textWidth(Font f, String s) {
    return (f == null || s == null || s.isEmpty())
        ? 0 : (int) Math.ceil(f.getStringBounds(s, MEASURE_FRC).getWidth());
  }

  static int lineHeight(Font f) {
    // These fallbacks let layout proceed with typical sizes when no font is set.
    if (f == null) return 13;
    final LineMetrics lm = f.getLineMetrics("Hg", MEASURE_FRC);
    return (int) Math.ceil(lm.getAscent() + lm.getDescent() + lm.getLeading());
  }

  static int ascent(Font f) {
    return (f == null) ? 10
        : (int) Math.ceil(f.getLineMetrics("Hg", MEASURE_FRC).getAscent());
  }

  // =========================================================================
  // LevelLine — horizontal line at a price with an optional label pill.
  // =========================================================================
  public static final class LevelLine extends Figure {
    private final double price; private final String label; private final Color color;
    private final float width; private final boolean dashed, labelRight, showLabel, pinOffscreen;
    private final Font font;

    // Inset (px) for a pinned arrow from each top/bottom chart edge — keeps the
    // label fully visible instead of clipped at the very border.
    private static final int PIN_INSET = 8;
    // Off-screen pinned lines are de-emphasised vs. a true to-scale line so the
    // user can tell "out of view" apart from a level that is actually visible.
    private static final double PIN_OPACITY = 0.72;

    public LevelLine(double price, String label, Color color, float width, boolean dashed,
        boolean labelRight, Font font, boolean showLabel, boolean pinOffscreen) {
      this.price = price; this.label = label == null ? "" : label;
      // A non-positive width falls back to a 1 px line.
      this.color = color == null ? NEUTRAL : color; this.width = width <= 0 ? 1f : width;
      this.dashed = dashed; this.labelRight = labelRight;
      this.font = font; this.showLabel = showLabel; this.pinOffscreen = pinOffscreen;
    }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      try {
        final Rectangle paneBounds = ctx.getBounds(); if (paneBounds == null || paneBounds.height <= 0) return;
        if (!Double.isFinite(price)) return;

        // Resolve price -> screen-Y.
        int sy = ctx.translateValue(price);
        final int top = paneBounds.y, bot = paneBounds.y + paneBounds.height;

        // If the level is outside the pane's visible range, either pin a muted
        // arrow at the nearer edge or skip drawing it.
        final int edge = sy < top - 1 ? -1 : sy > bot + 1 ? 1 : 0;
        // The check allows 1 px of slack on each side, so a level sitting exactly on the border
        // still counts as in range.
        if (edge != 0) {
          if (!pinOffscreen) return;
          // The inset is capped at half the pane height, so on a very short pane a pinned line
          // never lands past the opposite edge. For example, height 10 gives inset 5.
          final int inset = Math.min(PIN_INSET, Math.max(0, paneBounds.height / 2));
          sy = edge < 0 ? top + inset : bot - inset;
        }
        // Off-screen → pinned: recolour muted + prefix a direction arrow so it
        // can't be mistaken for an in-range level. In-range lines are untouched.
        final Color c = (edge == 0) ? color
            : alpha(color, (int) Math.round(color.getAlpha() * PIN_OPACITY));
        // The arrow points toward the edge the level lies beyond: ▲ when it is above the pane, ▼
        // when below.
        final String text = (edge == 0) ? label
            : ((edge < 0 ? "\u25B2 " : "\u25BC ") + label);

        quality(g);
        // The caller's stroke is restored before the label is drawn, so the dash pattern does not
        // affect the pill outline.
        final Stroke old = g.getStroke();
        g.setColor(c);
        g.setStroke(dashed ? new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[]{6f, 5f}, 0f) : new BasicStroke(width));
        // full pane width, at the level or at the pinned edge
        g.drawLine(paneBounds.x, sy, paneBounds.x + paneBounds.width, sy);
        g.setStroke(old);

        if (!showLabel || text.isEmpty() || font == null) return;

        // Label pill, above the line; below it when there is no room on top.
        g.setFont(font);
        final int tw = textWidth(g, font, text); final int th = g.getFontMetrics(font).getHeight();
        final int padX = 5, h = th + 2, w = tw + padX * 2;
        final int lx = labelRight ? paneBounds.x + paneBounds.width - w - 6 : paneBounds.x + 6;
        // Try above the line, then below it if that would cross the top. If below overflows the
        // bottom, go back above, which may clip at the top on a pane shorter than the pill.
        int ly = sy - h - 2; if (ly < paneBounds.y) ly = sy + 2; if (ly + h > paneBounds.y + paneBounds.height) ly = sy - h - 2;
        g.setColor(alpha(PANEL_BG, 205));
        g.fillRoundRect(lx, ly, w, h, 5, 5);
        // A pinned label's border is faded too. For example, 190 × 0.72 = 136.8, which rounds to
        // 137.
        g.setColor(alpha(color, edge == 0 ? 190 : (int) Math.round(190 * PIN_OPACITY)));
        g.drawRoundRect(lx, ly, w, h, 5, 5);
        g.setColor(color);
        g.drawString(text, lx + padX, ly + h - g.getFontMetrics(font).getDescent() - 1);
      } catch (Throwable ignore) { /* defensive */ }
    }
  }

  // =========================================================================
  // ZoneBand — translucent zone + straight-line edges + a label drawn just
  // inside the top edge at the left of the pane.
  // =========================================================================
  public static final class ZoneBand extends Figure {
    private final double low, high;
    private final String label; private final Color color;
    private final Font font; private final boolean showLabel;

    public ZoneBand(double low, double high, String label, Color color, Font font, boolean showLabel) {
      // The bounds are ordered here, so callers may pass low and high in either order.
      this.low = Math.min(low, high); this.high = Math.max(low, high);
      this.label = label == null ? "" : label;
      this.color = color == null ? NEUTRAL : color; this.font = font; this.showLabel = showLabel;
    }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      try {
        final Rectangle paneBounds = ctx.getBounds(); if (paneBounds == null || paneBounds.height <= 0) return;
        final int yHigh = ctx.translateValue(high), yLow = ctx.translateValue(low);
        // clamp the band to the visible chart pane
        final int y = Math.max(Math.min(yHigh, yLow), paneBounds.y);
        final int bot = Math.min(Math.max(yHigh, yLow), paneBounds.y + paneBounds.height);
        final int h = bot - y;
        // h <= 0 means the band lies entirely outside the pane, or collapses to a single pixel
        // row.
        if (h <= 0) return;

        quality(g);
        // soft fill (full pane width) + defined top/bottom edge lines
        g.setColor(alpha(color, 34));
        g.fillRect(paneBounds.x, y, paneBounds.width, h);
        g.setColor(alpha(color, 120));
        g.drawLine(paneBounds.x, y, paneBounds.x + paneBounds.width, y);
        g.drawLine(paneBounds.x, y + h, paneBounds.x + paneBounds.width, y + h);

        if (!showLabel || label.isEmpty() || font == null) return;
        g.setFont(font); g.setColor(alpha(color, 235));
        // The baseline sits one text line below the band's top edge, but is clamped to the pane
        // bottom.
        int baseline = y + g.getFontMetrics(font).getHeight();
        if (baseline > paneBounds.y + paneBounds.height) baseline = paneBounds.y + paneBounds.height;
        g.drawString(label, paneBounds.x + 8, baseline);
      } catch (Throwable ignore) { }
    }
  }

  // =========================================================================
  // HeatBand — horizontal price band tint for GEX per-price magnitude (Heatmap).
  // =========================================================================
  public static final class HeatBand extends Figure {
    private final double low, high; private final Color color; private final int fillAlpha;
    public HeatBand(double low, double high, Color color, int fillAlpha) {
      this.low = Math.min(low, high); this.high = Math.max(low, high);
      // fillAlpha is clamped once here, so draw() can use it directly.
      this.color = color == null ? NEUTRAL : color; this.fillAlpha = Math.max(0, Math.min(255, fillAlpha));
    }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      try {
        final Rectangle paneBounds = ctx.getBounds(); if (paneBounds == null || paneBounds.height <= 0) return;
        final int yHigh = ctx.translateValue(high), yLow = ctx.translateValue(low);
        final int y = Math.max(Math.min(yHigh, yLow), paneBounds.y);
        final int bot = Math.min(Math.max(yHigh, yLow), paneBounds.y + paneBounds.height);
        final int h = bot - y;
        if (h <= 0) return;
        quality(g);
        g.setColor(alpha(color, fillAlpha));
        g.fillRect(paneBounds.x, y, paneBounds.width, h);
      } catch (Throwable ignore) { }
    }
  }

  // =========================================================================
  // GexProfile — horizontal GEX STRIKE BARS, drawn at their exact price on the
  // right edge of the chart, with a short price label beside the BIGGEST walls.
  // Bar length is relative to the max |GEX|; positive and negative values get
  // their own colour. layout(DrawContext) precomputes every screen bar + any
  // label so draw() only paints.
  // =========================================================================
  public static final class GexProfile extends Figure {
    private static final double WIDTH_SHARE = 0.15;       // px share of pane width
    private static final int MIN_BAR_W = 24, MAX_BAR_W = 150; // readable column width
    private static final int FILL_ALPHA = 130;            // roughly half-opaque bar fill
    private static final int MAX_LABELS = 4;          // only the very biggest walls get a price
    private static final double LABEL_CUT = 0.50;     // ...and only if >=50% of max |GEX|

    private static final class Bar {
      final int x, y, w, h; final boolean positive;
      String label; int labelX, labelBaseline;
      Bar(int x, int y, int w, int h, boolean positive) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.positive = positive;
      }
    }
    private final List<double[]> rows; // [price, signedGex]
    private final Color pos, neg; private final Font font;
    private final boolean showLabels; private final DoubleFunction<String> priceText;
    private final List<Bar> bars = new ArrayList<Bar>();

    public GexProfile(List<double[]> rows, Color pos, Color neg, Font font,
        boolean showLabels, DoubleFunction<String> priceText) {
      // The list is copied, so later changes to the caller's list do not affect layout(). The
      // arrays inside it are shared.
      this.rows = rows == null ? new ArrayList<double[]>() : new ArrayList<double[]>(rows);
      this.pos = pos == null ? CALL : pos; this.neg = neg == null ? PUT : neg; this.font = font;
      this.showLabels = showLabels; this.priceText = priceText;
    }

    // Precompute every on-screen bar (and which get a price label) in PIXELS
    // using the live DrawContext, so draw() does no coordinate maths. The
    // screen-Y maths + the "only the biggest walls are labelled, and their
    // labels never collide" rule all live here.
    @Override
    public void layout(DrawContext ctx) {
      try {
        bars.clear();
        final Rectangle B = ctx == null ? null : ctx.getBounds();
        // Too small a pane, or fewer than 3 rows, leaves `bars` empty, and draw() paints nothing.
        if (B == null || B.width <= 60 || B.height <= 20 || rows.size() < 3) return;

        // 1) map every price band into range; track the max |GEX|.
        final List<double[]> vis = new ArrayList<double[]>(); // [screenY, price, gex]
        double max = 0.0;
        for (double[] r : rows) {
          // Zero, non-finite and malformed rows are skipped, so they neither draw a bar nor affect
          // max.
          if (r == null || r.length < 2 || !isFinite(r[0]) || !isFinite(r[1]) || r[1] == 0) continue;
          final int sy = ctx.translateValue(r[0]);
          // Both pane edges are inclusive. Strikes outside the visible price range are dropped
          // before max is taken, so bar lengths are relative to the visible walls only.
          if (sy < B.y || sy > B.y + B.height) continue; // off the visible range
          vis.add(new double[]{sy, r[0], r[1]});
          if (Math.abs(r[1]) > max) max = Math.abs(r[1]);
        }
        // At least two visible strikes are needed to measure a gap between neighbours.
        if (vis.size() < 2 || max <= 0) return;
        vis.sort(new Comparator<double[]>() { @Override public int compare(double[] a, double[] b) {
          return Double.compare(a[0], b[0]); } }); // ascending screen-Y

        // 2) bar width scales with the pane width.
        final int maxW = Math.max(MIN_BAR_W,
            Math.min(MAX_BAR_W, (int) Math.round(B.width * WIDTH_SHARE)));
        // Band thickness: the tightest pixel gap between neighbouring strikes
        // minus 2 px, clamped to 2..10, so adjacent bars never overlap.
        double minGap = Double.MAX_VALUE;
        // vis is sorted by screen-Y, so neighbouring entries give the gaps. For example, strikes
        // at y = 100, 107 and 121 give minGap 7, and spacing becomes floor(7) - 2 = 5.
        for (int i = 1; i < vis.size(); i++) minGap = Math.min(minGap, vis.get(i)[0] - vis.get(i - 1)[0]);
        final int spacing = minGap == Double.MAX_VALUE ? 3
            : (int) Math.max(2.0, Math.min(10.0, Math.floor(minGap) - 2.0));
        // 3) which walls get a price label: the Top-N biggest AND only those
        //    that clear LABEL_CUT of the max, biggest first. Labels then skip
        //    any wall whose screen-Y is within one line of an already-labelled
        //    one — biggest wins, a cluster shows its top wall only.
        final Set<Integer> anchors = new LinkedHashSet<Integer>();
        final int lineH = lineHeight(font);
        if (showLabels && font != null && priceText != null) {
          final List<Integer> order = new ArrayList<Integer>();
          for (int i = 0; i < vis.size(); i++) order.add(i);
          Collections.sort(order, new Comparator<Integer>() { @Override public int compare(Integer a, Integer b) {
            return Double.compare(Math.abs(vis.get(b)[2]), Math.abs(vis.get(a)[2])); } });
          for (int idx : order) {
            if (anchors.size() >= MAX_LABELS) break;
            final double[] v = vis.get(idx);
            // `order` is sorted by descending |GEX|, so the first wall under the cut ends the
            // scan. With max 200, only walls with |GEX| >= 100 can be labelled.
            if (Math.abs(v[2]) < max * LABEL_CUT) break; // sorted desc, so the rest are weaker
            boolean clash = false;
            for (int a : anchors) {
              // A wall is rejected when it lies within one text line plus 2 px of a wall already
              // labelled. For example, with lineH 15 a wall 16 px away is skipped.
              if (Math.abs(vis.get(a)[0] - v[0]) < lineH + 2) { clash = true; break; }
            }
            if (!clash) anchors.add(idx);
          }
        }
        // 4) build the bars flush against the right edge, growing leftward.
        final int right = B.x + B.width;
        final int ay = ascent(font);
        for (int i = 0; i < vis.size(); i++) {
          final double[] v = vis.get(i);
          // Length is proportional to |GEX| / max, with at least 1 px. For example, 40 of max 100
          // with maxW 60 gives 24 px.
          final int w = (int) Math.max(1, Math.round(Math.abs(v[2]) / max * maxW));
          final int cy = (int) Math.round(v[0]);       // centre on the band's price
          // Integer division centres the bar on cy. For example, spacing 5 gives a top at cy - 2
          // and a bottom at cy + 3.
          final Bar b = new Bar(right - w, cy - spacing / 2, w, spacing, v[2] >= 0);
          if (anchors.contains(i)) {
            final String txt = format(v[1]);
            if (txt != null && !txt.isEmpty()) {
              b.label = txt;
              // The label sits 4 px left of its bar, but never closer than 2 px to the pane's left
              // edge.
              b.labelX = Math.max(B.x + 2, right - w - 4 - textWidth(font, txt));
              // Half the ascent below the strike's Y roughly centres the text on the bar.
              b.labelBaseline = cy + ay / 2 - 1;
            }
          }
          bars.add(b);
        }
      } catch (Throwable ignore) { bars.clear(); }
    }

    // Thin delegate → the caller's strike formatter. Returns null when the
    // caller has no formatter or formatting throws, so layout() can skip
    // labelling that wall.
    private String format(double price) {
      try { return priceText == null ? null : priceText.apply(price); }
      catch (Throwable t) { return null; }
    }

    private static boolean isFinite(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

    // Paint-only: draws exactly what the last layout() computed.
    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      try {
        if (bars.isEmpty()) return;
        quality(g);
        for (Bar b : bars) {
          g.setColor(alpha(b.positive ? pos : neg, FILL_ALPHA));
          g.fillRect(b.x, b.y, b.w, b.h);
        }
        if (font == null) return;
        g.setFont(font);
        for (Bar b : bars) {
          if (b.label == null) continue;
          g.setColor(alpha(b.positive ? pos : neg, 235));
          g.drawString(b.label, b.labelX, b.labelBaseline);
        }
      } catch (Throwable ignore) { }
    }
  }

  // =========================================================================
  // InfoPanel — interactive dashboard. Records the rects of its controls in
  // layout(); an outer chart wrapper resolves clicks through hitAction() and
  // repaints.
  // =========================================================================

  /** Interaction state shared with the indicator (drag position, fold, section). */
  public static final class PanelState {
    public static final String TAB_LEVELS = "levels";
    public static final String TAB_CONTEXT = "context";
    public static final String TAB_STRIKES = "strikes";
    public static final String TAB_FEAR = "fear";
    public String tab = TAB_LEVELS;
    public boolean hidden = false;          // collapsed to the pill
    public boolean simple = false;
    public boolean lines = true;
    public boolean zones = true;
    /**
     * Insertion order is kept, so encode() writes fold keys in the order they were folded.
     */
    public final Set<String> folded = new LinkedHashSet<String>();

    // Dragged panel position; Double.NaN = not yet dragged (corner placement).
    public double dragX = Double.NaN;
    public double dragY = Double.NaN;
    /**
     * Not part of encode(); a drag in progress is never persisted.
     */
    public transient boolean dragging = false;

    public boolean isFolded(String family) { return folded.contains(family); }
    /**
     * remove() returns false when the key was absent, so one call either folds or unfolds.
     */
    public void toggleFold(String family) { if (!folded.remove(family)) folded.add(family); }

    // Compact key=value state string (t, h, s, l, z, f and optional x/y).
    public String encode() {
      StringBuilder b = new StringBuilder();
      b.append("t=").append(tab);
      b.append(";h=").append(hidden ? 1 : 0);
      b.append(";s=").append(simple ? 1 : 0);
      b.append(";l=").append(lines ? 1 : 0);
      b.append(";z=").append(zones ? 1 : 0);
      b.append(";f=");
      boolean first = true;
      for (String f : folded) {
        if (!first) b.append(',');
        b.append(f); first = false;
      }
      // The position is written only when both coordinates are set, rounded to whole numbers.
      if (!Double.isNaN(dragX) && !Double.isNaN(dragY)) {
        b.append(";x=").append(Math.round(dragX)).append(";y=").append(Math.round(dragY));
      }
      return b.toString();
    }

    public static PanelState decode(String s) {
      PanelState d = new PanelState();
      if (s == null || s.trim().isEmpty()) return d;
      try {
        for (String part : s.split(";")) {
          int eq = part.indexOf('=');
          // Parts with no '=' or an empty key are ignored.
          if (eq <= 0) continue;
          String k = part.substring(0, eq), v = part.substring(eq + 1);
          // An unknown tab name is ignored and the default Levels tab is kept.
          if ("t".equals(k)) { if (TAB_LEVELS.equals(v) || TAB_CONTEXT.equals(v) || TAB_STRIKES.equals(v) || TAB_FEAR.equals(v)) d.tab = v; }
          else if ("h".equals(k)) d.hidden = "1".equals(v);
          else if ("s".equals(k)) d.simple = "1".equals(v);
          else if ("l".equals(k)) d.lines = "1".equals(v);
          else if ("z".equals(k)) d.zones = "1".equals(v);
          else if ("f".equals(k)) { for (String f : v.split(",")) if (!f.trim().isEmpty()) d.folded.add(f.trim()); }
          else if ("x".equals(k)) d.dragX = Double.parseDouble(v);
          else if ("y".equals(k)) d.dragY = Double.parseDouble(v);
        }
      } catch (Throwable ignore) { /* bad state string — keep what was parsed so far */ }
      // (dragX,dragY) need one another — never half a position; fall back to
      // the corner instead.
      if (Double.isNaN(d.dragX) != Double.isNaN(d.dragY)) { d.dragX = Double.NaN; d.dragY = Double.NaN; }
      return d;
    }
  }

  /**
   * A dashboard row. The first STYLE_TITLE row supplies the panel's header
   * text and is never drawn as a body row. Every other row can belong to one
   * tab (matched against PanelState.tab); Levels-tab rows can additionally
   * belong to a collapsible family (matched against PanelState.isFolded).
   */
  public static final class Row {
    public static final int STYLE_TITLE = 0, STYLE_SECTION = 1, STYLE_NORMAL = 2, STYLE_DIM = 3;
    public final String text; public final Color color; public final int style;
    // 0-100 = draw a mini magnitude bar of that fill beside this row; -1 = no bar.
    public final int bar;
    /** which tab this row belongs to, or null = shown no matter which tab is active. */
    public String tab;
    /** which LEVELS family (see FAM_*) this row belongs to, or null = grouped
     *  under FAM_CORE. */
    public String family;
    public Row(String text, Color color, int style, int bar) {
      this.text = text == null ? "" : text; this.color = color; this.style = style; this.bar = bar;
    }
    public static Row title(String t) { return new Row(t, null, STYLE_TITLE, -1); }
    public static Row section(String t) { return new Row(t, null, STYLE_SECTION, -1); }
    public static Row of(String t, Color c) { return new Row(t, c, STYLE_NORMAL, -1); }
    public static Row dim(String t) { return new Row(t, null, STYLE_DIM, -1); }
    public static Row bar(String t, Color c, int pct) { return new Row(t, c, STYLE_NORMAL, pct); }
    // fluent helpers so call sites read `section(...).in(TAB_LEVELS)`.
    public Row in(String tab) { this.tab = tab; return this; }
    /**
     * Assigning a family always moves the row to the Levels tab, overriding any earlier in().
     */
    public Row inFamily(String f) { this.tab = PanelState.TAB_LEVELS; this.family = f; return this; }
  }

  // Family keys that group the Levels tab's rows into collapsible groups. Kept
  // as plain Strings (not an enum) since they are stored in the fold state string.
  public static final String FAM_CORE    = "core";
  public static final String FAM_ZONES   = "zones";
  public static final String FAM_FLOW    = "flow";
  public static final String FAM_SESSION = "session";
  /**
   * Fixes the header order in the Levels tab; families outside this list follow after it.
   */
  static final String[] FAMILY_ORDER = { FAM_CORE, FAM_ZONES, FAM_FLOW, FAM_SESSION };

  static String familyTitle(String key) {
    if (FAM_ZONES.equals(key))   return "ZONES";
    if (FAM_FLOW.equals(key))    return "FLOW WALLS";
    if (FAM_SESSION.equals(key)) return "SESSION";
    // Any unknown or null key is titled as core.
    return "CORE LEVELS";
  }

  public static final class InfoPanel extends Figure {
    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_LEFT = 2, BOTTOM_RIGHT = 3;

    // hit actions
    public static final String ACT_SIMPLE = "btn:simple", ACT_LINES = "btn:lines",
        ACT_ZONES = "btn:zones", ACT_FOLD = "btn:fold", ACT_HIDE = "btn:hide",
        ACT_SHOW = "btn:show", PREFIX_TAB = "tab:", PREFIX_FOLD = "fold:";

    private static final int PAD = 10, BAR_W = 54, BTN_GAP = 4, HANDLE_DX = 14;

    private final List<Row> rows; private final int corner; private final Font font, boldFont;
    private final Color accent; private final PanelState state; private final String pillText;
    private final ResizePoint handle; // drag grip pinned to the panel in layout()
    private final int backgroundOpacity;
    private final int requestedWidth;
    private final int requestedHeight;
    private final boolean wrapText;

    private Rectangle2D.Double panelRect, titleRect;
    // record+replay: hit[i] = [Rectangle2D, action]
    private final List<Object[]> hits = new ArrayList<Object[]>();
    // A header button or tab chip.
    private static final class Btn {
      final String label, action; final boolean active; Rectangle2D.Double rect;
      Btn(String label, String action, boolean active) { this.label = label; this.action = action; this.active = active; }
    }
    // A visible body entry: either one data row or one family header, with its
    // screen rect and pre-wrapped text fragments computed in layout().
    private static final class Item {
      final Row row;        // null when this is a family header
      final String family;  // non-null when this is a header
      final int count; final boolean folded; // header-only metadata
      Rectangle2D.Double rect; List<String> fragments;
      Item(Row row) { this.row = row; this.family = null; this.count = 0; this.folded = false; }
      Item(String family, int count, boolean folded) { this.row = null; this.family = family; this.count = count; this.folded = folded; }
      String headerText() { return (folded ? "+ " : "- ") + familyTitle(family) + "  (" + count + ")"; }
    }
    private final List<Btn> buttons = new ArrayList<Btn>(), tabs = new ArrayList<Btn>();
    private final List<Item> items = new ArrayList<Item>();
    private String headerTitle = "GEX LEVELS"; // pulled once from the Row.title(...) in the payload

    /**
     * Defaults used until the first successful layout() measures the real font.
     */
    private int lineH = 14, asc = 11, headerH = 22;

    public InfoPanel(List<Row> rows, int corner, Font font, Color accent, PanelState state,
        String pillText, ResizePoint handle) {
      this(rows, corner, font, accent, state, pillText, handle, 84, 0, 0, true);
    }

    public InfoPanel(List<Row> rows, int corner, Font font, Color accent, PanelState state,
        String pillText, ResizePoint handle, int backgroundOpacity, int requestedWidth,
        int requestedHeight, boolean wrapText) {
      // The caller's list is kept by reference, not copied.
      this.rows = rows == null ? new ArrayList<Row>() : rows; this.corner = corner;
      this.font = font; this.boldFont = font == null ? null : font.deriveFont(Font.BOLD);
      this.accent = accent == null ? CALL : accent;
      this.state = state == null ? new PanelState() : state; this.pillText = pillText == null ? "GEX" : pillText;
      this.handle = handle;
      // Opacity is held as a 0–100 percentage and converted to an alpha only in draw().
      this.backgroundOpacity = PanelLayout.clamp(backgroundOpacity, 0, 100);
      this.requestedWidth = requestedWidth;
      this.requestedHeight = requestedHeight;
      this.wrapText = wrapText;
    }

    // ---- mouse hit-testing --------------------------------------------------
    /** @return the action under (x,y), or null if none (let the chart handle). */
    public String hitAction(double x, double y) {
      try {
        // The first rect containing the point wins. Rects are recorded as header buttons, then
        // tabs, then family headers, and in pill mode only the pill itself.
        for (Object[] h : hits) if (((Rectangle2D) h[0]).contains(x, y)) return (String) h[1];
        return null;
      } catch (Throwable t) { return null; }
    }

    /** Bounds of the panel (for drag), or null if not built yet. */
    public Rectangle2D panelRect() { return panelRect; }

    private void hit(Rectangle2D.Double r, String action) { hits.add(new Object[]{r, action}); }

    // ---- layout -------------------------------------------------------------
    @Override
    public void layout(DrawContext ctx) {
      try {
        // Everything from the previous layout is dropped first, so an early return or an exception
        // never leaves stale hit rects that would capture clicks.
        hits.clear(); buttons.clear(); tabs.clear(); items.clear();
        panelRect = null; titleRect = null; setBounds(null);

        final Rectangle B = ctx == null ? null : ctx.getBounds();
        if (B == null || B.width <= 60 || B.height <= 40 || font == null) return;

        // For example, a font whose line metrics round to 13 gives lineH 15 and headerH 25.
        lineH = lineHeight(font) + 2; asc = ascent(font); headerH = lineH + PAD;
        // Only the first title row is used; later title rows are neither headers nor body rows.
        for (Row r : rows) if (r.style == Row.STYLE_TITLE) { headerTitle = r.text; break; }

        // A hidden panel lays out only the pill, with no buttons, tabs or body.
        if (state.hidden) { layoutPill(B, ctx); return; }

        // build() must run before buildButtons(): it fills `items`, and it returns the tab it
        // actually settled on, which decides which tab chip is highlighted.
        buildButtons(build());

        int textW = 0; boolean hasBars = false;
        for (Item it : items) {
          if (it.row != null) { textW = Math.max(textW, textWidth(it.row.style == Row.STYLE_SECTION ? boldFont : font, it.row.text)); if (it.row.bar >= 0) hasBars = true; }
          else textW = Math.max(textW, textWidth(boldFont, it.headerText()));
        }
        // The bar column is reserved for every row once any row has a bar.
        final int barW = hasBars ? BAR_W + 8 : 0;
        final int contentW = textW + PAD * 2 + BTN_GAP + barW;
        // The title row needs room for the grip, the bold header text, the button strip and
        // padding.
        final int btnsW = stripWidth(buttons), titleW = HANDLE_DX + 12 + textWidth(boldFont, headerTitle) + 14 + btnsW + PAD;
        final int tabsW = tabs.isEmpty() ? 0 : PAD + stripWidth(tabs) + PAD;
        final int naturalW = Math.max(Math.max(contentW, titleW), tabsW);

        // The width is bounded by the pane minus a 20 px margin.
        final int width = PanelLayout.width(requestedWidth, naturalW, B.width - 20);
        int fullH = 0;
        for (Item it : items) {
          final Font f = (it.row != null && it.row.style != Row.STYLE_SECTION) ? font : boldFont;
          // The wrap width must equal textMaxW in drawRow(). If it were larger, clip() would cut
          // the wrapped fragments with an ellipsis.
          final int wrapW = Math.max(1, width - PAD * 2 - BTN_GAP - (it.row != null && it.row.bar >= 0 ? BAR_W + 8 : 0));
          final String source = it.row == null ? it.headerText() : it.row.text;
          it.fragments = wrapText
              ? PanelLayout.wrap(source, wrapW, s -> textWidth(f, s))
              : Collections.singletonList(source);
          fullH += it.fragments.size() * lineH;
        }
        final int tabsRowH = tabs.isEmpty() ? 0 : lineH + PAD;
        final int unclampedH = headerH + tabsRowH + fullH + PAD;
        // H is the height limit, with 12 px left free in the pane.
        final int H = PanelLayout.height(requestedHeight, B.height - 12);
        // The panel never grows past its natural content height, but is capped at H. Overflowing
        // rows are handled below.
        final int natH = Math.min(unclampedH, H);

        // Fit body rows into whatever vertical space is left; the overflow is
        // replaced by a single hint row.
        final int bodyAvail = Math.max(0, H - headerH - tabsRowH - PAD);
        int used = 0, shown = 0;
        for (Item it : items) {
          final int bh = it.fragments.size() * lineH;
          // Stops at the first item that does not fit rather than skipping to a smaller one later,
          // so the visible body is always a prefix of the payload order.
          if (used + bh > bodyAvail) break;
          used += bh; shown++;
        }
        if (shown < items.size()) {
          // Drop trailing items until one extra line fits, so the "+N rows hidden" hint always has
          // room; `more` counts every dropped item, including the ones removed here.
          while (shown > 0 && used + lineH > bodyAvail) { used -= items.get(shown - 1).fragments.size() * lineH; shown--; }
          final int more = items.size() - shown;
          while (items.size() > shown) items.remove(items.size() - 1);
          // The hint is added only when at least one line of body space exists; otherwise the
          // overflow is dropped silently.
          if (bodyAvail >= lineH) {
            Item hint = new Item(Row.dim("+" + more + " rows hidden; enlarge panel / switch tab."));
            hint.fragments = Collections.singletonList(hint.row.text);
            items.add(hint);
          }
        }

        final double[] origin = origin(B, width, natH);
        final double x = origin[0], y = origin[1];
        panelRect = new Rectangle2D.Double(x, y, width, natH);
        setBounds(panelRect);

        // header buttons, right-aligned, laid out left to right
        final double btnH = lineH + 2, btnY = y + (headerH - btnH) / 2.0;
        // Start so the strip ends PAD px from the right edge. stripWidth() already counts the gaps
        // between buttons.
        double cx = x + width - PAD - btnsW;
        for (Btn b : buttons) {
          final int bw = btnWidth(b); b.rect = new Rectangle2D.Double(cx, btnY, bw, btnH);
          hit(b.rect, b.action); cx += bw + BTN_GAP;
        }
        // The title spans from just right of the grip to 8 px before the button strip, and is
        // clamped to 0 width when the buttons crowd it out.
        titleRect = new Rectangle2D.Double(x + HANDLE_DX + 12, y + 2, Math.max(0, (x + width - PAD - btnsW - 8) - (x + HANDLE_DX + 12)), headerH - 4);

        // tabs row (second header row)
        if (!tabs.isEmpty()) {
          double tx = x + PAD, ty = y + headerH + 2;
          for (Btn t : tabs) { final int tw = btnWidth(t); t.rect = new Rectangle2D.Double(tx, ty, tw, lineH + 4); hit(t.rect, t.action); tx += tw + BTN_GAP; }
        }

        // body items
        double iy = y + headerH + tabsRowH, lastY = y + natH - 2;
        for (Item it : items) {
          final int bh = it.fragments.size() * lineH;
          // Items below the panel's bottom get no rect, so draw() skips them and they register no
          // hit.
          if (iy + bh > lastY) break;
          it.rect = new Rectangle2D.Double(x + 2, iy, width - 4, bh);
          // Only family headers are clickable; the action carries the family key, e.g.
          // "fold:zones".
          if (it.family != null) hit(it.rect, PREFIX_FOLD + it.family);
          iy += bh;
        }

        // move the drag grip onto the panel's title row (not while it's being dragged)
        syncHandle(ctx);
      } catch (Throwable t) { panelRect = null; setBounds(null); /* panel won't capture */ }
    }

    private void layoutPill(Rectangle B, DrawContext ctx) {
      // The pill fits its text with 22 px of padding but stays within the pane minus 20 px. It is
      // never forced to 60 px when the text is narrower.
      final int w = textWidth(boldFont, pillText) + 22, h = lineH + 8;
      final int width = Math.min(w, Math.max(60, B.width - 20));
      final double[] origin = origin(B, width, h);
      panelRect = new Rectangle2D.Double(origin[0], origin[1], width, h);
      setBounds(panelRect);
      hit(panelRect, ACT_SHOW);
      syncHandle(ctx);
    }

    /**
     * Place the panel: at the live grip while dragging, where the user dragged
     * it if they ever did, otherwise the fixed corner — always clamped fully
     * inside the bounds.
     */
    private double[] origin(Rectangle B, int width, int height) {
      // Prefer the live drag location from the grip over the PanelState
      // snapshot while a drag is in progress.
      Point2D d = null;
      if (state.dragging && handle != null) {
        try { d = handle.getGraphLocation(); } catch (Throwable ignore) { d = null; }
      }
      double px, py;
      // Inverse of the grip offset applied in syncHandle(): the grip sits at (x + HANDLE_DX, y +
      // headerH / 2), so subtracting those gives the panel's top-left.
      if (d != null) { px = d.getX() - HANDLE_DX; py = d.getY() - headerH / 2.0; }
      else if (!Double.isNaN(state.dragX) && !Double.isNaN(state.dragY)) { px = state.dragX; py = state.dragY; }
      else {
        // Any corner value other than TOP_LEFT or BOTTOM_LEFT is placed on the right, and any
        // value other than TOP_LEFT or TOP_RIGHT at the bottom.
        px = (corner != TOP_LEFT && corner != BOTTOM_LEFT) ? (B.x + B.width - width - 10) : (B.x + 10);
        py = (corner != TOP_LEFT && corner != TOP_RIGHT) ? (B.y + B.height - height - 10) : (B.y + 10);
      }
      // Clamp fully inside the pane. If the panel is wider or taller than the pane, Math.max(0,
      // ...) pins it to the left or top edge instead of producing an inverted range.
      px = Math.max(B.x, Math.min(px, B.x + Math.max(0, B.width - width)));
      py = Math.max(B.y, Math.min(py, B.y + Math.max(0, B.height - height)));
      return new double[]{ px, py };
    }

    /**
     * Keep the grip attached to the panel unless the user is actively dragging.
     * In both pill and full modes the handle sits on the vertical centre of the
     * title row, 14 px in from the left edge.
     */
    private void syncHandle(DrawContext ctx) {
      // While dragging, the grip must stay under the mouse; moving it back onto the panel here
      // would fight the drag.
      if (handle == null || panelRect == null || state.dragging) return;
      try {
        handle.setGraphLocation(new Point2D.Double(panelRect.x + HANDLE_DX, panelRect.y + headerH / 2.0));
        handle.layout(ctx);
      } catch (Throwable ignore) { }
    }

    private int btnWidth(Btn b) { return textWidth(font, b.label) + 14; }

    private int stripWidth(List<Btn> buttons) {
      int w = 0;
      // Gaps are counted only between chips, so n chips add n - 1 gaps.
      for (int i = 0; i < buttons.size(); i++) { w += btnWidth(buttons.get(i)); if (i > 0) w += BTN_GAP; }
      return w;
    }

    // Header buttons: fixed global actions, left→right. Tabs only ever appear
    // when this payload actually has more than one tab to offer; the one matching
    // activeTab is highlighted.
    private void buildButtons(String activeTab) {
      buttons.add(new Btn("Simple", ACT_SIMPLE, state.simple));
      buttons.add(new Btn("Lines", ACT_LINES, state.lines));
      buttons.add(new Btn("Zones", ACT_ZONES, state.zones));
      // The label reads "Expand" only when every family present is folded.
      buttons.add(new Btn(allFolded() ? "Expand" : "Fold", ACT_FOLD, false));
      buttons.add(new Btn("x", ACT_HIDE, false));

      // which tabs does THIS payload actually carry? (preserves caller order via LinkedHashSet)
      Set<String> present = new LinkedHashSet<String>();
      // Title rows and rows with empty text never create a tab. If one tab or none is present, no
      // tab row is shown at all.
      for (Row r : rows) if (r.style != Row.STYLE_TITLE && r.tab != null && !r.text.isEmpty()) present.add(r.tab);
      if (present.size() <= 1) return; // nothing to switch between

      // Tab chips always appear in this fixed order, whatever order the rows use.
      addTab(present, PanelState.TAB_LEVELS, "Levels", activeTab);
      addTab(present, PanelState.TAB_CONTEXT, "Context", activeTab);
      addTab(present, PanelState.TAB_STRIKES, "Strikes", activeTab);
      addTab(present, PanelState.TAB_FEAR, "Fear", activeTab);
    }
    private void addTab(Set<String> present, String key, String text, String activeTab) {
      if (present.contains(key)) tabs.add(new Btn(text, PREFIX_TAB + key, key.equals(activeTab)));
    }

    /**
     * True when the rows carry at least one LEVELS family and every one of them
     * is folded — the condition for the header button to read "Expand" instead
     * of "Fold".
     */
    public boolean isEverythingFolded() { return allFolded(); }

    /**
     * Returns false when no row has a family, so with no families the button reads "Fold".
     */
    private boolean allFolded() {
      boolean any = false;
      for (Row r : rows) {
        if (r.family == null) continue;
        any = true;
        if (!state.isFolded(r.family)) return false;
      }
      return any;
    }

    /**
     * Builds the visible item list from the active tab's rows, preserving payload
     * order. Returns the active tab this build settled on (so the caller can
     * light up the right tab button) — falls back to Levels, then Context, then
     * Strikes, then Fear if state.tab has no rows at all, or null when no row
     * carries a tab.
     *
     * LEVELS rows group into collapsible families (FAMILY_ORDER); every OTHER
     * tab's rows are flat items in payload order.
     */
    private String build() {
      Set<String> present = new LinkedHashSet<String>();
      for (Row r : rows) if (r.style != Row.STYLE_TITLE && r.tab != null && !r.text.isEmpty()) present.add(r.tab);
      String active = state.tab;
      // If the stored tab has no rows in this payload, fall back in fixed priority order. active
      // stays null when no row carries a tab, and then only tabless rows are shown.
      if (!present.contains(active)) { // fall back deterministically
        active = null;
        final String[] tabPriority = { PanelState.TAB_LEVELS, PanelState.TAB_CONTEXT, PanelState.TAB_STRIKES, PanelState.TAB_FEAR };
        for (String t : tabPriority) if (present.contains(t)) { active = t; break; }
      }

      // tabless non-title rows are always shown. Those declared BEFORE the first
      // tabbed row go above the active tab's rows; those declared after the last
      // tabbed row go below them.
      int firstTabbed = -1, lastTabbed = -1;
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        if (r.style == Row.STYLE_TITLE || r.tab == null) continue;
        if (firstTabbed < 0) firstTabbed = i;
        lastTabbed = i;
      }
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        if (r.style == Row.STYLE_TITLE || r.tab != null) continue;
        // With no tabbed rows at all, every tabless row goes here. The later loop then adds none,
        // because lastTabbed stays -1, so no row appears twice.
        if (firstTabbed < 0 || i < firstTabbed) items.add(new Item(r));
      }

      if (PanelState.TAB_LEVELS.equals(active)) {
        java.util.Map<String, List<Row>> groups = new LinkedHashMap<String, List<Row>>();
        for (String f : FAMILY_ORDER) groups.put(f, new ArrayList<Row>());
        for (Row r : rows) {
          if (!PanelState.TAB_LEVELS.equals(r.tab)) continue;
          String f = r.family == null ? FAM_CORE : r.family;
          List<Row> bucket = groups.get(f);
          // A family key not in FAMILY_ORDER gets its own group appended after the known ones, in
          // order of first appearance.
          if (bucket == null) { bucket = new ArrayList<Row>(); groups.put(f, bucket); }
          bucket.add(r);
        }
        for (java.util.Map.Entry<String, List<Row>> g : groups.entrySet()) {
          // Predefined families with no rows get no header.
          if (g.getValue().isEmpty()) continue; // no header for an empty family
          final boolean folded = state.isFolded(g.getKey());
          items.add(new Item(g.getKey(), g.getValue().size(), folded));
          // A folded family shows only its header, with the row count, e.g. "+ ZONES  (3)".
          if (!folded) for (Row r : g.getValue()) items.add(new Item(r));
        }
      } else if (active != null) {
        for (Row r : rows) if (active.equals(r.tab)) items.add(new Item(r));
      }

      // tabless rows declared AFTER the last tabbed row append below whatever
      // the active tab added above.
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        if (r.style == Row.STYLE_TITLE || r.tab != null) continue;
        if (lastTabbed >= 0 && i > lastTabbed) items.add(new Item(r));
      }
      return active;
    }

    // ---- draw ---------------------------------------------------------------
    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      // Work on a copy so the clip, font and colour changes never leak into the chart's Graphics.
      // The copy is disposed in finally, even on the early returns.
      final Graphics2D gg = (Graphics2D) g.create();
      try {
        if (panelRect == null || font == null) return;
        quality(gg);
        final int x = (int) Math.round(panelRect.x), y = (int) Math.round(panelRect.y);
        final int w = (int) Math.round(panelRect.width), h = (int) Math.round(panelRect.height);

        gg.clip(panelRect); // keep everything inside the panel's own bounds

        gg.setColor(alpha(PANEL_BG, PanelLayout.alpha(backgroundOpacity)));
        gg.fillRoundRect(x, y, w, h, 8, 8);
        gg.setColor(PANEL_BORDER);
        gg.drawRoundRect(x, y, w, h, 8, 8);
        gg.setColor(alpha(accent, 170));
        gg.fillRect(x + 1, y + 1, 3, h - 2); // accent stripe

        if (state.hidden) {
          gg.setFont(boldFont); gg.setColor(accent);
          // Vertically centres the pill text on its ascent.
          gg.drawString(pillText, x + 12, y + (h + asc) / 2 - 1);
          return;
        }

        // header title
        if (titleRect != null) {
          gg.setFont(boldFont); gg.setColor(accent);
          gg.drawString(clip(gg, boldFont, headerTitle, (int) titleRect.width), (int) titleRect.x, (int) (titleRect.y + (titleRect.height + asc) / 2.0 - 1));
        }
        // header buttons (Simple/Lines/Zones/Fold/x)
        for (Btn b : buttons) drawChip(gg, b, false);
        // divider under header
        gg.setColor(alpha(PANEL_BORDER, 160));
        gg.drawLine(x + 6, y + headerH - 1, x + w - 6, y + headerH - 1);
        // tabs row
        for (Btn t : tabs) drawChip(gg, t, true);

        // body
        for (Item it : items) {
          if (it.rect == null) continue;
          if (it.family != null) drawFamilyHeader(gg, it);
          else drawRow(gg, it, x, w);
        }
      } catch (Throwable ignore) {
        // defensive
      } finally { gg.dispose(); }
    }

    private void drawChip(Graphics2D g, Btn b, boolean tabStyle) {
      if (b.rect == null) return;
      final int bx = (int) Math.round(b.rect.x), by = (int) Math.round(b.rect.y), bw = (int) Math.round(b.rect.width), bh = (int) Math.round(b.rect.height);
      g.setColor(b.active ? alpha(accent, tabStyle ? 60 : 48) : alpha(NEUTRAL, 16));
      g.fillRoundRect(bx, by, bw, bh, 6, 6);
      g.setColor(b.active ? alpha(accent, 190) : alpha(PANEL_BORDER, 200));
      g.drawRoundRect(bx, by, bw, bh, 6, 6);
      g.setFont(font);
      g.setColor(b.active ? accent : DIM);
      final int tw = textWidth(g, font, b.label);
      // Centred in the chip, but at least 3 px in from its left edge when the label is wider than
      // the chip.
      g.drawString(b.label, bx + Math.max(3, (bw - tw) / 2), by + (bh + asc) / 2 - 1);
    }

    private void drawFamilyHeader(Graphics2D g, Item it) {
      final int x = (int) Math.round(it.rect.x);
      int textY = (int) Math.round(it.rect.y + (lineH + asc) / 2.0) - 2;
      final int textX = x + PAD;
      g.setColor(alpha(NEUTRAL, 12));
      g.fillRect((int) it.rect.x + 4, (int) it.rect.y, (int) it.rect.width - 8, lineH - 1);
      g.setFont(boldFont); g.setColor(NEUTRAL);
      for (String frag : it.fragments) {
        g.drawString(clip(g, boldFont, frag, (int) it.rect.width - PAD * 2), textX, textY);
        textY += lineH;
      }
    }

    private void drawRow(Graphics2D g, Item it, int panelX, int panelW) {
      final Row r = it.row;
      final Font f = r.style == Row.STYLE_SECTION ? boldFont : font;
      g.setFont(f);
      final Color c = r.color != null ? r.color
          : (r.style == Row.STYLE_DIM ? DIM : NEUTRAL);
      g.setColor(c);
      final int tx = panelX + PAD + 4;
      int ty = (int) Math.round(it.rect.y + (lineH + asc) / 2.0) - 2;
      int firstFragTextY = ty;
      // Same width formula as wrapW in layout(), so each fragment that was wrapped there fits here
      // without clipping.
      final int textMaxW = panelW - PAD * 2 - BTN_GAP - (r.bar >= 0 ? BAR_W + 8 : 0);
      for (String frag : it.fragments) {
        g.drawString(clip(g, f, frag, textMaxW), tx, ty);
        ty += lineH;
      }
      if (r.bar >= 0) {
        // The bar lines up with the first text line, even when the row wraps to several lines.
        final int bxR = panelX + panelW - PAD - BAR_W, byT = firstFragTextY - g.getFontMetrics(f).getAscent() + 3, bh = 7;
        g.setColor(alpha(NEUTRAL, 45)); g.fillRect(bxR, byT, BAR_W, bh);
        // The percentage is clamped to 0..100. For example, 37 gives round(54 × 0.37) = 20 px of
        // fill.
        final int fw = (int) Math.round(BAR_W * Math.max(0, Math.min(100, r.bar)) / 100.0);
        g.setColor(alpha(c, 220)); g.fillRect(bxR, byT, fw, bh);
      }
    }

    private static String clip(Graphics2D g, Font f, String s, int maxW) {
      // Widths of 8 px or less give an empty string instead of a lone ellipsis.
      if (s == null || s.isEmpty() || maxW <= 8) return "";
      if (textWidth(g, f, s) <= maxW) return s;
      String t = s;
      while (t.length() > 1 && textWidth(g, f, t + "\u2026") > maxW) t = t.substring(0, t.length() - 1);
      return t + "\u2026";
    }
  }
}
