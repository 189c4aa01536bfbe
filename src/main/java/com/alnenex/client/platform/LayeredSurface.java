package com.alnenex.client.platform;

/**
 * A surface that can draw a panel layer over the scene, with one colour in the
 * panel layer standing for "show the scene behind".
 */
public interface LayeredSurface extends GameSurface
{
	/**
	 * The colour in the overlay that lets the background show through.
	 */
	int TRANSPARENT = 0xff000000;

	/**
	 * Turn the layered presentation on or off.
	 */
	void setLayered(boolean layered);

	/**
	 * Paint one frame: the background, then the overlay over it, as one image.
	 */
	void presentLayers(
		int[] background, int backgroundWidth, int backgroundHeight,
		int[] overlay, int overlayWidth, int overlayHeight);
}
