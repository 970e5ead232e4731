/*
 * Builds a MotiveWave chart overlay that draws dealer-positioning levels fetched through a shared
 * data service, and lists them in an interactive on-chart panel. Every entry point (bar
 * calculation, settings change, data arrival, panel click or panel drag) ends in rebuild. Rebuild
 * re-reads the settings, subscribes to the data service, assembles panel rows, draws lines, bands
 * and heat fills through drawLevels, then adds the panel figure. The helpers line, band and heat
 * read the shared fields levelFamily, levelSink and panelState to decide whether a level becomes a
 * panel row, a chart figure, both or neither. Panel actions change panelState, store it encoded in
 * an invisible setting and render again. A scale guard withholds all drawing when the payload spot
 * and the chart price disagree.
 */
package com.mellania.motivewave;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.NVP;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.DiscreteDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.common.desc.StringDescriptor;
import com.motivewave.platform.sdk.draw.ResizePoint;
import com.motivewave.platform.sdk.study.RuntimeDescriptor;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

/**
 * GEX Levels study for MotiveWave: draws the dealer-positioning levels served by the GEX Levels API
 * (walls, gamma flip, zones, session references and optional heatmaps) plus an on-chart status panel.
 * Descriptive market structure only — never advice.
 */
@StudyHeader(namespace = "com.mellania", id = "GEX_LEVELS", name = "GEX Levels", label = "GEX", desc = "GEX Levels — dealer positioning levels (call/put wall, gamma flip, vol trigger, focus, zones), strike view, regime quadrant and fear score, served by the GEX Levels API. Descriptive market structure only — not investment advice.", menu = "GEX Levels", overlay = true, signals = false, requiresBarUpdates = false)
public class MellaNiaStudy extends Study {
  // --- settings keys ---
  static final String ACCESS_KEY = "gexAccessKey";
  static final String API_BASE_URL = "gexApiBaseUrl";
  static final String SYMBOL_OVERRIDE = "gexSymbolOverride";
  static final String LOCKED_AT_OPEN = "gexLockedAtOpen";
  static final String REFRESH_SECONDS = "gexRefreshSeconds";
  static final String REQUEST_EXTENDED = "gexRequestExtended";
  static final String GEX_BASIS = "gexBasis";
  static final String ES_OPTIONS_SOURCE = "gexEsOptionsSource";
  static final String WORKFLOW_PRESET = "gexWorkflowPreset";
  static final String RESEARCH_DAY = "gexResearchDay";
  static final String RESEARCH_REQUEST = "gexResearchRequest";
  static final String SHOW_POSITIONING = "gexShowPositioning";
  static final String SHOW_EXPIRY = "gexShowExpiryLens";
  static final String SHOW_INSPECTOR = "gexShowInspector";
  static final String EXPIRY_LENS = "gexExpiryLens";
  static final String INSPECTOR_STRIKE = "gexInspectorStrike";
  static final String STRUCTURAL_ALERTS = "gexStructuralAlerts";
  static final String ALERT_COOLDOWN = "gexStructuralCooldown";
  static final String SHOW_CORE = "gexShowCore";
  static final String SHOW_VOL_TRIGGER = "gexShowVolTrigger";
  static final String SHOW_MAX_PAIN = "gexShowMaxPain";
  static final String SHOW_ZERO_DEX = "gexShowZeroDex";
  static final String SHOW_OI_WALLS = "gexShowOiWalls";
  static final String SHOW_FOCUS = "gexShowFocus";
  static final String SHOW_ZONES = "gexShowZones";
  static final String SHOW_DVZ = "gexShowDvz";
  static final String SHOW_UNSTABLE_BAND = "gexShowUnstableBand";
  static final String SHOW_NDX = "gexShowNdx";
  static final String SHOW_VANNA = "gexShowVanna";
  static final String SHOW_CHARM = "gexShowCharm";
  static final String SHOW_VEGA = "gexShowVega";
  static final String SHOW_IV_WALLS = "gexShowIvWalls";
  static final String HEAT_OPACITY = "gexHeatOpacity";
  static final String HEAT_MIN = "gexHeatMinStrength";
  static final String SHOW_HYBRID = "gexShowHybrid";
  static final String WALL_EXTENDERS = "gexWallExtenders";
  static final String SHOW_SESSION_REFS = "gexShowSessionRefs";
  static final String SHADE_OR = "gexShadeOr";
  static final String SHOW_OVERNIGHT = "gexShowOvernight";
  static final String SHOW_VWAP = "gexShowVwap";
  static final String SHOW_ICT = "gexShowIct";
  static final String SHOW_IV_ZONE = "gexShowIvZone";
  static final String IV_HORIZON_MIN = "gexIvHorizonMin";
  static final String SHOW_REGIME_TINT = "gexShowRegimeTint";
  static final String SHOW_GEX_HEATMAP = "gexShowGexHeatmap";
  static final String SHOW_CHARM_MAP = "gexShowCharmMap";
  static final String SHOW_GEX_PROFILE = "gexShowGexProfile";
  static final String SHOW_DELTA_MAP = "gexShowDeltaMap";
  static final String SHOW_VANNA_MAP = "gexShowVannaMap";
  static final String SHOW_VEGA_MAP = "gexShowVegaMap";
  static final String SHOW_NET_DRIFT = "gexShowNetDrift";
  static final String SHOW_FORECAST = "gexShowForecast";
  static final String SHOW_FORECAST_BAND = "gexShowForecastBand";
  static final String SHOW_ZERO_GAMMA = "gexShowZeroGamma";
  static final String USE_MODEL_GF = "gexUseModelGammaFlip";
  static final String SHOW_HEDGE_ZONE = "gexShowHedgeZone";
  static final String SHOW_EM_DISTANCE = "gexShowEmDistance";
  static final String HIDE_FAR_POINTS = "gexHideFarPoints";
  static final String PIN_OFFSCREEN = "gexPinOffscreen";
  static final String SHOW_LABELS = "gexShowLabels";
  static final String AXIS_EXPOSURE = "gexAxisExposure";
  static final String LABELS_RIGHT = "gexLabelsRight";
  static final String SHOW_DISTANCE = "gexShowDistance";
  static final String LINE_WIDTH = "gexLineWidth";
  static final String FONT_SIZE = "gexFontSize";
  static final String COLOR_CALL = "gexColorCall";
  static final String COLOR_PUT = "gexColorPut";
  static final String COLOR_GAMMA = "gexColorGamma";
  static final String COLOR_FOCUS = "gexColorFocus";
  static final String SHOW_PANEL = "gexShowPanel";
  static final String PANEL_CORNER = "gexPanelCorner";
  static final String PANEL_OPACITY = "gexPanelOpacity";
  static final String PANEL_WIDTH = "gexPanelWidth";
  static final String PANEL_HEIGHT = "gexPanelHeight";
  static final String PANEL_WRAP = "gexPanelWrap";
  static final String CORE_EXPIRATIONS = "gexCoreExpirations";
  static final String CORE_EXPIRY_DATES = "gexCoreExpiryDates";
  static final String CORE_SPECIFIC_EXPIRY = "gexCoreSpecificExpiry";
  static final String SHOW_BASIS = "gexShowBasis";
  static final String SHOW_QUADRANT = "gexShowQuadrant";
  static final String SHOW_DEALER_FLOW = "gexShowDealerFlow";
  static final String SHOW_GREEKS = "gexShowGreeks";
  static final String SHOW_FEAR = "gexShowFear";
  static final String FEAR_EXTRAS = "gexFearExtras";
  static final String SHOW_STRIKES = "gexShowStrikes";
  static final String STRIKE_COUNT = "gexStrikeCount";
  static final String PANEL_STATE = "gexPanelState";

  /**
   * Used both as the descriptor default and as the fallback when rebuild reads the base URL back,
   * so an unset value resolves to the same address.
   */
  private static final String DEFAULT_API_URL = "https://api.example";

  // --- Research layer: on-demand, off by default ---
  private final IndicatorResearch research = new IndicatorResearch();
  /**
   * Config key joined with the research day. When it changes, the research layer is reset. The
   * research callback compares its captured identity against this field and drops results that
   * belong to an older identity.
   */
  private volatile String researchIdentity = "";
  /**
   * Last research request number acted on. Because it starts at 0, a saved positive request value
   * fires one request on the first rebuild of a new study instance. After that, only a different
   * positive value fires again.
   */
  private int researchRequestSeen;

  /**
   * Read by line() to append a P(touch) percentage. Null when the forecast setting is off, so no
   * level gets a touch figure.
   */
  private List<double[]> pTouchActive; // current render, set at the top of drawLevels
  private Double emActive;  // 1σ expected move when shown; null when off or absent
  /**
   * Distance in points beyond which line() skips drawing a level (its panel row is kept). 0
   * disables the filter.
   */
  private double farLimit;
  /**
   * Copied into each LevelLine; drawLevels refreshes it from the PIN_OFFSCREEN setting before any
   * line is drawn.
   */
  private boolean pinOffscreen = true;

  /**
   * Bounds an integer setting to its allowed range, e.g. clamp(25, 8, 20) = 20 and clamp(3, 8, 20)
   * = 8.
   */
  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  // --- Status panel ---
  private volatile GexFigures.PanelState panelState = new GexFigures.PanelState();
  /**
   * Panel built by the last rebuild, used for click hit-testing, folding and resize layout. It is
   * null while a rebuild runs and when the panel setting is off, so clicks then pass through to
   * the chart.
   */
  private volatile GexFigures.InfoPanel panelFigure;
  /**
   * Created once in onLoad and reused across rebuilds. The resize callbacks compare by identity
   * against it to ignore other resize points.
   */
  private ResizePoint panelHandle;
  // Graph bounds from the last layout; click hit-testing also tries coordinates offset by this inset.
  private volatile java.awt.Rectangle lastGraphBounds;
  // Set while a panel action re-renders, so that render does not force a data refresh.
  private volatile boolean applyingPanelState;
  // Family of the levels currently being drawn; recorded rows carry it.
  private String levelFamily = GexFigures.FAM_CORE;
  // When set, every rendered level is also recorded here as a panel row.
  private List<GexFigures.Row> levelSink;

