package com.alnenex.client;

/**
 * One animation frame: the transforms it applies to its skeleton's groups. decodeFile reads a
 * frame file: a big-endian count, then each listed frame id in 3 bytes (the list AnimFrames reads),
 * then per frame its skeleton index and its transforms.
 */
public final class AnimFrame
{
	public static AnimFrame[] all;

	public static void decodeFile(byte[] data)
	{
	}

	public static boolean isNullFrame(int id)
	{
		return id == -1;
	}

	/**
	 * A frame's skeleton: the transform type of each group and the vertex labels in it.
	 */
	public static final class Skeleton
	{
		public int[] types;
		public int[][] groups;
	}

	public int size;
	public Skeleton skeleton;
}
