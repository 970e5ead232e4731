// The start: plays MotiveWave's part for one run of the study on the chart stand-in, and writes
// what the chart shows as PNG files.
package standin;

import com.mellania.motivewave.MellaNiaStudy;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.draw.ResizePoint;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Arguments, all key=value: bars=CSV symbol=ESZ6 tick=0.25 out=PNG, click=x,y (repeatable),
 * drag=dx,dy (moves the panel grip), and any study setting by its key (gexAccessKey=...).
 */
public final class Example {
  public static void main(String[] args) throws Exception {
    String bars = "stubs/es-5min.csv", symbol = "ESZ6", tick = "0.25", out = "target/example.png", drag = null;
    List<String> clicks = new ArrayList<>(), settings = new ArrayList<>();
    for (String a : args) {
      String k = a.substring(0, Math.max(0, a.indexOf('='))), v = a.substring(a.indexOf('=') + 1);
      switch (k) {
        case "bars": bars = v; break;
        case "symbol": symbol = v; break;
        case "tick": tick = v; break;
        case "out": out = v; break;
        case "click": clicks.add(v); break;
        case "drag": drag = v; break;
        default: settings.add(a);
      }
    }
    Chart chart = new Chart(Path.of(bars), symbol, Float.parseFloat(tick), 1280, 720);
    MellaNiaStudy study = new MellaNiaStudy();
    Defaults defaults = new Defaults();
    study.initialize(defaults);
    study.onLoad(defaults);
    for (String s : settings) apply(study, s);

    int seen = study.redrawCount();
    study.calculateValues(chart);
    System.out.println(study.awaitRedraw(seen, 15_000) ? "data callback received" : "no data callback within 15 s");
    int step = 0;
    write(chart, study, out, step++, "loaded");
    for (String c : clicks) {
      String[] xy = c.split(",");
      boolean passedOn = study.onClick(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())), 0);
      write(chart, study, out, step++, "click " + c + (passedOn ? " (not on a panel control)" : " (panel control)"));
    }
    if (drag != null) {
      String[] d = drag.split(",");
      ResizePoint grip = null;
      for (Figure f : study.getFigures()) if (f instanceof ResizePoint) grip = (ResizePoint) f;
      if (grip == null) System.out.println("drag: no grip on the chart");
      else {
        study.onBeginResize(grip, chart);
        Point2D at = grip.getGraphLocation();
        grip.setGraphLocation(new Point2D.Double(at.getX() + Double.parseDouble(d[0].trim()),
            at.getY() + Double.parseDouble(d[1].trim())));
        study.onResize(grip, chart);
        write(chart, study, out, step++, "dragging the grip by " + drag);
        study.onEndResize(grip, chart);
        write(chart, study, out, step++, "drag ended; panel state " + study.getSettings().getString("gexPanelState", ""));
      }
    }
    study.onRemoved();
    System.exit(0);
  }

  /** Stores a key=value setting typed as its descriptor declares. */
  private static void apply(MellaNiaStudy study, String kv) {
    String key = kv.substring(0, Math.max(0, kv.indexOf('='))), v = kv.substring(kv.indexOf('=') + 1);
    SettingDescriptor d = study.getSettingsDescriptor().find(key);
    Settings s = study.getSettings();
    if (d == null) throw new IllegalArgumentException("not a setting of the study: " + kv);
    if (d instanceof BooleanDescriptor) s.setBoolean(key, Boolean.parseBoolean(v));
    else if (d instanceof IntegerDescriptor) s.setInteger(key, Integer.parseInt(v.trim()));
    else if (d instanceof ColorDescriptor) s.setColor(key, Color.decode(v.trim()));
    else s.setString(key, v);
  }

  private static void write(Chart chart, MellaNiaStudy study, String out, int step, String what) throws Exception {
    File f = new File(step == 0 ? out : out.replaceFirst("(\\.png)?$", "-" + step + ".png"));
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    ImageIO.write(chart.paint(study), "png", f);
    System.out.println("wrote " + f + "  (" + what + ")");
  }
}
