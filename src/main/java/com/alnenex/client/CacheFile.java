package com.alnenex.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A cache of numbered files: a data file and its index (pali_cache.dat and pali_cache.idx). The
 * index holds 8 bytes per file id, a 4-byte offset into the data file and a 4-byte length (0 for
 * no file).
 */
public final class CacheFile
{
	public CacheFile(File dat, File idx) throws IOException
	{
		byte[] index = Files.readAllBytes(idx.toPath());
		if (index.length % 8 != 0)
			throw new IOException(idx.getName() + " is not a whole number of 8-byte entries");
		data = new RandomAccessFile(dat, "r");
		long dataLength = data.length();
		NumberOfFiles = index.length / 8;
		offsets = new long[NumberOfFiles];
		lengths = new int[NumberOfFiles];
		Stream s = new Stream(index);
		for (int id = 0; id < NumberOfFiles; id++)
		{
			offsets[id] = s.readDWord() & 0xffffffffL;
			lengths[id] = s.readDWord();
			if (lengths[id] < 0 || offsets[id] + lengths[id] > dataLength)
			{
				data.close();
				throw new IOException("file " + id + " lies past the end of " + dat.getName());
			}
		}
	}

	/**
	 * The file with that id, or null when there is none.
	 */
	public synchronized ByteStream GetFile(int id)
	{
		if (id < 0 || id >= NumberOfFiles || lengths[id] == 0)
			return null;
		byte[] b = new byte[lengths[id]];
		try
		{
			data.seek(offsets[id]);
			data.readFully(b);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return new ByteStream(b);
	}

	public final int NumberOfFiles;
	private final RandomAccessFile data;
	private final long[] offsets;
	private final int[] lengths;
}