  /**
   * Declares the settings dialog: tabs, groups and rows appear in this order. Rebuild and the
   * helpers read the keys back with the same default values, so a key never saved behaves like a
   * fresh study.
   */
  @Override
  public void initialize(Defaults defaults) {
    var sd = new SettingsDescriptor();
    setSettingsDescriptor(sd);

    var conn = sd.addTab("Connection");
    var w = conn.addGroup("GEX Levels account");
    w.addRow(new StringDescriptor(ACCESS_KEY, "Access key", ""));
    w.addRow(new StringDescriptor(API_BASE_URL, "API base URL", DEFAULT_API_URL));
    w.addRow(new StringDescriptor(SYMBOL_OVERRIDE, "Symbol override (blank = from chart)", ""));
    var d = conn.addGroup("Data");
    d.addRow(new BooleanDescriptor(LOCKED_AT_OPEN, "Locked at open (recommended)", true));
    // Integer rows take default, minimum, maximum and step. Here the default equals the minimum,
    // so refresh runs every 180 to 600 seconds in steps of 5.
    d.addRow(new IntegerDescriptor(REFRESH_SECONDS, "Refresh every (seconds)", 180, 180, 600, 5));
    d.addRow(new BooleanDescriptor(REQUEST_EXTENDED, "Request extended payload (breaks Locked at open)", false));
    // The second NVP value is the string stored in the setting and passed into the data-service
    // config. Rebuild falls back to "signed_flow" when it is unset.
    d.addRow(new DiscreteDescriptor(GEX_BASIS, "GEX basis", "signed_flow",
        java.util.Arrays.asList(
            new NVP("Signed-Flow (live)", "signed_flow"),
            new NVP("Settlement OI (prepared)", "settlement_oi"),
            new NVP("Estimated OI (calibrating ~2 weeks)", "estimated_oi"))));
    d.addRow(new DiscreteDescriptor(ES_OPTIONS_SOURCE, "ES options source", "SPY",
        java.util.Arrays.asList(new NVP("SPY", "SPY"), new NVP("SPX", "SPX"))));
    // Only "legacy" gives the Live/Cached/Locked status text and allows the model zero gamma to
    // stand in for the Gamma Flip. Any other mode shows "Captured delayed OI" plus the snapshot's
    // expiration note.
    d.addRow(new DiscreteDescriptor(CORE_EXPIRATIONS, "Core expirations", "legacy",
        java.util.Arrays.asList(new NVP("Legacy default", "legacy"),
            new NVP("Multi (all / CSV subset)", "multi"),
            new NVP("Specific date", "specific"),
            new NVP("0DTE only (New York)", "0dte"))));
    d.addRow(new StringDescriptor(CORE_EXPIRY_DATES,
        "Multi expiry dates CSV (blank = all available)", ""));
    d.addRow(new StringDescriptor(CORE_SPECIFIC_EXPIRY,
        "Specific expiry YYYY-MM-DD", ""));

    var researchTab = sd.addTab("Research");
    var research = researchTab.addGroup("On-demand research (existing GEX Levels session)");
    // Non-advanced presets act in two places. Positioning switches on the positioning research
    // lines, and Research switches on the expiry and inspector lines in rebuild. In addPanel,
    // Execution forces the levels tab and the others force the context tab.
    research.addRow(new DiscreteDescriptor(WORKFLOW_PRESET, "Workflow preset (Advanced keeps saved display)", "advanced",
        java.util.Arrays.asList(new NVP("Advanced", "advanced"), new NVP("Execution", "execution"),
            new NVP("Positioning", "positioning"), new NVP("Research", "research"))));
    research.addRow(new BooleanDescriptor(SHOW_POSITIONING, "Positioning capture changes", false));
    research.addRow(new BooleanDescriptor(SHOW_EXPIRY, "Expiry lens", false));
    research.addRow(new BooleanDescriptor(SHOW_INSPECTOR, "Level inspector", false));
    research.addRow(new StringDescriptor(RESEARCH_DAY, "Research day YYYY-MM-DD (blank = New York today)", ""));
    // Acts as a trigger, not a count. Raising it from 0 to 1 sends one GET. Saving 1 again does
    // nothing, and changing it to 2 sends another.
    research.addRow(new IntegerDescriptor(RESEARCH_REQUEST, "Research request (change positive value to GET once)",
        0, 0, Integer.MAX_VALUE, 1));
    research.addRow(new DiscreteDescriptor(EXPIRY_LENS, "Expiry selection", "0DTE",
        java.util.Arrays.asList(new NVP("0DTE", "0DTE"), new NVP("Week through Friday", "week"),
            new NVP("Next available third Friday", "monthly"), new NVP("Available expiries", "available"))));
    research.addRow(new StringDescriptor(INSPECTOR_STRIKE, "Inspector exact UNDERLYING strike", ""));
    research.addRow(new BooleanDescriptor(STRUCTURAL_ALERTS, "Structural alerts (live captures only)", false));
    // Cooldown ranges from 30 seconds to one day, in 30-second steps; it is passed straight to
    // research.observeLevels.
    research.addRow(new IntegerDescriptor(ALERT_COOLDOWN, "Structural alert cooldown seconds", 300, 30, 86400, 30));

    var tab = sd.addTab("Levels");
    var l = tab.addGroup("Which levels");
    l.addRow(new BooleanDescriptor(SHOW_CORE, "Call wall / Put wall / Gamma flip", true));
    l.addRow(new BooleanDescriptor(SHOW_VOL_TRIGGER, "Vol trigger", false));
    l.addRow(new BooleanDescriptor(SHOW_MAX_PAIN, "Max pain", false));
    l.addRow(new BooleanDescriptor(SHOW_ZERO_DEX, "Zero DEX", false));
    l.addRow(new BooleanDescriptor(SHOW_OI_WALLS, "OI walls", false));
    l.addRow(new BooleanDescriptor(SHOW_FOCUS, "Focus levels (1-3)", true));
    l.addRow(new BooleanDescriptor(SHOW_ZONES, "Zones (battle zone, clusters)", true));
    l.addRow(new BooleanDescriptor(SHOW_DVZ, "Daily Volatility Zones (expected-move bands)", true));
    l.addRow(new BooleanDescriptor(SHOW_UNSTABLE_BAND,
        "Shade unstable corridor (VT <-> Gamma flip)", true));
    l.addRow(new BooleanDescriptor(SHOW_NDX,
        "NDX companion levels (NQ charts)", true));
    l.addRow(new BooleanDescriptor(SHOW_VANNA, "Vanna walls + Vanna flip", false));
    l.addRow(new BooleanDescriptor(SHOW_CHARM, "Charm zones + Charm flip", false));
    l.addRow(new BooleanDescriptor(SHOW_VEGA, "Vega walls", false));
    l.addRow(new BooleanDescriptor(SHOW_IV_WALLS, "IV walls (OI-weighted IV concentration)", false));
    // Together with HEAT_MIN, this feeds heatAlpha: the maximum opacity is reached only by bands
    // whose strength magnitude is 1 or more.
    l.addRow(new IntegerDescriptor(HEAT_OPACITY,
        "Heatmap maximum opacity (%)", 20, 1, 60, 1));
    l.addRow(new IntegerDescriptor(HEAT_MIN,
        "Heatmap minimum strength (%)", 0, 0, 95, 1));
    l.addRow(new BooleanDescriptor(SHOW_HYBRID, "Hybrid observed walls", false));
    l.addRow(new BooleanDescriptor(SHOW_GEX_HEATMAP,
        "GEX heatmap over the chart", false));
    l.addRow(new BooleanDescriptor(SHOW_CHARM_MAP, "Charm map over the chart", false));
    l.addRow(new BooleanDescriptor(SHOW_GEX_PROFILE,
        "GEX profile on the right edge", false));
    l.addRow(new BooleanDescriptor(SHOW_DELTA_MAP, "Delta (DEX) map over the chart", false));
    l.addRow(new BooleanDescriptor(SHOW_VANNA_MAP, "Vanna map over the chart", false));
    l.addRow(new BooleanDescriptor(SHOW_VEGA_MAP, "Vega map over the chart", false));
    l.addRow(new BooleanDescriptor(SHOW_NET_DRIFT, "Net premium drift in panel", false));
    l.addRow(new BooleanDescriptor(SHOW_FORECAST,
        "Forecast: P(touch) + hedging (needs 'Request extended payload')", true));
    l.addRow(new BooleanDescriptor(SHOW_FORECAST_BAND,
        "Forecast band p16-p84 (needs 'Request extended payload')", false));
    l.addRow(new BooleanDescriptor(SHOW_HEDGE_ZONE,
        "Hedging pressure zone band (needs 'Request extended payload')", false));
    l.addRow(new BooleanDescriptor(SHOW_ZERO_GAMMA,
        "Zero Gamma (model) line + band (computed by GEX Levels, any GEX basis)", false));
    l.addRow(new BooleanDescriptor(USE_MODEL_GF,
        "Use model zero gamma as Gamma Flip (provider fallback)", false));
    // Number of extra strikes drawn beyond each wall, from 0 to 3. The selection rule is in
    // drawLevels.
    l.addRow(new IntegerDescriptor(WALL_EXTENDERS,
        "Wall extenders per side (0 = off)", 0, 0, 3, 1));
    l.addRow(new BooleanDescriptor(SHOW_SESSION_REFS,
        "Session refs (PDH/PDL, RTH open, opening range)", true));
    l.addRow(new BooleanDescriptor(SHADE_OR, "Shade the opening range", false));
    l.addRow(new BooleanDescriptor(SHOW_OVERNIGHT,
        "Overnight inventory (RTH close, ONH, ONL)", true));
    l.addRow(new BooleanDescriptor(SHOW_VWAP,
        "Session VWAP +/- sigma bands", true));
    l.addRow(new BooleanDescriptor(SHOW_ICT,
        "ICT session ranges (Asia/London/NY AM)", false));
    l.addRow(new BooleanDescriptor(SHOW_IV_ZONE,
        "Live IV expected-move band", false));
    l.addRow(new IntegerDescriptor(IV_HORIZON_MIN,
        "IV expected-move horizon (minutes)", 60, 15, 390, 15));
    l.addRow(new BooleanDescriptor(SHOW_REGIME_TINT,
        "Regime tint around the Gamma Flip (approx. +/-2% band)", false));
    // Compared against the absolute distance from the reference price in line(). Steps of 25
    // points; 0 keeps every level.
    l.addRow(new IntegerDescriptor(HIDE_FAR_POINTS,
        "Hide levels further than (points, 0 = off)", 0, 0, 20000, 25));

    var s = tab.addGroup("Style");
    s.addRow(new BooleanDescriptor(SHOW_LABELS, "Show labels", true));
    // Read in line(): 1 appends GEX only, 2 appends DEX only, 3 appends both to labels whose price
    // matches an exposure row exactly.
    s.addRow(new IntegerDescriptor(AXIS_EXPOSURE,
        "Price exposure: 0 off, 1 gamma, 2 delta, 3 both", 0, 0, 3, 1));
    s.addRow(new BooleanDescriptor(LABELS_RIGHT, "Labels on the right", true));
    s.addRow(new BooleanDescriptor(SHOW_DISTANCE,
        "Show distance to spot in labels", true));
    s.addRow(new BooleanDescriptor(SHOW_EM_DISTANCE,
        "Also show distance in expected moves (x EM)", false));
    s.addRow(new BooleanDescriptor(PIN_OFFSCREEN,
        "Pin off-screen levels to the chart edge", true));
    s.addRow(new IntegerDescriptor(LINE_WIDTH, "Line width", 1, 1, 5, 1));
    s.addRow(new IntegerDescriptor(FONT_SIZE, "Text size", 11, 8, 20, 1));
    s.addRow(new ColorDescriptor(COLOR_CALL, "Call side", GexFigures.CALL));
    s.addRow(new ColorDescriptor(COLOR_PUT, "Put side", GexFigures.PUT));
    s.addRow(new ColorDescriptor(COLOR_GAMMA, "Gamma", GexFigures.GAMMA));
    s.addRow(new ColorDescriptor(COLOR_FOCUS, "Focus", GexFigures.FOCUS));

    var pn = sd.addTab("Panel");
    var p = pn.addGroup("Status panel");
    p.addRow(new BooleanDescriptor(SHOW_PANEL, "Show panel", true));
    // Opacity, width and height are passed as raw settings to the panel figure, where 0 means
    // autofit width or the chart height.
    p.addRow(new IntegerDescriptor(PANEL_OPACITY, "Background opacity % (100 = solid)", 84, 0, 100, 1));
    p.addRow(new IntegerDescriptor(PANEL_WIDTH, "Width px (0 = autofit)", 0, 0, 1000, 1));
    p.addRow(new IntegerDescriptor(PANEL_HEIGHT, "Maximum height px (0 = chart)", 0, 0, 1600, 1));
    p.addRow(new BooleanDescriptor(PANEL_WRAP, "Wrap panel text to width", true));
    p.addRow(new DiscreteDescriptor(PANEL_CORNER, "Position", "TOP_RIGHT",
        java.util.Arrays.asList(
            new NVP("Top left", "TOP_LEFT"),
            new NVP("Top right", "TOP_RIGHT"),
            new NVP("Bottom left", "BOTTOM_LEFT"),
            new NVP("Bottom right", "BOTTOM_RIGHT"))));
    p.addRow(new BooleanDescriptor(SHOW_BASIS, "GEX source badge", true));
    p.addRow(new BooleanDescriptor(SHOW_QUADRANT, "Regime quadrant", true));
    p.addRow(new BooleanDescriptor(SHOW_DEALER_FLOW, "Dealer flow (regime, pin, charm)", true));
    p.addRow(new BooleanDescriptor(SHOW_GREEKS, "Greek exposure (net / tilt)", true));
    p.addRow(new BooleanDescriptor(SHOW_FEAR, "Fear score", true));
    p.addRow(new BooleanDescriptor(FEAR_EXTRAS, "Fetch VIX / realized vol (public data)", true));
    p.addRow(new BooleanDescriptor(SHOW_STRIKES, "Top strikes by |GEX|", true));
    p.addRow(new IntegerDescriptor(STRIKE_COUNT, "Strikes shown", 8, 3, 15, 1));

    // Panel drag/hide state (rides along with the workspace).
    sd.addInvisibleSetting(new StringDescriptor(PANEL_STATE, "", ""));

    setRuntimeDescriptor(new RuntimeDescriptor());
  }

  @Override
  public void onLoad(Defaults defaults) {
    // onLoad can run more than once, so the guard keeps one handle instance; resize callbacks
    // recognise the handle by reference.
    if (panelHandle == null) {
      panelHandle = new ResizePoint(Enums.ResizeType.ALL, false);
      panelHandle.setSnapToLocation(false);
      panelHandle.setFillColor(GexFigures.alpha(GexFigures.CALL, 150));
      panelHandle.setOutlineColor(GexFigures.PANEL_BORDER);
    }
  }

  @Override
  public void calculateValues(DataContext ctx) {
    // The context is stored first so data callbacks and panel actions, which receive none of their
    // own, can rebuild later. Any failure in rebuild is swallowed so the study keeps running.
    this.lastContext = ctx;
    try { rebuild(ctx); } catch (Throwable ignore) { }
  }

  @Override
  public void onSettingsUpdated(DataContext ctx) {
    this.lastContext = ctx;
    try {
      rebuild(ctx);
      // persistPanelState sets applyingPanelState around its own rebuild. While the flag is set,
      // no forced refresh is made, so panel toggles and drags do not refetch data.
      if (!applyingPanelState) GexDataService.get().forceRefresh(entry);   // settings changes force refresh
    } catch (Throwable ignore) { }
  }

