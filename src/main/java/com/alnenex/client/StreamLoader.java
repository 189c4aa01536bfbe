package com.alnenex.client;

import java.io.IOException;

/**
 * An archive of named files from the game cache. It is stored in Unpack's 9-byte header layout
 * (format 1, packed by JagPackFile, or format 2, gzip) around its body: a 2-byte file count, then
 * per file its name (ended by byte 10), a 4-byte length and its bytes.
 */
public final class StreamLoader
{
	public StreamLoader(byte[] data) throws IOException
	{
		if (data == null || data.length < 9)
			throw new IOException("archive shorter than its 9-byte header");
		if (data[0] != 1 && data[0] != 2)
			throw new IOException("archive in unknown format " + data[0]);
		long size = (data[1] & 0xffL) << 24 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | data[4] & 0xff;
		if (9 + size > data.length)
			throw new IOException("archive cut short: " + (data.length - 9) + " of " + size + " bytes");
		byte[] body = Unpack.unpack(data);
		if (body == null)
			throw new IOException("archive body could not be unpacked");
		Stream s = new Stream(body);
		try
		{
			int count = s.readUnsignedWord();
			names = new String[count];
			files = new byte[count][];
			for (int i = 0; i < count; i++)
			{
				names[i] = s.readString();
				int len = s.readDWord();
				if (len < 0 || len > body.length - s.currentOffset)
					throw new IOException("archive file " + names[i] + " cut short");
				files[i] = new byte[len];
				s.readBytes(len, 0, files[i]);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("archive index cut short");
		}
	}

	/**
	 * The named file, or null when the archive has none of that name.
	 */
	public byte[] getDataForName(String name)
	{
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return files[i];
		return null;
	}

	private final String[] names;
	private final byte[][] files;
}
