/*
 * Builds a small interface table byte by byte, wraps it as the file "data" in a gzip archive with
 * StreamLoaderTest's helpers, and checks that RSInterface.unpack fills the static interfaceCache
 * with a container and a text button. The argument to data is written both as the container's only
 * child and as the second component's id, so one table serves the valid case and one whose id
 * falls outside the table.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RSInterfaceTest
{
	/** A table of size 10 holding container 5 (child 6 at 3, -4) and the run button 6. */
	static byte[] data(int childId) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The table size, asserted below as the cache length; ids 5 and 6 fit under it and 12 does
		// not.
		out.writeShort(10);
		out.writeShort(2);
		// id, parent, type, action, content, width, height, hover, opacity, flags, font
		out.write(new byte[] { 0, 5, 0, 5, 0, 0, 0, 0, 0, (byte)190, 1, 5, -1, -1, 0, 0, -1 });
		out.write(new byte[16]);
		out.writeBytes("\n\n\n\n\n");
		out.write(new byte[] { 0, 0, 0, 1, 0, (byte)childId, 0, 3, -1, -4, 0 });
		out.write(new byte[] { 0, (byte)childId, 0, 5, 4, 5, 2, 89, 0, 60, 0, 30, 0, 7, 0, 6, 1 });
		out.writeInt(0xffff00);
		out.writeInt(0x8a6a20);
		out.write(new byte[8]);
		out.writeBytes("1: Run\n\nRun\n\n\n");
		out.write(new byte[] { 0, 0, 0, 0, 1, 1, 0, 1, 3, 0, 5, 0, (byte)173, 0, 0 });
		return b.toByteArray();
	}

	@Test
	void unpacksComponentsIntoTheCache() throws IOException
	{
		// Only slot 1 holds a real font, and the run button is expected to get exactly that
		// object; the container gets none.
		TextDrawingArea[] fonts = { null, new TextDrawingArea(TextDrawingAreaTest.font()) };
		byte[] body = StreamLoaderTest.body("data", data(6));
		RSInterface.unpack(new StreamLoader(StreamLoaderTest.gzipped(body)), fonts);

		assertEquals(10, RSInterface.interfaceCache.length);
		RSInterface box = RSInterface.interfaceCache[5];
		assertEquals(0, box.type);
		assertEquals(261, box.height);
		assertArrayEquals(new int[] { 6 }, box.children);
		assertArrayEquals(new int[] { -4 }, box.childY);
		assertNull(box.tooltip);
		assertNull(box.textDrawingArea);
		assertNull(box.valueIndexArray);

		RSInterface run = RSInterface.interfaceCache[6];
		assertEquals(5, run.parentID);
		assertEquals(5, run.atActionType);
		assertEquals(601, run.contentType);
		assertEquals(7, run.hoverType);
		assertTrue(run.centerText && run.textShadow && !run.filled && !run.hiddenUntilMouseOver);
		assertSame(fonts[1], run.textDrawingArea);
		assertEquals(0x8a6a20, run.enabledColor);
		assertEquals("1: Run", run.message);
		assertEquals("Run", run.tooltip);
		assertNull(run.disabledSprite);
		assertArrayEquals(new int[] { 1 }, run.requiredValues);
		assertArrayEquals(new int[] { 5, 173, 0 }, run.valueIndexArray[0]);
	}

	@Test
	void brokenInterfaceDataIsRefused() throws IOException
	{
		TextDrawingArea[] fonts = {};
		// Component id 12 is past the table size of 10.
		byte[] pastTable = StreamLoaderTest.body("data", data(12));
		assertThrows(IOException.class,
			() -> RSInterface.unpack(new StreamLoader(StreamLoaderTest.gzipped(pastTable)), fonts));
		byte[] d = data(6);
		// Dropping the last 3 bytes cuts the run button's final fields short.
		byte[] cut = StreamLoaderTest.body("data", Arrays.copyOf(d, d.length - 3));
		assertThrows(IOException.class,
			() -> RSInterface.unpack(new StreamLoader(StreamLoaderTest.gzipped(cut)), fonts));
	}
}
