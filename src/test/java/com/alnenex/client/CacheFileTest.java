/*
 * Builds index and data files in a temporary folder and opens them as a CacheFile. It checks that
 * model id 2 comes back through PaliModels unchanged in each stored form, and that malformed
 * indexes fail with IOException.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheFileTest
{
	@TempDir
	Path dir;

	private CacheFile open(byte[] idx, byte[] dat) throws IOException
	{
		File i = dir.resolve("pali_cache.idx").toFile();
		File d = dir.resolve("pali_cache.dat").toFile();
		Files.write(i.toPath(), idx);
		Files.write(d.toPath(), dat);
		return new CacheFile(d, i);
	}

	@Test
	void extraModelsLoadThroughPaliModels() throws IOException
	{
		byte[] model = { 0, 8, 0, 12, 1, 2, 3 };
		// a model stored as it is and one gzipped, both of 16 MiB, and a packed one
		byte[] big = Arrays.copyOf(model, 1 << 24);
		byte[][][] forms = { { big, StreamLoaderTest.stored(0, big, big.length) }, { big, StreamLoaderTest.gzipped(big) },
			{ model, StreamLoaderTest.stored(1, new byte[] { 6, 0, 8, 0, 12, 1, 2, 3 }, model.length) } };
		for (byte[][] form : forms)
		{
			byte[] file = form[1];
			// ids 0 and 1 are empty, id 2 starts at offset 4 of the data file
			byte[] idx = new byte[24];
			// Each index entry is 8 bytes, offset then length, so id 2 sits at bytes 16 to 23,
			// while the all-zero entries for ids 0 and 1 read back as no file.
			ByteBuffer.wrap(idx, 16, 8).putInt(4).putInt(file.length);
			byte[] dat = new byte[4 + file.length];
			System.arraycopy(file, 0, dat, 4, file.length);
			CacheFile models = open(idx, dat);
			assertEquals(3, models.NumberOfFiles);
			assertNull(models.GetFile(1));

			// The header table is reset to three slots on each pass, so id 2 fits and nothing from
			// the previous form remains.
			Model.modelHeaders = new ModelHeader[3];
			PaliModels.open(models, 1);
			assertArrayEquals(form[0], PaliModels.header(2).modelData);
		}
	}

	@Test
	void brokenIndexIsRefused()
	{
		// Seven bytes is not a whole number of 8-byte entries.
		assertThrows(IOException.class, () -> open(new byte[7], new byte[4]));
		byte[] idx = new byte[8];
		// Offset 2 and length 3 reach byte 5 of a 4-byte data file.
		idx[3] = 2;
		idx[7] = 3;
		assertThrows(IOException.class, () -> open(idx, new byte[4]));
	}
}
