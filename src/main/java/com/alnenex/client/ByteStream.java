package com.alnenex.client;

/**
 * One file read from a CacheFile.
 */
public final class ByteStream
{
	ByteStream(byte[] buffer)
	{
		Buffer = buffer;
	}

	public final byte[] Buffer;
}
