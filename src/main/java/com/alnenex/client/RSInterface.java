package com.alnenex.client;

/**
 * An interface component: a container (type 0) placing its children, or a leaf drawn as text
 * (4), a box (3) or a sprite (5). interfaceCache holds every component by id.
 */
public final class RSInterface
{
	public static RSInterface[] interfaceCache;

	/**
	 * A sprite of the content's own archive by name and index, or null when it has none.
	 */
	public static Sprite loadSprite(int index, StreamLoader streamLoader, String name)
	{
		return null;
	}

	public int id;
	public int parentID;
	public int type;
	public int atActionType;
	public int contentType;
	public int width;
	public int height;
	public int[] children;
	public int[] childX;
	public int[] childY;
	public int scrollMax;
	public int scrollPosition;
	public int anInt263;
	public int anInt265;
	public String message;
	public String enabledMessage;
	public String tooltip;
	public int textColor;
	public int enabledColor;
	public int hoverColor;
	public int enabledHoverColor;
	public int hoverType;
	public int opacity;
	public boolean centerText;
	public boolean textShadow;
	public boolean filled;
	public boolean hiddenUntilMouseOver;
	public boolean aBoolean235;
	public boolean aBoolean259;
	public TextDrawingArea textDrawingAreas;
	public Sprite sprite1;
	public Sprite sprite2;
	public Sprite[] sprites;
	public int[] valueCompareType;
	public int[] requiredValues;
	public int[][] valueIndexArray;
}
