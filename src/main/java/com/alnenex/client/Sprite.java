package com.alnenex.client;

import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.Platform;

import java.io.IOException;

/**
 * A picture of packed RGB pixels; 0 is transparent when drawn with drawSprite.
 */
public final class Sprite extends DrawingArea
{
	public Sprite(int w, int h)
	{
		myPixels = new int[w * h];
		myWidth = fullWidth = w;
		myHeight = fullHeight = h;
	}

	/**
	 * The picture "name_index" of Images.dat, decoded by the Platform's ImageDecoder. A fully
	 * transparent pixel becomes 0; any other keeps its RGB, black becoming 1 so it stays drawn.
	 */
	static Sprite fromImages(String name, int index) throws IOException
	{
		String key = name + "_" + index;
		byte[] data = CustomSpriteArchive.get().lookup(key);
		DecodedImage img = data == null ? null : Platform.get().imageDecoder().decode(data);
		if (img == null)
			throw new IOException("sprite " + key + " in Images.dat is not a picture");
		Sprite s = new Sprite(img.width, img.height);
		for (int i = 0; i < s.myPixels.length; i++)
		{
			int argb = img.pixels[i];
			s.myPixels[i] = argb >>> 24 == 0 ? 0 : (argb & 0xffffff) == 0 ? 1 : argb & 0xffffff;
		}
		return s;
	}

	/**
	 * Draws with pixel value 0 left out.
	 */
	public void drawSprite(int x, int y)
	{
		draw(x + drawOffsetX, y + drawOffsetY, true);
	}

	/**
	 * Draws every pixel.
	 */
	public void drawSpriteOpaque(int x, int y)
	{
		draw(x + drawOffsetX, y + drawOffsetY, false);
	}

	private void draw(int x, int y, boolean transparent)
	{
		for (int row = 0; row < myHeight; row++)
		{
			int py = y + row;
			if (py < topY || py >= bottomY)
				continue;
			for (int col = 0; col < myWidth; col++)
			{
				int px = x + col;
				if (px < topX || px >= bottomX)
					continue;
				int c = myPixels[row * myWidth + col];
				if (c != 0 || !transparent)
					pixels[px + py * width] = c;
			}
		}
	}

	/**
	 * Draws a rotated, zoomed part of this sprite, row by row: row r starts lineStarts[r] pixels
	 * in and is lineWidths[r] wide, so a circle mask gives a round picture. The picture is
	 * centred on (srcX, srcY) of the sprite, turned by angle (0..2047) and scaled by zoom/256.
	 */
	public void drawRotated(int h, int angle, int[] lineWidths, int zoom, int[] lineStarts,
		int srcY, int y, int x, int w, int srcX)
	{
		int sin = Model.sine[angle] * zoom >> 8;
		int cos = Model.cosine[angle] * zoom >> 8;
		int cx = w / 2, cy = h / 2;
		for (int row = 0; row < h; row++)
		{
			int py = y + row;
			if (py < topY || py >= bottomY)
				continue;
			int start = lineStarts[row];
			int end = start + lineWidths[row];
			for (int col = start; col < end; col++)
			{
				int px = x + col;
				if (px < topX || px >= bottomX)
					continue;
				int dx = col - cx, dy = row - cy;
				int sx = srcX + (dx * cos + dy * sin >> 16);
				int sy = srcY + (dy * cos - dx * sin >> 16);
				if (sx >= 0 && sy >= 0 && sx < myWidth && sy < myHeight)
				{
					int c = myPixels[sx + sy * myWidth];
					if (c != 0)
						pixels[px + py * width] = c;
				}
			}
		}
	}

	public int[] myPixels;
	public int myWidth;
	public int myHeight;

	/**
	 * Draw offsets, then the full width and height the offsets sit in.
	 */
	public int drawOffsetX;
	public int drawOffsetY;
	public int fullWidth;
	public int fullHeight;
}
