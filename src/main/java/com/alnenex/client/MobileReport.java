/*
 * Runs the report-abuse panel on touch screens as a set of static state shared by input and
 * drawing. A tap first goes to an open confirmation sheet. Otherwise target() rebuilds a table of
 * the panel's parts from the interface tree and picks the name field, the mute toggle, the close
 * button or the nearest rule row. Picking a rule opens a sheet for it, but only once a name has
 * been typed, and the sheet's Send button hands the rule to ReportAbuse.send. After sent(),
 * update() watches chat lines that are newer than the send for the server's reply and shows it in
 * a timed banner.
 */
package com.alnenex.client;

import com.alnenex.client.platform.Platform;

/**
 * Touch handling and drawing for the report abuse panel on mobile: hit
 * testing of the panel's parts, a confirmation sheet before a report is
 * sent, and a short status banner afterwards.
 */
final class MobileReport {

    static final int TARGET_NONE = -1;

    /**
     * Rule parts are stored under the index that ReportAbuse.rule returns, and only values from 0
     * to RULES-1 count as rules, so these special targets sit apart from them at 100 and up.
     */
    static final int TARGET_NAME = 100;
    static final int TARGET_MUTE = 101;
    static final int TARGET_CLOSE = 102;

    static final String SEND = "Send report";
    static final String CANCEL = "Cancel";
    static final String TYPE_NAME_FIRST = "Type the player's name first.";
    static final String SENDING = "Sending report...";
    static final String NO_ANSWER = "Report sent.";

    /**
     * Length of the banner for typed-name hints, answers and the timeout notice.
     */
    static final long BANNER_MS = 4500L;
    /**
     * Serves as both the lifetime of the "Sending" banner and the time update() waits for a server
     * reply before it shows NO_ANSWER.
     */
    static final long ANSWER_WAIT_MS = 8000L;

    /** the rule a sheet is open for, or -1 */
    static int sheetRule = -1;

    /** the keyboard was raised by this panel */
    static boolean keyboardForName;

    // ---- banner -----------------------------------------------------------

    private static String banner;
    private static int bannerColor;
    /**
     * An absolute System.currentTimeMillis() deadline; banner() returns null once it has passed.
     */
    private static long bannerUntil;

    // ---- send bookkeeping ---------------------------------------------------

    private static long sentAt;
    /**
     * sentAt of 0 means no report is waiting for an answer. sentAfter is the chat line that was
     * newest at send time, and update() compares it by reference to find where the older messages
     * begin.
     */
    private static String sentAfter;

    private MobileReport() {
    }

    // ---- hit testing --------------------------------------------------------

    private static final int MAX_PARTS = 24;
    /**
     * Parallel arrays that hold one panel part per index, with parts as the count in use. Every
     * collect() call overwrites them, so they are only meaningful right after one.
     */
    private static final int[] partType = new int[MAX_PARTS];
    private static final int[] partX = new int[MAX_PARTS];
    private static final int[] partY = new int[MAX_PARTS];
    private static final int[] partW = new int[MAX_PARTS];
    private static final int[] partH = new int[MAX_PARTS];
    private static int parts;

