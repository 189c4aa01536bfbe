package com.alnenex.client;

/**
 * A bitmap font that draws into DrawingArea; text may hold colour tags such as @yel@.
 */
public final class TextDrawingArea extends DrawingArea
{
	public int getTextWidth(String s)
	{
		return 0;
	}

	/**
	 * Left-aligned, no shadow.
	 */
	public void method385(int rgb, String s, int y, int x)
	{
	}

	/**
	 * Centred on x.
	 */
	public void drawText(int rgb, String s, int y, int x)
	{
	}

	public void drawTextLeft(boolean shadow, int x, int rgb, String s, int y)
	{
	}

	public void drawTextCentered(int rgb, int x, String s, int y, boolean shadow)
	{
	}
}
