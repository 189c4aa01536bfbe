package com.alnenex.client;

/**
 * Phone HUD layout in UI pixels, computed from screen size, density, safe-area insets, keyboard
 * height and the UI-scale and quality presets. Immutable.
 */
public final class MobileLayout {

  // --- Presets -----------------------------------------------------------------------------
  static final float[] DP_PER_UI_PX = {1.0f, 1.1f, 1.2f};
  /**
   * World render height per quality preset. The constructor caps it at the screen height.
   */
  static final int[] WORLD_HEIGHTS = {360, 450, 540};

  // --- Layout constants (UI pixels) --------------------------------------------------------
  static final int PANEL_W = 190;
  static final int PANEL_H = 261;
  static final int PANEL_FRAME = 3;
  static final int MAIN_W = 512;
  static final int MAIN_H = 334;
  static final int CHAT_W = 479;
  static final int CHAT_H = 96;
  static final int MARGIN = 4;
  static final int CHAT_LINE = 14;
  static final int CHAT_LINES_EXPANDED = 6;
  static final int CHAT_LINES_COLLAPSED = 3;
  static final int TAB_CELL = 44;
  static final int TAB_CELL_MIN = 32;
  static final int MIN_UI_HEIGHT = 360;
  static final int MIN_UI_WIDTH = 640;
  static final int MAP_R_PANEL = 40;

  public final int screenW, screenH;
  public final float density;
  public final int uiScalePreset, qualityPreset;

  public final float uiScale;
  public final int uiW, uiH, worldW, worldH;
  /** Projection focal length for the world view. */
  public final int baseFocal;
  public final int safeL, safeT, safeR, safeB; // safe area, UI pixels
  public final int keyboardTop; // top edge of occluding keyboard; == safeB when hidden

  /** Minimap anchor while the panel is closed. */
  public final int mapCx, mapCy, mapR;
  public final int compassX, compassY; // top-left of the compass face
  public static final int COMPASS_SIZE = 33;

  public final int mapCxPanel, mapCyPanel, mapRPanel;
  public final int compassXPanel, compassYPanel;
  /** Orb radius; orbs fan around the minimap, or stack below it while the panel is open. */
  public final int orbR;

  public final int[] orbX = new int[4];
  public final int[] orbY = new int[4];
  public final int[] orbXPanel = new int[4];
  public final int[] orbYPanel = new int[4];
  public final int gearX, gearY, gearXPanel, gearYPanel, gearR;

  public final int tabX, tabY, tabCell; // left edge/top edge of the 7x2 tab grid
  public final int panelX, panelY;
  /** Chat box geometry. */
  public final int chatX, chatW, chatLines, chatTop, chatLinesTop, chatInputY, chatButtonsY;
  public final int chatButtonsH;
  /** Top of the button hit area. It may extend above {@link #chatButtonsY}, but never overlaps
   * the input-row hit area. */
  public final int chatButtonsHitTop, chatBottom;
  public final int chatCollapsedTop; // top of the collapsed chat area
  public final int chatToggleX, chatToggleY; // toggle above the expanded chat
  public final int chatToggleCollapsedX, chatToggleCollapsedY; // collapsed edge toggle
  public static final int CHAT_TOGGLE_W = 44, CHAT_TOGGLE_H = 18;
  static final int CHAT_BUTTONS_H = 30, CHAT_INPUT_H = 22;
  public final int keyboardButtonX, keyboardButtonY; // on-screen keyboard button
  public static final int KEYBOARD_BUTTON_W = 36, KEYBOARD_BUTTON_H = 20;

  /** 48dp in UI pixels, at least 24: the minimum touch size. */
  public final int touchMin;

  /** Compact chat strip: three lines plus the input row. */
  public static final int WIN_CHAT_LINES = 3, WIN_CHAT_H = WIN_CHAT_LINES * CHAT_LINE + 26;
  public final int winChatTop, winChatInputY, winChatBottom;
  public final int winKeyboardButtonY;

  /** Dialogs keep the classic 96:479 proportions, so width sets their size.
   * {@link #dialogRaised} means the dialog uses the wider space left of the panel, above the
   * tab grid. */
  public final int dialogX, dialogY, dialogW, dialogH;
  public final boolean dialogRaised;

