package com.alnenex.client.platform;

/**
 * A software mixer for unsigned 8-bit PCM voices, resampled to one output rate.
 */
public final class SoundMixer
{
	/**
	 * The most voices mixed at once; adding one more drops the oldest.
	 */
	public static final int MAX_VOICES = 16;

	private final int outRate;
	private final int channels;
	private final Voice[] voices = new Voice[MAX_VOICES];
	private int voiceCount;
	/**
	 * Counts one per voice per frame, so two voices over 100 frames add 200.
	 */
	private long mixedSamples;

	/**
	 * @param outRate the output rate
	 * @param channels 1 (mono) or 2 (stereo, the same signal in both)
	 */
	public SoundMixer(int outRate, int channels)
	{
		if (outRate <= 0 || channels < 1 || channels > 2)
			throw new IllegalArgumentException(outRate + " Hz, " + channels + " channels");

		this.outRate = outRate;
		this.channels = channels;
	}

	public int outRate()
	{
		return outRate;
	}

	public int channels()
	{
		return channels;
	}

	/**
	 * Start a sound. Invalid arguments are ignored; a full mixer drops the
	 * oldest voice.
	 *
	 * @param volume 1.0 is unity gain, capped at 4.0
	 */
	public synchronized void add(byte[] pcm, int offset, int length, int sampleRate, float volume)
	{
		// !(volume > 0) also rejects NaN.
		if (pcm == null || length <= 0 || sampleRate <= 0 || !(volume > 0))
			return;

		if (offset < 0 || offset + length > pcm.length)
			return;

		Voice v = new Voice();
		v.pcm = pcm;
		v.end = offset + length;
		// 16.16 fixed point: the source index sits in the upper 48 bits.
		v.pos = (long)offset << 16;
		// Source samples per output frame in 16.16, e.g. 11025 Hz into 22050 Hz gives 0x8000, half
		// a sample.
		v.step = ((long)sampleRate << 16) / outRate;
		// 8.8 fixed point: 1.0 becomes 256, and the 4.0 cap becomes 1024.
		v.gain = Math.round(Math.min(volume, 4f) * 256);

		if (voiceCount == MAX_VOICES)
		{
			// Shifts every voice down one slot, dropping voices[0], the oldest, and keeping start
			// order.
			System.arraycopy(voices, 1, voices, 0, MAX_VOICES - 1);
			voiceCount--;
		}
		voices[voiceCount++] = v;
	}

	/**
	 * Stop every voice.
	 */
	public synchronized void clear()
	{
		for (int i = 0; i < voiceCount; i++)
			voices[i] = null;

		voiceCount = 0;
	}

	public synchronized int active()
	{
		return voiceCount;
	}

	public synchronized long mixedSamples()
	{
		return mixedSamples;
	}

	/**
	 * Mix frames of every voice into a signed accumulator, additively, with
	 * linear interpolation between source samples. Finished voices are dropped.
	 *
	 * @param acc mono: one int per frame; stereo: two, with the same value
	 * @param frames how many frames to mix
	 */
	public synchronized void mix(int[] acc, int frames)
	{
		int ch = channels;

		// Surviving voices are packed to the front in place, in their original order.
		int n = 0;

		for (int i = 0; i < voiceCount; i++)
		{
			Voice v = voices[i];

			byte[] pcm = v.pcm;
			int end = v.end;
			long pos = v.pos;
			long step = v.step;
			int gain = v.gain;

			int f = 0;

			for (; f < frames; f++)
			{
				int idx = (int)(pos >> 16);
				if (idx >= end)
					break;

				// Unsigned 8-bit samples, centred on 128.
				int s0 = (pcm[idx] & 0xff) - 128;
				// The last sample has no successor, so it interpolates against itself.
				int s1 = idx + 1 < end ? (pcm[idx + 1] & 0xff) - 128 : s0;
				int frac = (int)(pos & 0xffff);

				// The result is on a 16-bit scale, an 8-bit sample times 256. E.g. s0=10, s1=20,
				// frac 0x8000, gain 256: (2560 + 1280) * 256 >> 8 = 3840.
				int s = ((s0 << 8) + (((s1 - s0) * frac) >> 8)) * gain >> 8;

				// acc must hold at least frames * channels ints.
				int o = f * ch;
				acc[o] += s;
				if (ch == 2)
					acc[o + 1] += s;

				pos += step;
			}

			mixedSamples += f;
			v.pos = pos;

			// Only voices with source left are kept; a finished one stopped at end through the
			// break above.
			if ((int)(pos >> 16) < end)
				voices[n++] = v;
		}

		for (int i = n; i < voiceCount; i++)
			voices[i] = null;

		voiceCount = n;
	}

	/**
	 * Convert an accumulator to 16-bit little-endian bytes, saturating.
	 */
	public static void toPcm16le(int[] acc, int count, byte[] out)
	{
		for (int i = 0; i < count; i++)
		{
			int s = acc[i];
			// Clamps rather than wraps, so a loud mix clips instead of flipping sign.
			if (s > Short.MAX_VALUE) s = Short.MAX_VALUE;
			else if (s < Short.MIN_VALUE) s = Short.MIN_VALUE;

			// Low byte first for little-endian; out needs 2 * count bytes.
			out[i * 2] = (byte)s;
			out[i * 2 + 1] = (byte)(s >> 8);
		}
	}

	/**
	 * Convert an accumulator to 16-bit samples, saturating.
	 */
	public static void toPcm16(int[] acc, int count, short[] out)
	{
		for (int i = 0; i < count; i++)
		{
			int s = acc[i];
			out[i] = (short)(s > Short.MAX_VALUE ? Short.MAX_VALUE
				: s < Short.MIN_VALUE ? Short.MIN_VALUE : s);
		}
	}

	private static final class Voice
	{
		byte[] pcm;

		/**
		 * end is the source index after the last sample; pos and step are
		 * 16.16 fixed point source positions.
		 */
		int end;
		long pos;
		long step;
		int gain;
	}
}
