// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

public class StringDescriptor extends SettingDescriptor {
  public StringDescriptor(String name, String label, String defaultValue) { super(name, label, defaultValue); }
}