  public final float mainScale;
  public final int mainW, mainH, mainX, mainY;
  public final float mainScalePanel;
  public final int mainWPanel, mainHPanel, mainXPanel, mainYPanel;
  /** The walkable interface's position, normal and with the panel open. */
  public final int walkableX, walkableY, walkableXPanel;

  public final int closeX, closeY, closeXPanel, closeYPanel;
  public static final int CLOSE_SIZE = 26; // visible X; hit padding expands it

  private MobileLayout(int screenW, int screenH, float density, int insetL, int insetT,
      int insetR, int insetB, int keyboardPx, int uiScalePreset, int qualityPreset) {
    this.screenW = screenW;
    this.screenH = screenH;
    this.density = density;
    this.uiScalePreset = clamp(uiScalePreset, 0, DP_PER_UI_PX.length - 1);
    this.qualityPreset = clamp(qualityPreset, 0, WORLD_HEIGHTS.length - 1);
    insetL = Math.max(0, insetL);
    insetT = Math.max(0, insetT);
    insetR = Math.max(0, insetR);
    insetB = Math.max(0, insetB);

    // UI scale: the preset's density scale, capped so 640x362 fits the safe area.
    float wanted = density * DP_PER_UI_PX[this.uiScalePreset];
    // Divides by 362, not 360, so the UI keeps 2 spare pixels of height. The Math.max stops insets
    // larger than the screen from giving a zero or negative scale. Example: 2400x1080, no insets,
    // density 3, preset 1: wanted 3.3, height cap 1080/362 = 2.98, width cap 3.75, so the scale is
    // 2.98 and uiH is 362.
    float maxByHeight = Math.max(1, screenH - insetT - insetB) / (float) (MIN_UI_HEIGHT + 2);
    float maxByWidth = Math.max(1, screenW - insetL - insetR) / (float) MIN_UI_WIDTH;
    float scale = Math.min(wanted, Math.min(maxByHeight, maxByWidth));
    // On small screens this floor wins over both caps, so the UI can be larger than the safe area.
    if (scale < 1f) scale = 1f; // never below one screen pixel per UI pixel
    this.uiScale = scale;
    this.uiW = Math.max(1, Math.round(screenW / scale));
    this.uiH = Math.max(1, Math.round(screenH / scale));
    // The world never renders more rows than the screen has.
    this.worldH = Math.max(1, Math.min(WORLD_HEIGHTS[this.qualityPreset], screenH));
    // Keeps the screen's aspect ratio. Example: 2400x1080 with worldH 450 gives 1000.
    this.worldW = Math.max(1, Math.round(worldH * (float) screenW / screenH));
    // Scales a focal length of 512 at height 334 to the world height. Example: worldH 450 gives
    // round(689.8) = 690.
    this.baseFocal = Math.max(1, Math.round(512f * worldH / 334f));

    // ceil rounds each inset up to whole UI pixels, so the safe area never includes screen pixels
    // under an inset.
    this.safeL = (int) Math.ceil(insetL / scale);
    this.safeT = (int) Math.ceil(insetT / scale);
    this.safeR = uiW - (int) Math.ceil(insetR / scale);
    this.safeB = uiH - (int) Math.ceil(insetB / scale);
    int kb = (int) Math.ceil(Math.max(0, keyboardPx) / scale);
    // Keyboard top in UI pixels; never below the safe bottom.
    this.keyboardTop = Math.min(safeB, uiH - kb);

    int m = MARGIN;

    // ---- Right column: tab grid (bottom-right) then panel (panel bottom aligned to grid) ----
    int safeH = safeB - safeT;
    // Largest tab cell that still leaves room for the panel above the grid.
    int byHeight = (safeH - m - 6 - PANEL_H - 1) / 2;
    int cell = clamp(byHeight, TAB_CELL_MIN, TAB_CELL);
    this.tabCell = cell;
    this.tabX = safeR - m - 7 * cell;
    this.tabY = safeB - m - 2 * cell;
    this.panelX = safeR - m - PANEL_FRAME - PANEL_W;
    // The Math.max keeps the top frame inside the safe area. With short heights this wins over the
    // 2 px gap, and the panel then reaches down over the grid.
    this.panelY = Math.max(safeT + PANEL_FRAME, tabY - 2 - PANEL_FRAME - PANEL_H);

    // ---- Right column: minimap + compass ----
    // Minimap in the top-right corner, radius 19% of the safe height.
    this.mapR = clamp(Math.round(safeH * 0.19f), 50, 73);
    this.mapCx = safeR - m - 2 - mapR;
    this.mapCy = safeT + m + 2 + mapR;
    this.compassX = compassXFor(mapCx, mapR);
    this.compassY = compassYFor(mapCy, mapR, safeT);
    // Gear button on the map's south-east diagonal.
    this.gearR = 12;
    // 0.7071 is cos 45 degrees, which puts the gear just outside the rim on the diagonal. Example:
    // mapR 69 gives round(71 * 0.7071) = 50.
    int gd = (int) Math.round((mapR + 2) * 0.7071);
    this.gearX = mapCx + gd + 2;
    this.gearY = mapCy + gd + 2;

    int column = panelX - PANEL_FRAME - m; // right edge of the space left of the panel
    this.mapRPanel = MAP_R_PANEL;
    this.mapCxPanel = column - 4 - mapRPanel;
    this.mapCyPanel = safeT + m + 2 + mapRPanel;
    this.compassXPanel = compassXFor(mapCxPanel, mapRPanel);
    this.compassYPanel = compassYFor(mapCyPanel, mapRPanel, safeT);
    int gdp = (int) Math.round((mapRPanel + 2) * 0.7071);
    this.gearXPanel = mapCxPanel + gdp + 2;
    this.gearYPanel = mapCyPanel + gdp + 2;

    // ---- Orbs: an arc west of the map, or a vertical stack below the panel-side map ----
    this.orbR = 15;
    int step = 2 * orbR + 6;
    int arc = mapR + orbR + 6;
    for (int i = 0; i < 4; i++) {
      // Angles are 182, 208, 234 and 260 degrees. Screen y grows downward, so sin is subtracted.
      // The arc leaves a 6 px gap between the map rim and each orb.
      double a = Math.toRadians(182 + 26 * i); // from due west, sweeping south
      orbX[i] = mapCx + (int) Math.round(Math.cos(a) * arc);
      orbY[i] = mapCy - (int) Math.round(Math.sin(a) * arc);
      orbXPanel[i] = mapCxPanel;
      // The stack starts 10 px below the panel-side map. The step is one diameter plus 6 px.
      orbYPanel[i] = mapCyPanel + mapRPanel + 10 + orbR + i * step;
    }

    // ---- Chatbox: anchored above the keyboard or the safe bottom ----
    this.touchMin = Math.max(24, (int) Math.ceil(48 * this.density / scale));
    this.chatX = safeL + m;
    this.chatW = Math.max(240, Math.min(CHAT_W, tabX - m - chatX)); // tab column sets the right edge
    // Button row grows toward touchMin, between 30 and 34 px.
    this.chatButtonsH = clamp(touchMin - (uiH - safeB) - m, CHAT_BUTTONS_H, CHAT_BUTTONS_H + 4);
    this.chatBottom = keyboardTop - m;
    this.chatButtonsY = chatBottom - chatButtonsH;
    // Lowest y a finger can reach: the keyboard top while the keyboard covers more than the bottom
    // inset, otherwise the screen bottom including the inset. Never above the chat bottom plus the
    // margin.
    int buttonsReach = Math.max(chatBottom + m, keyboardTop < safeB ? keyboardTop : uiH);
    // Button hit area reaches up toward touchMin, but at most 8 px above the row.
    this.chatButtonsHitTop = Math.max(chatButtonsY - 8,
        Math.min(chatButtonsY, buttonsReach - touchMin));
    this.chatInputY = chatButtonsY - CHAT_INPUT_H + 2;
    // Fit as many text lines as the room allows, between 2 and 6.
    int linesRoom = (chatInputY - 2 - 4 - CHAT_TOGGLE_H - safeT) / CHAT_LINE;
    this.chatLines = clamp(linesRoom, 2, CHAT_LINES_EXPANDED);
    this.chatLinesTop = chatInputY - 2 - chatLines * CHAT_LINE;
    this.chatTop = chatLinesTop - 4;
    this.chatToggleX = chatX + chatW - CHAT_TOGGLE_W - 2;
    this.chatToggleY = chatTop - CHAT_TOGGLE_H;
    this.chatToggleCollapsedX = chatX;
    this.chatToggleCollapsedY = chatBottom - CHAT_TOGGLE_H;
    this.chatCollapsedTop = chatToggleCollapsedY - 4 - CHAT_LINES_COLLAPSED * CHAT_LINE;
    // Keyboard button at the right end of the input row.
    this.keyboardButtonX = chatX + chatW - KEYBOARD_BUTTON_W - 3;
    this.keyboardButtonY = chatInputY - 1;

    // Compact chat strip sharing the chat box's bottom edge.
    this.winChatBottom = chatBottom;
    this.winChatInputY = winChatBottom - CHAT_INPUT_H + 2;
    // The strip spans 4 + 42 + 2 + 20 = 68 px, equal to WIN_CHAT_H, which winSpace reserves.
    this.winChatTop = winChatInputY - 2 - WIN_CHAT_LINES * CHAT_LINE - 4;
    this.winKeyboardButtonY = winChatInputY - 1;
    // Raise the dialog when the chat column is narrow and the space left of the panel is wider.
    int chatColumn = tabX - m - chatX;
    int above = panelX - PANEL_FRAME - m - chatX;
    this.dialogRaised = chatColumn < 407 && above > chatColumn;
    this.dialogW = Math.max(120, Math.min(CHAT_W, dialogRaised ? above : chatColumn));
    // Integer division rounds down. Example: width 479 gives 96, width 240 gives 48.
    this.dialogH = CHAT_H * dialogW / CHAT_W;
    this.dialogX = chatX;
    // Dialog sits on the chat bottom, or above the tab grid when raised.
    int dialogBottom = dialogRaised ? Math.min(tabY - m, chatBottom) : chatBottom;
    this.dialogY = Math.max(safeT, dialogBottom - dialogH);

    // ---- Main game window: centred, or left of the panel when it's open; never upscaled ----
    int free = safeR - safeL;
    int winSpace = Math.max(111, safeB - m - WIN_CHAT_H - m - safeT);
    this.mainScale = Math.min(1f, Math.min((free - 2 * m) / (float) MAIN_W,
        winSpace / (float) MAIN_H));
    this.mainW = Math.max(1, Math.round(MAIN_W * mainScale));
    this.mainH = Math.max(1, Math.round(MAIN_H * mainScale));
    this.mainX = safeL + Math.max(0, (free - mainW) / 2);
    this.mainY = safeT + Math.max(0, (winSpace - mainH) / 2);

    // Room for the window beside the panel, after the panel width, both frames and three margins.
    // At the 0.25 floor the window can be wider than this room.
    int beside = free - PANEL_W - 2 * PANEL_FRAME - 3 * m; // scale floor of 0.25 below
    this.mainScalePanel = Math.max(0.25f, Math.min(1f,
        Math.min(beside / (float) MAIN_W, winSpace / (float) MAIN_H)));
    this.mainWPanel = Math.max(1, Math.round(MAIN_W * mainScalePanel));
    this.mainHPanel = Math.max(1, Math.round(MAIN_H * mainScalePanel));
    int rightLimit = panelX - PANEL_FRAME - m;
    int centred = safeL + Math.max(0, (rightLimit - safeL - mainWPanel) / 2);
    // The right edge stays at rightLimit unless that would push the window left of safeL. The left
    // bound wins.
    this.mainXPanel = Math.max(safeL, Math.min(centred, rightLimit - mainWPanel));
    this.mainYPanel = safeT + Math.max(0, (winSpace - mainHPanel) / 2);

    this.walkableX = Math.max(safeL + m, orbX[0] - orbR - 30 - MAIN_W);
    this.walkableY = mapCy + mapR + 24 - MAIN_H;
    this.walkableXPanel = Math.max(safeL + m, orbXPanel[0] - orbR - 48 - MAIN_W);

    // Close button beside the window's top-right corner if it fits, otherwise inside it.
    int limit = safeR - 2;
    int right = mainX + mainW;
    // Placed outside the window with a 3 px gap if it ends by safeR - 2, otherwise 3 px inside the
    // corner. Both coordinates use the same test.
    this.closeX = (right + 3 + CLOSE_SIZE <= limit) ? right + 3 : right - CLOSE_SIZE - 3;
    this.closeY = (right + 3 + CLOSE_SIZE <= limit) ? mainY : mainY + 3;
    int limitPanel = panelX - PANEL_FRAME - 2;
    int rightPanel = mainXPanel + mainWPanel;
    this.closeXPanel = (rightPanel + 3 + CLOSE_SIZE <= limitPanel) ? rightPanel + 3 : rightPanel - CLOSE_SIZE - 3;
    this.closeYPanel = (rightPanel + 3 + CLOSE_SIZE <= limitPanel) ? mainYPanel : mainYPanel + 3;
  }

