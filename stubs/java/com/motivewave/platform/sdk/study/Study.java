// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses, plus the few
// host-side calls (settings descriptor, figures, redraw count) that the chart stand-in needs.
package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.draw.ResizePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/** Base class of a study: the host creates it, calls it and paints its figures. */
public abstract class Study {
  private final Settings settings = new Settings();
  private final List<Figure> figures = new ArrayList<>();
  private final Object redrawLock = new Object();
  private int redraws;
  private SettingsDescriptor settingsDescriptor;

  public void initialize(Defaults defaults) {}
  public void onLoad(Defaults defaults) {}
  public void calculateValues(DataContext ctx) {}
  public void onSettingsUpdated(DataContext ctx) {}
  public void onRemoved() {}
  public void destroy() {}
  /** @return true to let the chart handle the click as well */
  public boolean onClick(Point loc, int flags) { return true; }
  public boolean onDoubleClick(Point loc, int flags) { return true; }
  public void onBeginResize(ResizePoint rp, DrawContext ctx) {}
  public void onResize(ResizePoint rp, DrawContext ctx) {}
  public void onEndResize(ResizePoint rp, DrawContext ctx) {}
  public void onFiguresLaidOut(DrawContext ctx) {}

  public Settings getSettings() { return settings; }
  public void setSettingsDescriptor(SettingsDescriptor sd) { settingsDescriptor = sd; }
  public SettingsDescriptor getSettingsDescriptor() { return settingsDescriptor; }
  public void setRuntimeDescriptor(RuntimeDescriptor rd) {}

  public void clearFigures() { synchronized (figures) { figures.clear(); } }
  public void addFigure(Figure f) { synchronized (figures) { figures.add(f); } }
  /** Host side: a copy of the figures to lay out and paint. */
  public List<Figure> getFigures() { synchronized (figures) { return new ArrayList<>(figures); } }

  /** Tells the host to paint again. */
  public void notifyRedraw() {
    synchronized (redrawLock) { redraws++; redrawLock.notifyAll(); }
  }
  /** Host side: how many times notifyRedraw was called. */
  public int redrawCount() { synchronized (redrawLock) { return redraws; } }
  /** Host side: waits, at most timeoutMs, until notifyRedraw was called more than {@code seen} times. */
  public boolean awaitRedraw(int seen, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (redrawLock) {
      while (redraws <= seen) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) return false;
        redrawLock.wait(left);
      }
      return true;
    }
  }
}
