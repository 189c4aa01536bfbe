package com.alnenex.client;

/**
 * Renderer stand-in: the 3D rasteriser is not part of this build. It keeps what the callers read
 * and write: the sine and cosine tables (real, 2048 steps to a turn, scaled by 65536), the row
 * offsets of the current target, its centre, and the texture animation cycle.
 */
public final class Texture extends DrawingArea
{
	public static final int[] anIntArray1470 = new int[2048];
	public static final int[] anIntArray1471 = new int[2048];
	public static int[] anIntArray1472;
	public static int textureInt1;
	public static int textureInt2;
	public static int anInt1481;

	static
	{
		for (int i = 0; i < 2048; i++)
		{
			anIntArray1470[i] = (int)(65536D * Math.sin(i * 0.0030679614999999999D));
			anIntArray1471[i] = (int)(65536D * Math.cos(i * 0.0030679614999999999D));
		}
	}
}