  /** Compass face top-left, up and to the left of the map centre. */
  private static int compassXFor(int mapCx, int mapR) {
    int compassArc = mapR + 16 + 2;
    // 0.866 and 0.5 are cos and sin of 30 degrees, so the face centre sits up and to the left at
    // mapR + 18. The 16 converts the centre to the top-left corner.
    return mapCx - (int) Math.round(compassArc * 0.866) - 16;
  }

  private static int compassYFor(int mapCy, int mapR, int safeT) {
    int compassArc = mapR + 16 + 2;
    // Keeps the face at least 1 px below the safe top.
    return Math.max(safeT + 1, mapCy - (int) Math.round(compassArc * 0.5) - 16);
  }

  public static MobileLayout compute(int screenW, int screenH, float density,
      int insetL, int insetT, int insetR, int insetB, int keyboardPx,
      int uiScale, int quality) {
    // Screen sizes are forced to at least 1 and a non-positive density falls back to 1. The
    // presets and insets are clamped in the constructor.
    return new MobileLayout(Math.max(1, screenW), Math.max(1, screenH),
        density > 0f ? density : 1f,
        insetL, insetT, insetR, insetB, keyboardPx,
        uiScale, quality);
  }

  /** A copy with updated keyboard height and safe-area insets. */
  public MobileLayout withKeyboard(int keyboardPx, int insetL, int insetT, int insetR, int insetB) {
    // Screen size, density and presets are kept. All geometry is recomputed.
    return compute(screenW, screenH, density, insetL, insetT, insetR, insetB, keyboardPx,
        uiScalePreset, qualityPreset);
  }