    /**
     * Collects the name field, mute button, rules and close button of the
     * panel, with their positions relative to the panel, by walking its
     * child list.
     */
    private static void collect(RSInterface iface, int ix, int iy, int depth) {
        // Only container nodes (type 0) are walked. Depth 0 to 4 is allowed, which gives at most
        // five nesting levels.
        if (iface == null || iface.type != 0 || iface.children == null || depth > 4) {
            return;
        }
        for (int k = 0; k < iface.children.length; k++) {
            int id = iface.children[k];
            RSInterface ch =
                id >= 0 && id < RSInterface.interfaceCache.length ?
                RSInterface.interfaceCache[id] : null;
            if (ch == null) {
                continue;
            }
            // Offsets add up down the tree, so the stored positions are relative to the root panel
            // and not to the direct parent.
            int cx = iface.childX[k] + ix;
            int cy = iface.childY[k] + iy;
            // Containers are recursed into but never recorded as parts themselves.
            if (ch.type == 0) {
                collect(ch, cx, cy, depth + 1);
                continue;
            }
            int type;
            // The checks run in order: name, mute, rule, then close. A child that matches none of
            // them is not recorded.
            if (ch.contentType == ReportAbuse.NAME) type = TARGET_NAME;
            else if (ch.contentType == ReportAbuse.MUTE) type = TARGET_MUTE;
            else if (ReportAbuse.isRule(ch.contentType)) type = ReportAbuse.rule(ch.contentType);
            else if (ch.atActionType == 3) type = TARGET_CLOSE;  // the X
            else continue;
            // Parts beyond MAX_PARTS are dropped without notice.
            if (parts < MAX_PARTS) {
                partType[parts] = type;
                partX[parts] = cx;
                partY[parts] = cy;
                partW[parts] = ch.width;
                partH[parts] = ch.height;
                parts++;
            }
        }
    }

    /**
     * Returns the index of the first part with the given type, or -1.
     */
    private static int part(int type) {
        for (int i = 0; i < parts; i++) {
            if (partType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Which part a finger landed on, or -1. */
    static int target(RSInterface window, int x, int y, boolean staff) {
        // The table is rebuilt on every tap so that hit boxes follow the current layout.
        parts = 0;
        collect(window, 0, 0, 0);

        // the X, the mute button and the name field get padded hit boxes
        int close = part(TARGET_CLOSE);
        // Close is checked first, so it wins where padded boxes overlap. Its box grows by 8 on
        // each side; a close part at x=480, w=16 accepts x from 472 to 503.
        if (close >= 0 && x >= partX[close] - 8 && x < partX[close] + partW[close] + 8
            && y >= partY[close] - 8 && y < partY[close] + partH[close] + 8) {
            return TARGET_CLOSE;
        }
        int mute = part(TARGET_MUTE);
        // The mute box only works for staff and is padded 10 to each side, 3 above and 5 below.
        if (staff && mute >= 0
            && x >= partX[mute] - 10 && x < partX[mute] + partW[mute] + 10
            && y >= partY[mute] - 3 && y < partY[mute] + partH[mute] + 5) {
            return TARGET_MUTE;
        }
        int name = part(TARGET_NAME);
        if (name >= 0) {
            int cx = partX[name] + partW[name] / 2;
            // The name box is a fixed band 360 wide centred on the field's midpoint, whatever the
            // field's width, reaching 20 above and 3 below it.
            if (x >= cx - 180 && x < cx + 180
                && y >= partY[name] - 20 && y < partY[name] + partH[name] + 3) {
                return TARGET_NAME;
            }
        }

        // The rules: split them into one or two columns, pick the tapped
        // column and match the finger to the rule row nearest to it.
        int minX = Integer.MAX_VALUE;
        // A return of TARGET_NONE here means the panel has no rule parts at all.
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i < parts; i++) {
            if (!isRulePart(i)) {
                continue;
            }
            minX = Math.min(minX, partX[i]);
            maxX = Math.max(maxX, partX[i]);
        }
        if (minX == Integer.MAX_VALUE) {
            return TARGET_NONE;
        }
        // Rules count as two columns when their left edges span more than 100. For example,
        // minX=20 and maxX=200 give two columns split at 110, so a rule at x=200 falls in the
        // right column.
        boolean twoColumns = maxX - minX > 100;
        int startSplit = (minX + maxX) / 2;
        int[] left = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        int[] right = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < parts; i++) {
            if (!isRulePart(i)) {
                continue;
            }
            int[] col = twoColumns && partX[i] >= startSplit ? right : left;
            col[0] = Math.min(col[0], partX[i]);
            // col[0] tracks the leftmost left edge of a column and col[1] its rightmost right
            // edge.
            col[1] = Math.max(col[1], partX[i] + partW[i]);
        }
        // The tapped side is decided at the midpoint of the gap between the columns. With
        // left[1]=180 and right[0]=200, any x of 190 or more picks the right column.
        boolean tapRight = twoColumns && x >= (left[1] + right[0]) / 2;
        int[] col = tapRight ? right : left;
        // A tap may land up to 24 left of the column and up to 10 past its right edge.
        if (x < col[0] - 24 || x >= col[1] + 10) {
            return TARGET_NONE;
        }
        int best = TARGET_NONE;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < parts; i++) {
            // Only rules in the tapped column compete. The test parses as (partX >= startSplit) !=
            // tapRight.
            if (!isRulePart(i) || twoColumns && partX[i] >= startSplit != tapRight) {
                continue;
            }
            int d = Math.abs(y - (partY[i] + partH[i] / 2));
            // The strict < keeps the first of two rows that are equally near.
            if (d < bestD) {
                bestD = d;
                best = partType[i];
            }
        }
        // The finger must be within 9 pixels of a row's vertical centre, or nothing is hit.
        return bestD <= 9 ? best : TARGET_NONE;
    }

