package com.alnenex.client.platform;

/**
 * Where the host's events go once something has mapped them to game coordinates.
 */
public interface InputSink
{
	void mousePressed(int x, int y, boolean rightButton);

	/**
	 * Unlike mousePressed, a release names no button.
	 */
	void mouseReleased(int x, int y);

	void mouseMoved(int x, int y);

	void mouseDragged(int x, int y);

	/**
	 * Carries no position, since the pointer has left the surface.
	 */
	void mouseExited();

	void keyPressed(int keyCode, int keyChar);

	void keyReleased(int keyCode, int keyChar);

	void focusGained();

	void focusLost();

	/**
	 * Something painted over the game surface has gone, so it should be shown again.
	 */
	void surfaceExposed();

	void closeRequested();
}
