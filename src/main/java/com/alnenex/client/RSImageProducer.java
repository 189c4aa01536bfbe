package com.alnenex.client;

import com.alnenex.client.platform.GameSurface;

/**
 * An off-screen picture the game draws into through DrawingArea, then puts on the surface.
 */
public final class RSImageProducer
{
	public RSImageProducer(int w, int h, GameSurface surface)
	{
		width = w;
		height = h;
		pixels = new int[w * h];
		this.surface = surface;
		initDrawingArea();
	}

	public void initDrawingArea()
	{
		DrawingArea.initDrawingArea(height, width, pixels);
	}

	/**
	 * Shows the picture with its top left corner at x, y of the surface.
	 */
	public void drawGraphics(int y, int x)
	{
		if (surface != null)
			surface.drawPixels(pixels, width, height, x, y);
	}

	public final int[] pixels;
	public final int width;
	public final int height;
	private final GameSurface surface;
}
