// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

/** The chart a study runs on: its instrument and its bars. */
public interface DataContext {
  Instrument getInstrument();
  DataSeries getDataSeries();
}
