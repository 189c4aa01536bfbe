package com.alnenex.client;

/**
 * Quarter-turn rotation of tile coordinates within an 8x8 block, plus the
 * special attack bar interface.
 */
final class ObjectRotation
{

	/**
	 * Rotates the first coordinate of a tile within an 8x8 block.
	 */
	public static int rotateFirstAxis(int rotation, int sz, int sx)
	{
		// Masking keeps only the low two bits, so any int maps to 0..3, negatives included: 5
		// becomes 1 and -1 becomes 3.
		rotation &= 3;

		if (rotation == 0)
		{
			return sx;
		}

		if (rotation == 1)
		{
			return sz;
		}

		// Inputs in 0..7 give a result in 0..7; for example rotation 2 with sx 2 gives 5.
		return rotation == 2 ? 7 - sx : 7 - sz;
	}

	/**
	 * Rotates the second coordinate of a tile within an 8x8 block.
	 */
	public static int rotateSecondAxis(int sz, int rotation, int sx)
	{
		rotation &= 3;

		if (rotation == 0)
		{
			return sz;
		}

		if (rotation == 1)
		{
			return 7 - sx;
		}

		return rotation == 2 ? 7 - sz : sx;
	}

	/**
	 * Rotates the first coordinate of an object spanning several tiles,
	 * keeping its size inside the 8x8 block.
	 */
	public static int rotateFirstAxisOffset(int rotation, int sizeZ, int wx, int wz, int sizeX)
	{
		rotation &= 3;

		if (rotation == 0)
		{
			return wx;
		}

		if (rotation == 1)
		{
			return wz;
		}

		// Subtracting size - 1 makes the far edge the new origin, keeping the object in the block.
		// For example, rotation 2 with wx 1 and sizeX 3 covers tiles 1..3, which mirror to 4..6,
		// so this returns 4.
		return rotation == 2 ? 7 - wx - (sizeX - 1) : 7 - wz - (sizeZ - 1);
	}

	/**
	 * Rotates the second coordinate of an object spanning several tiles,
	 * keeping its size inside the 8x8 block.
	 */
	public static int rotateSecondAxisOffset(int wz, int sizeZ, int rotation, int sizeX, int wx)
	{
		rotation &= 3;

		if (rotation == 0)
		{
			return wz;
		}

		if (rotation == 1)
		{
			// Same far-edge correction as above, taken on the first axis because a quarter turn
			// swaps the axes.
			return 7 - wx - (sizeX - 1);
		}

		return rotation == 2 ? 7 - wz - (sizeZ - 1) : wx;
	}

	/**
	 * Builds interface 7564 (the sprite), 7562 (the clickable area) and 7574 (the container that
	 * places its 14 children).
	 */
	public static void loadSpecBar(StreamLoader streamLoader, TextDrawingArea[] fonts)
	{
		String spec = "";
		int comma = 0;

		RSInterface rsi = RSInterface.interfaceCache[7564] = new RSInterface();
		rsi.id = 7564;
		rsi.parentID = 7564;
		rsi.type = 5;
		rsi.atActionType = 0;
		rsi.width = 150;
		rsi.height = 26;

		// The text after the last comma is the sprite index (0) and the text before it is the
		// archive name ("specbar").
		spec = "specbar,0";
		comma = spec.lastIndexOf(",");
		rsi.disabledSprite = RSInterface.loadSprite(Integer.parseInt(spec.substring(comma + 1)), streamLoader,
				spec.substring(0, comma));

		rsi = RSInterface.interfaceCache[7562] = new RSInterface();
		rsi.parentID = 7562;
		rsi.id = 7562;
		rsi.type = 3;
		rsi.atActionType = 1;
		rsi.width = 144;
		rsi.height = 23;
		rsi.filled = false;
		rsi.textColor = 0xFFFF00;
		rsi.tooltip = "Use @gre@Special Attack";

		rsi = RSInterface.interfaceCache[7574] = new RSInterface();
		rsi.parentID = 7574;
		rsi.id = 7574;
		rsi.type = 0;
		rsi.atActionType = 0;
		rsi.width = 158;
		rsi.height = 26;

		rsi.hiddenUntilMouseOver = true;
		// The three arrays share an index, so index i pairs a child id with its x and y; all must
		// stay the same length.
		rsi.children = new int[14];
		rsi.childX = new int[14];
		rsi.childY = new int[14];

		rsi.children[0] = 7562;
		rsi.childX[0] = 3;
		rsi.childY[0] = 0;

		rsi.children[1] = 7564;
		rsi.childX[1] = 0;
		rsi.childY[1] = 0;

		rsi.children[2] = 7575;
		rsi.childX[2] = 3;
		rsi.childY[2] = 9;

		rsi.children[3] = 7576;
		rsi.childX[3] = 0;
		rsi.childY[3] = 9;

		rsi.children[4] = 7577;
		rsi.childX[4] = 15;
		rsi.childY[4] = 9;

		rsi.children[5] = 7578;
		rsi.childX[5] = 30;
		rsi.childY[5] = 9;

		rsi.children[6] = 7579;
		rsi.childX[6] = 44;
		rsi.childY[6] = 9;

		rsi.children[7] = 7580;
		rsi.childX[7] = 58;
		rsi.childY[7] = 9;

		rsi.children[8] = 7581;
		rsi.childX[8] = 72;
		rsi.childY[8] = 9;

		rsi.children[9] = 7582;
		rsi.childX[9] = 87;
		rsi.childY[9] = 9;

		rsi.children[10] = 7583;
		rsi.childX[10] = 101;
		rsi.childY[10] = 9;

		rsi.children[11] = 7584;
		rsi.childX[11] = 115;
		rsi.childY[11] = 9;

		rsi.children[12] = 7585;
		rsi.childX[12] = 129;
		rsi.childY[12] = 9;

		rsi.children[13] = 7586;
		rsi.childX[13] = 17;
		rsi.childY[13] = 8;

	}

}
