package com.alnenex.client;

/**
 * The static 2D target every draw call writes into: a pixel array, its size, and a clip box.
 */
public class DrawingArea
{
	public static void initDrawingArea(int h, int w, int[] target)
	{
		pixels = target;
		width = w;
		height = h;
		setDrawingArea(h, 0, w, 0);
	}

	public static void defaultDrawingAreaSize()
	{
		topX = 0;
		topY = 0;
		bottomX = width;
		bottomY = height;
	}

	/**
	 * The clip box: rows top..bottom-1 and columns left..right-1, kept inside the area.
	 */
	public static void setDrawingArea(int bottom, int left, int right, int top)
	{
		topX = Math.max(left, 0);
		topY = Math.max(top, 0);
		bottomX = Math.min(right, width);
		bottomY = Math.min(bottom, height);
	}

	public static void setAllPixelsToZero()
	{
		java.util.Arrays.fill(pixels, 0, width * height, 0);
	}

	/**
	 * A filled box of w by h at x, y.
	 */
	public static void fillRect(int h, int y, int x, int rgb, int w)
	{
		if (x < topX)
		{
			w -= topX - x;
			x = topX;
		}
		if (y < topY)
		{
			h -= topY - y;
			y = topY;
		}
		if (x + w > bottomX)
			w = bottomX - x;
		if (y + h > bottomY)
			h = bottomY - y;
		for (int row = 0; row < h; row++)
		{
			int i = x + (y + row) * width;
			for (int col = 0; col < w; col++)
				pixels[i++] = rgb;
		}
	}

	/**
	 * The outline of a box of w by h at x, y.
	 */
	public static void frameRect(int x, int w, int h, int rgb, int y)
	{
		drawHorizontalLine(y, rgb, w, x);
		drawHorizontalLine(y + h - 1, rgb, w, x);
		drawVerticalLine(y, rgb, h, x);
		drawVerticalLine(y, rgb, h, x + w - 1);
	}

	/**
	 * A horizontal line of w pixels from x on row y.
	 */
	public static void drawHorizontalLine(int y, int rgb, int w, int x)
	{
		if (y < topY || y >= bottomY)
			return;
		if (x < topX)
		{
			w -= topX - x;
			x = topX;
		}
		if (x + w > bottomX)
			w = bottomX - x;
		int i = x + y * width;
		for (int k = 0; k < w; k++)
			pixels[i + k] = rgb;
	}

	/**
	 * A vertical line of h pixels from y in column x.
	 */
	public static void drawVerticalLine(int y, int rgb, int h, int x)
	{
		if (x < topX || x >= bottomX)
			return;
		if (y < topY)
		{
			h -= topY - y;
			y = topY;
		}
		if (y + h > bottomY)
			h = bottomY - y;
		for (int k = 0; k < h; k++)
			pixels[x + (y + k) * width] = rgb;
	}

	public static int[] pixels;
	public static int width;
	public static int height;
	public static int topY;
	public static int bottomY;
	public static int topX;
	public static int bottomX;
}
