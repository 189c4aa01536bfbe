/*
 * Tests ReportAbuse against a client and a small interfaceCache: opening the report window, the
 * bytes the report packet carries, who may set the mute flag, and reading rule names from the rule
 * components. The BeforeEach replaces the static cache with six slots: rule components with
 * contentTypes 601-603 in slots 1-4 and the name field, contentType 600, in slot 5, whose parentID
 * 42 is the window open shows.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportAbuseTest {

    private static RSInterface component(int contentType, String message) {
        RSInterface r = new RSInterface();
        r.contentType = contentType;
        r.message = message;
        return r;
    }

    @BeforeEach
    void window() {
        RSInterface name = component(600, null);
        name.parentID = 42;
        RSInterface.interfaceCache = new RSInterface[] {null, component(601, "1: Offensive language"),
            component(602, "Bug abuse: using a bug"), component(603, null), component(603, "4: Scamming"),
            name};
    }

    /** The last n bytes written, whatever framing the opcode brought. */
    private static byte[] payload(client c, int n) {
        // Reads back from the client's outgoing buffer up to its current write offset.
        return Arrays.copyOfRange(c.stream.buffer, c.stream.currentOffset - n, c.stream.currentOffset);
    }

    @Test
    void openThenSendWritesTheReport() {
        client c = new client();
        c.myPrivilege = 2;
        c.canMute = true;
        assertTrue(ReportAbuse.open(c, "Bad Guy"));
        assertEquals(42, c.openInterfaceID);
        assertEquals(42, c.reportAbuseInterfaceID);
        assertEquals("Bad Guy", c.reportAbuseInput);
        // Opening turns the mute toggle off, so it is switched back on before sending.
        assertFalse(c.canMute);
        assertTrue(ReportAbuse.isOpen(c));

        c.canMute = true;
        ReportAbuse.send(c, 12);
        // The opcode byte lies 13 bytes back, with two bytes between it and the 10-byte payload.
        assertEquals((byte) 218, c.stream.buffer[c.stream.currentOffset - 13]);
        // Expected payload: the name as an 8-byte big-endian long, rule 12, then mute flag 1.
        byte[] expected = ByteBuffer.allocate(10).putLong(TextClass.longForName("Bad Guy"))
            .put((byte) 12).put((byte) 1).array();
        assertArrayEquals(expected, payload(c, 10));
    }

    @Test
    void muteFlagNeedsTheToggleAndAStaffRank() {
        client c = new client();
        // Each case is rights, toggle, expected flag: rights 1 to 3 with the toggle give 1, rights
        // 4 or 0 give 0 despite it, and rights 2 without it gives 0.
        int[][] cases = {{1, 1, 1}, {3, 1, 1}, {4, 1, 0}, {0, 1, 0}, {2, 0, 0}};
        for (int[] k : cases) {
            c.myPrivilege = k[0];
            c.canMute = k[1] == 1;
            ReportAbuse.send(c, 0);
            assertEquals(k[2], payload(c, 1)[0], "rights " + k[0]);
            assertEquals(k[0] >= 1 && k[0] <= 3, ReportAbuse.canMute(k[0]));
        }
    }

    @Test
    void openIsRefused() {
        client c = new client();
        assertFalse(ReportAbuse.isOpen(c)); // both ids -1
        c.openInterfaceID = 7;
        // Another interface being open refuses the report and leaves both ids as they were.
        assertFalse(ReportAbuse.open(c, "x"));
        assertEquals(7, c.openInterfaceID);
        assertEquals(-1, c.reportAbuseInterfaceID);

        c.openInterfaceID = -1;
        RSInterface.interfaceCache[5] = null; // no name component loaded
        assertFalse(ReportAbuse.open(c, "x"));
        assertEquals(-1, c.openInterfaceID);

        window();
        c.reportAbuseInput = "old";
        // A null name opens with empty input, replacing the old text.
        assertTrue(ReportAbuse.open(c, null));
        assertEquals("", c.reportAbuseInput);
    }

    @Test
    void rulesAndTheirText() {
        assertFalse(ReportAbuse.isRule(600));
        assertTrue(ReportAbuse.isRule(601));
        assertTrue(ReportAbuse.isRule(613));
        assertFalse(ReportAbuse.isRule(614));
        // Rule contentTypes 601 to 613 map to rules 0 to 12.
        assertEquals(12, ReportAbuse.rule(613));
        assertTrue(ReportAbuse.muteText(true).endsWith("<ON>"));
        assertTrue(ReportAbuse.muteText(false).endsWith("<OFF>"));

        assertEquals("1: Offensive language", ReportAbuse.ruleText(0));
        assertEquals("Offensive language", ReportAbuse.ruleName(0));
        // A colon past index 3 is part of the text.
        assertEquals("Bug abuse: using a bug", ReportAbuse.ruleName(1));
        // A component without text is passed over.
        assertEquals("Scamming", ReportAbuse.ruleName(2));
        // Past the last component with text, the name is empty.
        assertEquals("", ReportAbuse.ruleName(3));
        assertTrue(ReportAbuse.isServerReply("Report not sent: x"));
        assertFalse(ReportAbuse.isServerReply(null));
    }
}
