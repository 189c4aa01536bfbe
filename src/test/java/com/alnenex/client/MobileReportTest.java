/*
 * Tests that MobileReport.target maps a point in a report window's component tree to the name
 * field, the mute toggle, the close X, a rule index or nothing, and that MobileReport.sheet lays
 * out a confirmation sheet inside a MobileLayout. The BeforeAll fixture replaces the static
 * RSInterface.interfaceCache with a 60-slot table and builds three window trees in it, which every
 * test here then reads. Rule hits come back as rule indexes, found from contentType minus 601, so
 * 601-603 are rules 0-2 and 607-609 are rules 6-8.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobileReportTest {

    /**
     * Short aliases keep the check tables readable; rule hits are compared as plain numbers beside
     * them.
     */
    private static final int NAME = MobileReport.TARGET_NAME, MUTE = MobileReport.TARGET_MUTE,
        CLOSE = MobileReport.TARGET_CLOSE, NONE = MobileReport.TARGET_NONE;

    /**
     * Stores the new component at its id in the shared cache, overwriting any earlier one, and
     * returns it so a caller can set further fields.
     */
    private static RSInterface put(int id, int type, int contentType, int w, int h) {
        RSInterface r = new RSInterface();
        r.type = type;
        r.contentType = contentType;
        r.width = w;
        r.height = h;
        RSInterface.interfaceCache[id] = r;
        return r;
    }

    /** A container whose children are given as id, x, y triples. */
    private static RSInterface container(int id, int... kids) {
        RSInterface r = put(id, 0, 0, 0, 0);
        // Integer division drops a trailing partial triple.
        int n = kids.length / 3;
        r.children = new int[n];
        r.childX = new int[n];
        r.childY = new int[n];
        for (int i = 0; i < n; i++) {
            r.children[i] = kids[i * 3];
            r.childX[i] = kids[i * 3 + 1];
            r.childY[i] = kids[i * 3 + 2];
        }
        return r;
    }

    @BeforeAll
    static void interfaces() {
        // Sixty slots hold ids up to 47, so child 39, which is never put, stays null and child 500
        // lies past the table.
        RSInterface.interfaceCache = new RSInterface[60];
        // The report window: name field, mute, the X, a missing and an unknown child, and two
        // columns of rules (0-2 at x 20, 6-8 at x 200, rows 18 apart) in a nested container.
        container(10, 11, 100, 40, 12, 100, 250, 13, 480, 5, 39, 0, 0, 500, 0, 0, 14, 20, 80);
        put(11, 4, 600, 200, 20);
        put(12, 5, 620, 150, 20);
        // Same type as the mute button but with contentType 0, and only this component gets
        // atActionType 3.
        put(13, 5, 0, 20, 20).atActionType = 3;
        container(14, 15, 0, 0, 16, 0, 18, 17, 0, 36, 18, 180, 0, 19, 180, 18, 20, 180, 36, 21, 0, 60);
        for (int i = 0; i < 3; i++) {
            put(15 + i, 4, 601 + i, 150, 16);
            put(18 + i, 4, 607 + i, 150, 16);
        }
        put(21, 4, 0, 150, 16); // plain text: no target
        // One column: origins only 100 apart.
        container(30, 31, 0, 0, 32, 100, 18);
        put(31, 4, 604, 150, 16);
        put(32, 4, 605, 40, 16);
        // Containers nested five deep: rule 9 at depth 4 counts, rule 10 at depth 5 does not.
        container(40, 41, 0, 0);
        container(41, 42, 0, 0);
        container(42, 43, 0, 0);
        container(43, 44, 0, 0);
        container(44, 46, 0, 0, 45, 0, 0);
        container(45, 47, 0, 40);
        put(46, 4, 610, 50, 16);
        put(47, 4, 611, 50, 16);
    }

    private static void check(RSInterface w, boolean staff, int... xyt) {
        for (int i = 0; i < xyt.length; i += 3) {
            assertEquals(xyt[i + 2], MobileReport.target(w, xyt[i], xyt[i + 1], staff),
                "at " + xyt[i] + "," + xyt[i + 1]);
        }
    }

    @Test
    void targetsOfTheReportWindow() {
        RSInterface w = RSInterface.interfaceCache[10];
        // Container 14 sits at 20, 80, so rule 0's row centre is 80 + 8 = 88 and rule 1's is 106:
        // at y 97 both are 9 away and rule 0 wins, at y 98 rule 1 is 8 away. The left column
        // reaches from 20 - 24 = -4.
        check(w, true,
            472, -3, CLOSE, 507, 32, CLOSE, 507, 33, NONE,
            90, 247, MUTE, 259, 274, MUTE, 90, 246, NONE, 89, 250, NONE,
            20, 20, NAME, 379, 62, NAME, 19, 20, NONE, 200, 63, NONE,
            // Left column to x 170 + 10, right column from 200 - 24, split at 185.
            -4, 88, 0, -5, 88, NONE, 179, 88, 0, 184, 88, NONE, 185, 88, 6,
            // Nearest row centre within 9 px; a tie keeps the earlier rule.
            30, 97, 0, 30, 98, 1, 30, 133, 2, 30, 134, NONE, 300, 115, 7);
        // The point that is MUTE for staff finds nothing when the staff flag is false.
        check(w, false, 90, 250, NONE);
        check(RSInterface.interfaceCache[30], false, 159, 26, 4, 160, 26, NONE, 50, 8, 3);
        // Point 10, 48 lies on rule 10's row centre, 40 + 8, yet finds nothing because that rule
        // is too deep.
        check(RSInterface.interfaceCache[40], false, 10, 8, 9, 10, 48, NONE);
    }

    @Test
    void sheetGeometry() {
        MobileLayout l = MobileLayout.compute(2400, 1080, 3f, 0, 0, 0, 0, 0, 1, 1);
        // With staff the sheet gains the mute row: it is 170 tall here against 118 without, and
        // its buttons sit 26 px lower.
        MobileReport.Sheet s = MobileReport.sheet(l, 100, 50, 300, 286, true);
        assertEquals(44, s.buttonH); // touchMin 49, capped
        assertEquals(276, s.w);
        assertEquals(170, s.h);
        assertEquals(112, s.x);
        assertEquals(108, s.y);
        assertEquals(172, s.muteY);
        assertEquals(224, s.buttonsY);
        assertTrue(s.inMute(122, 172));
        assertFalse(s.inMute(122, 216));
        assertTrue(s.inSend(244, 267));
        assertFalse(s.inSend(245, 224));
        assertTrue(s.inCancel(255, 224));
        assertFalse(s.inCancel(378, 224));
        assertTrue(s.inside(387, 277));
        assertFalse(s.inside(388, 108));

        s = MobileReport.sheet(l, 100, 50, 300, 286, false);
        assertEquals(118, s.h);
        assertEquals(198, s.buttonsY);
        assertFalse(s.inMute(122, 172));

        // The sheet width changes with the third argument: 100 gives 220, 300 gives 276 and 600
        // gives 340.
        assertEquals(220, MobileReport.sheet(l, 100, 50, 100, 286, false).w);
        assertEquals(40, MobileReport.sheet(l, 100, 50, 100, 286, false).x);
        assertEquals(340, MobileReport.sheet(l, 0, 0, 600, 286, false).w);
        MobileLayout inset = MobileLayout.compute(2400, 1080, 3f, 0, 60, 0, 0, 0, 1, 1);
        // Asked for y 0, the sheet is pushed down to 2 px below the safe top that the inset
        // creates.
        assertEquals(inset.safeT + 2, MobileReport.sheet(inset, 0, 0, 300, 100, false).y);
        MobileLayout low = MobileLayout.compute(1280, 720, 0.5f, 0, 0, 0, 0, 0, 0, 0);
        // At density 0.5 the buttons are 34 tall, not the 44 of the denser phone.
        assertEquals(34, MobileReport.sheet(low, 0, 0, 300, 286, false).buttonH);
    }
}
