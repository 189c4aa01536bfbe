/*
 * Checks that Sounds.unpack reads a two-effect table into static state, that synthesizeWav turns
 * an effect into a WAV GameAudio can parse, and that a truncated table throws IOException.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SoundsTest
{
	/** Effect 0: delay 7, a square wave at 440 Hz for 100 ms at full volume; effect 1: none. */
	static final byte[] SOUNDS = { 0, 2, 0, 7, 1, 1, (byte)184, 1, (byte)184, 0, 100, (byte)255,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Test
	void effectsSynthesizeToWavesGameAudioPlays() throws IOException
	{
		assertEquals(2, Sounds.unpack(new Stream(SOUNDS)));
		assertTrue(Sounds.loaded());
		assertEquals(7, Sounds.delays[0]);

		Stream s = Sounds.synthesizeWav(2, 0);
		GameAudio.Wav wav = GameAudio.Wav.parse(s.buffer, s.currentOffset);
		assertEquals(22050, wav.rate);
		// 100 ms at 22050 Hz is 2205 samples, and the first argument 2 yields two identical
		// copies, so sample 100 equals sample 2305.
		assertEquals(2 * 2205, wav.pcm.length);
		assertNotEquals((byte)128, wav.pcm[0]);
		assertEquals(wav.pcm[100], wav.pcm[2205 + 100]);
		// Effect 1 is empty and effect 2 is past the two loaded, so both give null.
		assertNull(Sounds.synthesizeWav(1, 1));
		assertNull(Sounds.synthesizeWav(1, 2));
	}

	@Test
	void soundsCutShortAreRefused()
	{
		// Keeps 20 of the table's 22 bytes.
		assertThrows(IOException.class, () -> Sounds.unpack(new Stream(Arrays.copyOf(SOUNDS, 20))));
	}
}
