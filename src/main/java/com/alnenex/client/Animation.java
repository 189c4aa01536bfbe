package com.alnenex.client;

/**
 * Renderer stand-in: an animation's frame list. No sequences are read, so anims stays empty.
 */
public final class Animation
{
	public static Animation[] anims = new Animation[0];

	public int[] frameIds;
	public int[] interleaveOrder;
}
