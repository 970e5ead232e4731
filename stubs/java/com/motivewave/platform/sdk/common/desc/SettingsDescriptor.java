// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** The study's settings dialog: tabs of groups of rows, plus settings no dialog shows. */
public class SettingsDescriptor {
  private final List<SettingTab> tabs = new ArrayList<>();
  private final List<SettingDescriptor> invisible = new ArrayList<>();

  public SettingTab addTab(String name) {
    SettingTab t = new SettingTab(name);
    tabs.add(t);
    return t;
  }
  public void addInvisibleSetting(SettingDescriptor d) { invisible.add(d); }
  public List<SettingTab> getTabs() { return tabs; }

  /** Host side: the descriptor of a key, shown or invisible, or null. */
  public SettingDescriptor find(String key) {
    List<SettingDescriptor> all = new ArrayList<>(invisible);
    for (SettingTab t : tabs) for (SettingGroup g : t.getGroups()) all.addAll(g.getRows());
    for (SettingDescriptor d : all) if (d.getName().equals(key)) return d;
    return null;
  }
}