  // ---- Hit-testing helpers (UI pixels) ---------------------------------------------------
  /** Main-window frame anchor/scale for the current panel state. */
  public float mainScale(boolean panel) { return panel ? mainScalePanel : mainScale; }

  public int mainX(boolean panel) { return panel ? mainXPanel : mainX; }

  public int mainY(boolean panel) { return panel ? mainYPanel : mainY; }

  public int mainW(boolean panel) { return panel ? mainWPanel : mainW; }

  public int mainH(boolean panel) { return panel ? mainHPanel : mainH; }

  public boolean inMain(int x, int y, boolean panel) {
    int mx = mainX(panel), my = mainY(panel);
    return x >= mx && y >= my && x < mx + mainW(panel) && y < my + mainH(panel);
  }

  /** UI x to main-window x, rounding down. */
  public int toMainX(int x, boolean panel) {
    // Uses Math.floor rather than an int cast, so a point just left of the window maps to -1, not
    // 0. A cast rounds toward zero and would fold it onto column 0.
    return (int) Math.floor((x - mainX(panel)) / mainScale(panel));
  }

  /** UI y to main-window y, rounding down. */
  public int toMainY(int y, boolean panel) {
    return (int) Math.floor((y - mainY(panel)) / mainScale(panel));
  }

  /** Index 0-13 within the 7x2 grid, or -1. */
  public int tabAt(int x, int y) {
    // Accepts 2 px above the grid and down to 4 px below the safe bottom. Row 1 takes the lower
    // slack, and the column is clamped to 0..6.
    if (x < tabX || y < tabY - 2 || x >= tabX + 7 * tabCell || y >= safeB + 4) return -1;
    int col = (x - tabX) / tabCell;
    int row = (y < tabY + tabCell) ? 0 : 1;
    return row * 7 + Math.min(6, Math.max(0, col));
  }

