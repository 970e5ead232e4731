// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.NVP;

import java.util.List;

/** One value out of a list of named choices. */
public class DiscreteDescriptor extends SettingDescriptor {
  public DiscreteDescriptor(String name, String label, String defaultValue, List<NVP> options) {
    super(name, label, defaultValue);
  }
}
