/*
 * Turns packed data blocks back into raw bytes and builds the clan tab's interface tree. Both
 * unpack overloads read the same nine-byte header, choose a storage mode from its first byte, and
 * return a new array, or null when anything fails; the ByteStream overload reads from its Buffer
 * field. buildClanInterface writes each widget straight into the shared static
 * RSInterface.interfaceCache and overwrites whatever those ids held. The cache array must
 * therefore exist and be longer than 19065 before the method runs.
 */
package com.alnenex.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.GZIPInputStream;

public class Unpack {
    /**
     * Header layout: byte 0 is the mode, bytes 1 to 4 are a big-endian packed length, bytes 5 to 8
     * are a big-endian unpacked length, and the payload starts at offset 9. Mode 0 copies the
     * payload as stored, mode 1 passes it to JagPackFile.decompress, and mode 2 gunzips it. Any
     * other mode byte leaves ptr null and returns null without an exception.
     */
    public static byte[] unpack(ByteStream packed) {
        try {
            // Each byte is masked to 0..255 before shifting, so adding the parts gives the same
            // result as OR-ing them. Example: bytes 00 00 01 2C give 256 + 44 = 300. A first
            // length byte of 0x80 or more makes size negative, and in mode 0 the allocation then
            // throws, so the method returns null.
            int size = ((packed.Buffer[1] & 0xFF) << 24) + ((packed.Buffer[2] & 0xFF) << 16) + ((packed.Buffer[3] & 0xFF) << 8) + (packed.Buffer[4] & 0xFF);
            int usize = 0;
            byte[] ptr = null;
            // In stored mode the result length comes from size, not usize. A buffer holding fewer
            // than 9 + size bytes makes arraycopy throw.
            if (packed.Buffer[0] == 0) {
                usize = ((packed.Buffer[5] & 0xFF) << 24) + ((packed.Buffer[6] & 0xFF) << 16) + ((packed.Buffer[7] & 0xFF) << 8) + (packed.Buffer[8] & 0xFF);
                ptr = new byte[size];
                System.arraycopy(packed.Buffer, 9, ptr, 0, size);
            }
            if (packed.Buffer[0] == 1) {
                usize = ((packed.Buffer[5] & 0xFF) << 24) + ((packed.Buffer[6] & 0xFF) << 16) + ((packed.Buffer[7] & 0xFF) << 8) + (packed.Buffer[8] & 0xFF);
                // The output is sized from the unpacked length. The call receives the destination,
                // its length, the source buffer, the packed length, and payload offset 9.
                ptr = new byte[usize];
                JagPackFile.decompress(ptr, usize, packed.Buffer, size, 9);
            }
            if (packed.Buffer[0] == 2) {
                usize = ((packed.Buffer[5] & 0xFF) << 24) + ((packed.Buffer[6] & 0xFF) << 16) + ((packed.Buffer[7] & 0xFF) << 8) + (packed.Buffer[8] & 0xFF);
                // The gzip stream reads only the size bytes that follow the header.
                DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed.Buffer, 9, size)));
                ptr = new byte[usize];
                // readFully must fill exactly usize bytes. If the gzip data ends sooner, it throws
                // EOFException, which the catch below turns into null.
                in.readFully(ptr);
                in.close();
            }
            return ptr;
        } catch (Exception ex) {
            // Failures are reported only on standard error, so callers must check for a null
            // result.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same header layout as unpack(ByteStream), but reads a plain byte array.
     */
    public static byte[] unpack(byte[] packed) {
        try {
            // A header shorter than nine bytes raises ArrayIndexOutOfBoundsException here. That
            // exception is caught and also yields null.
            int size = ((packed[1] & 0xFF) << 24) + ((packed[2] & 0xFF) << 16) + ((packed[3] & 0xFF) << 8) + (packed[4] & 0xFF);
            int usize = 0;
            byte[] ptr = null;
            if (packed[0] == 0) {
                usize = ((packed[5] & 0xFF) << 24) + ((packed[6] & 0xFF) << 16) + ((packed[7] & 0xFF) << 8) + (packed[8] & 0xFF);
                ptr = new byte[size];
                System.arraycopy(packed, 9, ptr, 0, size);
            }
            if (packed[0] == 1) {
                usize = ((packed[5] & 0xFF) << 24) + ((packed[6] & 0xFF) << 16) + ((packed[7] & 0xFF) << 8) + (packed[8] & 0xFF);
                ptr = new byte[usize];
                JagPackFile.decompress(ptr, usize, packed, size, 9);
            }
            if (packed[0] == 2) {
                usize = ((packed[5] & 0xFF) << 24) + ((packed[6] & 0xFF) << 16) + ((packed[7] & 0xFF) << 8) + (packed[8] & 0xFF);
                DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed, 9, size)));
                ptr = new byte[usize];
                in.readFully(ptr);
                in.close();
            }
            return ptr;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Registers every interface of the clan tab in RSInterface.interfaceCache, replacing entries
     * already under these ids. fonts needs at least two entries, because the title uses fonts[1].
     */
    public static void buildClanInterface(
            StreamLoader streamLoader, TextDrawingArea fonts[]) {
        // The single rsi variable is reused for every widget, and each one is stored into the
        // cache as soon as it is created. Every block must therefore finish setting its fields
        // before the next assignment replaces rsi.
        RSInterface rsi = RSInterface.interfaceCache[18852] = new RSInterface();

		/* Main Container */
        rsi.id = 18852;
        rsi.parentID = 18852;
        rsi.type = 0;
        rsi.atActionType = 0;
        rsi.width = 190;
        rsi.height = 262;

        // There are twenty-three slots: child 1744 at index 0, three header labels, the scrolling
        // list, four select buttons, four button labels, and ten placements of separator 19065 in
        // indexes 13 to 22.
        rsi.children = new int[23];
        rsi.childX = new int[23];
        rsi.childY = new int[23];

        rsi.children[0] = 1744;
        rsi.childX[0] = 3;
        rsi.childY[0] = 14;
        rsi.children[1] = 18853;
		/* textCLan name */
        rsi.childX[1] = 50;
        rsi.childY[1] = 16;
        rsi.children[2] = 18854;
		/* text rank */
        rsi.childX[2] = 50;
        rsi.childY[2] = 30;
        rsi.children[3] = 18855;
		/* text mates list */
        rsi.childX[3] = 45;
        rsi.childY[3] = 125;
        rsi.children[4] = 18856;
		/* the list box */
        rsi.childX[4] = 3;
        rsi.childY[4] = 140;
        // The select buttons form a two-by-two grid, with columns at x 16 and 97 and rows at y 45
        // and 84. The labels at indexes 9 to 12 sit about 12 pixels lower, inside the buttons.
        rsi.children[5] = 18857;
		/* select */
        rsi.childX[5] = 16;
        rsi.childY[5] = 45;
        rsi.children[6] = 18858;
		/* select */
        rsi.childX[6] = 97;
        rsi.childY[6] = 45;
        rsi.children[7] = 18859;
		/* select */
        rsi.childX[7] = 16;
        rsi.childY[7] = 84;
        rsi.children[8] = 18860;
		/* select */
        rsi.childX[8] = 97;
        rsi.childY[8] = 84;
        rsi.children[9] = 18861;
		/* text invite */
        rsi.childX[9] = 12;
        rsi.childY[9] = 57;
        rsi.children[10] = 18862;
		/* text kick */
        rsi.childX[10] = 93;
        rsi.childY[10] = 57;
        rsi.children[11] = 18863;
		/* text prodemote */
        rsi.childX[11] = 13;
        rsi.childY[11] = 96;
        rsi.children[12] = 18864;
		/* text delete */
        rsi.childX[12] = 93;
        rsi.childY[12] = 97;
        // Separator 19065 is one widget placed ten times, at x 0, 36, 72, 108 and 127 on rows y
        // 125 and 219. Each is 36 wide, so the last spans 127 to 163 and overlaps the one at 108.
        rsi.children[13] = 19065;
		/* separator line above the list */
        rsi.childX[13] = 0;
        rsi.childY[13] = 125;
        rsi.children[14] = 19065;
		/* separator line above the list */
        rsi.childX[14] = 36;
        rsi.childY[14] = 125;
        rsi.children[15] = 19065;
		/* separator line above the list */
        rsi.childX[15] = 72;
        rsi.childY[15] = 125;
        rsi.children[16] = 19065;
		/* separator line above the list */
        rsi.childX[16] = 108;
        rsi.childY[16] = 125;
        rsi.children[17] = 19065;
		/* separator line above the list */
        rsi.childX[17] = 127;
        rsi.childY[17] = 125;
        rsi.children[18] = 19065;
		/* separator line at the bottom */
        rsi.childX[18] = 0;
        rsi.childY[18] = 219;
        rsi.children[19] = 19065;
		/* separator line at the bottom */
        rsi.childX[19] = 36;
        rsi.childY[19] = 219;
        rsi.children[20] = 19065;
		/* separator line at the bottom */
        rsi.childX[20] = 72;
        rsi.childY[20] = 219;
        rsi.children[21] = 19065;
		/* separator line at the bottom */
        rsi.childX[21] = 108;
        rsi.childY[21] = 219;
        rsi.children[22] = 19065;
		/* separator line at the bottom */
        rsi.childX[22] = 127;
        rsi.childY[22] = 219;

		/* Clan name */
        rsi = RSInterface.interfaceCache[18853] = new RSInterface();
        rsi.id = 18853;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 120;
        rsi.height = 12;
        rsi.centerText = true;
        // The header labels and button labels use fonts[0]. Only the list title below uses
        // fonts[1].
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "ClanName:@whi@ N/A";
        rsi.textColor = 16776960;

		/* Rank of player */
        rsi = RSInterface.interfaceCache[18854] = new RSInterface();
        rsi.id = 18854;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 110;
        rsi.height = 12;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "Rank:@whi@ N/A";
        rsi.textColor = 16776960;

		/* Clanmates */
        rsi = RSInterface.interfaceCache[18855] = new RSInterface();
        rsi.id = 18855;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 96;
        rsi.height = 18;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[1];
        rsi.textShadow = false;
        rsi.message = "Clan Mates List";
        rsi.textColor = 16776960;

		/* Clan mates Container */
        rsi = RSInterface.interfaceCache[18856] = new RSInterface();
        rsi.id = 18856;
        rsi.parentID = 18852;
        rsi.type = 0;
        rsi.atActionType = 0;
        rsi.width = 160;
        rsi.height = 100;
        // A scrollMax of 1520 covers the 100 rows laid out below. The last row starts at y = 8 +
        // 99 * 15 = 1493.
        rsi.scrollMax = 1520;
        rsi.hiddenUntilMouseOver = false;
        rsi.children = new int[200];
        rsi.childX = new int[200];
        rsi.childY = new int[200];
        // Slot ids are consecutive from 18865, with two per row.
        int id = 18865;
        int y = 8;
        // two columns of name slots per row
        for (int index = 0; (index < 199); index++) {
            rsi.children[index] = id;
            rsi.childX[index] = 7;
            rsi.childY[index] = y;
            id++;
            // index is advanced inside the body as well as by the loop, so each pass fills one
            // pair: left at x 7, right at x 102. Passes start at index 0, 2, ..., 198, which fills
            // all 200 entries with ids 18865 to 19064.
            index++;
            rsi.children[index] = id;
            rsi.childX[index] = 102;
            rsi.childY[index] = y;
            id++;
            // Rows are 15 pixels apart, starting at y 8.
            y = y + 15;
        }

		/* Selection here****************************************************************************** */
		/* select button, first row */
        rsi = RSInterface.interfaceCache[18857] = new RSInterface();
        rsi.id = 18857;
        rsi.parentID = 18852;
        rsi.type = 5;
        // Unlike the labels and the separator, the select buttons set atActionType 1 and carry a
        // tooltip.
        rsi.atActionType = 1;
        rsi.width = 72;
        rsi.height = 36;
        String spriteName = "combatboxes,0"; // sprite here
        // lastIndexOf splits "combatboxes,0" into the name "combatboxes" and sprite index 0. A
        // name with no comma would give -1, and substring(0, -1) would throw.
        int marker = spriteName.lastIndexOf(",");
        rsi.disabledSprite
                = RSInterface.loadSprite(
                Integer.parseInt(spriteName.substring(marker + 1)),
                streamLoader, spriteName.substring(0, marker));
        rsi.tooltip = "Select";

		/* select button, first row */
        rsi = RSInterface.interfaceCache[18858] = new RSInterface();
        rsi.id = 18858;
        rsi.parentID = 18852;
        rsi.type = 5;
        rsi.atActionType = 1;
        rsi.width = 72;
        rsi.height = 36;
        // All four select buttons load the same sprite, so they look identical.
        spriteName = "combatboxes,0"; // sprite here
        marker = spriteName.lastIndexOf(",");
        rsi.disabledSprite
                = RSInterface.loadSprite(
                Integer.parseInt(spriteName.substring(marker + 1)),
                streamLoader, spriteName.substring(0, marker));
        rsi.tooltip = "Select";

		/* select button, second row */
        rsi = RSInterface.interfaceCache[18859] = new RSInterface();
        rsi.id = 18859;
        rsi.parentID = 18852;
        rsi.type = 5;
        rsi.atActionType = 1;
        rsi.width = 72;
        rsi.height = 36;
        spriteName = "combatboxes,0"; // sprite here
        marker = spriteName.lastIndexOf(",");
        rsi.disabledSprite
                = RSInterface.loadSprite(
                Integer.parseInt(spriteName.substring(marker + 1)),
                streamLoader, spriteName.substring(0, marker));
        rsi.tooltip = "Select";

		/* select button, second row */
        rsi = RSInterface.interfaceCache[18860] = new RSInterface();
        rsi.id = 18860;
        rsi.parentID = 18852;
        rsi.type = 5;
        rsi.atActionType = 1;
        rsi.width = 72;
        rsi.height = 36;
        spriteName = "combatboxes,0"; // sprite here
        marker = spriteName.lastIndexOf(",");
        rsi.disabledSprite
                = RSInterface.loadSprite(
                Integer.parseInt(spriteName.substring(marker + 1)),
                streamLoader, spriteName.substring(0, marker));
        rsi.tooltip = "Select";
 		
		/* TEXT START HERE***************************************************************************** */
		/* Invite clan mate */
        rsi = RSInterface.interfaceCache[18861] = new RSInterface();
        // The four button labels share one size and style and differ only in message. They set
        // atActionType 0, leaving the action to the select button drawn beneath each one.
        rsi.id = 18861;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 78;
        rsi.height = 12;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "Invite";
        rsi.textColor = 16776960;

		/* Kick clan mate */
        rsi = RSInterface.interfaceCache[18862] = new RSInterface();
        rsi.id = 18862;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 78;
        rsi.height = 12;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "Kick";
        rsi.textColor = 16776960;

		/* Promote/demote clan mate */
        rsi = RSInterface.interfaceCache[18863] = new RSInterface();
        rsi.id = 18863;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 78;
        rsi.height = 12;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "Pro/De-Mote";
        rsi.textColor = 16776960;

		/* delete clan mate */
        rsi = RSInterface.interfaceCache[18864] = new RSInterface();
        rsi.id = 18864;
        rsi.parentID = 18852;
        rsi.type = 4;
        rsi.atActionType = 0;
        rsi.width = 78;
        rsi.height = 12;
        rsi.centerText = true;
        rsi.textDrawingArea = fonts[0];
        rsi.textShadow = false;
        rsi.message = "Delete";
        rsi.textColor = 16776960;
		
		/* LINES START HERE**************************************************************************** */
		/* Line separator 19065 */
        rsi = RSInterface.interfaceCache[19065] = new RSInterface();
        rsi.id = 19065;
        rsi.parentID = 18852;
        // The separator loads sprite 3 from miscgraphics at 36 by 6 and sets no action or tooltip.
        rsi.type = 5;
        rsi.atActionType = 0;
        rsi.width = 36;
        rsi.height = 6;
        spriteName = "miscgraphics,3"; // sprite here
        marker = spriteName.lastIndexOf(",");
        // All ten separator placements share this one cache entry. Changing its size or sprite
        // therefore changes every line in both rows.
        rsi.disabledSprite
                = RSInterface.loadSprite(
                Integer.parseInt(spriteName.substring(marker + 1)),
                streamLoader, spriteName.substring(0, marker));
    }

}
