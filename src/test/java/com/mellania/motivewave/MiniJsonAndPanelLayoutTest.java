/*
 * Tests MiniJson parsing (key order, numbers as doubles, escapes, rejection of malformed text),
 * its lenient accessors, what GexSnapshot.from requires before it returns a snapshot, and
 * PanelLayout's wrapping, sizing and opacity rules.
 */
package com.mellania.motivewave;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class MiniJsonAndPanelLayoutTest {

  @Test
  void parsesObjectsInOrderArraysNumbersAndLiterals() {
    Map<String, Object> m = MiniJson.asMap(MiniJson.parse(
        " {\"b\": [1, -2.5e3, true, false, null], \"a\": \"x\\\"\\u00e9\\n\", \"c\": {}} "));
    // Object keys keep their document order.
    assertEquals(List.of("b", "a", "c"), List.copyOf(m.keySet()));
    // Every number comes back as a Double, so -2.5e3 is -2500.0.
    assertEquals(Arrays.asList(1.0, -2500.0, true, false, null), m.get("b"));
    assertEquals("x\"é\n", m.get("a"));
    // Covers a truncated object, a trailing comma, a missing colon, a partial literal, trailing
    // text and empty input.
    for (String bad : new String[]{"{\"a\":1", "[1,]", "{\"a\" 1}", "tru", "{} x", ""})
      assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
  }

  @Test
  void accessorsAreLenient() {
    Map<String, Object> m = MiniJson.asMap(MiniJson.parse(
        "{\"a\": null, \"b\": 2, \"n\": {\"k\": {\"v\": \"7.5\"}}, \"lv\": {\"price\": 10}, \"s\": \" t \"}"));
    // pick skips the null "a" and returns "b"; on anything but a map it returns null.
    assertEquals(2.0, MiniJson.pick(m, "a", "b"));
    assertNull(MiniJson.pick(List.of(1), "a"));
    assertEquals("7.5", MiniJson.path(m, "n", "k", "v"));
    // path gives null as soon as a step is missing.
    assertNull(MiniJson.path(m, "n", "x", "v"));
    assertTrue(MiniJson.asMap("x").isEmpty() && MiniJson.asList(m).isEmpty());
    // num trims strings and rejects NaN and non-numbers with null.
    assertEquals(7.5, MiniJson.num(" 7.5 "));
    assertNull(MiniJson.num("NaN"));
    assertNull(MiniJson.num("abc"));
    assertEquals("t", MiniJson.str(m.get("s")));
    assertEquals("", MiniJson.str(null));
    // bool accepts "yes" in any case, non-zero numbers, "1" and true.
    assertTrue(MiniJson.bool("YES") && MiniJson.bool(1.0) && MiniJson.bool("1") && MiniJson.bool(true));
    assertFalse(MiniJson.bool(0.0) || MiniJson.bool("no") || MiniJson.bool(null));
    // levelValue reads a price from an object or takes a bare number; an object without a
    // recognised key gives null.
    assertEquals(10.0, MiniJson.levelValue(m.get("lv")));
    assertEquals(2.0, MiniJson.levelValue(m.get("b")));
    assertNull(MiniJson.levelValue(MiniJson.parse("{\"label\": 3}")));
  }

  @Test
  void snapshotNeedsOkConnectedAndADisplayBlock() {
    // ok and connected must both be true, and a display block must be present.
    assertNull(GexSnapshot.from(MiniJson.asMap(MiniJson.parse("{\"ok\": true, \"connected\": false, \"display_levels\": {}}"))));
    assertNull(GexSnapshot.from(MiniJson.asMap(MiniJson.parse("{\"ok\": true, \"connected\": true, \"data\": 1}"))));
    // Truthy strings and numbers count for ok and connected, a "snapshot" block serves as the
    // display block, and spot and call wall may be a {value} object or a numeric string.
    GexSnapshot s = GexSnapshot.from(MiniJson.asMap(MiniJson.parse(
        "{\"ok\": 1, \"connected\": \"yes\", \"snapshot\": {\"spot\": {\"value\": 100}, \"call_wall\": \"101\"}}")));
    assertEquals(100.0, s.spot);
    assertEquals(101.0, s.callWall);
    assertNull(s.mapText, "no account map, no 'Your map' line");
  }

  @Test
  void wrapsWordsBreaksLongWordsAndAlwaysReturnsAFragment() {
    // One unit per character.
    assertEquals(List.of("  indented fits"), PanelLayout.wrap("  indented fits", 20, String::length));
    // "aaa bbb" measures 7, within 8; adding " ccc" makes 11, so "ccc" starts a new line.
    assertEquals(List.of("aaa bbb", "ccc"), PanelLayout.wrap("aaa bbb ccc", 8, String::length));
    // The 14-letter word is cut at the longest prefix within 6 ("cdefgh", then "ijklmn"), and the
    // rest, "op", fits.
    assertEquals(List.of("ab", "cdefgh", "ijklmn", "op"), PanelLayout.wrap("ab cdefghijklmnop", 6, String::length));
    assertEquals(List.of(""), PanelLayout.wrap("", 5, String::length));
    // A single character is never split, even at width 0.
    assertEquals(List.of("x"), PanelLayout.wrap("x", 0, String::length));
  }

  @Test
  void widthHeightAndOpacityRules() {
    assertEquals(300, PanelLayout.width(300, 500, 1000));
    assertEquals(500, PanelLayout.width(0, 500, 1000));
    // The requested 900 and the natural 500 both yield to the maximum of 400.
    assertEquals(400, PanelLayout.width(900, 500, 400));
    assertEquals(200, PanelLayout.height(200, 700));
    assertEquals(700, PanelLayout.height(0, 700));
    assertEquals(700, PanelLayout.height(900, 700));
    assertEquals(0, PanelLayout.alpha(-5));
    // 84 × 255 / 100 = 214.2, rounded to 214; 140 is clamped to 100 and so gives 255.
    assertEquals(214, PanelLayout.alpha(84));
    assertEquals(255, PanelLayout.alpha(140));
  }
}
