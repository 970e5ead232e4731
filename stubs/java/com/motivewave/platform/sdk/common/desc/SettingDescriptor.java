// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

/** One setting: its key, its label and its default value. */
public abstract class SettingDescriptor {
  private final String name;
  protected SettingDescriptor(String name, String label, Object defaultValue) { this.name = name; }
  public String getName() { return name; }
}