    private static boolean isRulePart(int i) {
        return partType[i] >= 0 && partType[i] < ReportAbuse.RULES;
    }

    // ---- input ---------------------------------------------------------------

    /** @return true if the panel consumed the tap */
    static boolean tap(client c, MobileLayout l, boolean panel, int x, int y) {
        boolean staff = ReportAbuse.canMute(c.myPrivilege);

        // While a sheet is open it takes every tap. Send closes the sheet and sends the saved
        // rule, Cancel or a tap outside closes it, and for staff the mute row toggles canMute.
        if (sheetRule >= 0) {
            Sheet s = sheet(c, l, panel, staff);
            if (s.inSend(x, y)) {
                int rule = sheetRule;
                sheetRule = -1;
                ReportAbuse.send(c, rule);
            } else if (s.inCancel(x, y) || !s.inside(x, y)) {
                sheetRule = -1;
            } else if (staff && s.inMute(x, y)) {
                c.canMute = !c.canMute;
            }
            return true;
        }

        // Taps outside the main area are left to the caller. Any tap inside it is consumed, even
        // one that hits no part.
        if (!l.inMain(x, y, panel)) {
            return false;
        }
        RSInterface window = RSInterface.interfaceCache[c.openInterfaceID];
        // Screen coordinates are converted into the panel's own space before hit testing.
        int t = target(window, l.toMainX(x, panel), l.toMainY(y, panel), staff);
        if (t == TARGET_CLOSE) {
            c.clearTopInterfaces();
        } else if (t == TARGET_NAME) {
            keyboard(true);
        } else if (t == TARGET_MUTE) {
            c.canMute = !c.canMute;
        } else if (t >= 0) {
            // hide the keyboard before the sheet opens
            keyboard(false);
            // A blank name, after trimming, shows a hint and raises the keyboard again instead of
            // opening the sheet.
            if (c.reportAbuseInput.trim().isEmpty()) {
                show(TYPE_NAME_FIRST, 0xFF9040, BANNER_MS);
                keyboard(true);
            } else {
                sheetRule = t;
            }
        }
        return true;
    }

    /** Closes the confirmation sheet if one is open. */
    static boolean closeSheet() {
        // Returns true only when a sheet was actually open.
        if (sheetRule >= 0) {
            sheetRule = -1;
            return true;
        }
        return false;
    }

    /** Hides the keyboard once the name has been entered. */
    static void nameEntered(client c) {
        keyboard(false);
    }

    private static void keyboard(boolean show) {
        // keyboardForName is updated even when no platform is installed, so the field's highlight
        // still follows the requested state.
        if (Platform.isInstalled()) {
            Platform.get().setSoftKeyboard(show, false);
        }
        keyboardForName = show;
    }

    // ---- panel lifecycle -------------------------------------------------------

