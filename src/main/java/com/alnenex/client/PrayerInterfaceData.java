/*
 * Decodes a table of byte-sized values from a Stream, and separately registers a fixed set of
 * RSInterface entries in RSInterface.interfaceCache. The constructor reads one count, then that
 * many header values, then one length-prefixed group per header, so both arrays have the same
 * length. loadPrayerInterface writes twelve entries, ids 18840 to 18851, each with parentID 5608,
 * and overwrites whatever those cache slots held. Two icon entries point their hoverType at
 * container entries, and those containers place a shared filled entry and text entries by id.
 * Sprites are loaded through the given StreamLoader.
 */
package com.alnenex.client;

public final class PrayerInterfaceData {

	/**
	 * One value per group, all read before any group data, and indexed in step with groups.
	 */
	public final int[] headers;
	
	/**
	 * A jagged array: each row has its own length prefix, so rows can differ in size and may be
	 * empty.
	 */
	public final int[][] groups;

	/**
	 * The byte layout is a count, then that many header bytes, then that many groups, each written
	 * as a length byte followed by its entries. For example, 2, 7, 9, 1, 4, 0 gives headers [7, 9]
	 * and groups [[4], []]. The headers must be read first, since swapping the loops would consume
	 * header bytes as group lengths.
	 */
	public PrayerInterfaceData(Stream stream) {
		int length = stream.readUnsignedByte();
		headers = new int[length];
		groups = new int[length][];
		for (int i = 0; i < length; i++)
			headers[i] = stream.readUnsignedByte();
		for (int i = 0; i < length; i++) {
			int groupLength = stream.readUnsignedByte();
			// A zero length yields an empty row rather than null, so every groups[i] can be
			// iterated without a null check.
			groups[i] = new int[groupLength];
			for (int j = 0; j < groupLength; j++)
				groups[i][j] = stream.readUnsignedByte();

		}
	}

