// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A study's stored setting values, by key. The host sets them from the settings dialog. */
public class Settings {
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public String getString(String key, String def) { return typed(key, String.class, def); }
  public Boolean getBoolean(String key, Boolean def) { return typed(key, Boolean.class, def); }
  public Integer getInteger(String key, Integer def) { return typed(key, Integer.class, def); }
  public Color getColor(String key, Color def) { return typed(key, Color.class, def); }
  public void setString(String key, String value) { put(key, value); }
  public void setBoolean(String key, Boolean value) { put(key, value); }
  public void setInteger(String key, Integer value) { put(key, value); }
  public void setColor(String key, Color value) { put(key, value); }

  private <T> T typed(String key, Class<T> type, T def) {
    Object v = values.get(key);
    return type.isInstance(v) ? type.cast(v) : def;
  }

  private void put(String key, Object value) {
    if (value == null) values.remove(key); else values.put(key, value);
  }
}
