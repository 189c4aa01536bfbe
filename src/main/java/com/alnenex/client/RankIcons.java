package com.alnenex.client;

import java.util.HashMap;
import java.util.Map;

/* Rank icons drawn in front of player names and tagged messages in the chat box. */
public final class RankIcons {

    public static final int MOD = 0, ADMIN = 1, DONATOR = 2, OWNER = 3, COUNT = 4;
    public static final int ADVANCE = 14; // x offset subsequent text should move by

    /* the 5-character tags that mark a rank in front of a name or message */
    private static final String[] TAGS = {"@cr1@", "@cr2@", "@don@", "@cr3@"};
    private static final int KNOWN_MAX = 500;

    // name hash -> rights, learned from rank-change notices
    private static final Map<Long, Integer> KNOWN = new HashMap<>();

    private RankIcons() {}

    /* Maps player rights to an icon slot, -1 for none. */
    public static int slotForRights(int rights) {
        // Slots do not follow rights order: rights 3 is OWNER (slot 3) and rights 4 is DONATOR
        // (slot 2).
        switch (rights) {
            case 1: return MOD;
            case 2: return ADMIN;
            case 3: return OWNER;
            case 4: return DONATOR;
            default: return -1;
        }
    }

    public static String tag(int rights) {
        int slot = slotForRights(rights);
        return slot < 0 ? "" : TAGS[slot];
    }

    public static String tagged(int rights, String name) {
        return tag(rights) + name;
    }

    public static boolean hasIcon(int rights) {
        return slotForRights(rights) >= 0;
    }

    /* Whether the given rights allow admin commands. */
    public static boolean adminCommands(int rights) {
        // Only rights 2 and 3 qualify. MOD (1) and 4 are excluded.
        return rights == 2 || rights == 3;
    }

    public static int icon(String name) {
        // The '@' checks at 0 and 4 reject most names before the tags are scanned.
        if (name == null || name.length() < 5 || name.charAt(0) != '@'
                || name.charAt(4) != '@') return -1;
        for (int i = 0; i < TAGS.length; i++) {
            if (name.startsWith(TAGS[i])) return i;
        }
        return -1;
    }

    public static String strip(String name) {
        return icon(name) >= 0 ? name.substring(5) : name;
    }

    // Draws the rank icon left of a chat line, returns the x text should start at
    public static int draw(client c, int slot, int x, int y) {
        Sprite[] icons = c.modIcons;
        // With no usable sprite, x comes back unchanged, so the text is not shifted.
        if (slot < 0 || icons == null || slot >= icons.length || icons[slot] == null) return x;
        icons[slot].drawSprite(x, y - 12);
        return x + ADVANCE;
    }

    public static int drawFor(client c, String taggedName, int x, int y) {
        return draw(c, icon(taggedName), x, y);
    }

    /* Draws a game message; if it starts with the tagged name, the rank icon is drawn
     * right after that name. */
    public static void drawGameMessage(client c, TextDrawingArea font, int color, String msg,
                                       String tagged, int y, int x) {
        int slot = icon(tagged);
        String name = strip(tagged);
        // Falls back to the plain message when there is no icon or the message does not begin with
        // the untagged name.
        if (slot < 0 || !msg.startsWith(name)) {
            font.drawTextLeft(color, msg, y, x);
            return;
        }
        font.drawTextLeft(color, name, y, x);
        x = draw(c, slot, x + font.getTextWidth(name), y);
        font.drawTextLeft(color, msg.substring(name.length()), y, x);
    }

    // -------------------------------------------------------------------------
    // Owner icon, built from pixel rows.
    // -------------------------------------------------------------------------

