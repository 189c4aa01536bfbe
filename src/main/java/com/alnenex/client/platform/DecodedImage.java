/*
 * Holds a decoded picture's size and its pixel array, and rejects an array with fewer than width
 * times height entries.
 */
package com.alnenex.client.platform;

/**
 * A decoded picture: packed pixels, row by row.
 */
public final class DecodedImage
{
	public final int width;
	public final int height;
	public final int[] pixels;

	public DecodedImage(int width, int height, int[] pixels)
	{
		// A longer array is accepted; for example, a 2 by 3 image needs at least 6 entries.
		if (pixels.length < width * height)
			throw new IllegalArgumentException("pixel array too small");
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