  public boolean inPanel(int x, int y) {
    return x >= panelX - PANEL_FRAME && x < panelX + PANEL_W + PANEL_FRAME
        && y >= panelY - PANEL_FRAME && y < panelY + PANEL_H + PANEL_FRAME;
  }

  public int mapCx(boolean panel) { return panel ? mapCxPanel : mapCx; }

  public int mapCy(boolean panel) { return panel ? mapCyPanel : mapCy; }

  public int mapR(boolean panel) { return panel ? mapRPanel : mapR; }

  public int compassX(boolean panel) { return panel ? compassXPanel : compassX; }

  public int compassY(boolean panel) { return panel ? compassYPanel : compassY; }

  public int gearX(boolean panel) { return panel ? gearXPanel : gearX; }

  public int gearY(boolean panel) { return panel ? gearYPanel : gearY; }

  public boolean inMinimap(int x, int y) {
    return inMinimap(x, y, false);
  }

  public boolean inMinimap(int x, int y, boolean panel) {
    int dx = x - mapCx(panel), dy = y - mapCy(panel);
    int r = mapR(panel);
    return dx * dx + dy * dy <= r * r;
  }

  public boolean inCompass(int x, int y) {
    return inCompass(x, y, false);
  }

  public boolean inCompass(int x, int y, boolean panel) {
    // Hit circle somewhat larger than the face.
    int cx = compassX(panel) + COMPASS_SIZE / 2, cy = compassY(panel) + COMPASS_SIZE / 2, r = 21;
    // Radius 21 against a face half-width of 16.
    return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
  }

