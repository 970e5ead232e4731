// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.draw;

import com.motivewave.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Something a study paints on the chart: the host lays it out, then draws it. */
public abstract class Figure {
  private Rectangle2D bounds;

  public void layout(DrawContext ctx) {}
  public void draw(Graphics2D g, DrawContext ctx) {}
  /** The area the figure covers, or null. */
  public void setBounds(Rectangle2D bounds) { this.bounds = bounds; }
}
