/*
 * Tests RankIcons: a static memory of rights per encoded name, the chat tags such as "@crN@" and
 * "@don@" that put a rank icon before a name, and how a "name:rights:rank:" server notice updates
 * both that memory and a client's existing chat lines. Because the memory is static, the
 * BeforeEach forgetAll clears it, so rights remembered in one test do not leak into the next.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RankIconsTest {

    private static final long BOB = TextClass.longForName("bob");

    @BeforeEach
    void forget() {
        RankIcons.forgetAll();
    }

    /**
     * Fills slot i of the client's parallel chat arrays: message, type and name.
     */
    private static void line(client c, int i, int type, String name) {
        c.chatMessages[i] = "hi";
        c.chatTypes[i] = type;
        c.chatNames[i] = name;
    }

    @Test
    void rankNoticeIsRememberedAndRetagsThatPlayersLines() {
        client c = new client();
        line(c, 0, 4, "Bob");
        line(c, 1, 6, "@cr1@Bob");
        line(c, 2, 2, "Bob");
        line(c, 3, 8, "Alice");
        line(c, 4, 4, "Bob");
        c.chatMessages[4] = null;

        RankIcons.pushServerMessage(c, "Bob:2:rank:");

        assertEquals(2, RankIcons.knownRights(BOB));
        assertEquals("@cr2@bob", RankIcons.taggedKnown("bob"));
        // An unknown name comes back unchanged; a known one keeps the case it was passed in.
        assertEquals("Carl", RankIcons.taggedKnown("Carl"));
        // The old tag is replaced, not stacked; other chat types, names and empty lines are left.
        assertArrayEquals(new String[] {"@cr2@Bob", "@cr2@Bob", "Bob", "Alice", "Bob"},
                java.util.Arrays.copyOf(c.chatNames, 5));
        assertTrue(c.inputTaken);
    }

    @Test
    void onlyWellFormedNoticesAreConsumed() {
        client c = new client();
        line(c, 0, 4, "Bob");
        // In turn: no rights field, an empty name, rights that are not a number, and no rank
        // suffix.
        for (String msg : new String[] {"Bob:rank:", ":2:rank:", "Bob:x:rank:", "@cr1@Bob:2: hi"}) {
            RankIcons.pushServerMessage(c, msg);
        }
        // Not notices: each becomes a game message line above Bob's.
        assertEquals(0, RankIcons.knownRights(BOB));
        // Each of the four pushes adds a newest line at index 0, moving Bob's line from 0 down to
        // 4.
        assertEquals("Bob", c.chatNames[4]);
        assertEquals("Bob:2: hi", c.chatMessages[0]);
        // The leading tag is split off into the name slot and the rest becomes the message.
        assertEquals("@cr1@", c.chatNames[0]);
    }

    @Test
    void slotsTagsAndTaggedNames() {
        // Rights 0 to 5 map to icon slots; for every rights, tagging a name and reading it back
        // gives that slot and strip restores the name, and only rights 2 and 3 allow admin
        // commands.
        int[] slots = {-1, RankIcons.MOD, RankIcons.ADMIN, RankIcons.OWNER, RankIcons.DONATOR, -1};
        for (int rights = 0; rights < slots.length; rights++) {
            assertEquals(slots[rights], RankIcons.slotForRights(rights));
            assertEquals(slots[rights] >= 0, RankIcons.hasIcon(rights));
            String tagged = RankIcons.tagged(rights, "Al");
            assertEquals(slots[rights], RankIcons.icon(tagged));
            assertEquals("Al", RankIcons.strip(tagged));
            assertEquals(rights == 2 || rights == 3, RankIcons.adminCommands(rights));
        }
        assertEquals("@cr3@", RankIcons.tag(3));
        assertEquals("@don@", RankIcons.tag(4));
        assertEquals("", RankIcons.tag(0));
        // An unknown digit, an unclosed tag and null all give -1, and strip leaves an unknown tag
        // in place.
        assertEquals(-1, RankIcons.icon("@cr9@Al"));
        assertEquals(-1, RankIcons.icon("@cr1"));
        assertEquals(-1, RankIcons.icon(null));
        assertEquals("@cr9@Al", RankIcons.strip("@cr9@Al"));
    }

    @Test
    void tagAtFindsTheTagOfAServerLine() {
        // A tag counts at the line start, after "~[ ", after "[", or after "[Name: " with a
        // letters-only name; it also needs a name right after it, and a 25-letter channel name is
        // refused.
        assertEquals(0, RankIcons.tagAt("@cr1@Bob: hi"));
        assertEquals(-1, RankIcons.tagAt("@cr1@"));
        assertEquals(-1, RankIcons.tagAt("@cr1@ x"));
        assertEquals(3, RankIcons.tagAt("~[ @cr2@Bob"));
        assertEquals(-1, RankIcons.tagAt("~[ Bob: @cr2@Bob"));
        assertEquals(1, RankIcons.tagAt("[@don@9x"));
        assertEquals(7, RankIcons.tagAt("[Clan: @cr1@Bob: hi"));
        assertEquals(4, RankIcons.tagAt("[A: @cr3@B"));
        assertEquals(-1, RankIcons.tagAt("[Cl4n: @cr1@Bob"));
        assertEquals(-1, RankIcons.tagAt("[Clan: Bob: @cr1@Bob"));
        assertEquals(-1, RankIcons.tagAt("[Abcdefghijklmnopqrstuvwxy: @cr1@Bob"));
        assertEquals(-1, RankIcons.tagAt("Bob: @cr1@Bob"));
        assertEquals(-1, RankIcons.tagAt(null));
    }

    @Test
    void memoryIsClearedWhenANewNameFindsItFull() {
        // Name 0 is not stored: its rights still read 0.
        RankIcons.remember(0, 2);
        assertEquals(0, RankIcons.knownRights(0));
        for (long n = 1; n <= 500; n++) {
            RankIcons.remember(n, 1);
        }
        // Updating a stored name at the limit keeps the others.
        RankIcons.remember(1, 3);
        assertEquals(3, RankIcons.knownRights(1));
        assertEquals(1, RankIcons.knownRights(500));
        // A new name arriving at the full 500 clears all stored names before it is kept, so name
        // 500 now reads 0.
        RankIcons.remember(501, 4);
        assertEquals(0, RankIcons.knownRights(500));
        assertEquals(4, RankIcons.knownRights(501));
    }
}