  @Override
  public void onRemoved() {
    // Unsubscribing uses the same onData reference that rebuild passed to subscribe. destroy
    // delegates here, so both removal paths release the subscription.
    try { GexDataService.get().unsubscribe(entry, onData); } catch (Throwable ignore) { }
  }

  @Override public void destroy() { onRemoved(); }

  /**
   * Most recent context from calculateValues or onSettingsUpdated. It is null until one of those
   * runs, and onDataArrived does nothing before then.
   */
  private volatile DataContext lastContext;
  /**
   * Subscription returned by the last rebuild; its snapshot, status, label and message feed the
   * panel rows and the axis exposure lookup in line().
   */
  private volatile GexDataService.Entry entry;
  /**
   * Config key of the current subscription. Rebuild unsubscribes the previous entry only when a
   * new config produces a different key.
   */
  private volatile String entryKey = "";
  /**
   * One stable Runnable, so subscribe and unsubscribe receive the same object and removal can
   * match it.
   */
  private final Runnable onData = this::onDataArrived;

  /**
   * Called when data or a research result arrives. The rebuild and redraw are queued onto the
   * Swing event thread with invokeLater, using the last stored context.
   */
  private void onDataArrived() {
    DataContext ctx = lastContext;
    if (ctx == null) return;
    SwingUtilities.invokeLater(() -> {
      try { rebuild(ctx); notifyRedraw(); } catch (Throwable ignore) { }
    });
  }

  // ---------------------------------------------------------------- rebuild
  private synchronized void rebuild(DataContext ctx) {
    // Figures are cleared first so each rebuild draws from scratch. The method is synchronized
    // because it runs from MotiveWave callbacks, from the Swing queue via onDataArrived, and from
    // persistPanelState.
    clearFigures();
    panelFigure = null;

    Settings settings = getSettings();
    boolean wasDragging = panelState.dragging;
    // Panel state is decoded afresh from the stored setting on each rebuild. A panel action
    // therefore takes effect only once persistPanelState has written it back.
    panelState = GexFigures.PanelState.decode(settings.getString(PANEL_STATE, ""));
    panelState.dragging = wasDragging;   // reloading the saved state must not cancel a live drag

    String accessKey = settings.getString(ACCESS_KEY, "");
    String baseUrl = settings.getString(API_BASE_URL, DEFAULT_API_URL);
    String symbolOverride = settings.getString(SYMBOL_OVERRIDE, "");
    boolean locked = settings.getBoolean(LOCKED_AT_OPEN, true);
    boolean extended = settings.getBoolean(REQUEST_EXTENDED, false);
    String basis = settings.getString(GEX_BASIS, "signed_flow");
    int refresh = settings.getInteger(REFRESH_SECONDS, 180);
    boolean fear = settings.getBoolean(FEAR_EXTRAS, true);

    String chartSymbol = chartSymbol(ctx);
    // A non-blank override wins, trimmed and upper-cased. Otherwise the chart symbol is reduced to
    // its mapped root, e.g. "MNQZ5" becomes "NQ".
    String symbol = symbolOverride.trim().isEmpty() ? mapSymbol(chartSymbol) : symbolOverride.trim().toUpperCase();
    GexDataService.Config cfg = new GexDataService.Config(
        baseUrl, accessKey, symbol, locked, extended, basis,
        settings.getString(ES_OPTIONS_SOURCE, "SPY"), fear, refresh,
        settings.getString(CORE_EXPIRATIONS, "legacy"),
        settings.getString(CORE_EXPIRY_DATES, ""),
        settings.getString(CORE_SPECIFIC_EXPIRY, ""));

    GexDataService.Entry prev = entry;
    // The previous entry is released only when the config key changes. Subscribe is called on
    // every rebuild, and its returned entry replaces the field either way.
    if (prev != null && !cfg.key().equals(entryKey)) GexDataService.get().unsubscribe(prev, onData);
    entry = GexDataService.get().subscribe(cfg, onData);
    entryKey = cfg.key();
    String resDay = settings.getString(RESEARCH_DAY, "").trim();
    // A blank research day falls back to IndicatorResearch.day(), which is also folded into the
    // identity key.
    if (resDay.isEmpty()) resDay = IndicatorResearch.day();
    String day = resDay;
    String researchIdentity = cfg.key() + "|" + resDay;
    if (!researchIdentity.equals(this.researchIdentity)) { research.reset(researchIdentity); this.researchIdentity = researchIdentity; }
    int request = settings.getInteger(RESEARCH_REQUEST, 0);
    // Fires at most once per new positive value. The status text is set before the request, so the
    // panel shows progress until the callback rebuilds.
    if (request > 0 && request != researchRequestSeen) {
      researchRequestSeen = request;
      research.status = "Research request in progress.";
      // The callback captures the local identity and day. If settings moved to another symbol or
      // day meanwhile, the result is discarded. Otherwise the payload is accepted, or its message
      // becomes the status, and a rebuild is queued.
      GexDataService.get().requestResearch(cfg, day, result -> {
        if (!researchIdentity.equals(this.researchIdentity)) return;
        if (result.payload != null) research.accept(result.payload, cfg.symbol, cfg.esOptionsSource, day, researchIdentity);
        else research.status = result.message;
        onDataArrived();
      });
    }

    // The same font is shared by the panel and the level labels. The size is clamped to 8 to 20
    // even if a stored value lies outside the descriptor range.
    java.awt.Font f = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, clamp(settings.getInteger(FONT_SIZE, 11), 8, 20));
    // Panel rows are accumulated in display order: title, status, level rows added by drawLevels
    // through levelSink, then the tabbed sections, and the disclaimer last.
    List<GexFigures.Row> R = new ArrayList<>();
    R.add(GexFigures.Row.title("GEX LEVELS  ·  " + (symbol.isEmpty() ? "—" : symbol)));

    GexSnapshot snap = entry.snapshot;
    double spot = lastPrice(ctx);
    String status = entry.label == null ? "" : entry.label;
    // Status "live" is shown in the call color, "license" in the put color, and any other status
    // in the gamma color.
    java.awt.Color statusColor = ("live".equals(entry.status)) ? GexFigures.CALL
        : ("license".equals(entry.status)) ? GexFigures.PUT : GexFigures.GAMMA;
    long age = entry.ageSeconds();
    // A non-live status or a stale entry means what is drawn is cached, even when a snapshot exists.
    boolean cachedNow = snap != null && (!"live".equals(entry.status) || entry.isStale(refresh));
    // Without a snapshot the entry label is shown. Otherwise the text is chosen in order:
    // non-legacy expirations, session lock, cached, live. For example, a live, fresh, unlocked
    // legacy entry aged 45 s reads "Live  ·  45s ago". A negative age adds no suffix.
    String statusText = (snap == null ? status
        : !"legacy".equals(cfg.expiry.mode) ? "Captured delayed OI"
        : (entry.isSessionLocked() ? "Locked at open"
        : (cachedNow ? "Cached" : "Live")))
        + (age >= 0 ? "  ·  " + humanAge(age) : "");
    R.add(GexFigures.Row.of(statusText, statusColor));
    // Non-legacy expiration modes show which expirations the snapshot covers, right under the
    // status.
    if (snap != null && !"legacy".equals(cfg.expiry.mode))
      R.add(GexFigures.Row.dim(snap.expirationNote));
    // Shown alongside any other rows, so an empty key is explained even while a cached snapshot is
    // drawn.
    if (accessKey.trim().isEmpty()) R.add(GexFigures.Row.dim("Paste your access key in the study settings."));

    // No snapshot: only status, message, disclaimer and panel are shown. No level is drawn, and no
    // research or tabbed section is built.
    if (snap == null) {
      if (!entry.message.isEmpty()) R.add(GexFigures.Row.dim(entry.message));
      addDisclaimer(R);
      addPanel(R, f, symbol, statusText);
      return;
    }

    // The capture time is converted to New York time by etTime. An empty capture time leaves just
    // "Locked at open".
    if (snap.lockedMode)
      R.add(GexFigures.Row.dim("Locked at open" + (snap.lockedCapturedAt.isEmpty() ? "" : "  ·  captured " + etTime(snap.lockedCapturedAt))));
    else
      R.add(GexFigures.Row.dim(locked ? "Dynamic (locked requested, live payload served)" : "Dynamic (live)"));
    if (!snap.conversionNote.isEmpty()) {
      // The ratio is appended with four decimals, e.g. 0.5 becomes "  ×0.5000". A null ratio
      // appends nothing.
      String ratio = snap.conversionRatio == null ? "" : String.format(Locale.US, "  ×%.4f", snap.conversionRatio);
      R.add(GexFigures.Row.dim(snap.conversionNote + ratio));
    }
    // The service message is repeated here only when the entry is not live, since the live case
    // already carries its state in the status line.
    if (!"live".equals(entry.status) && !entry.message.isEmpty()) R.add(GexFigures.Row.dim(entry.message));
    addBasisRow(R, snap);

    // Scale guard: rather no lines than lines from a foreign price scale. In locked mode the payload spot
    // is compared to the chart close at capture time; without such a bar it falls back to the current
    // price with a looser tolerance. A mismatch blocks drawing and only the panel explains.
    if (snap.spot != null && spot > 0) {
      // Outside locked mode the current chart price is the reference and is trusted. In locked
      // mode the reference is the close of the bar nearest the capture time when one is found;
      // otherwise the current price stays, and comparePriceOk stays false.
      double comparePrice = spot;
      boolean comparePriceOk = !snap.lockedMode;
      if (snap.lockedMode) {
        double openPx = priceAtCapture(ctx, snap.lockedCapturedAt);
        if (openPx > 0) { comparePrice = openPx; comparePriceOk = true; }
      }
      // Relative gap against the reference. For example, payload 5010 against chart 5000 gives
      // 0.002, i.e. 0.2%, which is well under the 2% limit, so drawing proceeds.
      double diff = Math.abs(snap.spot - comparePrice) / comparePrice;
      // The looser locked-mode tolerance applies only when the API symbol is the chart's own
      // mapped symbol, not a manual override pointing elsewhere.
      boolean guardSameSymbol = symbol.equals(mapSymbol(chartSymbol));
      // On a mismatch the panel explains the two prices and their percentage gap, gives a symbol
      // hint, and rebuild returns before any level is drawn.
      if (scaleMismatch(snap.lockedMode, comparePriceOk, guardSameSymbol, diff)) {
        String compareLabel = (snap.lockedMode && comparePriceOk) ? " vs capture-time chart " : " vs chart ";
        R.add(GexFigures.Row.of("Scale guard: refusing to draw", GexFigures.PUT));
        R.add(GexFigures.Row.dim("payload spot " + num(snap.spot) + compareLabel + num(comparePrice)
            + "  (" + String.format(Locale.US, "%.1f", diff * 100.0) + "% apart)"));
        R.add(GexFigures.Row.dim(hintForSymbol(symbol, chartSymbol)));
        addDisclaimer(R);
        addPanel(R, f, symbol, statusText);
        return;
      }
      if (snap.lockedMode && !comparePriceOk)
        R.add(GexFigures.Row.dim("Opening chart bar unavailable; scale checked for gross mismatch only."));
    } else if (snap.spot == null)
      R.add(GexFigures.Row.dim("Scale unverified — payload carries no spot."));

    // Draws chart figures and, through levelSink, also appends one panel row per recorded level to
    // R.
    drawLevels(snap, f, spot, R);

    // Panel tabs: rows added after each start index are tagged with that tab.
    int structureStart = R.size();
    String preset = settings.getString(WORKFLOW_PRESET, "advanced");
    double inspection = 0;
    // A blank or non-numeric inspector strike leaves 0, which is passed on as the inspection
    // value.
    try { inspection = Double.parseDouble(settings.getString(INSPECTOR_STRIKE, "")); } catch (Exception ignored) {}
    // The research layer sees the raw payload on each successful rebuild together with the alert
    // settings and the instrument tick size.
    research.observeLevels(snap.raw, symbol, settings.getBoolean(STRUCTURAL_ALERTS, false),
        settings.getInteger(ALERT_COOLDOWN, 300), ctx.getInstrument().getTickSize());
    // Presets only add to the explicit toggles. "positioning" enables the positioning lines;
    // "research" enables both the expiry lens and the inspector.
    for (String line : research.lines(settings.getBoolean(SHOW_POSITIONING, false) || "positioning".equals(preset),
        settings.getBoolean(SHOW_EXPIRY, false) || "research".equals(preset),
        settings.getBoolean(SHOW_INSPECTOR, false) || "research".equals(preset),
        settings.getString(EXPIRY_LENS, "0DTE"), inspection, day))
      R.add(GexFigures.Row.dim(line));
    addStructureRows(R, snap);
    addRegimeRows(R, snap);
    addDealerFlowRows(R, snap);
    addNetDriftRows(R, snap);
    addForecastRows(R, snap);
    addGreekRows(R, snap);
    // Research lines and the context sections added since structureStart become the context tab;
    // rows that already carry a tab are left alone.
    tag(R, structureStart, GexFigures.PanelState.TAB_CONTEXT);

