// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

public class BooleanDescriptor extends SettingDescriptor {
  public BooleanDescriptor(String name, String label, Boolean defaultValue) { super(name, label, defaultValue); }
}
