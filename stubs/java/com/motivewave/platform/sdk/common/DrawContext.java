// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

import java.awt.Rectangle;

/** The price pane that figures draw on. */
public interface DrawContext {
  /** The pane's bounds in pixels. */
  Rectangle getBounds();
  /** The pixel row of a price. */
  int translateValue(double value);
}
