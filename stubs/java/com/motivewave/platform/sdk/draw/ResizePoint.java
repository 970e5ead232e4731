// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.draw;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Enums;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * A grip the user drags; the host moves its location and calls the study's onBeginResize,
 * onResize and onEndResize. In this stand-in the location is in pane pixels.
 */
public class ResizePoint extends Figure {
  private static final int R = 5;
  private Point2D location = new Point2D.Double();
  private Color fill = Color.WHITE, outline = Color.GRAY;

  public ResizePoint(Enums.ResizeType type, boolean fixed) {}

  public void setSnapToLocation(boolean snap) {}
  public void setFillColor(Color c) { fill = c; }
  public void setOutlineColor(Color c) { outline = c; }
  public Point2D getGraphLocation() { return (Point2D) location.clone(); }
  public void setGraphLocation(Point2D p) { location = (Point2D) p.clone(); }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    int x = (int) Math.round(location.getX()), y = (int) Math.round(location.getY());
    g.setColor(fill);
    g.fillOval(x - R, y - R, 2 * R, 2 * R);
    g.setColor(outline);
    g.drawOval(x - R, y - R, 2 * R, 2 * R);
  }
}