    static Sprite ownerCrown() {
        // Every row must be exactly 13 characters. The 11 rows fill a 13x11 sprite in row-major
        // order.
        final String[] rows = {
            "T.....T.....T", "HS...HBS...HS", "HS...HBS...HS", "HBS.HBBBS.HBS",
            "HBS.HBBBS.HBS", ".HBBBBBBBBBS.", ".HBBBBBBBBBS.", "..HB..B..BS..",
            "..HB.B.B.BS..", "..HB.B.B.BS..", "..GGGGGGGGG.."
        };
        Sprite crown = new Sprite(13, 11);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < 13; x++) {
                crown.myPixels[y * 13 + x] = ownerColour(rows[y].charAt(x));
            }
        }
        crown.fullWidth = 13;
        crown.fullHeight = 13;
        crown.drawOffsetY = 1;
        return crown;
    }

    static int ownerColour(char symbol) {
        switch (symbol) {
            case 'T': return 0xFFFE87;
            case 'H': return 0xFF9A84;
            case 'S': return 0x8E1C12;
            case 'B': return 0xE0402E;
            case 'G': return 0xF7C30B;
            // '.' and any other unknown symbol give 0.
            default:  return 0;
        }
    }

    /* Adjusts the donator sprite's offset and supplies the owner crown when the
     * loaded set has none. */
    static void prepare(Sprite[] icons) {
        // The height and zero checks make this adjustment apply once. Calling it again changes
        // nothing.
        if (icons.length > DONATOR && icons[DONATOR] != null && icons[DONATOR].drawOffsetY == 0
                && icons[DONATOR].myHeight == 11) {
            icons[DONATOR].drawOffsetY = 1;
        }
        // A loaded owner sprite is kept; the crown only fills an empty slot.
        if (icons.length > OWNER && icons[OWNER] == null) icons[OWNER] = ownerCrown();
    }

    // -------------------------------------------------------------------------
    // Name -> rights memory, fed by the rank-change notice.
    // -------------------------------------------------------------------------

    public static synchronized void remember(long name, int rights) {
        // A zero hash is never stored, so knownRights(0) stays 0.
        if (name == 0) return;
        // When full, a new name clears the whole map rather than evicting one entry. Updating a
        // name already stored never clears.
        if (KNOWN.size() >= KNOWN_MAX && !KNOWN.containsKey(name)) {
            KNOWN.clear();
        }
        KNOWN.put(name, rights);
    }

    public static synchronized int knownRights(long name) {
        Integer rights = KNOWN.get(name);
        // Unknown names give 0, which slotForRights maps to no icon.
        return rights == null ? 0 : rights;
    }

    public static String taggedKnown(String name) {
        return tagged(knownRights(TextClass.longForName(name)), name);
    }

    static synchronized void forgetAll() {
        KNOWN.clear();
    }

    // -------------------------------------------------------------------------
    // Rank tags inside a plain server message string.
    // -------------------------------------------------------------------------

    // index of the tag that marks such a line, -1 for none
    static int tagAt(String msg) {
        if (msg == null) return -1;
        if (isTagAt(msg, 0)) return 0;
        if (msg.startsWith("~[ ")) return isTagAt(msg, 3) ? 3 : -1;
        if (!msg.startsWith("[")) return -1;
        if (isTagAt(msg, 1)) return 1;
        // Only the first ": " counts. In "[Clan: @cr1@Bob: hi" the colon is at 5, the text "Clan"
        // is checked, and the tag is found at 7.
        int colon = msg.indexOf(": ");  // text before the colon: letters and spaces only
        if (colon >= 2 && colon <= 25) {
            for (int i = 1; i < colon; i++) {
                char ch = msg.charAt(i);
                if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != ' ') return -1;
            }
            return isTagAt(msg, colon + 2) ? colon + 2 : -1;
        }
        return -1;
    }

    private static boolean isTagAt(String msg, int i) {
        // A tag needs at least one character after it, and that character must be a letter or
        // digit. "@cr1@Bob" passes; "@cr1@" and "@cr1@ x" do not.
        if (msg.length() <= i + 5) return false;
        boolean tag = false;
        for (String candidate : TAGS) {
            if (msg.startsWith(candidate, i)) { tag = true; break; }
        }
        char next = msg.charAt(i + 5);
        return tag && (next >= 'a' && next <= 'z' || next >= 'A' && next <= 'Z'
                || next >= '0' && next <= '9');
    }

    // Rank-change notice, "Name:2:rank:" -> remembers the rank and tags that player's
    // chat-box lines in place.
    static boolean handleNotice(client c, String msg) {
        if (!msg.endsWith(":rank:")) return false;
        int colon = msg.indexOf(':');
        // In "Bob:2:rank:" the colon is 3 and end is 5, so rights is parsed from "2". "Bob:rank:"
        // gives colon == end and is rejected.
        int end = msg.length() - 6; // ":rank:"
        if (colon <= 0 || colon >= end) return false;
        int rights;
        try {
            rights = Integer.parseInt(msg.substring(colon + 1, end));
        } catch (NumberFormatException e) {
            return false;
        }
        long name = TextClass.longForName(msg.substring(0, colon));
        remember(name, rights);
        for (int i = 0; i < c.chatMessages.length; i++) {
            int type = c.chatTypes[i];
            if (c.chatMessages[i] == null || (type != 4 && type != 6 && type != 8)
                    || c.chatNames[i] == null) continue;
            // The old tag is stripped before comparing, so a changed rank replaces the tag instead
            // of stacking a second one.
            String plain = strip(c.chatNames[i]);
            if (TextClass.longForName(plain) == name) c.chatNames[i] = tagged(rights, plain);
        }
        c.inputTaken = true;
        return true;
    }

    // How the client routes a type-0 server string: consume a rank notice, or move the
    // tag out of the text into the line's name.
    static void pushServerMessage(client c, String msg) {
        // A rank notice is checked first, so it is consumed and never shown as a line.
        if (handleNotice(c, msg)) return;
        int at = tagAt(msg);
        if (at < 0) {
            c.pushMessage(msg, 0, "");
            return;
        }
        // For "@cr1@Bob: hi" at is 0, so the text becomes "Bob: hi" and the name is "@cr1@". For a
        // bracket prefix, the name is the tag followed by that prefix.
        String clean = msg.substring(0, at) + msg.substring(at + 5);
        c.pushMessage(clean, 0, msg.substring(at, at + 5) + clean.substring(0, at));
    }
}
