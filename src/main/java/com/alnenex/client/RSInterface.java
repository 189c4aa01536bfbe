package com.alnenex.client;

import java.io.IOException;

/**
 * An interface component: a container (type 0) placing its children, or a leaf drawn as text
 * (4), a box (3) or a sprite (5). interfaceCache holds every component by id.
 */
public final class RSInterface
{
	public static RSInterface[] interfaceCache;

	/**
	 * Fills interfaceCache from the archive's "data" file: the table size and the component count
	 * (2 bytes each), then per component: id, parent (2 bytes each), type, action type (1 byte
	 * each), content type, width, height, hover type (2 bytes each, 65535 for -1), opacity,
	 * flags (1: hidden until the mouse is over it, 2: centred text, 4: text shadow, 8: filled),
	 * font (an index into fonts, 255 for none) (1 byte each), text colour, enabled colour, hover
	 * colour, enabled hover colour (4 bytes each), message, enabled message, tooltip (empty for
	 * none), disabled sprite, enabled sprite ("name,index" of Images.dat, empty for none)
	 * (strings ended by byte 10), scroll height and child count (2 bytes each), per child its id
	 * (2 bytes) and x, y (signed, 2 bytes each), then the script count (1 byte) and per script
	 * its compare type (1 byte), required value (2 bytes), op count (1 byte) and ops (2 bytes
	 * each).
	 */
	public static void unpack(StreamLoader archive, TextDrawingArea[] fonts) throws IOException
	{
		byte[] data = archive.getDataForName("data");
		if (data == null)
			throw new IOException("no data file in the interface archive");
		Stream s = new Stream(data);
		try
		{
			RSInterface[] cache = new RSInterface[s.readUnsignedWord()];
			int count = s.readUnsignedWord();
			for (int n = 0; n < count; n++)
			{
				RSInterface r = new RSInterface();
				r.id = s.readUnsignedWord();
				if (r.id >= cache.length)
					throw new IOException("interface " + r.id + " past the table of " + cache.length);
				r.parentID = s.readUnsignedWord();
				r.type = s.readUnsignedByte();
				r.atActionType = s.readUnsignedByte();
				r.contentType = s.readUnsignedWord();
				r.width = s.readUnsignedWord();
				r.height = s.readUnsignedWord();
				r.hoverType = s.readUnsignedWord();
				if (r.hoverType == 65535)
					r.hoverType = -1;
				r.opacity = s.readUnsignedByte();
				int flags = s.readUnsignedByte();
				r.hiddenUntilMouseOver = (flags & 1) != 0;
				r.centerText = (flags & 2) != 0;
				r.textShadow = (flags & 4) != 0;
				r.filled = (flags & 8) != 0;
				int font = s.readUnsignedByte();
				r.textDrawingArea = font < fonts.length ? fonts[font] : null;
				r.textColor = s.readDWord();
				r.enabledColor = s.readDWord();
				r.hoverColor = s.readDWord();
				r.enabledHoverColor = s.readDWord();
				r.message = s.readString();
				r.enabledMessage = s.readString();
				r.tooltip = s.readString();
				if (r.tooltip.isEmpty())
					r.tooltip = null;
				r.disabledSprite = spriteOf(s.readString(), archive);
				r.enabledSprite = spriteOf(s.readString(), archive);
				r.scrollMax = s.readUnsignedWord();
				int children = s.readUnsignedWord();
				r.children = new int[children];
				r.childX = new int[children];
				r.childY = new int[children];
				for (int i = 0; i < children; i++)
				{
					r.children[i] = s.readUnsignedWord();
					r.childX[i] = s.readSignedWord();
					r.childY[i] = s.readSignedWord();
				}
				int scripts = s.readUnsignedByte();
				if (scripts > 0)
				{
					r.valueCompareType = new int[scripts];
					r.requiredValues = new int[scripts];
					r.valueIndexArray = new int[scripts][];
					for (int i = 0; i < scripts; i++)
					{
						r.valueCompareType[i] = s.readUnsignedByte();
						r.requiredValues[i] = s.readUnsignedWord();
						r.valueIndexArray[i] = new int[s.readUnsignedByte()];
						for (int k = 0; k < r.valueIndexArray[i].length; k++)
							r.valueIndexArray[i][k] = s.readUnsignedWord();
					}
				}
				cache[r.id] = r;
			}
			interfaceCache = cache;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("interface data cut short");
		}
	}

	private static Sprite spriteOf(String spec, StreamLoader archive)
	{
		int comma = spec.lastIndexOf(',');
		if (comma < 0)
			return null;
		return loadSprite(Integer.parseInt(spec.substring(comma + 1)), archive, spec.substring(0, comma));
	}

	/**
	 * The picture "name_index" of Images.dat (the sprites live there, not in the archive), or
	 * null when Images.dat cannot be read or the picture decoded.
	 */
	public static Sprite loadSprite(int index, StreamLoader streamLoader, String name)
	{
		try
		{
			return Sprite.fromImages(name, index);
		}
		catch (IOException e)
		{
			return null;
		}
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
	public int offsetX;
	public int offsetY;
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
	public TextDrawingArea textDrawingArea;
	public Sprite disabledSprite;
	public Sprite enabledSprite;
	public Sprite[] sprites;
	public int[] valueCompareType;
	public int[] requiredValues;
	public int[][] valueIndexArray;
}
