/*
 * Holds fixed base coordinates, width, height, depth and level for one entry, plus an enabled flag
 * that the constructor sets and that can change later.
 */
package com.alnenex.client;

final class BoundsEntry
{

	final int baseX;
	final int baseY;
	final int width;
	final int height;
	final int depth;
	boolean enabled = true;
	final int level;

	public BoundsEntry(int baseX, int baseY, int width, int height, int depth, int level, boolean enabled)
	{
		this.baseX = baseX;
		this.baseY = baseY;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.level = level;
		this.enabled = enabled;
	}
}
