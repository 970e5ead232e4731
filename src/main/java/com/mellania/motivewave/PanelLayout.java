package com.mellania.motivewave;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Sizing and text wrapping rules of the status panel. */
final class PanelLayout {
  private PanelLayout() {}

  static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

  /** "Width px (0 = autofit)": a requested width above 0 wins, else the natural width; never past max. */
  static int width(int requested, int natural, int max) {
    return Math.min(requested > 0 ? requested : natural, max);
  }

  /** "Maximum height px (0 = chart)": a requested height above 0 wins, else max; never past max. */
  static int height(int requested, int max) {
    return requested > 0 ? Math.min(requested, max) : max;
  }

  /** Background opacity 0-100 % as an alpha 0-255. */
  static int alpha(int opacityPercent) {
    return (int) Math.round(clamp(opacityPercent, 0, 100) * 255 / 100.0);
  }

  /**
   * Word-wraps text to the width that measure gives; a word too wide on its own is broken.
   * Returns at least one fragment.
   */
  static List<String> wrap(String text, int width, ToIntFunction<String> measure) {
    List<String> out = new ArrayList<String>();
    String t = text == null ? "" : text;
    if (measure.applyAsInt(t) <= width) { out.add(t); return out; }
    String line = "";
    for (String word : t.split(" ", -1)) {
      // Runs of spaces are kept inside a line, but a wrapped line does not start with one.
      if (line.isEmpty() && word.isEmpty() && !out.isEmpty()) continue;
      String candidate = line.isEmpty() ? word : line + " " + word;
      if (measure.applyAsInt(candidate) <= width) { line = candidate; continue; }
      if (!line.isEmpty()) out.add(line);
      line = word;
      while (line.length() > 1 && measure.applyAsInt(line) > width) {
        int cut = line.length() - 1;
        while (cut > 1 && measure.applyAsInt(line.substring(0, cut)) > width) cut--;
        out.add(line.substring(0, cut));
        line = line.substring(cut);
      }
    }
    if (!line.isEmpty() || out.isEmpty()) out.add(line);
    return out;
  }
}