    int riskStart = R.size();
    // Fear and strike rows are tagged separately so each lands on its own panel tab.
    addFearRows(R, snap);
    tag(R, riskStart, GexFigures.PanelState.TAB_FEAR);

    int strikeStart = R.size();
    addStrikeRows(R, snap);
    tag(R, strikeStart, GexFigures.PanelState.TAB_STRIKES);

    addDisclaimer(R);
    addPanel(R, f, symbol, statusText);
  }

  // ---------------------------------------------------------------- levels
  private void drawLevels(GexSnapshot s, java.awt.Font f, double spot, List<GexFigures.Row> sink) {
    // These fields are read by line(), band() and heat(), so they must be set before the first of
    // those calls. The family starts at core so the forecast and hedging bands count as core
    // levels.
    Settings st = getSettings();
    levelSink = sink;
    levelFamily = GexFigures.FAM_CORE;
    boolean labels = st.getBoolean(SHOW_LABELS, true);
    // Taken from the current snapshot only.
    pTouchActive = st.getBoolean(SHOW_FORECAST, true) ? s.pTouch : null;
    GexSnapshot.VolZones vz = s.volZones;
    // Expected-move distance in labels needs a finite, positive 1σ value; otherwise emDistance
    // adds nothing.
    emActive = (st.getBoolean(SHOW_EM_DISTANCE, false) && vz != null && vz.em1Sigma != null
        && Double.isFinite(vz.em1Sigma) && vz.em1Sigma > 0) ? vz.em1Sigma : null;
    // Clamped to 0 to 20000 before use, so a stored out-of-range value cannot disable or widen the
    // filter unexpectedly.
    farLimit = Math.max(0, clamp(st.getInteger(HIDE_FAR_POINTS, 0), 0, 20000));
    pinOffscreen = st.getBoolean(PIN_OFFSCREEN, true);
    // The band endpoints are used as given, and its label shows both prices.
    if (st.getBoolean(SHOW_FORECAST_BAND, false) && s.forecastBand != null)
      band(s.forecastBand[0], s.forecastBand[1], "FC " + num(s.forecastBand[0]) + "-" + num(s.forecastBand[1]),
          st.getColor(COLOR_GAMMA, GexFigures.GAMMA), new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11), labels);
    if (st.getBoolean(SHOW_HEDGE_ZONE, false) && s.fcPressLo != null && s.fcPressHi != null
        && Double.isFinite(s.fcPressLo) && Double.isFinite(s.fcPressHi)) {
      // The pressure bounds may arrive in either order, so they are sorted. A zero-width zone
      // (equal bounds) is skipped.
      double z0 = Math.min(s.fcPressLo, s.fcPressHi), z1 = Math.max(s.fcPressLo, s.fcPressHi);
      if (z1 > z0)
        band(z0, z1, "HEDGING " + num(z0) + "-" + num(z1), GexFigures.CHARM_NEG,
            new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11), labels);
    }
    boolean labelsRight = st.getBoolean(LABELS_RIGHT, true);
    boolean showDistance = st.getBoolean(SHOW_DISTANCE, true);
    // Width 1 to 5, converted to float for the line figures.
    float lw = clamp(st.getInteger(LINE_WIDTH, 1), 1, 5);

    java.awt.Color c = st.getColor(COLOR_CALL, GexFigures.CALL);
    java.awt.Color p = st.getColor(COLOR_PUT, GexFigures.PUT);
    java.awt.Color g = st.getColor(COLOR_GAMMA, GexFigures.GAMMA);
    java.awt.Color fc = st.getColor(COLOR_FOCUS, GexFigures.FOCUS);

    // Distances, far filtering and the regime tint measure from the payload spot when present,
    // falling back to the chart's last close.
    double ref = (s.spot != null) ? s.spot : spot;

    if (st.getBoolean(SHOW_CORE, true)) {
      line(s.callWall, "CW", c, lw, false, labels, labelsRight, showDistance, ref, f);
      line(s.putWall, "PW", p, lw, false, labels, labelsRight, showDistance, ref, f);
      // With legacy expirations the model zero gamma can optionally stand in for the Gamma Flip.
      boolean modelGf = "legacy".equals(st.getString(CORE_EXPIRATIONS, "legacy"))
          && st.getBoolean(USE_MODEL_GF, false) && s.zeroGamma != null;
      // The Gamma Flip passes keepDespiteFar, so the hide-far filter never removes it from the
      // chart.
      line(modelGf ? s.zeroGamma : s.gammaFlip, modelGf ? "GF·M" : "GF", g, lw, false, labels, labelsRight, showDistance, ref, f, true);
    }
    // Vol trigger shares the gamma color but is dashed, which tells it apart from the solid flip
    // line.
    if (st.getBoolean(SHOW_VOL_TRIGGER, false))
      line(s.volTrigger, "VT/HVL", g, lw, true, labels, labelsRight, showDistance, ref, f);
    if (st.getBoolean(SHOW_ZERO_GAMMA, false)) {
      // Dashed teal: the model's estimate, labeled with its confidence grade when present.
      java.awt.Color zg = new java.awt.Color(94, 214, 196);
      // The confidence grade is appended only when non-empty. This line also passes
      // keepDespiteFar, like the flip.
      line(s.zeroGamma, "0γ model" + (s.zeroGammaConf.isEmpty() ? "" : " " + s.zeroGammaConf),
          zg, lw, true, labels, labelsRight, showDistance, ref, f, true);
      if (s.zeroGammaBand != null)
        band(s.zeroGammaBand[0], s.zeroGammaBand[1], "0γ " + num(s.zeroGammaBand[0]) + "-" + num(s.zeroGammaBand[1]),
            zg, new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11), labels);
    }
    if (st.getBoolean(SHOW_MAX_PAIN, false))
      line(s.maxPain, "MP", GexFigures.NEUTRAL, lw, true, labels, labelsRight, showDistance, ref, f);
    if (st.getBoolean(SHOW_ZERO_DEX, false))
      line(s.zeroDex, "0DEX", GexFigures.NEUTRAL, lw, true, labels, labelsRight, showDistance, ref, f);
    if (st.getBoolean(SHOW_OI_WALLS, false)) {
      line(s.callOiWall, "Call OI", GexFigures.alpha(c, 200), lw, true, labels, labelsRight, showDistance, ref, f);
      line(s.putOiWall, "Put OI", GexFigures.alpha(p, 200), lw, true, labels, labelsRight, showDistance, ref, f);
    }
    if (st.getBoolean(SHOW_FOCUS, true)) {
      for (GexSnapshot.Focus fl : s.focus) {
        // A focus label gets its short confidence code appended when one exists, e.g. a short
        // label plus " " plus that code.
        String name = fl.shortLabel + (fl.confidenceShort().isEmpty() ? "" : " " + fl.confidenceShort());
        line(fl.value, name, fc, lw, true, labels, labelsRight, showDistance, ref, f);
      }
    }
    if (st.getBoolean(SHOW_ZONES, true)) {
      for (GexSnapshot.Zone z : s.zones) {
        // The upside cluster takes the call color and a Resistance tag. The downside cluster takes
        // the put color and a Support tag. Any other zone key uses the gamma color with no tag.
        java.awt.Color zc = "upside_cluster".equals(z.key) ? c : "downside_cluster".equals(z.key) ? p : g;
        String tag = "upside_cluster".equals(z.key) ? " · Resistance" : "downside_cluster".equals(z.key) ? " · Support" : "";
        String zl = z.shortLabel + tag + " " + num(z.low) + "-" + num(z.high);
        band(z.low, z.high, zl, zc, f, labels);
      }
    }
    // Colors for the additional level families.
    java.awt.Color flow = new java.awt.Color(209, 140, 255);
    java.awt.Color vanna = new java.awt.Color(255, 159, 122);
    java.awt.Color charm = new java.awt.Color(94, 214, 224);
    java.awt.Color reference = new java.awt.Color(230, 200, 120);
    java.awt.Color session = new java.awt.Color(159, 180, 255);
    java.awt.Color overnight = new java.awt.Color(185, 140, 240);
    java.awt.Color vwapColor = new java.awt.Color(127, 209, 174);
    java.awt.Color ict = new java.awt.Color(255, 140, 90);
    java.awt.Color iv = new java.awt.Color(140, 190, 230);

    // Everything from here to the session section belongs to the flow family, so simple mode and
    // the zones toggle can hide it as a group.
    levelFamily = GexFigures.FAM_FLOW;
    if (st.getBoolean(SHOW_HYBRID, false)) {
      line(s.hybridCallWall, "H-CW", reference, lw, true, labels, labelsRight, showDistance, ref, f);
      line(s.hybridPutWall, "H-PW", reference, lw, true, labels, labelsRight, showDistance, ref, f);
      line(s.hybridVolTrigger, "H-VT", reference, lw, true, labels, labelsRight, showDistance, ref, f);
    }
    if (st.getBoolean(SHOW_VANNA, false)) {
      for (double[] w : s.vannaWalls) {
        // The second element is shown as a rounded percentage, e.g. 0.734 gives "VW [73]". Walls
        // omit the distance-to-spot suffix.
        String tag = "VW [" + Math.round(w[1] * 100) + "]";
        line(w[0], tag, flow, lw, true, labels, labelsRight, false, ref, f);
      }
      line(s.vannaFlip, "VF", flow, lw, false, labels, labelsRight, showDistance, ref, f);
    }
    if (st.getBoolean(SHOW_CHARM, false)) {
      for (double[] z : s.charmZones)
        band(z[0], z[1], "CHZ " + num(z[0]) + "-" + num(z[1]), vanna, f, labels);
      line(s.charmFlip, "CF", vanna, lw, false, labels, labelsRight, showDistance, ref, f);
    }
    if (st.getBoolean(SHOW_IV_WALLS, false)) {
      line(s.ivCallWall, "IV-C", charm, lw, true, labels, labelsRight, false, ref, f);
      line(s.ivPutWall, "IV-P", charm, lw, true, labels, labelsRight, false, ref, f);
    }
    if (st.getBoolean(SHOW_VEGA, false)) {
      // Null entries in vegaWalls are dropped by line()'s null check.
      for (Double w : s.vegaWalls) line(w, "VG", charm, lw, true, labels, labelsRight, false, ref, f);
    }
    // Heat bands are label-free fills, at most 40 per map.
    if (st.getBoolean(SHOW_GEX_HEATMAP, false)) {
      // Each heat band holds low, high and a signed strength. The sign selects the positive or
      // negative color and heatAlpha turns the magnitude into opacity. Only the first 40 bands are
      // used.
      int k = Math.min(s.heatBands.size(), 40);
      for (int i = 0; i < k; i++) {
        double[] b = s.heatBands.get(i);
        int a = heatAlpha(b[2]);
        java.awt.Color hc = b[2] >= 0 ? GexFigures.HEAT_POS : GexFigures.HEAT_NEG;
        heat(b[0], b[1], hc, a);
      }
    }
    if (st.getBoolean(SHOW_CHARM_MAP, false)) {
      int k = Math.min(s.charmBands.size(), 40);
      for (int i = 0; i < k; i++) {
        double[] b = s.charmBands.get(i);
        int a = heatAlpha(b[2]);
        java.awt.Color hc = b[2] >= 0 ? GexFigures.CHARM_POS : GexFigures.CHARM_NEG;
        heat(b[0], b[1], hc, a);
      }
    }
    if (st.getBoolean(SHOW_DELTA_MAP, false)) {
      int k = Math.min(s.deltaBands.size(), 40);
      for (int i = 0; i < k; i++) {
        double[] b = s.deltaBands.get(i);
        int a = heatAlpha(b[2]);
        java.awt.Color hc = b[2] >= 0 ? GexFigures.DELTA_POS : GexFigures.DELTA_NEG;
        heat(b[0], b[1], hc, a);
      }
    }
    if (st.getBoolean(SHOW_VANNA_MAP, false)) {
      int k = Math.min(s.vannaBands.size(), 40);
      for (int i = 0; i < k; i++) {
        double[] b = s.vannaBands.get(i);
        int a = heatAlpha(b[2]);
        java.awt.Color hc = b[2] >= 0 ? GexFigures.VANNA_POS : GexFigures.VANNA_NEG;
        heat(b[0], b[1], hc, a);
      }
    }
    if (st.getBoolean(SHOW_VEGA_MAP, false)) {
      int k = Math.min(s.vegaBands.size(), 40);
      for (int i = 0; i < k; i++) {
        double[] b = s.vegaBands.get(i);
        int a = heatAlpha(b[2]);
        java.awt.Color hc = b[2] >= 0 ? GexFigures.VEGA_POS : GexFigures.VEGA_NEG;
        heat(b[0], b[1], hc, a);
      }
    }
    // The right-edge profile is skipped in simple mode and when fewer than 3 profile rows exist.
    // Strike labels reuse num() for consistent formatting.
    if (st.getBoolean(SHOW_GEX_PROFILE, false) && !panelState.simple) {
      List<double[]> prof = s.profileRows();
      if (prof.size() >= 3)
        addFigure(new GexFigures.GexProfile(prof, c, p, f, labels, strike -> num(strike)));
    }

    // Wall extenders: the strongest profile strikes beyond each wall, at least 1% of the dominant |GEX|
    // on that side of spot, capped per side and drawn nearest-first.
    int nExt = clamp(st.getInteger(WALL_EXTENDERS, 0), 0, 3);
    // Example on the put side: with spot 5000 and a put wall at 4900, dominance is the largest
    // |GEX| below spot, say 2e9. Strikes under 4900 with |GEX| of at least 2e7 are ranked, the
    // strongest n are kept, then they are drawn from nearest to the wall downward as PW-1, PW-2
    // and so on.
    if (nExt > 0 && (s.putWall != null || s.callWall != null)) {
      List<double[]> prof = s.profileRows();
      if (prof.size() >= 3) {
        Double spotVal = s.spot;
        for (int side = 0; side < 2; side++) {
          boolean isPut = side == 0;
          Double wall = isPut ? s.putWall : s.callWall;
          if (wall == null) continue;
          double dom = 0;
          for (double[] row : prof) {
            // Dominance = max |GEX| over strikes on the wall's own side of spot.
            if (spotVal != null && (isPut ? row[0] >= spotVal : row[0] <= spotVal)) continue;
            double av = Math.abs(row[1]);
            if (av > dom) dom = av;
          }
          // No exposure on the wall's side of spot (or an all-zero side) leaves nothing to measure
          // against, so that side is skipped.
          if (dom <= 0) continue;
          List<double[]> ranked = new ArrayList<>();
          for (double[] row : prof) {
            // The 1% floor drops negligible strikes. Only strikes strictly beyond the wall, below
            // a put wall or above a call wall, are candidates.
            if (Math.abs(row[1]) < dom * 0.01) continue;
            if (isPut ? row[0] >= wall : row[0] <= wall) continue;
            ranked.add(row);
          }
          ranked.sort((a, b) -> Double.compare(Math.abs(b[1]), Math.abs(a[1])));
          int take = Math.min(nExt, ranked.size());
          List<double[]> picks = new ArrayList<>(ranked.subList(0, take));
          // After picking by strength, the order is re-sorted by price so numbering starts next to
          // the wall: descending for puts, ascending for calls.
          picks.sort((a, b) -> isPut ? Double.compare(b[0], a[0]) : Double.compare(a[0], b[0]));
          for (int i = 0; i < picks.size(); i++) {
            String tag = isPut ? "PW-" + (i + 1) : "CW+" + (i + 1);
            line(picks.get(i)[0], tag, isPut ? p : c, lw, true, labels, labelsRight, false, ref, f);
          }
        }
      }
    }

    // Session family: prior-day, opening, overnight, VWAP and ICT references, none of which show
    // distance to spot.
    levelFamily = GexFigures.FAM_SESSION;
    if (st.getBoolean(SHOW_SESSION_REFS, true)) {
      line(s.pdh, "PDH", session, lw, true, labels, labelsRight, false, ref, f);
      line(s.pdl, "PDL", session, lw, true, labels, labelsRight, false, ref, f);
      line(s.rthOpen, "OPEN", session, lw, true, labels, labelsRight, false, ref, f);
      // The opening range lines and optional shading need both ends. The shade band is unlabeled
      // on the chart but still recorded as an "OR" panel row.
      if (s.orLow != null && s.orHigh != null) {
        line(s.orHigh, "OR-H", session, lw, true, labels, labelsRight, false, ref, f);
        line(s.orLow, "OR-L", session, lw, true, labels, labelsRight, false, ref, f);
        if (st.getBoolean(SHADE_OR, false))
          band(s.orLow, s.orHigh, "OR", session, f, false);
      }
    }
    if (st.getBoolean(SHOW_OVERNIGHT, true)) {
      line(s.ovnPriorClose, "CLOSE", overnight, lw, true, labels, labelsRight, false, ref, f);
      line(s.onh, "ONH", overnight, lw, true, labels, labelsRight, false, ref, f);
      line(s.onl, "ONL", overnight, lw, true, labels, labelsRight, false, ref, f);
    }
    if (st.getBoolean(SHOW_VWAP, true)) {
      line(s.vwap, "VWAP", vwapColor, lw, false, labels, labelsRight, false, ref, f);
      // Sigma bands pass labels=false, so no chart label is drawn, but line() still records each
      // as a panel row with its price.
      for (int i = 0; i < 3; i++) {
        line(s.vwapPlus[i], "+" + (i + 1) + "σ", vwapColor, lw, true, false, labelsRight, false, ref, f);
        line(s.vwapMinus[i], "-" + (i + 1) + "σ", vwapColor, lw, true, false, labelsRight, false, ref, f);
      }
    }
    if (st.getBoolean(SHOW_ICT, false)) {
      String[] names = {"ASIA", "LONDON", "NY AM"};
      // The third element indexes the session name, so it is expected to be 0, 1 or 2.
      for (double[] r : s.ictRanges)
        band(r[0], r[1], names[(int) r[2]], ict, f, labels);
      line(s.ictMidnightOpen, "00:00", ict, lw, true, labels, labelsRight, false, ref, f);
    }
    levelFamily = GexFigures.FAM_ZONES;
    if (st.getBoolean(SHOW_IV_ZONE, false) && s.spot != null && s.spot > 0
        && s.atmIv != null && s.atmIv > 0) {
      int minutes = clamp(st.getInteger(IV_HORIZON_MIN, 60), 15, 390);
      // The one-sigma move over the horizon scales annual IV by the square root of minutes over a
      // 525600-minute year. For example, spot 5000, IV 16 and 60 minutes give 5000 × 0.16 ×
      // 0.01068 ≈ 8.55 points either side.
      double dollars = s.spot * (s.atmIv / 100.0) * Math.sqrt(minutes / 525600.0);
      if (dollars > 0)
        band(s.spot - dollars, s.spot + dollars, "IV± " + minutes + "m", iv, f, labels);
    }
    // Regime tint: unlabeled bands of ±2% of the reference price on either side of the flip.
    levelFamily = GexFigures.FAM_CORE;
    if (st.getBoolean(SHOW_REGIME_TINT, false) && s.gammaFlip != null && ref > 0) {
      // For example, a reference of 5000 gives a 100-point half band: the call tint runs from the
      // flip up by 100 and the put tint from the flip down by 100. Empty labels keep both bands
      // out of the panel.
      double halfBand = ref * 0.02;
      double flip = s.gammaFlip;
      band(flip, flip + halfBand, "", GexFigures.alpha(c, 40), f, false);
      band(flip - halfBand, flip, "", GexFigures.alpha(p, 40), f, false);
    }
    levelFamily = GexFigures.FAM_ZONES;
    GexSnapshot.VolZones v = s.volZones;
    // The premium defaults to 0.25 when absent. For example, EM 40 gives a zone width of 10, so
    // lines sit at the anchor and at ±5, ±10 and ±20.
    if (st.getBoolean(SHOW_DVZ, true) && v != null && v.anchor != null && v.em1Sigma != null && v.em1Sigma > 0) {
      double premium = v.premium != null ? v.premium : 0.25;
      double zw = premium * v.em1Sigma;
      double amid = v.anchor;
      java.awt.Color dvz = GexFigures.alpha(g, 190);
      line(amid, "DVZ AVG", dvz, lw, true, labels, labelsRight, false, ref, f);
      for (double m : new double[]{0.5, 1.0, 2.0}) {
        String mn = m == 0.5 ? "DVZ 0.5" : m == 1.0 ? "DVZ 1" : "DVZ 2";
        line(amid + m * zw, mn + "+", dvz, lw, true, labels, labelsRight, false, ref, f);
        line(amid - m * zw, mn + "-", dvz, lw, true, labels, labelsRight, false, ref, f);
      }
    }
    // The corridor and NDX lines are core family, so simple mode still shows them.
    levelFamily = GexFigures.FAM_CORE;

    if (st.getBoolean(SHOW_UNSTABLE_BAND,true)) {
      Double zoneLo = null;
      Double zoneHi = null;
      GexSnapshot.ServerCorridor srv = s.serverCorridor;
      // An active server corridor with both ends wins. Otherwise the client-computed corridor is
      // used. Either way the band is drawn only when low is strictly below high.
      if (srv != null && srv.active && srv.low != null && srv.high != null) { zoneLo = srv.low; zoneHi = srv.high; }
      else { double[] c2 = s.unstableCorridor(); if (c2 != null) { zoneLo = c2[0]; zoneHi = c2[1]; } }
      if (zoneLo != null && zoneHi != null && zoneLo < zoneHi)
        band(zoneLo, zoneHi, "Unstable · VT ≈ GF", GexFigures.alpha(g, 90), f, labels);
    }
    // The NDX companion levels use the focus color at reduced alpha and are dashed. They are
    // skipped individually by line() when null.
    if (st.getBoolean(SHOW_NDX,true)) {
      java.awt.Color ndxColor = GexFigures.alpha(fc,170);
      line(s.ndxCallWall,"CW·NDX",ndxColor,lw,true,labels,labelsRight,false,ref,f);
      line(s.ndxPutWall,"PW·NDX",ndxColor,lw,true,labels,labelsRight,false,ref,f);
      line(s.ndxGammaFlip,"GF·NDX",ndxColor,lw,true,labels,labelsRight,false,ref,f);
    }
  }

  // Simple mode shows only the core family.
  private boolean simpleBlocks() {
    // Gates both chart figures and panel rows: in simple mode a non-core level is neither drawn
    // nor recorded.
    return panelState.simple && !GexFigures.FAM_CORE.equals(levelFamily);
  }

  /**
   * Gates only chart figures: with zones toggled off, non-core figures are hidden but their panel
   * rows remain.
   */
  private boolean zonesBlock() { return !panelState.zones && !GexFigures.FAM_CORE.equals(levelFamily); }

  private void recordLevel(String label, java.awt.Color c) {
    // Rows are recorded only while drawLevels has set a sink, and each row is stamped with the
    // family active at that moment.
    if (levelSink != null) levelSink.add(GexFigures.Row.of(label, c).inFamily(levelFamily));
  }

  /** Exposure amount in billions, or millions below one billion. */
  private static String exposureAmount(double usd) {
    // Switches to billions at 1e9 in magnitude, e.g. 2.5e9 gives "2.5B" and 5e8 gives "500.00M".
    // The sign is kept in the number.
    return Math.abs(usd) >= 1e9 ? String.format(Locale.US, "%.1fB", usd / 1e9)
        : String.format(Locale.US, "%.2fM", usd / 1e6);
  }

  private void line(Double price, String label, java.awt.Color color, float width, boolean dashed,
                    boolean labels, boolean labelsRight, boolean showDistance, double reference, java.awt.Font f) {
    // Convenience overload; keepDespiteFar=false lets the hide-far filter apply.
    line(price, label, color, width, dashed, labels, labelsRight, showDistance, reference, f, false);
  }

  private void line(Double price, String label, java.awt.Color color, float width, boolean dashed,
                    boolean labels, boolean labelsRight, boolean showDistance, double reference, java.awt.Font f,
                    boolean keepDespiteFar) {
    // The order matters here. Null prices and simple-mode blocks skip everything. The label is
    // then built and recorded as a panel row. Only after that do the lines toggle, the zones
    // toggle and the distance filter decide whether the chart line is drawn.
    if (price == null) return;
    if (simpleBlocks()) return;
    double level = price;
    String text = label + " " + num(level);
    // The exposure lookup reads the entry's current snapshot and matches a row whose first element
    // equals the level within 1e-6, so only exact strike prices get amounts.
    int axisMode = getSettings().getInteger(AXIS_EXPOSURE, 0);
    GexDataService.Entry axisEntry = entry;
    if (axisMode > 0 && axisEntry != null && axisEntry.snapshot != null) {
      for (double[] row : axisEntry.snapshot.exposures) {
        if (Math.abs(row[0] - level) > 1e-6) continue;
        if (axisMode != 2 && Double.isFinite(row[1])) text += " GEX " + exposureAmount(row[1]);
        if (axisMode != 1 && Double.isFinite(row[2])) text += " DEX " + exposureAmount(row[2]);
        break;
      }
    }
    // The distance suffix needs a positive reference. For example, level 5050 against reference
    // 5000 gives "  +50.00", and with EM 40 also " · 1.25× EM".
    if (showDistance && reference > 0) {
      text += "  " + signed(level - reference);
      String em = emDistance(level, reference);
      if (!em.isEmpty()) text += " · " + em;
    }
    // A forecast touch row matches when its price lies within 0.01 of the level. The probability
    // is rounded to a whole percent.
    if (pTouchActive != null)
      for (double[] fill : pTouchActive)
        if (Math.abs(fill[0] - level) < 0.01) { text += "  P(touch) " + Math.round(fill[1]) + "%"; break; }
    recordLevel(text, color);
    if (!panelState.lines || zonesBlock()) return;   // the panel row stays, the chart line is hidden
    // The far filter needs a positive reference, so with no known price every level is drawn.
    if (farLimit > 0 && !keepDespiteFar && reference > 0 && Math.abs(level - reference) > farLimit)
      return;   // far levels keep their panel row but are not drawn
    addFigure(new GexFigures.LevelLine(level, text, color, width, dashed, labelsRight, f, labels, pinOffscreen));
  }

  /**
   * Returns an empty string unless a positive finite EM is active. Multiples under 10 get two
   * decimals and larger ones one, e.g. 12.34 gives "12.3× EM".
   */
  private String emDistance(double level, double reference) {
    Double em = emActive;
    if (em == null || !Double.isFinite(em) || em <= 0) return "";
    double dollars = Math.abs(level - reference), multiple = dollars / em;
    if (!Double.isFinite(multiple)) return "";
    String value = multiple < 10 ? String.format(Locale.US, "%.2f", multiple)
        : String.format(Locale.US, "%.1f", multiple);
    return value + "× EM";
  }

  private void band(double lo, double hi, String label, java.awt.Color color, java.awt.Font f, boolean labels) {
    if (simpleBlocks()) return;
    // Only labeled bands produce panel rows; the unlabeled regime tint bands never appear in the
    // panel.
    if (label != null && !label.isEmpty()) recordLevel(label, color);
    if (zonesBlock()) return;   // the panel row stays, the chart band is hidden
    addFigure(new GexFigures.ZoneBand(lo, hi, label, color, f, labels));
  }

  /** Heat band: a fill only, never labeled. */
  private void heat(double lo, double hi, java.awt.Color color, int alpha) {
    // Heat fills have no panel row. They are skipped in simple mode, when zones are toggled off,
    // or when heatAlpha returned 0.
    if (simpleBlocks() || zonesBlock() || alpha <= 0) return;
    addFigure(new GexFigures.HeatBand(lo, hi, color, alpha));
  }

  // ---------------------------------------------------------------- tabs
  private void addStructureRows(List<GexFigures.Row> R, GexSnapshot s) {
    // Each structure row appears only when its value exists. Net figures use compact formatting,
    // e.g. 2.5e9 gives "+2.50B".
    R.add(GexFigures.Row.section("Structure"));
    if (s.callWall != null) R.add(GexFigures.Row.of("Call wall     " + num(s.callWall), GexFigures.CALL));
    if (s.putWall != null) R.add(GexFigures.Row.of("Put wall      " + num(s.putWall), GexFigures.PUT));
    if (s.gammaFlip != null) R.add(GexFigures.Row.of("Gamma flip    " + num(s.gammaFlip), GexFigures.GAMMA));
    if (s.volTrigger != null) R.add(GexFigures.Row.dim("Vol trigger   " + num(s.volTrigger)));
    if (s.maxPain != null) R.add(GexFigures.Row.dim("Max pain      " + num(s.maxPain)));
    if (s.netGex != null) R.add(GexFigures.Row.dim("Net GEX       " + compact(s.netGex)));
    if (s.netDex != null) R.add(GexFigures.Row.dim("Net DEX       " + compact(s.netDex)));
    if (s.spot != null && s.gammaFlip != null) {
      // The sign of spot minus flip picks the wording, e.g. 5020 against 5000 gives "+20.00
      // (above)". A spot exactly at the flip counts as above.
      double d = s.spot - s.gammaFlip;
      R.add(GexFigures.Row.dim("Spot vs flip  " + signed(d) + " (" + (d >= 0 ? "above" : "below") + ")"));
    }
  }

  private void addRegimeRows(List<GexFigures.Row> R, GexSnapshot s) {
    // The trader's own map and the provider's own model get their own sections, shown regardless of
    // the quadrant setting.
    if (s.mapText != null && !s.mapText.isEmpty()) {
      R.add(GexFigures.Row.section("Your map"));
      R.add(GexFigures.Row.dim(s.mapText));
    }
    if (s.ownText != null && !s.ownText.isEmpty()) {
      R.add(GexFigures.Row.section("Own model"));
      R.add(GexFigures.Row.dim(s.ownText));
    }
    // The map and own-model texts above are shown regardless. Only the quadrant or server regime
    // and the unstable zone below depend on this toggle.
    if (!getSettings().getBoolean(SHOW_QUADRANT, true)) return;
    String quad = s.quadrantName();
    if (!quad.isEmpty()) {
      // The section title says γ × Δflow when the net delta notional is present, and γ alone
      // otherwise. The quadrant is colored by the sign of net GEX; zero counts as positive.
      R.add(GexFigures.Row.section(s.netDeltaNotional != null ? "Regime quadrant (γ × Δflow)" : "Regime (γ)"));
      R.add(GexFigures.Row.of(quad, (s.netGex != null && s.netGex >= 0) ? GexFigures.CALL : GexFigures.PUT));
      R.add(GexFigures.Row.dim(s.quadrantText()));
    } else if (s.serverRegime != null && (!s.serverRegime.label.isEmpty() || !s.serverRegime.note.isEmpty())) {
      R.add(GexFigures.Row.section("Regime"));
      if (!s.serverRegime.label.isEmpty()) R.add(GexFigures.Row.of(s.serverRegime.label, GexFigures.NEUTRAL));
      if (!s.serverRegime.note.isEmpty()) R.add(GexFigures.Row.dim(s.serverRegime.note));
    }
    // Server-published unstable corridor; client-computed fallback when absent.
    GexSnapshot.ServerCorridor serverCorridor = s.serverCorridor;
    // Mirrors the chart corridor choice in drawLevels, so the panel and the band report the same
    // range.
    if (serverCorridor != null && serverCorridor.active
        && serverCorridor.low != null && serverCorridor.high != null) {
      String note = serverCorridor.note.isEmpty() ? "VT ≈ G-Flip" : serverCorridor.note;
      R.add(GexFigures.Row.of("Unstable zone " + num(serverCorridor.low) + "-"
          + num(serverCorridor.high) + "  ·  " + note, GexFigures.GAMMA));
    } else {
      double[] corridor = s.unstableCorridor();
      if (corridor != null)
        R.add(GexFigures.Row.of("Unstable zone " + num(corridor[0]) + "-" + num(corridor[1])
            + "  ·  VT ≈ G-Flip", GexFigures.GAMMA));
    }
  }

  private void addFearRows(List<GexFigures.Row> R, GexSnapshot s) {
    // When the percentile table is missing, or inputs are not ready, a one-line explanation
    // replaces the score instead of hiding the section.
    if (!getSettings().getBoolean(SHOW_FEAR, true)) return;
    FearModel model = FearModel.get();
    if (!model.available()) {
      R.add(GexFigures.Row.section("Fear score"));
      R.add(GexFigures.Row.dim("Percentile table not found — see README (fear-percentiles-v1.json)."));
      return;
    }
    boolean extras = getSettings().getBoolean(FEAR_EXTRAS, true);
    // With extras off, VIX and realized vol are passed as null, and the model works from the
    // flip-stress input alone.
    Double vix = extras ? MarketExtras.get().vix() : null;
    Double rv = extras ? MarketExtras.get().rvol5() : null;
    FearModel.Fear fear = model.compute(s.flipStress(), rv, vix);
    if (fear == null) {
      R.add(GexFigures.Row.section("Fear score"));
      R.add(GexFigures.Row.dim("Warming up — inputs arrive with the next refresh."));
      return;
    }
    R.add(GexFigures.Row.section("Fear — vs 12y of sessions"));
    // A full read shows the score, its percentile and its class. A partial read shows only the
    // percentile and class. The bar length is the rounded percentile, and fearColor picks the
    // color.
    R.add(GexFigures.Row.bar(fear.full
            ? String.format(Locale.US, "%.0f  ·  p%d over 12y  ·  %s", fear.score,
            Math.round(fear.scorePercentile), fear.classification)
            : String.format(Locale.US, "p%d  ·  %s  (partial, 1 of 3 inputs)",
            Math.round(fear.scorePercentile), fear.classification),
        fearColor(fear.scorePercentile), (int) Math.round(fear.scorePercentile)));
    for (FearModel.Component c : fear.components) {
      // Component percentiles are fractions, scaled to 0 to 100 for the bar, e.g. 0.873 gives p87.
      int barPct = (int) Math.round(c.percentile * 100);
      R.add(GexFigures.Row.bar("  " + c.label + " " + c.valueText + " · p" + barPct,
          GexFigures.DIM, barPct));
    }
    if (!fear.missing.isEmpty())
      R.add(GexFigures.Row.dim("  Partial read — missing: " + String.join(", ", fear.missing) + "."));
    R.add(GexFigures.Row.dim("  " + fear.note));
  }

  private void addStrikeRows(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_STRIKES, true)) return;
    // Between 3 and 15 strikes are requested. An empty result explains itself only when the
    // payload has no profile at all.
    int count = clamp(getSettings().getInteger(STRIKE_COUNT, 8), 3, 15);
    List<GexSnapshot.StrikeRow> rows = s.topStrikes(count);
    if (rows.isEmpty()) {
      if (!s.hasProfile()) { R.add(GexFigures.Row.section("Top strikes by |GEX|"));
        R.add(GexFigures.Row.dim("GEX profile not in this payload.")); }
      return;
    }
    R.add(GexFigures.Row.section("Top strikes by |GEX| — intensity 0-100, ×N clustered"));
    double spot = (s.spot != null) ? s.spot : 0;
    for (GexSnapshot.StrikeRow r : rows) {
      String line = "  " + num(r.price) + "  [" + r.intensity + "]" + (r.count > 1 ? " ×" + r.count : "")
          + (r.tag.isEmpty() ? "" : "  " + r.tag);
      // At or above spot in the call color, otherwise in the put color.
      java.awt.Color color = (spot > 0 && r.price >= spot) ? GexFigures.CALL : GexFigures.PUT;
      R.add(GexFigures.Row.bar(line, color, r.intensity));
    }
    // The spot reference line is added only when the payload carries a positive spot, matching the
    // coloring rule above.
    if (spot > 0) R.add(GexFigures.Row.dim("  spot " + num(spot)));
  }

  private void addBasisRow(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_BASIS, true) || s == null || s.basis == null) return;
    GexSnapshot.Basis b = s.basis;
    String eff = b.effectiveLabel();
    if (eff.isEmpty()) return;
    String line = "Source: " + eff;
    // A server fallback is named when the requested and served labels differ (case-insensitively).
    // Otherwise a non-live requested status is appended.
    if (b.fallback && !b.requestedLabel().isEmpty() && !b.requestedLabel().equalsIgnoreCase(eff))
      line += "  ·  requested " + b.requestedLabel() + " → served " + eff;
    else if (!b.requestedStatus.isEmpty() && !"live".equalsIgnoreCase(b.requestedStatus))
      line += "  ·  " + b.requestedStatus;
    R.add(GexFigures.Row.dim(line));
  }

  private void addDealerFlowRows(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_DEALER_FLOW, true)) return;
    GexSnapshot.DealerFlow df = s.dealerFlow;
    if (df == null) return;
    R.add(GexFigures.Row.section("Dealer flow — hedging context, not a signal"));
    if (df.hasRegime()) {
      java.awt.Color rc = df.shortGamma() ? GexFigures.PUT
          : (df.longGamma() ? GexFigures.CALL : GexFigures.NEUTRAL);
      R.add(GexFigures.Row.of(df.regimeLabel(), rc));
    }
    if (!df.hedgingNote.isEmpty()) R.add(GexFigures.Row.dim("  " + df.hedgingNote));
    if (df.pin != null && df.pin.strike != null) {
      String pinLine = "  Pin " + num(df.pin.strike)
          + (df.pin.distancePct != null ? "  " + signedPct(df.pin.distancePct) : "");
      // Pin strength is clamped to 0 to 100 and drawn as a bar. A missing strength maps to -1,
      // which falls back to a plain dim row.
      int pct = (df.pin.strength == null) ? -1 : (int) Math.round(clampD(df.pin.strength, 0, 100));
      if (pct >= 0) R.add(GexFigures.Row.bar(pinLine, GexFigures.GAMMA, pct));
      else R.add(GexFigures.Row.dim(pinLine));
    }
    String charm = df.charmLabel();
    if (!charm.isEmpty()) R.add(GexFigures.Row.dim("  Charm: " + charm));
    // The server's vanna note takes precedence; the compact net vanna figure is shown only when no
    // note exists.
    if (!df.vannaNote.isEmpty())
      R.add(GexFigures.Row.dim("  Vanna: " + df.vannaNote));
    else if (df.netVanna != null)
      R.add(GexFigures.Row.dim("  Net vanna " + compact(df.netVanna)));
    if (df.gexSkewAbovePct != null)
      R.add(GexFigures.Row.dim("  GEX above spot " + pct(df.gexSkewAbovePct)));
    if (df.gammaNotionalPerPct != null)
      R.add(GexFigures.Row.dim("  Hedge / 1% move " + compact(df.gammaNotionalPerPct)));
    GexSnapshot.VolZones vz = s.volZones;
    if (vz != null && vz.em1Sigma != null) {
      // ivPct accepts IV as a fraction or as a percent, so both 0.21 and 21 print as "21.0%".
      String iv = vz.atmIv != null ? "  (ATM IV " + ivPct(vz.atmIv) + ")" : "";
      R.add(GexFigures.Row.dim("  Exp. move ±1σ ≈ " + num(vz.em1Sigma) + iv));
    }
  }

  private void addForecastRows(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_FORECAST, true)) return;
    // Charm, vanna and pressure parts are joined with " · " only between present parts. With none
    // present, the section is omitted entirely.
    StringBuilder line = new StringBuilder();
    if (s.fcCharmUsd != null && s.fcCharmDir != null)
      line.append("charm ").append(s.fcCharmDir).append(" ")
          .append(compact(s.fcCharmUsd)).append(" into close");
    if (s.fcVannaUsd != null && s.fcVannaDir != null) {
      if (line.length() > 0) line.append("  · ");
      line.append("vanna ").append(s.fcVannaDir).append(" ")
          .append(compact(s.fcVannaUsd)).append("/IVpt");
    }
    if (s.fcPressLo != null && s.fcPressHi != null) {
      if (line.length() > 0) line.append("  · ");
      line.append("pressure ").append(num(s.fcPressLo)).append("-")
          .append(num(s.fcPressHi));
    }
    if (line.length() == 0) return;
    R.add(GexFigures.Row.section("Forecast — dealer hedging (v4.1)"));
    R.add(GexFigures.Row.dim("  " + line));
  }

  // Net premium drift as published by the server; nothing is shown when the payload lacks it.
  // Headline colored by sign, followed by the call/put split and volume.
  private void addNetDriftRows(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_NET_DRIFT, false)) return;
    // Nothing is shown unless the payload flags drift and the net value is finite. The call/put
    // parts may still print "n/a" individually.
    if (!s.hasDrift || s.driftNet == null || !Double.isFinite(s.driftNet)) return;
    java.awt.Color nc = (s.driftNet >= 0) ? GexFigures.CALL : GexFigures.PUT;
    R.add(GexFigures.Row.of("Net premium drift  " + driftFmt(s.driftNet), nc));
    StringBuilder sub = new StringBuilder();
    sub.append("calls ").append(driftFmt(s.driftCall)).append("  puts ").append(driftFmt(s.driftPut));
    if (s.driftVol != null && s.driftVol > 0) sub.append("  · ").append(driftVolFmt(s.driftVol));
    R.add(GexFigures.Row.dim(sub.toString()));
  }

  // Signed dollar amount with a B/M/k unit.
  private static String driftFmt(Double v) {
    // Picks the largest fitting unit, e.g. -2300000 gives "-$2.3M" and 950 gives "+$950". A null
    // or non-finite value gives "n/a".
    if (v == null || !Double.isFinite(v)) return "n/a";
    double a = Math.abs(v);
    String sign = (v >= 0) ? "+" : "-";
    if (a >= 1e9) return sign + "$" + String.format(Locale.US, "%.1f", a / 1e9) + "B";
    if (a >= 1e6) return sign + "$" + String.format(Locale.US, "%.1f", a / 1e6) + "M";
    if (a >= 1e3) return sign + "$" + String.format(Locale.US, "%.1f", a / 1e3) + "k";
    return sign + "$" + String.format(Locale.US, "%.0f", a);
  }

  /**
   * Drops the sign and scales to millions or thousands, e.g. 12500 gives "12.5k contracts".
   */
  private static String driftVolFmt(double v) {
    double a = Math.abs(v);
    if (a >= 1e6) return String.format(Locale.US, "%.1f", a / 1e6) + "M contracts";
    if (a >= 1e3) return String.format(Locale.US, "%.1f", a / 1e3) + "k contracts";
    return String.format(Locale.US, "%.0f", a) + " contracts";             // small counts stay exact
  }

  // One row per greek: net exposure and, when present, tilt as a bar.
  private void addGreekRows(List<GexFigures.Row> R, GexSnapshot s) {
    if (!getSettings().getBoolean(SHOW_GREEKS, true)) return;
    if (s.greeks.isEmpty()) return;
    R.add(GexFigures.Row.section("Greek exposure — net & tilt (+ = long / positive)"));
    for (GexSnapshot.Greek g : s.greeks) {
      // Names are padded to six characters so the net figures line up in the panel font.
      String left = "  " + pad(g.name, 6);
      if (g.net != null) left += " net " + compact(g.net);
      if (g.tilt != null) {
        left += "  tilt " + signedFixed(g.tilt);
        // Tilt −1..+1 mapped onto a 0-100 bar, colored by sign.
        int barPct = (int) Math.round((clampD(g.tilt, -1, 1) + 1.0) / 2.0 * 100.0);
        R.add(GexFigures.Row.bar(left, g.tilt >= 0 ? GexFigures.CALL : GexFigures.PUT, barPct));
      } else R.add(GexFigures.Row.of(left, GexFigures.DIM));
    }
  }

  private void addDisclaimer(List<GexFigures.Row> R) {
    // Added on every exit path of rebuild that builds a panel, including the no-snapshot and
    // scale-guard paths.
    R.add(GexFigures.Row.dim("Descriptive market structure — not investment advice."));
  }

  // Rows from the given index on without a tab yet are assigned to this tab.
  private static void tag(List<GexFigures.Row> R, int from, String tab) {
    // Only rows without a tab are changed, so earlier tagging is never overwritten. Level rows
    // added before the first start index keep no tab.
    for (int i = from; i < R.size(); i++) if (R.get(i).tab == null) R.get(i).in(tab);
  }

  private void addPanel(List<GexFigures.Row> R, java.awt.Font f, String symbol, String status) {
    if (!getSettings().getBoolean(SHOW_PANEL, true)) return;
    String corner = getSettings().getString(PANEL_CORNER, "TOP_RIGHT");
    // Any unrecognized corner value falls back to top right.
    int cornerIndex = "TOP_LEFT".equals(corner) ? GexFigures.InfoPanel.TOP_LEFT
        : "BOTTOM_LEFT".equals(corner) ? GexFigures.InfoPanel.BOTTOM_LEFT
        : "BOTTOM_RIGHT".equals(corner) ? GexFigures.InfoPanel.BOTTOM_RIGHT : GexFigures.InfoPanel.TOP_RIGHT;
    // The title falls back to an em dash for a blank symbol and omits the status part when it is
    // empty.
    String title = "GEX  " + (symbol == null || symbol.trim().isEmpty() ? "—" : symbol.trim())
        + (status == null || status.isEmpty() ? "" : "  " + status);
    GexFigures.PanelState state = panelState;
    String preset = getSettings().getString(WORKFLOW_PRESET, "advanced");
    // Presets other than Advanced render from a copy made by an encode/decode round trip. The
    // forced tab therefore never reaches the saved state, and clicks keep changing the real
    // panelState.
    if (!"advanced".equals(preset)) {
      state = GexFigures.PanelState.decode(panelState.encode());
      state.tab = "execution".equals(preset) ? GexFigures.PanelState.TAB_LEVELS : GexFigures.PanelState.TAB_CONTEXT;
    }
    GexFigures.InfoPanel p = new GexFigures.InfoPanel(R, cornerIndex, f, GexFigures.CALL, state, title,
        panelHandle, getSettings().getInteger(PANEL_OPACITY, 84),getSettings().getInteger(PANEL_WIDTH,0),getSettings().getInteger(PANEL_HEIGHT,0),getSettings().getBoolean(PANEL_WRAP,true));
    panelFigure = p;
    addFigure(p);
    // The resize handle is added only while the panel is not hidden, so a hidden panel cannot be
    // dragged.
    if (!panelState.hidden && panelHandle != null) addFigure(panelHandle);
  }

  // ---------------------------------------------------------------- chart binding

  private static String chartSymbol(DataContext ctx) {
    // Any failure or missing instrument yields an empty string, which later maps to an empty API
    // symbol.
    try {
      Instrument inst = ctx.getInstrument();
      if (inst == null) return "";
      String sym = inst.getSymbol();
      return sym == null ? "" : sym.trim();
    } catch (Throwable t) { return ""; }
  }

  /**
   * Uses the last close, or the one before it when the last is non-finite or non-positive. It
   * returns 0 for "unknown", which disables the scale guard and the chart-price fallback for
   * distances.
   */
  private static double lastPrice(DataContext ctx) {
    try {
      DataSeries ds = ctx.getDataSeries();
      if (ds == null) return 0d;
      int i = ds.size();
      if (i <= 0) return 0d;
      double v = ds.getClose(i - 1);
      if ((!Double.isFinite(v) || v <= 0) && i > 1) v = ds.getClose(i - 2);
      return (Double.isFinite(v) && v > 0) ? v : 0d;
    } catch (Throwable t) { return 0d; }
  }

  /** Close of the chart bar nearest the payload's capture instant — the locked-mode scale-guard anchor. */
  private static double priceAtCapture(DataContext ctx, String capturedAtIso) {
    // A missing or unparseable capture time returns 0, which the scale guard treats as an
    // unavailable anchor.
    if (capturedAtIso == null || capturedAtIso.isEmpty()) return 0d;
    long captureMs;
    try {
      // Accepts a Z-suffixed instant or an ISO-8601 string with an offset.
      // Malformed input falls back to the unavailable-anchor path rather than failing the study.
      java.time.Instant instant;
      if (capturedAtIso.endsWith("Z")) {
        instant = java.time.Instant.parse(capturedAtIso);
      } else {
        instant = java.time.OffsetDateTime.parse(capturedAtIso).toInstant();
      }
      captureMs = instant.toEpochMilli();
    }
    catch (RuntimeException ignore) { return 0d; }
    try {
      DataSeries ds = ctx.getDataSeries();
      if (ds == null) return 0d;
      // The starting best difference sits just above 15 minutes, so any bar inside the search
      // window can become the best match.
      double best = 0d; long bestDiff = 15L * 60000L + 1;
      // Scan newest-first and stop once bars end more than 15 minutes before the capture; among bars of
      // at most 15 minutes, take the one whose end is closest to the capture.
      for (int i = ds.size() - 1; i >= 0; i--) {
        long e = ds.getEndTime(i);
        if (e < captureMs - 15L * 60000L) break;
        // Bars ending more than 90 seconds after the capture are skipped, which allows a small
        // overshoot for the bar that contains the capture.
        if (e > captureMs + 90000L) continue;
        long f = ds.getStartTime(i);
        long interval = e - f;
        // Bars longer than 15 minutes, or with a non-positive span, are ignored, so coarse charts
        // give no anchor.
        if (interval <= 0 || interval > 15L * 60000L) continue;
        double cl = ds.getClose(i);
        long bd = Math.abs(e - captureMs);
        if (Double.isFinite(cl) && cl > 0 && bd < bestDiff) { bestDiff = bd; best = cl; }
      }
      return best;
    } catch (RuntimeException ignore) { return 0d; }
  }

  /**
   * Scale-guard decision. A non-finite or negative gap always mismatches. Locked mode without an opening
   * bar allows up to 10 % for the chart's own mapped symbol and refuses any other symbol; everything else
   * allows up to 2 %.
   */
  static boolean scaleMismatch(boolean lockedMode, boolean anchorOk, boolean sameSymbol, double diff) {
    // For example, locked mode without an anchor, same symbol and an 8% gap is accepted, while the
    // same gap under another symbol is refused. Any other mode refuses a 2.5% gap.
    if (!Double.isFinite(diff) || diff < 0) return true;
    if (lockedMode && !anchorOk) return !sameSymbol || diff > 0.10d;
    return diff > 0.02d;
  }

  /**
   * Chart symbol -> API symbol. Micro futures map to their parent root (MNQ -> NQ, MGC -> GC, SIL -> SI,
   * MES -> ES); anything else passes through as its root and the scale guard catches a mismatch.
   */
  static String mapSymbol(String sym) {
    // For example, "CME:MESH25" reduces to the root "MES" and maps to "ES". An unknown root such
    // as "SPY" passes through unchanged.
    String s = rootOf(sym);
    if (s.isEmpty()) return "";
    if (s.equals("MNQ") || s.equals("NQ")) return "NQ";
    if (s.equals("MGC") || s.equals("GC")) return "GC";
    if (s.equals("SIL") || s.equals("SI")) return "SI";
    if (s.equals("MES") || s.equals("ES")) return "ES";
    return s;
  }

  /** Root of a chart symbol: drops an exchange prefix, any suffix, and a trailing futures month/year code. */
  static String rootOf(String sym) {
    // Example: "CME:NQZ5" drops the prefix to "NQZ5", the trailing digits leave "NQZ", and the
    // month letter Z is removed to give "NQ". "MESH25.CME" is first cut at the dot.
    String s = (sym == null) ? "" : sym.trim().toUpperCase();
    if (s.isEmpty()) return "";
    int colon = s.indexOf(':');
    if (colon >= 0 && colon + 1 < s.length()) s = s.substring(colon + 1);
    for (String term : new String[]{" ", "-", ".", "_", "/"}) {
      int at = s.indexOf(term);
      if (at > 0) s = s.substring(0, at);
    }
    StringBuilder letters = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch >= 'A' && ch <= 'Z') letters.append(ch);
      else if (ch >= '0' && ch <= '9') letters.append(ch);
    }
    s = letters.toString();
    int end = s.length();
    boolean hadDigits = false;
    while (end > 0 && Character.isDigit(s.charAt(end - 1))) { hadDigits = true; end--; }
    String root = s.substring(0, end);
    // A month letter is dropped only when digits followed it and at least three letters remain, so
    // two-letter roots such as "GC" or "ES" survive unchanged.
    if (hadDigits && root.length() > 2 && "FGHJKMNQUVXZ".indexOf(root.charAt(root.length() - 1)) >= 0)
      root = root.substring(0, root.length() - 1);
    return root;
  }

  private String hintForSymbol(String symbol, String chartSymbol) {
    // Symbols outside the known list get an override suggestion. Known ones get a warning that
    // their prices do not fit this chart.
    if (!KNOWN_SYMBOLS.contains(symbol))
      return "Chart symbol " + (chartSymbol.isEmpty() ? "?" : chartSymbol) + " maps to " + symbol
          + ", which the API does not serve — set a symbol override.";
    return "Check the symbol override: " + symbol + " levels do not belong on this chart's price scale.";
  }

  /**
   * Consulted only to choose the scale-guard hint text; it does not restrict which symbols are
   * requested.
   */
  private static final List<String> KNOWN_SYMBOLS = java.util.Arrays.asList(
      "SPY", "QQQ", "GLD", "SLV", "ES", "NQ",
      "AAPL", "MSFT", "NVDA", "TSLA", "AMZN", "META", "GOOGL", "AMD", "NFLX", "AVGO", "IWM", "DIA", "TLT",
      "SMH", "XLF", "XLE", "COIN", "MSTR", "PLTR", "HOOD", "SMCI");

  // ---------------------------------------------------------------- value formatting
  private int heatAlpha(double v) {
    // Opacity scales with the square root of the strength magnitude, capped at 1. For example, 20%
    // maximum opacity and strength 0.25 give 0.2 × 0.5 × 255 ≈ 26. Strengths below the
    // minimum-strength fraction return 0.
    double m=Math.abs(v);
    if (!Double.isFinite(m)||m<=0||m<getSettings().getInteger(HEAT_MIN,0)/100.0)return 0;
    double opacity=clamp(getSettings().getInteger(HEAT_OPACITY,20),1,60)/100.0;
    return(int)Math.round(opacity*Math.sqrt(Math.min(1,m))*255);
  }

  private static String num(Double v) { return v == null ? "—" : num(v.doubleValue()); }
  private static String num(double v) {
    if (!Double.isFinite(v)) return "—";
    // At least two and at most three decimals, with grouping: 5000 gives "5,000.00" and 1234.125
    // gives "1,234.125". Non-finite values show an em dash.
    DecimalFormat fmt = new DecimalFormat("#,##0.00#", DecimalFormatSymbols.getInstance(Locale.US));
    return fmt.format(v);
  }
  private static String signed(double v) {
    double a = Math.abs(v);
    // Magnitudes of 100 or more drop decimals with grouping, e.g. -1234.6 gives "-1,235"; smaller
    // ones keep two, e.g. 3.456 gives "+3.46".
    String body = a >= 100 ? String.format(Locale.US, "%,.0f", a) : String.format(Locale.US, "%.2f", a);
    return (v >= 0 ? "+" : "-") + body;
  }
  private static String signedFixed(double v) {
    return (v >= 0 ? "+" : "-") + String.format(Locale.US, "%.2f", Math.abs(v));
  }
  private static String pct(double v) {
    // ≥10% -> integer; <10% -> one decimal.
    String body = Math.abs(v) >= 10 ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.1f", v);
    return body + "%";
  }
  private static String signedPct(double v) {
    String body = Math.abs(v) >= 10 ? String.format(Locale.US, "%.0f", Math.abs(v)) : String.format(Locale.US, "%.2f", Math.abs(v));
    return (v >= 0 ? "+" : "-") + body + "%";
  }
  private static String ivPct(double v) {
    // Magnitudes below 3 are taken as fractions, so 0.21 becomes 21.0% while 21 stays 21.0%.
    double p = Math.abs(v) < 3 ? v * 100 : v;       // accept 0.21 or 21
    return String.format(Locale.US, "%.1f", p) + "%";
  }
  private static double clampD(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
  /** Right-pads with spaces to the given width. */
  private static String pad(String s, int width) {
    StringBuilder b = new StringBuilder(s == null ? "" : s);
    while (b.length() < width) b.append(' ');
    return b.toString();
  }
  /**
   * Units step at a thousand, million, billion and trillion, e.g. 1500 gives "+1.5K" and -2.5e9
   * gives "-2.50B".
   */
  private static String compact(double v) {
    double a = Math.abs(v);
    String sign = v >= 0 ? "+" : "-";
    if (a >= 1e12) return sign + String.format(Locale.US, "%.2fT", a / 1e12);
    if (a >= 1e9) return sign + String.format(Locale.US, "%.2fB", a / 1e9);
    if (a >= 1e6) return sign + String.format(Locale.US, "%.2fM", a / 1e6);
    if (a >= 1e3) return sign + String.format(Locale.US, "%.1fK", a / 1e3);
    return sign + String.format(Locale.US, "%.0f", a);
  }
  private static java.awt.Color fearColor(double percentile) {
    // Below 25 uses the call color, 25 to 60 neutral, 60 to 85 gamma, and 85 or more the put
    // color.
    if (percentile < 25) return GexFigures.CALL;
    if (percentile < 60) return GexFigures.NEUTRAL;
    if (percentile < 85) return GexFigures.GAMMA;
    return GexFigures.PUT;
  }
  /**
   * Truncates to whole units, e.g. 125 gives "2m ago" and 7300 gives "2h ago".
   */
  private static String humanAge(long seconds) {
    if (seconds < 60) return seconds + "s ago";
    if (seconds < 3600) return (seconds / 60) + "m ago";
    return (seconds / 3600) + "h ago";
  }
  private static String etTime(String iso) {
    if (iso == null || iso.isEmpty()) return "";
    // Input without a zone suffix is treated as UTC.
    String s = iso;
    // A string already ending in Z or a ±hh:mm / ±hhmm offset is left as is; anything else gets Z
    // appended before parsing.
    if (!s.endsWith("Z") && !s.matches(".*[+-]\\d\\d:?\\d\\d$")) s += "Z";
    // SSS reads every fraction digit as milliseconds, so digits past the third are dropped.
    s = s.replaceFirst("(\\.\\d{3})\\d+", "$1");
    // Try each pattern in turn; if none parses, the input is returned unchanged.
    for (String pattern : new String[]{
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
      try {
        SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date d = in.parse(s);
        SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return out.format(d) + " ET";
      } catch (Throwable ignore) { }
    }
    return iso;
  }

  // ---------------------------------------------------------------- panel interaction
  /**
   * Chart click -> panel control. A click on a panel control runs its action and is consumed (false);
   * any other click is passed on (true).
   */
  @Override
  public boolean onClick(java.awt.Point point, int type) {
    // Hit-testing uses the panel from the last rebuild. A click that maps to an action is applied
    // and consumed, while errors or misses let the chart handle the click.
    try {
      GexFigures.InfoPanel p = panelFigure;
      if (point == null || p == null) return true;
      String action = hitPanel(p, point);
      if (action == null) return true;          // not on an interactive panel control
      applyPanelAction(action);
      return false;                             // consumed
    } catch (Throwable t) { return true; }
  }

  @Override
  public boolean onDoubleClick(java.awt.Point point, int type) {
    // A double-click on a panel control is consumed; elsewhere MotiveWave's normal behaviour applies.
    try {
      GexFigures.InfoPanel p = panelFigure;
      if (point == null || p == null) return true;
      // The action itself is not repeated here, since the single-click handler already applied it;
      // the double click is only consumed over a control.
      return hitPanel(p, point) == null;
    } catch (Throwable t) { return true; }
  }

  // Click coordinates may be offset from the panel's painting coordinates by the graph inset, so try the
  // raw point first, then shifted by the last graph bounds in both directions.
  private String hitPanel(GexFigures.InfoPanel p, java.awt.Point pt) {
    // The raw point is tried first. If graph bounds exist and are not at the origin, the point is
    // also tried shifted by the inset forwards and backwards.
    String a = p.hitAction(pt.getX(), pt.getY());
    if (a != null) return a;
    java.awt.Rectangle bounds = lastGraphBounds;
    if (bounds == null || (bounds.x == 0 && bounds.y == 0)) return a;
    a = p.hitAction(pt.getX() + bounds.x, pt.getY() + bounds.y);
    if (a != null) return a;
    return p.hitAction(pt.getX() - bounds.x, pt.getY() - bounds.y);
  }

  private void applyPanelAction(String action) {
    GexFigures.PanelState st = panelState;
    // Each action changes panelState in place, then persists it. An unrecognized action returns
    // early without persisting.
    if (GexFigures.InfoPanel.ACT_SIMPLE.equals(action)) st.simple = !st.simple;
    else if (GexFigures.InfoPanel.ACT_LINES.equals(action)) st.lines = !st.lines;
    else if (GexFigures.InfoPanel.ACT_ZONES.equals(action)) st.zones = !st.zones;
    else if (GexFigures.InfoPanel.ACT_HIDE.equals(action)) st.hidden = true;
    else if (GexFigures.InfoPanel.ACT_SHOW.equals(action)) st.hidden = false;
    else if (GexFigures.InfoPanel.ACT_FOLD.equals(action)) {
      // Unfold everything when all is folded; otherwise fold every family.
      GexFigures.InfoPanel p = panelFigure;
      // If the panel reports everything folded, clearing the set unfolds all. Otherwise every
      // family in FAMILY_ORDER is folded.
      boolean allFolded = p != null && p.isEverythingFolded();
      st.folded.clear();
      if (!allFolded) for (String f : GexFigures.FAMILY_ORDER) st.folded.add(f);
    }
    else if (action.startsWith(GexFigures.InfoPanel.PREFIX_TAB)) st.tab = action.substring(GexFigures.InfoPanel.PREFIX_TAB.length());
    else if (action.startsWith(GexFigures.InfoPanel.PREFIX_FOLD)) st.toggleFold(action.substring(GexFigures.InfoPanel.PREFIX_FOLD.length()));
    else return;
    persistPanelState();
  }

  private void persistPanelState() {
    // Writes the encoded state to the invisible setting, rebuilds from the last context and
    // requests a redraw. The flag stays set throughout, so no data refresh is forced.
    applyingPanelState = true;
    try {
      getSettings().setString(PANEL_STATE, panelState.encode());
      DataContext ctx = lastContext;
      if (ctx != null) rebuild(ctx);
      notifyRedraw();
    } catch (Throwable ignore) {
    } finally { applyingPanelState = false; }
  }

  // --- Panel resize handle ---
  @Override
  public void onBeginResize(ResizePoint rp, DrawContext ctx) {
    // Marks the drag so a rebuild during it keeps the flag, since rebuild copies dragging over the
    // decoded state.
    if (rp == panelHandle) panelState.dragging = true;
  }

  @Override
  public void onResize(ResizePoint rp, DrawContext ctx) {
    try {
      if (rp != panelHandle) return;
      GexFigures.InfoPanel p = panelFigure;
      // The panel is laid out live at the handle position while dragging; nothing is persisted
      // until the drag ends.
      if (p != null) p.layout(ctx);   // lay out at the handle position
    } catch (Throwable ignore) { }
  }

  @Override
  public void onEndResize(ResizePoint rp, DrawContext ctx) {
    try {
      if (rp != panelHandle) return;
      panelState.dragging = false;
      GexFigures.InfoPanel p = panelFigure;
      // The panel's final top-left corner becomes the saved drag position. persistPanelState then
      // stores it and rebuilds. On failure only the dragging flag is reset.
      if (p != null && p.panelRect() != null) {
        panelState.dragX = p.panelRect().getX();
        panelState.dragY = p.panelRect().getY();
      }
      persistPanelState();
    } catch (Throwable ignore) { panelState.dragging = false; }
  }

  @Override
  public void onFiguresLaidOut(DrawContext ctx) {
    // Stores the graph bounds used by hitPanel to offset click coordinates; a null context leaves
    // the previous bounds.
    try { if (ctx != null) lastGraphBounds = ctx.getBounds(); } catch (Throwable ignore) { }
  }

}