  public boolean inGear(int x, int y) {
    return inGear(x, y, false);
  }

  public boolean inGear(int x, int y, boolean panel) {
    int r = gearR + 8; // padded tap circle around the gear image
    int gx = gearX(panel), gy = gearY(panel);
    return (x - gx) * (x - gx) + (y - gy) * (y - gy) <= r * r;
  }

  public int orbAt(int x, int y, boolean panelOpen) {
    int[] ox = panelOpen ? orbXPanel : orbX;
    int[] oy = panelOpen ? orbYPanel : orbY;
    int r = orbR + 5, leftReach = 24; // hit area extends further to the left of each orb
    for (int i = 0; i < 4; i++) {
      // Boxes can overlap, and the lowest index wins.
      if (x < ox[i] - r - leftReach || x > ox[i] + r || y < oy[i] - r || y > oy[i] + r) continue;
      return i;
    }
    return -1;
  }

  /** Expanded chat only. */
  public boolean inChat(int x, int y, boolean expanded) {
    if (!expanded) return false;
    return x >= chatX && x < chatX + chatW && y >= chatTop && y < chatBottom;
  }

  public boolean inChatLines(int x, int y) {
    return x >= chatX && x < chatX + chatW && y >= chatTop && y < chatInputY - 2;
  }

  public boolean inChatInput(int x, int y) {
    return x >= chatX && x < chatX + chatW
        && y >= chatInputY - 2 && y < chatButtonsHitTop;
  }

  private int touchBottom() {
    // Taps in the bottom inset count unless the keyboard reaches above it.
    return keyboardTop < safeB ? keyboardTop : uiH;
  }

  public boolean inChatToggle(int x, int y, boolean expanded) {
    int tx = expanded ? chatToggleX : chatToggleCollapsedX;
    int ty = expanded ? chatToggleY : chatToggleCollapsedY;
    // Horizontal padding widens the toggle to about touchMin.
    int padX = Math.max(8, (touchMin - CHAT_TOGGLE_W + 1) / 2);
    if (x < tx - padX || x >= tx + CHAT_TOGGLE_W + padX) return false;
    if (expanded) {
      // Extends 6 px below and at least 6 px above, growing upward until the height reaches
      // touchMin.
      int below = 6, top = Math.min(ty - 6, ty + CHAT_TOGGLE_H + below - touchMin);
      return y >= top && y < ty + CHAT_TOGGLE_H + below;
    }
    // The collapsed toggle's hit area reaches down to the keyboard or screen bottom.
    int bottom = Math.max(ty + CHAT_TOGGLE_H + 4, touchBottom());
    return y >= Math.min(ty - 6, bottom - touchMin) && y < bottom;
  }