    static void opened(client c) {
        // The keyboard is raised on opening only when no name has been typed yet.
        sheetRule = -1;
        if (c.reportAbuseInput == null || c.reportAbuseInput.isEmpty()) {
            keyboard(true);
        }
    }

    static void closed() {
        sheetRule = -1;
        // only hide the keyboard if this panel raised it
        if (keyboardForName) {
            keyboard(false);
        }
    }

    /**
     * Called when a report is sent: remembers the newest chat message so
     * that the server's answer can be recognised afterwards.
     */
    static void sent(client c) {
        // chatMessages[0] is taken as the newest line. The "Sending" banner lasts exactly as long
        // as the wait for an answer.
        sheetRule = -1;
        sentAt = System.currentTimeMillis();
        sentAfter = c.chatMessages[0];
        show(SENDING, 0xF3C96B, ANSWER_WAIT_MS);
    }

    /** Shows the server's answer to a sent report in the banner. */
    static void update(client c) {
        // Nothing is pending.
        if (sentAt == 0L) {
            return;
        }
        // The walk runs from index 0 and stops at the first null or at the line remembered at send
        // time, so only lines added after the send are examined. Only chat type 0 is considered.
        for (int i = 0; i < c.chatMessages.length && c.chatMessages[i] != null
            && c.chatMessages[i] != sentAfter; i++) {
            if (c.chatTypes[i] != 0) {
                continue;
            }
            if (ReportAbuse.isServerReply(c.chatMessages[i])) {
                String answer = c.chatMessages[i];
                // Replies that begin with "Thank you" are shown green, and all others orange.
                show(answer, answer.startsWith("Thank you") ? 0x7CFC5C : 0xFF9040, BANNER_MS);
                sentAt = 0L;
                return;
            }
        }
        // If no reply has arrived after ANSWER_WAIT_MS, the plain NO_ANSWER notice replaces the
        // "Sending" banner.
        if (System.currentTimeMillis() - sentAt > ANSWER_WAIT_MS) {
            // no answer in time
            show(NO_ANSWER, 0xF3C96B, BANNER_MS);
            sentAt = 0L;
        }
    }

    private static void show(String text, int color, long ms) {
        banner = text;
        bannerColor = color;
        bannerUntil = System.currentTimeMillis() + ms;
    }

    static String banner() {
        return banner != null && System.currentTimeMillis() < bannerUntil ? banner : null;
    }

    static void reset() {
        // Clears the sheet, the keyboard flag, the banner and the pending send all at once.
        sheetRule = -1;
        keyboardForName = false;
        banner = null;
        bannerUntil = 0L;
        sentAt = 0L;
        sentAfter = null;
    }

    // ---- the confirmation sheet ------------------------------------------------

    static final class Sheet {
        /**
         * Every box is in screen coordinates and half-open: the left and top edges are inside, the
         * right and bottom edges are not.
         */
        int x, y, w, h;
        int buttonsY, buttonH, sendX, cancelX, buttonW;
        /**
         * A muteY of -1 means the sheet has no mute row, and inMute then always returns false.
         */
        int muteX, muteY = -1, muteW;
        int textY;

        boolean inside(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        boolean inSend(int px, int py) {
            return px >= sendX && px < sendX + buttonW
                && py >= buttonsY && py < buttonsY + buttonH;
        }

        boolean inCancel(int px, int py) {
            return px >= cancelX && px < cancelX + buttonW
                && py >= buttonsY && py < buttonsY + buttonH;
        }

        boolean inMute(int px, int py) {
            return muteY >= 0
                && px >= muteX && px < muteX + muteW
                && py >= muteY && py < muteY + buttonH;
        }
    }

