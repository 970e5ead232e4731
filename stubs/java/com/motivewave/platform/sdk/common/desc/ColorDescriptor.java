// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common.desc;

import java.awt.Color;

public class ColorDescriptor extends SettingDescriptor {
  public ColorDescriptor(String name, String label, Color defaultValue) { super(name, label, defaultValue); }
}
