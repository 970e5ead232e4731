// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** One tab of the settings dialog. */
public class SettingTab {
  private final String name;
  private final List<SettingGroup> groups = new ArrayList<>();
  SettingTab(String name) { this.name = name; }
  public SettingGroup addGroup(String label) {
    SettingGroup g = new SettingGroup(label);
    groups.add(g);
    return g;
  }
  public String getName() { return name; }
  public List<SettingGroup> getGroups() { return groups; }
}
