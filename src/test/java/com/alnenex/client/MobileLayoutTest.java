package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MobileLayoutTest {

  /** 2400x1080 at density 3, UI preset 1, quality 1, no insets or keyboard. */
  private static MobileLayout phone() {
    return MobileLayout.compute(2400, 1080, 3f, 0, 0, 0, 0, 0, 1, 1);
  }

  @Test
  void computesThePhoneLayout() {
    MobileLayout l = phone();
    // Scale capped by height: 1080 / 362.
    assertEquals(1080f / 362, l.uiScale, 1e-4);
    assertEquals(804, l.uiW);
    assertEquals(362, l.uiH);
    assertEquals(1000, l.worldW);
    assertEquals(450, l.worldH);
    assertEquals(690, l.baseFocal);
    assertEquals(49, l.touchMin);
    assertEquals(44, l.tabCell);
    assertEquals(492, l.tabX);
    assertEquals(270, l.tabY);
    assertEquals(607, l.panelX);
    assertEquals(4, l.panelY);
    assertEquals(69, l.mapR);
    assertEquals(729, l.mapCx);
    assertEquals(75, l.mapCy);
    assertEquals(781, l.gearX);
    assertEquals(127, l.gearY);
    assertEquals(639, l.orbX[0]);
    assertEquals(78, l.orbY[0]);
    assertEquals(l.mapCyPanel + 40 + 10 + 15 + 3 * 36, l.orbYPanel[3]);
    assertEquals(479, l.chatW);
    assertEquals(34, l.chatButtonsH);
    assertEquals(358, l.chatBottom);
    assertEquals(316, l.chatButtonsHitTop);
    assertEquals(6, l.chatLines);
    assertEquals(214, l.chatTop);
    assertFalse(l.dialogRaised);
    assertEquals(96, l.dialogH);
    assertEquals(262, l.dialogY);
    assertEquals(438, l.mainW);
    assertEquals(286, l.mainH);
    assertEquals(183, l.mainX);
    assertEquals(624, l.closeX);
    assertEquals(0, l.closeY);
    assertEquals(81, l.mainXPanel);
    // The walkable interface's frame starts inside the safe area with the panel open too.
    assertEquals(4, l.walkableXPanel);
  }

  @Test
  void smallScreensAndOddArgumentsAreClamped() {
    MobileLayout l = MobileLayout.compute(800, 300, 0f, 0, 0, 0, 0, 0, -1, 7);
    assertEquals(1f, l.density);
    assertEquals(0, l.uiScalePreset);
    assertEquals(2, l.qualityPreset);
    // Never below one screen pixel per UI pixel, even though 300 rows are under 362.
    assertEquals(1f, l.uiScale);
    assertEquals(300, l.uiH);
    // World rows are capped at the screen's.
    assertEquals(300, l.worldH);
    assertEquals(800, l.worldW);
    // The tab cell shrinks to its minimum and the panel stays inside the safe top.
    assertEquals(32, l.tabCell);
    assertEquals(3, l.panelY);
  }

  @Test
  void insetsAndKeyboardMoveTheSafeAreaAndTouchBottom() {
    // Density 2, preset 0: scale 2.
    MobileLayout l = MobileLayout.compute(2400, 1080, 2f, 90, 0, 0, 41, 0, 0, 0);
    assertEquals(2f, l.uiScale);
    assertEquals(45, l.safeL);
    assertEquals(519, l.safeB); // 20.5 rounds up to 21
    assertEquals(519, l.keyboardTop);
    assertEquals(49, l.chatX);
    // Without a keyboard the chat buttons take taps down into the bottom inset.
    assertEquals(0, l.chatButtonAt(l.chatX, l.uiH - 1));
    assertEquals(-1, l.chatButtonAt(l.chatX, l.uiH));

    MobileLayout k = l.withKeyboard(600, 90, 0, 0, 41);
    assertEquals(2400, k.screenW);
    assertEquals(240, k.keyboardTop);
    assertEquals(236, k.chatBottom);
    assertEquals(0, k.chatButtonAt(k.chatX, 239));
    assertEquals(-1, k.chatButtonAt(k.chatX, 240));
    // A keyboard lower than the inset never puts keyboardTop below the safe bottom.
    assertEquals(519, l.withKeyboard(10, 90, 0, 0, 41).keyboardTop);
  }

  @Test
  void hitRegions() {
    MobileLayout l = phone();
    int x = l.tabX, y = l.tabY, c = l.tabCell;
    assertEquals(0, l.tabAt(x, y - 2));
    assertEquals(-1, l.tabAt(x, y - 3));
    assertEquals(-1, l.tabAt(x - 1, y));
    assertEquals(13, l.tabAt(x + 7 * c - 1, y + c));
    assertEquals(7, l.tabAt(x, l.safeB + 3));
    assertEquals(-1, l.tabAt(x, l.safeB + 4));
    assertEquals(-1, l.tabAt(x + 7 * c, y));

    // The input row ends where the chat buttons' hit area starts.
    assertTrue(l.inChatInput(l.chatX, l.chatButtonsHitTop - 1));
    assertEquals(-1, l.chatButtonAt(l.chatX, l.chatButtonsHitTop - 1));
    assertFalse(l.inChatInput(l.chatX, l.chatButtonsHitTop));
    assertEquals(0, l.chatButtonAt(l.chatX, l.chatButtonsHitTop));
    assertEquals(3, l.chatButtonAt(l.chatX + l.chatW - 1, l.chatButtonsY));
    assertEquals(2, l.chatButtonAt(l.chatX + 240, l.chatButtonsY));

    // Main window coordinates round down, not toward zero: -1 / 0.856 gives -2.
    assertEquals(-2, l.toMainX(l.mainX - 1, false));
    assertEquals(510, l.toMainX(l.mainX + l.mainW - 1, false));
    assertTrue(l.inMain(l.mainX, l.mainY, false));
    assertFalse(l.inMain(l.mainX + l.mainW, l.mainY, false));
    assertEquals(l.worldW, l.toWorldX(l.uiW));
    assertEquals(225, l.toWorldY(181));

    // Orb boxes reach 24 px further left; where two overlap the lower index wins.
    int r = l.orbR + 5;
    assertEquals(0, l.orbAt(l.orbX[0] - r - 24, l.orbY[0], false));
    assertEquals(-1, l.orbAt(l.orbX[0] - r - 25, l.orbY[0], false));
    assertEquals(0, l.orbAt(l.orbX[1], l.orbY[0] + r, false));
    assertEquals(1, l.orbAt(l.orbX[1], l.orbY[0] + r + 1, false));
    assertEquals(3, l.orbAt(l.orbXPanel[3], l.orbYPanel[3], true));

    // Toggles and the keyboard button grow toward touchMin (49).
    assertTrue(l.inChatToggle(429, 171, true));
    assertFalse(l.inChatToggle(429, 170, true));
    assertFalse(l.inChatToggle(428, 200, true));
    assertTrue(l.inChatToggle(-4, 313, false));
    assertFalse(l.inChatToggle(4, 312, false));
    assertTrue(l.inChatToggle(55, 361, false));
    assertFalse(l.inChatToggle(4, 362, false));
    assertTrue(l.inKeyboardButton(436, 281));
    assertFalse(l.inKeyboardButton(435, 300));
    assertFalse(l.inKeyboardButton(436, 280));
    assertFalse(l.inChat(l.chatX, l.chatTop, false));

    assertTrue(l.inMinimap(l.mapCx + l.mapR, l.mapCy));
    assertFalse(l.inMinimap(l.mapCx + l.mapR, l.mapCy + 1));
  }

  @Test
  void narrowScreenRaisesTheDialogAndKeepsCloseOffThePanel() {
    MobileLayout l = MobileLayout.compute(1280, 720, 2f, 0, 0, 0, 0, 0, 0, 0);
    assertEquals(644, l.uiW);
    assertEquals(324, l.chatW);
    assertTrue(l.dialogRaised);
    assertEquals(436, l.dialogW);
    assertEquals(87, l.dialogH);
    assertEquals(179, l.dialogY); // bottom on the tab grid's top margin, not on the chat
    // Beside the panel the window is too wide for the close button outside: it goes inside.
    assertEquals(436, l.mainWPanel);
    assertEquals(2, l.mainXPanel);
    assertEquals(409, l.closeXPanel);
    assertEquals(4, l.closeYPanel);
    // Its hit square stops at the panel frame.
    assertTrue(l.inClose(443, 17, true));
    assertFalse(l.inClose(444, 17, true));
    assertFalse(l.inClose(397, 17, true));
  }
}
