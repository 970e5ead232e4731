// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

/** A name (shown) and value (stored) pair of a discrete setting. */
public class NVP {
  public NVP(String name, String value) {}
}
