package com.alnenex.client;

/**
 * The packed format 1 of Unpack.unpack(byte[]): runs of bytes. Each run starts with a signed
 * control byte n: for n 0..127 the next n + 1 bytes are copied as they are; for n -127..-1 the
 * next byte is repeated 1 - n times; -128 is skipped.
 */
public final class JagPackFile
{
	private JagPackFile()
	{
	}

	/**
	 * Unpacks inLen bytes of in, from offset on, into the first outLen bytes of out, and returns
	 * outLen. Packed data that runs past either end, or that ends before outLen bytes, is refused.
	 */
	public static int decompress(byte[] out, int outLen, byte[] in, int inLen, int offset)
	{
		int end = Math.min(offset + inLen, in.length);
		int o = 0;
		int i = offset;
		while (o < outLen && i < end)
		{
			int n = in[i++];
			if (n >= 0)
			{
				int len = n + 1;
				if (i + len > end || o + len > outLen)
					throw new IllegalArgumentException("packed run past the end at byte " + (i - 1));
				System.arraycopy(in, i, out, o, len);
				i += len;
				o += len;
			}
			else if (n != -128)
			{
				int len = 1 - n;
				if (i >= end || o + len > outLen)
					throw new IllegalArgumentException("packed run past the end at byte " + (i - 1));
				java.util.Arrays.fill(out, o, o + len, in[i++]);
				o += len;
			}
		}
		if (o < outLen)
			throw new IllegalArgumentException("packed data ends after " + o + " of " + outLen + " bytes");
		return o;
	}
}
