package com.alnenex.client;

import java.io.IOException;

/**
 * The version lists of the cache's stores: versions[store][file]; versions[2] lists the songs.
 */
public final class OnDemandFetcher extends OnDemandFetcherParent
{
	public final int[][] versions = new int[4][];

	/**
	 * Reads the archive's "versions" file: for stores 1 to 4 in turn, a 2-byte file count, then a
	 * 2-byte version per file.
	 */
	void readVersions(StreamLoader archive) throws IOException
	{
		byte[] data = archive.getDataForName("versions");
		if (data == null)
			throw new IOException("no versions file in the version list archive");
		Stream s = new Stream(data);
		try
		{
			for (int store = 0; store < versions.length; store++)
			{
				int[] list = new int[s.readUnsignedWord()];
				for (int i = 0; i < list.length; i++)
					list[i] = s.readUnsignedWord();
				versions[store] = list;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("version list cut short");
		}
	}
}
