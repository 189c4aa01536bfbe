package com.alnenex.client;

/**
 * An archive of named files from the game cache.
 */
public final class StreamLoader
{
	public StreamLoader(byte[] data)
	{
	}

	public byte[] getDataForName(String name)
	{
		return null;
	}
}