  public boolean inKeyboardButton(int x, int y) {
    // Widened leftward and upward to at least touchMin.
    int left = Math.min(keyboardButtonX - 8, chatX + chatW + 2 - touchMin);
    if (x < left || x >= chatX + chatW + 2) return false;
    int bottom = chatButtonsY + 6, top = Math.min(keyboardButtonY - 6, bottom - touchMin);
    return y >= top && y < bottom;
  }

  /** Index 0-3 of the four buttons under the chatbox, or -1. */
  public int chatButtonAt(int x, int y) {
    if (y < chatButtonsHitTop
        || y >= Math.max(chatBottom + 4, touchBottom())
        || x < chatX || x >= chatX + chatW) return -1;
    // Splits the width into quarters. The min guards the right edge.
    return Math.min(3, (x - chatX) * 4 / chatW);
  }

  public boolean inWinChat(int x, int y) {
    return x >= chatX && x < chatX + chatW && y >= winChatTop && y < winChatBottom;
  }

  public boolean inWinChatInput(int x, int y) {
    return x >= chatX && x < chatX + chatW && inWinChatInputRows(y);
  }

  private boolean inWinChatInputRows(int y) {
    int bottom = Math.max(winChatBottom + 4, touchBottom());
    int top = Math.min(winChatInputY - 2, bottom - touchMin);
    return y >= top && y < bottom;
  }

  public boolean inWinKeyboardButton(int x, int y) {
    return x >= Math.min(keyboardButtonX - 8, chatX + chatW + 2 - touchMin)
        && x < chatX + chatW + 2 && inWinChatInputRows(y);
  }

  public int closeX(boolean panel) { return panel ? closeXPanel : closeX; }

  public int closeY(boolean panel) { return panel ? closeYPanel : closeY; }

  public boolean inClose(int x, int y, boolean panel) {
    // The square is at least 34 px and at least touchMin on each side.
    int s = Math.max(34, touchMin), cx = closeX(panel) + CLOSE_SIZE / 2, cy = closeY(panel) + CLOSE_SIZE / 2;
    // Hit square of at least 34 px and touchMin, centred on the visible button.
    int x0 = cx - s / 2, x1 = x0 + s;
    if (panel) x1 = Math.min(x1, panelX - PANEL_FRAME); // stop at the panel frame
    return x >= x0 && x < x1 && y >= cy - s / 2 && y < cy - s / 2 + s;
  }

  /** UI pixel to world pixel. */
  public int toWorldX(int uiX) {
    // A long product avoids int overflow. The division truncates toward zero.
    return (int) (((long) uiX * worldW) / uiW);
  }

  public int toWorldY(int uiY) {
    return (int) (((long) uiY * worldH) / uiH);
  }

  static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }

  @Override
  public String toString() {
    return "MobileLayout[screen " + screenW + "x" + screenH + " @" + density
        + ", ui " + uiW + "x" + uiH + " x" + uiScale + ", world " + worldW + "x" + worldH
        + " f" + baseFocal + ", tabs " + tabX + "," + tabY + " cell " + tabCell + ", panel "
        + panelX + "," + panelY + ", map " + mapCx + "," + mapCy + " r" + mapR + ", chat "
        + chatX + "," + chatTop + "-" + chatBottom + " w" + chatW + ", main " + mainX + ","
        + mainY + " x" + mainScale + " / panel " + mainXPanel + "," + mainYPanel + " x"
        + mainScalePanel + ", dialog " + dialogX + "," + dialogY + " w" + dialogW
        + (dialogRaised ? " raised" : "") + ", window chat " + winChatTop + "-" + winChatBottom
        + ", touch " + touchMin + "]";
  }
}
