package com.alnenex.client;

/**
 * The packed format 1 of Unpack.Unpack3.
 */
public final class JagPackFile
{
	private JagPackFile()
	{
	}

	public static int decompress(byte[] out, int outLen, byte[] in, int inLen, int offset)
	{
		return 0;
	}
}
