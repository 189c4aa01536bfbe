package com.alnenex.client.platform;

/**
 * The data of one line of text on a text screen.
 */
public final class TextLine
{
	public final String text;

	public final int x, y;

	/**
	 * The font's point size.
	 */
	public final int fontSize;

	public final boolean bold;

	/**
	 * Packed 0x00RRGGBB.
	 */
	public final int rgb;

	/**
	 * Values are kept unchecked; final fields mean a line never changes after construction.
	 */
	public TextLine(String text, int x, int y, int fontSize, boolean bold, int rgb)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.fontSize = fontSize;
		this.bold = bold;
		this.rgb = rgb;
	}
}