	/**
	 * Builds the Chivalry and Piety entries of the prayer tab (parent 5608).
	 * Sprites are given as "name,index" strings.
	 */
	public static void loadPrayerInterface(StreamLoader streamLoader, TextDrawingArea[] fonts) {
		// s and i are reused for every sprite. i is the last comma, the text after it is parsed as
		// the sprite index, and the text before it is the name, so "prayerglow,0" loads index 0 of
		// "prayerglow". A string without a comma would fail in parseInt, which runs before the
		// name is cut.
		String s = ""; int i = 0;
		// Each assignment stores the new object in the cache and rebinds the local, so the field
		// writes that follow go to the cached entry itself. interfaceCache must reach index 18851,
		// and fonts must hold at least two fonts.
		RSInterface rsInterface = RSInterface.interfaceCache[18840] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18840;
		rsInterface.type = 5;
		rsInterface.atActionType = 4;
		rsInterface.contentType = 0;
		rsInterface.width = 34;
		rsInterface.height = 34;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.valueCompareType = new int[1];
		rsInterface.requiredValues = new int[1];
		// This is the entry's single condition: compare type 1 against required value 1, applied
		// to the value selected by the triple 5, 101, 0. Its Piety counterpart, 18846, uses 102 in
		// the middle slot.
		rsInterface.valueCompareType[0] = 1;
		rsInterface.requiredValues[0] = 1;
		rsInterface.valueIndexArray = new int[1][3];
		rsInterface.valueIndexArray[0][0] = 5;
		rsInterface.valueIndexArray[0][1] = 101;
		rsInterface.valueIndexArray[0][2] = 0;
		s = "prayerglow,0"; i = s.lastIndexOf(",");
		rsInterface.enabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		rsInterface.textDrawingArea = fonts[1];
		rsInterface.tooltip = "Select";
		rsInterface = RSInterface.interfaceCache[18845] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18845;
		rsInterface.type = 4;
		rsInterface.atActionType = 0;
		rsInterface.width = 174;
		rsInterface.height = 26;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.centerText = true;
		rsInterface.textShadow = true;
		rsInterface.textDrawingArea = fonts[1];
		rsInterface.message = "Level 60: Chivalry";
		rsInterface.enabledMessage = "";
		rsInterface.textColor = 0xffff00;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
		rsInterface = RSInterface.interfaceCache[18841] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18841;
		rsInterface.type = 0;
		rsInterface.atActionType = 0;
		rsInterface.width = 182;
		rsInterface.height = 76;
		rsInterface.hiddenUntilMouseOver = true;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.scrollMax = 0;
		// Children are stored only as ids with per-child offsets, so this container can name 18844
		// and 18842 before those entries are built below. Within 182 by 76, 18844 spans x 3 to 177
		// and y 5 to 73, 18845 covers y 8 to 34, and 18842 covers y 41 to 52.
		rsInterface.children = new int[3];
		rsInterface.childX = new int[3];
		rsInterface.childY = new int[3];
		rsInterface.children[0] = 18844;
		rsInterface.childX[0] = 3;
		rsInterface.childY[0] = 5;
		rsInterface.children[1] = 18845;
		rsInterface.childX[1] = 3;
		rsInterface.childY[1] = 8;
		rsInterface.children[2] = 18842;
		rsInterface.childX[2] = 3;
		rsInterface.childY[2] = 41;
		rsInterface = RSInterface.interfaceCache[18842] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18842;
		rsInterface.type = 4;
		rsInterface.atActionType = 0;
		rsInterface.width = 174;
		rsInterface.height = 11;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.centerText = true;
		rsInterface.textShadow = true;
		// fonts[0] is used for this description line, while the titles and selectable entries use
		// fonts[1].
		rsInterface.textDrawingArea = fonts[0];
		rsInterface.message = "A high level prayer";
		rsInterface.enabledMessage = "";
		rsInterface.textColor = 0x6B6F33;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
		rsInterface = RSInterface.interfaceCache[18843] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18843;
		rsInterface.type = 5;
		rsInterface.atActionType = 0;
		rsInterface.width = 30;
		rsInterface.height = 30;
		// hoverType names the container 18841, which is flagged hiddenUntilMouseOver, linking the
		// two by id. 18850 does the same with 18848.
		rsInterface.hoverType = 18841;
		rsInterface.valueCompareType = new int[1];
		rsInterface.requiredValues = new int[1];
		// The value at triple 2, 5, 0 is compared with 59 using compare type 3. The Piety icon
		// uses 69, so in each case the required value is one below the level printed in that
		// entry's title.
		rsInterface.valueCompareType[0] = 3;
		rsInterface.requiredValues[0] = 59;
		rsInterface.valueIndexArray = new int[1][3];
		rsInterface.valueIndexArray[0][0] = 2;
		rsInterface.valueIndexArray[0][1] = 5;
		rsInterface.valueIndexArray[0][2] = 0;
		// The selectable entries above set only enabledSprite, but this icon loads both states,
		// from index 18 of "prayeroff" and "prayeron". The Piety icon uses index 19.
		s = "prayeroff,18"; i = s.lastIndexOf(",");
		rsInterface.disabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		s = "prayeron,18"; i = s.lastIndexOf(",");
		rsInterface.enabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		rsInterface = RSInterface.interfaceCache[18844] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18844;
		rsInterface.type = 3;
		rsInterface.atActionType = 0;
		rsInterface.contentType = 0;
		rsInterface.width = 174;
		rsInterface.height = 68;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		// A filled type 3 entry with color 0, sized 174 by 68. Both hover containers place this
		// same id as their first child.
		rsInterface.filled = true;
		rsInterface.textColor = 0;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
		// From here the Piety set repeats the Chivalry roles in the same order: 18846 like 18840,
		// 18847 like 18845, 18848 like 18841, 18849 like 18842, 18850 like 18843 and 18851 like
		// 18844.
		rsInterface = RSInterface.interfaceCache[18846] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18846;
		rsInterface.type = 5;
		rsInterface.atActionType = 4;
		rsInterface.contentType = 0;
		rsInterface.width = 34;
		rsInterface.height = 34;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.valueCompareType = new int[1];
		rsInterface.requiredValues = new int[1];
		rsInterface.valueCompareType[0] = 1;
		rsInterface.requiredValues[0] = 1;
		rsInterface.valueIndexArray = new int[1][3];
		rsInterface.valueIndexArray[0][0] = 5;
		rsInterface.valueIndexArray[0][1] = 102;
		rsInterface.valueIndexArray[0][2] = 0;
		s = "prayerglow,0"; i = s.lastIndexOf(",");
		rsInterface.enabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		rsInterface.textDrawingArea = fonts[1];
		rsInterface.tooltip = "Select";
		rsInterface = RSInterface.interfaceCache[18847] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18847;
		rsInterface.type = 4;
		rsInterface.atActionType = 0;
		rsInterface.width = 174;
		rsInterface.height = 26;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.centerText = true;
		rsInterface.textShadow = true;
		rsInterface.textDrawingArea = fonts[1];
		rsInterface.message = "Level 70: Piety";
		rsInterface.enabledMessage = "";
		rsInterface.textColor = 0xffff00;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
		rsInterface = RSInterface.interfaceCache[18848] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18848;
		rsInterface.type = 0;
		rsInterface.atActionType = 0;
		rsInterface.width = 182;
		rsInterface.height = 76;
		rsInterface.hiddenUntilMouseOver = true;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.scrollMax = 0;
		rsInterface.children = new int[3];
		rsInterface.childX = new int[3];
		rsInterface.childY = new int[3];
		// The children match those of 18841 except for the title. 18844 and the 18842 description
		// are shared by both containers, and 18847 takes the place of 18845.
		rsInterface.children[0] = 18844;
		rsInterface.childX[0] = 3;
		rsInterface.childY[0] = 5;
		rsInterface.children[1] = 18847;
		rsInterface.childX[1] = 3;
		rsInterface.childY[1] = 8;
		rsInterface.children[2] = 18842;
		rsInterface.childX[2] = 3;
		rsInterface.childY[2] = 41;
		rsInterface = RSInterface.interfaceCache[18849] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18849;
		rsInterface.type = 4;
		rsInterface.atActionType = 0;
		rsInterface.width = 174;
		rsInterface.height = 11;
		rsInterface.contentType = 0;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		rsInterface.centerText = true;
		rsInterface.textShadow = true;
		rsInterface.textDrawingArea = fonts[0];
		rsInterface.message = "A high level prayer";
		rsInterface.enabledMessage = "";
		rsInterface.textColor = 0x6B6F33;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
		rsInterface = RSInterface.interfaceCache[18850] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18850;
		rsInterface.type = 5;
		rsInterface.atActionType = 0;
		rsInterface.width = 30;
		rsInterface.height = 30;
		rsInterface.hoverType = 18848;
		rsInterface.valueCompareType = new int[1];
		rsInterface.requiredValues = new int[1];
		rsInterface.valueCompareType[0] = 3;
		rsInterface.requiredValues[0] = 69;
		rsInterface.valueIndexArray = new int[1][3];
		rsInterface.valueIndexArray[0][0] = 2;
		rsInterface.valueIndexArray[0][1] = 5;
		rsInterface.valueIndexArray[0][2] = 0;
		s = "prayeroff,19"; i = s.lastIndexOf(",");
		rsInterface.disabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		s = "prayeron,19"; i = s.lastIndexOf(",");
		rsInterface.enabledSprite = RSInterface.loadSprite(Integer.parseInt(s.substring(i+1)), streamLoader, s.substring(0, i));
		rsInterface = RSInterface.interfaceCache[18851] = new RSInterface();
		rsInterface.parentID = 5608;
		rsInterface.id = 18851;
		rsInterface.type = 3;
		rsInterface.atActionType = 0;
		rsInterface.contentType = 0;
		rsInterface.width = 174;
		rsInterface.height = 68;
		rsInterface.opacity = 0;
		rsInterface.hoverType = -1;
		// Built like 18844, with the same size, fill and colors.
		rsInterface.filled = true;
		rsInterface.textColor = 0;
		rsInterface.enabledColor = 0;
		rsInterface.hoverColor = 0;
		rsInterface.enabledHoverColor = 0;
	}
}
