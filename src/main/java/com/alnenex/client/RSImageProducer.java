package com.alnenex.client;

import com.alnenex.client.platform.GameSurface;

/**
 * An off-screen picture the game draws into through DrawingArea, then puts on the surface.
 */
public final class RSImageProducer
{
	public RSImageProducer(int w, int h, GameSurface surface)
	{
		anInt316 = w;
		anInt317 = h;
		anIntArray315 = new int[w * h];
		this.surface = surface;
		initDrawingArea();
	}

	public void initDrawingArea()
	{
		DrawingArea.initDrawingArea(anInt317, anInt316, anIntArray315);
	}

	/**
	 * Shows the picture with its top left corner at x, y of the surface.
	 */
	public void drawGraphics(int y, int x)
	{
		if (surface != null)
			surface.drawPixels(anIntArray315, anInt316, anInt317, x, y);
	}

	public final int[] anIntArray315;
	public final int anInt316;
	public final int anInt317;
	private final GameSurface surface;
}
