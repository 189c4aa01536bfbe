package com.alnenex.client;

import java.io.IOException;

/**
 * A bitmap font that draws into DrawingArea; text may hold colour tags such as @yel@. y is the
 * text's baseline. A font file is its line height and its ascent (1 byte each), then for each of
 * the 256 character codes its width (1 byte, 0 for none) and width * height pixel bytes, row by
 * row, each 1 where the glyph is drawn.
 */
public final class TextDrawingArea extends DrawingArea
{
	private static final String[] TAGS = { "red", "gre", "blu", "yel", "cya", "mag", "whi", "bla",
		"lre", "dre", "dbl", "or1", "or2", "or3", "gr1", "gr2", "gr3" };
	private static final int[] TAG_COLOURS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff,
		0xff00ff, 0xffffff, 0x000000, 0xff9040, 0x800000, 0x000080, 0xffb000, 0xff7000, 0xff3000,
		0xc0ff00, 0x80ff00, 0x40ff00 };

	public TextDrawingArea(byte[] data) throws IOException
	{
		if (data == null)
			throw new IOException("no font file");
		Stream s = new Stream(data);
		try
		{
			lineHeight = s.readUnsignedByte();
			ascent = s.readUnsignedByte();
			for (int c = 0; c < 256; c++)
			{
				widths[c] = s.readUnsignedByte();
				glyphs[c] = new byte[widths[c] * lineHeight];
				s.readBytes(glyphs[c].length, 0, glyphs[c]);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("font file cut short");
		}
	}

	public int getTextWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (tagAt(s, i) >= 0)
				i += 4;
			else
				w += widths[s.charAt(i) & 0xff];
		}
		return w;
	}

	/**
	 * Left-aligned, no shadow.
	 */
	public void drawTextLeft(int rgb, String s, int y, int x)
	{
		draw(s, x, y, rgb, false);
	}

	/**
	 * Centred on x.
	 */
	public void drawText(int rgb, String s, int y, int x)
	{
		draw(s, x - getTextWidth(s) / 2, y, rgb, false);
	}

	public void drawTextLeft(boolean shadow, int x, int rgb, String s, int y)
	{
		draw(s, x, y, rgb, shadow);
	}

	public void drawTextCentered(int rgb, int x, String s, int y, boolean shadow)
	{
		draw(s, x - getTextWidth(s) / 2, y, rgb, shadow);
	}

	/**
	 * The shadow is the text in black, one pixel down and right, under it.
	 */
	private void draw(String s, int x, int y, int rgb, boolean shadow)
	{
		if (shadow)
			drawGlyphs(s, x + 1, y + 1, 0, true);
		drawGlyphs(s, x, y, rgb, false);
	}

	/**
	 * Colour tags change the colour, except in a shadow, which stays black.
	 */
	private void drawGlyphs(String s, int x, int y, int rgb, boolean shadow)
	{
		int top = y - ascent;
		for (int i = 0; i < s.length(); i++)
		{
			int tag = tagAt(s, i);
			if (tag >= 0)
			{
				if (!shadow)
					rgb = TAG_COLOURS[tag];
				i += 4;
				continue;
			}
			int c = s.charAt(i) & 0xff;
			int w = widths[c];
			byte[] g = glyphs[c];
			for (int row = 0; row < lineHeight; row++)
			{
				int py = top + row;
				if (py < topY || py >= bottomY)
					continue;
				for (int col = 0; col < w; col++)
				{
					int px = x + col;
					if (g[row * w + col] != 0 && px >= topX && px < bottomX)
						pixels[px + py * width] = rgb;
				}
			}
			x += w;
		}
	}

	/**
	 * The colour tag starting at i, as an index into TAGS, or -1.
	 */
	private static int tagAt(String s, int i)
	{
		if (s.charAt(i) != '@' || i + 4 >= s.length() || s.charAt(i + 4) != '@')
			return -1;
		String name = s.substring(i + 1, i + 4);
		for (int t = 0; t < TAGS.length; t++)
			if (TAGS[t].equals(name))
				return t;
		return -1;
	}

	private final int lineHeight;
	private final int ascent;
	private final int[] widths = new int[256];
	private final byte[][] glyphs = new byte[256][];
}
