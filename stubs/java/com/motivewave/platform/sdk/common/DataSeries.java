// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

/** The chart's bars, oldest first; times are epoch milliseconds. */
public interface DataSeries {
  int size();
  double getClose(int index);
  long getStartTime(int index);
  long getEndTime(int index);
}