    static Sheet sheet(MobileLayout l, int mainX, int mainY, int mainW, int mainH,
                       boolean staff) {
        Sheet s = new Sheet();
        // Button height is touchMin passed through MobileLayout.clamp with 34 and 44.
        s.buttonH = MobileLayout.clamp(l.touchMin, 34, 44);
        // Width is the main width minus 24, held between 220 and 340. A mainW of 300 gives 276,
        // and a mainW of 200 still gives 220.
        s.w = Math.min(340, Math.max(220, mainW - 24));
        int pad = 10;
        // The height covers padding, an 18-pixel title and text lines of 16 and 20, plus the
        // optional mute row with an 8-pixel gap, plus the buttons. With staff and buttonH 40 it is
        // 10+18+16+20+48+40+10 = 162.
        s.h = pad + 18 + 16 + 20
            + (staff ? s.buttonH + 8 : 0) + s.buttonH + pad;
        s.x = mainX + (mainW - s.w) / 2;
        // The sheet is centred vertically but never placed above safeT + 2.
        s.y = Math.max(l.safeT + 2, mainY + (mainH - s.h) / 2);
        s.textY = s.y + pad;
        int by = s.y + pad + 18 + 16 + 20;
        if (staff) {
            s.muteX = s.x + pad;
            s.muteW = s.w - 2 * pad;
            s.muteY = by;
            by += s.buttonH + 8;
        }
        s.buttonsY = by;
        // Send and Cancel share the width left after three paddings. With w=276, buttonW is 123,
        // Send sits at x+10 and Cancel at x+143.
        s.buttonW = (s.w - 3 * pad) / 2;
        s.sendX = s.x + pad;
        s.cancelX = s.x + 2 * pad + s.buttonW;
        return s;
    }

    private static Sheet sheet(client c, MobileLayout l, boolean panel, boolean staff) {
        return sheet(l, l.mainX(panel), l.mainY(panel), l.mainW(panel), l.mainH(panel), staff);
    }

    // ---- drawing ---------------------------------------------------------------

    /**
     * Frames the name field where the interface puts it, highlighted while
     * the keyboard is raised for it.
     */
    static void drawInWindow(client c, RSInterface window, int ox, int oy) {
        // This refills the shared part table, just as target() does.
        parts = 0;
        collect(window, 0, 0, 0);
        int name = part(TARGET_NAME);
        if (name < 0) {
            return;
        }
        // The frame is a fixed 150 pixels wide, centred on the field, with a dark border one pixel
        // outside. It is gold while the keyboard is up for the name.
        int cx = ox + partX[name] + partW[name] / 2;
        int y = oy + partY[name] - 1;
        int w = 150;
        frame(cx - w / 2 - 1, y - 1, w + 2, 19, 0x0E0C09);
        frame(cx - w / 2, y, w, 17,
            keyboardForName ? 0xF3C96B : 0xA08860);
    }

    /**
     * Repeats the player name field just above the soft keyboard when the
     * keyboard would cover the panel's own field.
     */
    static void drawNameAboveKeyboard(client c, MobileLayout l, boolean panel) {
        // Nothing is drawn while a sheet is open or when the keyboard top is not above the safe
        // bottom.
        if (sheetRule >= 0 || l.keyboardTop >= l.safeB) {
            return;
        }
        RSInterface window = RSInterface.interfaceCache[c.openInterfaceID];
        parts = 0;
        collect(window, 0, 0, 0);
        int name = part(TARGET_NAME);
        if (name < 0) {
            return;
        }
        // The field's bottom edge, plus 2, is scaled into screen space to test whether the
        // keyboard covers it.
        int bottom = l.mainY(panel) + Math.round((partY[name] + partH[name] + 2) * l.mainScale(panel));
        if (bottom <= l.keyboardTop - 2) {
            return;
        }
        TextDrawingArea f = c.chatTextDrawingArea;
        String label = "Player name: ";
        // The cursor blinks: it is shown for 10 out of every 20 loop cycles.
        String text = c.reportAbuseInput + (client.loopCycle % 20 < 10 ? "|" : " ");
        // The box is wide enough for the label plus twelve letters and the cursor, and at least
        // 220.
        int w = Math.max(220, f.getTextWidth(label + "abcdefghijkl|") + 24);
        int h = 24;
        int x = l.mainX(panel) + (l.mainW(panel) - w) / 2;
        int y = l.keyboardTop - h - 2;
        MobileUi.blendRect(x, y, w, h, 0x1D1711, 240);
        frame(x, y, w, h, 0xF3C96B);
        f.drawTextLeft(true, x + 10, 0xFFFF00, label, y + 17);
        f.drawTextLeft(true, x + 10 + f.getTextWidth(label), 0xFFFFFF, text, y + 17);
    }

