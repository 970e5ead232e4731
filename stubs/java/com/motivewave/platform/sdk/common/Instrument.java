// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

/** The charted instrument. */
public interface Instrument {
  String getSymbol();
  float getTickSize();
}
