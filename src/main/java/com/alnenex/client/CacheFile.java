package com.alnenex.client;

/**
 * A cache of numbered files: a data file and its index (pali_cache.dat and pali_cache.idx).
 */
public final class CacheFile
{
	public ByteStream GetFile(int id)
	{
		return null;
	}

	public int NumberOfFiles;
}
