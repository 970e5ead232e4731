// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

/** A whole number between min and max, in steps. */
public class IntegerDescriptor extends SettingDescriptor {
  public IntegerDescriptor(String name, String label, int defaultValue, int min, int max, int step) {
    super(name, label, defaultValue);
  }
}
