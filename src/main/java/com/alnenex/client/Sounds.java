package com.alnenex.client;

import java.io.IOException;

/**
 * The sound effects of sounds.dat, synthesized on demand as WAV files. sounds.dat is a 2-byte
 * effect count, then per effect (its id is its place in the list): its delay (2 bytes), its wave
 * (1 byte: 0 sine, 1 square, 2 saw, 3 noise), its start and end pitch in Hz (2 bytes each, the
 * pitch slides between them), its length in milliseconds (2 bytes, 0 for no effect) and its
 * volume (1 byte, 255 is full).
 */
public final class Sounds
{
	public static final int[] delays = new int[5000];

	private static final int RATE = 22050;

	private static int[] wave;
	private static int[] fromHz;
	private static int[] toHz;
	private static int[] millis;
	private static int[] volume;
	private static volatile boolean loaded;

	public static int unpack(Stream stream) throws IOException
	{
		try
		{
			int count = stream.readUnsignedWord();
			if (count > delays.length)
				throw new IOException(count + " sound effects, more than " + delays.length);
			int[] w = new int[count], from = new int[count], to = new int[count];
			int[] ms = new int[count], vol = new int[count], delay = new int[count];
			for (int id = 0; id < count; id++)
			{
				delay[id] = stream.readUnsignedWord();
				w[id] = stream.readUnsignedByte();
				from[id] = stream.readUnsignedWord();
				to[id] = stream.readUnsignedWord();
				ms[id] = stream.readUnsignedWord();
				vol[id] = stream.readUnsignedByte();
			}
			System.arraycopy(delay, 0, delays, 0, count);
			wave = w;
			fromHz = from;
			toHz = to;
			millis = ms;
			volume = vol;
			loaded = true;
			return count;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("sounds.dat cut short");
		}
	}

	public static boolean loaded()
	{
		return loaded;
	}

	/**
	 * The effect played loops times (at least once) as an 8-bit mono PCM WAV file in
	 * buffer[0..currentOffset), or null when there is no such effect.
	 */
	public static Stream synthesizeWav(int loops, int id)
	{
		if (!loaded || id < 0 || id >= millis.length || millis[id] == 0)
			return null;
		int n = RATE * millis[id] / 1000;
		int reps = Math.max(1, loops);
		int dataLen = n * reps;
		byte[] b = new byte[44 + dataLen];
		put(b, 0, "RIFF");
		le32(b, 4, 36 + dataLen);
		put(b, 8, "WAVEfmt ");
		le32(b, 16, 16);
		le16(b, 20, 1);
		le16(b, 22, 1);
		le32(b, 24, RATE);
		le32(b, 28, RATE);
		le16(b, 32, 1);
		le16(b, 34, 8);
		put(b, 36, "data");
		le32(b, 40, dataLen);
		double phase = 0;
		int noise = id * 7919 + 1;
		for (int i = 0; i < n; i++)
		{
			double hz = fromHz[id] + (toHz[id] - fromHz[id]) * (double)i / n;
			phase += hz / RATE;
			double f = phase - Math.floor(phase);
			double v;
			switch (wave[id])
			{
				case 1: v = f < 0.5 ? 1 : -1; break;
				case 2: v = 2 * f - 1; break;
				case 3: noise = noise * 1103515245 + 12345; v = (noise >> 16 & 0xff) / 127.5 - 1; break;
				default: v = Math.sin(2 * Math.PI * f);
			}
			// The level falls to nothing over the effect, so it ends without a click.
			double level = volume[id] / 255.0 * (n - i) / n;
			b[44 + i] = (byte)(128 + (int)Math.round(v * level * 127));
		}
		for (int r = 1; r < reps; r++)
			System.arraycopy(b, 44, b, 44 + r * n, n);
		Stream s = new Stream(b);
		s.currentOffset = b.length;
		return s;
	}

	private static void put(byte[] b, int at, String s)
	{
		for (int i = 0; i < s.length(); i++)
			b[at + i] = (byte)s.charAt(i);
	}

	private static void le16(byte[] b, int at, int v)
	{
		b[at] = (byte)v;
		b[at + 1] = (byte)(v >> 8);
	}

	private static void le32(byte[] b, int at, int v)
	{
		le16(b, at, v);
		le16(b, at + 2, v >> 16);
	}
}
