/*
 * Checks SoundMixer, which holds voices of unsigned 8-bit samples centred on 128. It resamples
 * each voice to the output rate, scales it by volume times 256 and adds it into an int accumulator
 * interleaved by channel. Static helpers then saturate that accumulator to 16-bit PCM.
 */
package com.alnenex.client.platform;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoundMixerTest
{
	@Test
	void mixesResampledInterpolatedVoicesIntoBothChannels()
	{
		SoundMixer m = new SoundMixer(22050, 2);
		// 10 then 20 around the 128 centre, at half the output rate: each sample lasts two frames.
		m.add(new byte[] {(byte)138, (byte)148}, 0, 2, 11025, 1f);
		// A volume above 4 is held at 4.
		m.add(new byte[] {(byte)129}, 0, 1, 22050, 10f);
		int[] acc = new int[8];
		m.mix(acc, 4);

		// The first voice gives 10*256 = 2560, then halfway to 20 gives 15*256 = 3840, then 20*256
		// = 5120 held for two frames. The second voice adds 1*256*4 = 1024 to the first frame
		// only. Each frame is written to both channels.
		assertArrayEquals(new int[] {2560 + 1024, 2560 + 1024, 3840, 3840, 5120, 5120, 5120, 5120}, acc);
		assertEquals(0, m.active());
		assertEquals(5, m.mixedSamples());
	}

	@Test
	void addRefusesBadVoicesAndDropsTheOldestWhenFull()
	{
		SoundMixer m = new SoundMixer(8000, 1);
		byte[] pcm = {(byte)129, (byte)129};
		// Null data, zero length, zero rate, zero or NaN volume, a negative offset and a range
		// past the array's end are each refused.
		m.add(null, 0, 1, 8000, 1f);
		m.add(pcm, 0, 0, 8000, 1f);
		m.add(pcm, 0, 1, 0, 1f);
		m.add(pcm, 0, 1, 8000, 0f);
		m.add(pcm, 0, 1, 8000, Float.NaN);
		m.add(pcm, -1, 1, 8000, 1f);
		m.add(pcm, 1, 2, 8000, 1f);
		assertEquals(0, m.active());

		// 228 is 100 above centre. Adding MAX_VOICES more voices then pushes this oldest one out.
		m.add(new byte[] {(byte)228}, 0, 1, 8000, 1f);
		for (int i = 0; i < SoundMixer.MAX_VOICES; i++)
			m.add(pcm, 0, 2, 8000, 1f);
		assertEquals(SoundMixer.MAX_VOICES, m.active());
		int[] acc = new int[1];
		m.mix(acc, 1);
		// Only the sixteen newest voices sound; the first (100 * 256) was dropped.
		assertEquals(16 * 256, acc[0]);
		assertEquals(16, m.active());

		m.clear();
		assertEquals(0, m.active());
	}

	@Test
	void conversionSaturates()
	{
		int[] acc = {40000, -40000, 258};
		byte[] le = new byte[6];
		SoundMixer.toPcm16le(acc, 3, le);
		// 40000 clamps to 32767 (ff 7f), -40000 to -32768 (00 80), and 258 = 0x0102 is written low
		// byte first as 02 01.
		assertArrayEquals(new byte[] {(byte)0xff, 0x7f, 0, (byte)0x80, 2, 1}, le);
		short[] s = new short[3];
		SoundMixer.toPcm16(acc, 3, s);
		assertArrayEquals(new short[] {32767, -32768, 258}, s);
	}
}