    static void drawSheet(client c, MobileLayout l, boolean panel) {
        if (sheetRule < 0) {
            return;
        }
        boolean staff = ReportAbuse.canMute(c.myPrivilege);
        // The sheet uses the same geometry helper as tap(), so the drawn buttons match the hit
        // boxes.
        Sheet s = sheet(c, l, panel, staff);
        // The whole main area is dimmed before the sheet is drawn over it.
        MobileUi.blendRect(l.mainX(panel), l.mainY(panel), l.mainW(panel), l.mainH(panel), 0x000000, 110);
        MobileUi.blendRect(s.x, s.y, s.w, s.h, 0x2E2419, 245);
        frame(s.x, s.y, s.w, s.h, 0x0E0C09);
        frame(s.x + 1, s.y + 1, s.w - 2, s.h - 2, 0xCAA56B);
        int cx = s.x + s.w / 2;
        c.chatTextDrawingArea.drawTextCentered(0xFFFF00, cx, "Report abuse", s.textY + 13, true);
        TextDrawingArea f = c.plainTextDrawingArea;
        f.drawTextCentered(0xFFFFFF, cx, "Report " + c.reportAbuseInput.trim() + " for:",
            s.textY + 13 + 17, true);
        f.drawTextCentered(0xFF9040, cx, ReportAbuse.ruleText(sheetRule),
            s.textY + 13 + 17 + 19, true);
        if (s.muteY >= 0) {
            button(c, s.muteX, s.muteY, s.muteW, s.buttonH,
                "Mute for 48 hours: " + (c.canMute ? "ON" : "OFF"),
                c.canMute ? 0xFF4040 : 0xF1E8D8, c.canMute);
        }
        button(c, s.sendX, s.buttonsY, s.buttonW, s.buttonH, SEND, 0xFFFFFF, true);
        button(c, s.cancelX, s.buttonsY, s.buttonW, s.buttonH, CANCEL, 0xF1E8D8, false);
    }

    private static void button(client c, int x, int y, int w, int h,
                               String label, int color, boolean strong) {
        MobileUi.blendRect(x, y, w, h, strong ? 0x5A3A1A : 0x261E15, 240);
        frame(x, y, w, h, 0x0E0C09);
        frame(x + 1, y + 1, w - 2, h - 2, strong ? 0xF3C96B : 0x7A6243);
        // The label baseline sits 5 below the button's vertical centre.
        c.chatTextDrawingArea.drawTextCentered(color, x + w / 2, label, y + h / 2 + 5, true);
    }

    static void drawBanner(client c, MobileLayout l) {
        String text = banner();
        if (text == null) {
            return;
        }
        TextDrawingArea f = c.chatTextDrawingArea;
        int w = f.getTextWidth(text) + 28;
        int h = 26;
        // The banner is centred between the safe left and right edges, 6 pixels below the safe
        // top.
        int x = (l.safeL + l.safeR - w) / 2;
        int y = l.safeT + 6;
        MobileUi.blendRect(x, y, w, h, 0x1D1711, 235);
        frame(x, y, w, h, 0xCAA56B);
        f.drawTextCentered(bannerColor, x + w / 2, text, y + 18, true);
    }

    private static void frame(int x, int y, int w, int h, int rgb) {
        // Reorders the arguments into the (x, w, h, rgb, y) order that DrawingArea.frameRect
        // expects.
        DrawingArea.frameRect(x, w, h, rgb, y);
    }
}
