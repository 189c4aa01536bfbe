package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TextDrawingAreaTest
{
	/** Two rows, ascent 2: 'A' is two pixels wide (top row full, bottom row left), ' ' one blank. */
	static byte[] font()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(2);
		b.write(2);
		for (int c = 0; c < 256; c++)
		{
			if (c == 'A')
				b.writeBytes(new byte[] { 2, 1, 1, 1, 0 });
			else if (c == ' ')
				b.writeBytes(new byte[] { 1, 0, 0 });
			else
				b.write(0);
		}
		return b.toByteArray();
	}

	@Test
	void drawsGlyphsWithColourTagsAndShadow() throws IOException
	{
		TextDrawingArea f = new TextDrawingArea(font());
		assertEquals(5, f.getTextWidth("A@red@ A"));

		int[] px = new int[8 * 4];
		Arrays.fill(px, 7);
		DrawingArea.initDrawingArea(4, 8, px);
		// baseline 2: the glyph's rows are 0 and 1; the tag turns the second A red
		f.drawTextLeft(0xffffff, "A@red@A", 2, 0);
		int w = 0xffffff, r = 0xff0000;
		assertArrayEquals(new int[] { w, w, r, r, 7, 7, 7, 7, w, 7, r, 7, 7, 7, 7, 7 }, Arrays.copyOf(px, 16));

		// centred on x 5 (from x 4), baseline 3, with a black shadow one pixel down and right
		Arrays.fill(px, 7);
		f.drawTextCentered(0x00ff00, 5, "A", 3, true);
		int g = 0x00ff00;
		assertArrayEquals(new int[] { 7, 7, 7, 7, g, g, 7, 7 }, Arrays.copyOfRange(px, 8, 16));
		assertArrayEquals(new int[] { 7, 7, 7, 7, g, 0, 0, 7 }, Arrays.copyOfRange(px, 16, 24));
		assertArrayEquals(new int[] { 7, 7, 7, 7, 7, 0, 7, 7 }, Arrays.copyOfRange(px, 24, 32));
	}

	@Test
	void fontCutShortIsRefused()
	{
		byte[] f = font();
		assertThrows(IOException.class, () -> new TextDrawingArea(Arrays.copyOf(f, f.length - 1)));
	}
}
