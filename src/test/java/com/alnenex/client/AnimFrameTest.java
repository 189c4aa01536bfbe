/*
 * Checks that frame files added through AnimFrames decode into per-frame group offsets over a
 * shared skeleton, and that AnimFrame.decodeFile refuses files that name a missing skeleton or
 * group, end early, or carry ids past the frame table.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AnimFrameTest
{
	/**
	 * Frames 3 and 4 on skeleton 0 (groups: type 0 over vertices 0 and 1, type 1 over vertex 2);
	 * frame 3 moves group 1 by 1, -2, 3; frame 4 moves nothing.
	 */
	static byte[] file(int skeleton, int group)
	{
		// Bytes 4 and 18 take the skeleton and group arguments, so file(0, 1) is the good case and
		// any other value makes one reference point at something that does not exist.
		return new byte[] { 0, 2, 0, 3, (byte)skeleton, 0, 4, 0,
			1, 2, 0, 2, 0, 1, 1, 1, 2,
			1, (byte)group, 0, 1, -1, -2, 0, 3,
			0 };
	}

	@Test
	void framesDecodeWhenAskedFor()
	{
		AnimFrame.all = new AnimFrame[8];
		AnimFrames.add(file(0, 1));
		AnimFrame f = AnimFrames.frame(3);
		assertEquals(1, f.size);
		assertArrayEquals(new int[] { 1 }, f.groupIds);
		assertArrayEquals(new int[] { -2 }, f.y);
		assertArrayEquals(new int[] { 3 }, f.z);
		assertArrayEquals(new int[] { 0, 1 }, f.skeleton.types);
		assertArrayEquals(new int[] { 0, 1 }, f.skeleton.groups[0]);
		assertEquals(0, AnimFrame.all[4].size);
		assertSame(f.skeleton, AnimFrame.all[4].skeleton);
	}

	@Test
	void brokenFramesAreRefused()
	{
		AnimFrame.all = new AnimFrame[8];
		assertThrows(IllegalArgumentException.class, () -> AnimFrame.decodeFile(file(1, 1)));
		assertThrows(IllegalArgumentException.class, () -> AnimFrame.decodeFile(file(0, 2)));
		byte[] f = file(0, 1);
		assertThrows(IllegalArgumentException.class, () -> AnimFrame.decodeFile(Arrays.copyOf(f, f.length - 1)));
		// With only four slots the table cannot hold id 4, so the same otherwise good file is
		// refused.
		AnimFrame.all = new AnimFrame[4];
		assertThrows(IllegalArgumentException.class, () -> AnimFrame.decodeFile(f));
	}
}
