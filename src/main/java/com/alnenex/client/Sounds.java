package com.alnenex.client;

/**
 * The sound effects of sounds.dat, synthesized on demand as WAV files.
 */
public final class Sounds
{
	public static final int[] anIntArray326 = new int[5000];

	public static int unpack(Stream stream)
	{
		return 0;
	}

	public static boolean loaded()
	{
		return false;
	}

	public static Stream method241(int loops, int id)
	{
		return null;
	}
}
