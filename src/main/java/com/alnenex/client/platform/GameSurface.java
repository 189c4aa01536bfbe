package com.alnenex.client.platform;

/**
 * What the engine draws on: a fixed-size surface it can blit pixels into,
 * show a loading screen on, and fill with lines of text.
 */
public interface GameSurface
{
	/**
	 * The engine's drawing area in pixels; surfaces do not change this size.
	 */
	int GAME_WIDTH = 765;
	int GAME_HEIGHT = 503;

	/**
	 * Blit pixels into the matching region of the backing surface.
	 */
	void drawPixels(int[] pixels, int width, int height, int x, int y);

	/**
	 * Draw the loading screen: a progress bar with a message.
	 */
	void drawLoadingBar(int progress, String message, boolean vertical);

	/**
	 * Draw these lines of text as a whole screen.
	 */
	void drawTextScreen(TextLine[] lines);
}
