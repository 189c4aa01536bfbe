package com.alnenex.client;

/**
 * Renderer stand-in: the 3D rasteriser is not part of this build. It keeps what the callers read
 * and write: the sine and cosine tables (real, 2048 steps to a turn, scaled by 65536), the row
 * offsets of the current target, its centre, and the texture animation cycle.
 */
public final class Texture extends DrawingArea
{
	public static final int[] sine = new int[2048];
	public static final int[] cosine = new int[2048];
	public static int[] lineOffsets;
	public static int centerX;
	public static int centerY;
	public static int animationCycle;

	static
	{
		for (int i = 0; i < 2048; i++)
		{
			sine[i] = (int)(65536D * Math.sin(i * 0.0030679615D));
			cosine[i] = (int)(65536D * Math.cos(i * 0.0030679615D));
		}
	}
}
