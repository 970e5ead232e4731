// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

public final class Enums {
  private Enums() {}
  /** The directions a resize point may be dragged in. */
  public enum ResizeType { ALL, HORIZONTAL, VERTICAL }
}
