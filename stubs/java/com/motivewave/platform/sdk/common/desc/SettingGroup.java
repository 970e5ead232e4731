// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A titled group of setting rows. */
public class SettingGroup {
  private final List<SettingDescriptor> rows = new ArrayList<>();
  SettingGroup(String label) {}
  public void addRow(SettingDescriptor... row) { rows.addAll(Arrays.asList(row)); }
  public List<SettingDescriptor> getRows() { return rows; }
}
