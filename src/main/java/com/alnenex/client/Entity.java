package com.alnenex.client;

/**
 * A moving thing in the scene: its position in world units (128 to a tile), the tiles it walks
 * through, and its animation state, which the renderer stand-in keeps but does not draw.
 */
public abstract class Entity extends Animable
{
	public abstract boolean isVisible();

	/**
	 * Places the entity on a tile; the path starts there.
	 */
	public final void setPos(int tileX, int tileY)
	{
		pathLength = 0;
		smallX[0] = tileX;
		smallY[0] = tileY;
		x = tileX * 128 + 64;
		y = tileY * 128 + 64;
	}

	public int x;
	public int y;
	public int height;
	public final int[] smallX = new int[10];
	public final int[] smallY = new int[10];
	public int pathLength;
	public int anim = -1;
	public int animFrame;
	public int animDelay;
	public int standAnim = -1;
	public int movementAnim = -1;
	public int movementFrame;
	public int spotAnimId = -1;
	public int spotAnimFrame;
	public int spotAnimHeight;
}
