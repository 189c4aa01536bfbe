package com.alnenex.client;

/**
 * One animation frame: the transforms it applies to its skeleton's groups. decodeFile reads a
 * frame file: a 2-byte frame count, then per frame its id (2 bytes) and the index of its skeleton
 * (1 byte) - the list AnimFrames reads; then a skeleton count (1 byte) and per skeleton its group
 * count (1 byte) and per group its transform type, its vertex label count and the labels (1 byte
 * each); then per frame, in the order of the list, its transform count (1 byte) and per transform
 * its group (1 byte) and x, y, z (signed, 2 bytes each).
 */
public final class AnimFrame
{
	public static AnimFrame[] all;

	/**
	 * Fills all[id] for every frame the file lists; a file that does not fit its own counts, or
	 * names an id past the table, is refused with an IllegalArgumentException.
	 */
	public static void decodeFile(byte[] data)
	{
		Stream s = new Stream(data);
		try
		{
			int count = s.readUnsignedWord();
			int[] ids = new int[count];
			int[] skeletonOf = new int[count];
			for (int i = 0; i < count; i++)
			{
				ids[i] = s.readUnsignedWord();
				skeletonOf[i] = s.readUnsignedByte();
				if (ids[i] >= all.length)
					throw new IllegalArgumentException("frame id " + ids[i] + " past the table");
			}
			Skeleton[] skeletons = new Skeleton[s.readUnsignedByte()];
			for (int k = 0; k < skeletons.length; k++)
			{
				Skeleton sk = skeletons[k] = new Skeleton();
				int groups = s.readUnsignedByte();
				sk.types = new int[groups];
				sk.groups = new int[groups][];
				for (int g = 0; g < groups; g++)
				{
					sk.types[g] = s.readUnsignedByte();
					sk.groups[g] = new int[s.readUnsignedByte()];
					for (int v = 0; v < sk.groups[g].length; v++)
						sk.groups[g][v] = s.readUnsignedByte();
				}
			}
			AnimFrame[] frames = new AnimFrame[count];
			for (int i = 0; i < count; i++)
			{
				if (skeletonOf[i] >= skeletons.length)
					throw new IllegalArgumentException("frame " + ids[i] + " names skeleton " + skeletonOf[i]);
				AnimFrame f = frames[i] = new AnimFrame();
				f.skeleton = skeletons[skeletonOf[i]];
				f.size = s.readUnsignedByte();
				f.groupIds = new int[f.size];
				f.x = new int[f.size];
				f.y = new int[f.size];
				f.z = new int[f.size];
				for (int t = 0; t < f.size; t++)
				{
					f.groupIds[t] = s.readUnsignedByte();
					if (f.groupIds[t] >= f.skeleton.types.length)
						throw new IllegalArgumentException("frame " + ids[i] + " names group " + f.groupIds[t]);
					f.x[t] = s.readSignedWord();
					f.y[t] = s.readSignedWord();
					f.z[t] = s.readSignedWord();
				}
			}
			for (int i = 0; i < count; i++)
				all[ids[i]] = frames[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException("frame file cut short");
		}
	}

	public static boolean isNullFrame(int id)
	{
		return id == -1;
	}

	/**
	 * A frame's skeleton: the transform type of each group and the vertex labels in it.
	 */
	public static final class Skeleton
	{
		public int[] types;
		public int[][] groups;
	}

	public int size;
	public Skeleton skeleton;

	/**
	 * Per transform: the skeleton group it moves and its x, y, z.
	 */
	public int[] groupIds;
	public int[] x;
	public int[] y;
	public int[] z;
}
