package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class StreamLoaderTest
{
	/** The version lists: stores 1, 2 and 4 empty, three songs in store 3. */
	static final byte[] VERSIONS = { 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** An archive body with one named file. */
	static byte[] body(String name, byte[] file) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(1);
		out.writeBytes(name);
		out.write(10);
		out.writeInt(file.length);
		out.write(file);
		return b.toByteArray();
	}

	/** Unpack's 9-byte header (format, stored size, unpacked size) and the payload. */
	static byte[] stored(int format, byte[] payload, int size)
	{
		return ByteBuffer.allocate(9 + payload.length).put((byte)format).putInt(payload.length).putInt(size).put(payload).array();
	}

	static byte[] gzipped(byte[] body) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(b))
		{
			gz.write(body);
		}
		return stored(2, b.toByteArray(), body.length);
	}

	/** The body as a literal run of all but its last 8 bytes, then a run of 8 zeros. */
	static byte[] packed(byte[] body)
	{
		int lit = body.length - 8;
		byte[] p = new byte[lit + 3];
		p[0] = (byte)(lit - 1);
		System.arraycopy(body, 0, p, 1, lit);
		p[lit + 1] = -7;
		return p;
	}

	@Test
	void versionListReadsFromPackedAndGzippedArchives() throws IOException
	{
		byte[] body = body("versions", VERSIONS);
		for (byte[] archive : new byte[][] { stored(1, packed(body), body.length), gzipped(body) })
		{
			StreamLoader loader = new StreamLoader(archive);
			assertArrayEquals(VERSIONS, loader.getDataForName("versions"));
			assertNull(loader.getDataForName("other"));
			OnDemandFetcher fetcher = new OnDemandFetcher();
			fetcher.readVersions(loader);
			assertEquals(0, fetcher.versions[0].length);
			assertEquals(3, fetcher.versions[2].length);
			assertEquals(0, fetcher.versions[3].length);
		}
		// a body of 16 MiB or more: the top byte of its length counts
		byte[] big = new byte[1 << 24];
		assertEquals(big.length, new StreamLoader(gzipped(body("big", big))).getDataForName("big").length);
	}

	@Test
	void brokenArchivesAreRefused() throws IOException
	{
		byte[] body = body("versions", VERSIONS);
		byte[] packed = packed(body);
		byte[] whole = stored(1, packed, body.length);
		assertThrows(IOException.class, () -> new StreamLoader(new byte[5]));
		assertThrows(IOException.class, () -> new StreamLoader(stored(0, packed, body.length)));
		// the stored size runs past the end of the file
		assertThrows(IOException.class, () -> new StreamLoader(Arrays.copyOf(whole, whole.length - 1)));
		// a run that goes past the packed bytes, and packed bytes that fall short of the size
		assertThrows(IOException.class, () -> new StreamLoader(stored(1, new byte[] { 5, 1, 2 }, 6)));
		assertThrows(IOException.class, () -> new StreamLoader(stored(1, packed, body.length + 1)));
		// a file longer than the body holds, and a version list cut short
		byte[] cut = Arrays.copyOf(body, body.length - 1);
		assertThrows(IOException.class, () -> new StreamLoader(gzipped(cut)));
		StreamLoader shortList = new StreamLoader(gzipped(body("versions", new byte[] { 0, 0, 0, 2, 0 })));
		assertThrows(IOException.class, () -> new OnDemandFetcher().readVersions(shortList));
	}
}
