package com.alnenex.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * On-demand residency for model IDs past the base model range. Headers are
 * loaded lazily from the cache index on first touch, and the least recently
 * used ones are released once the held byte budget is crossed; a released
 * model is read and decoded again on its next touch.
 */
public final class PaliModels
{
	/**
	 * 4 << 20 is 4,194,304 bytes, i.e. 4 MiB.
	 */
	public static final long DEFAULT_BUDGET = 4L << 20;

	private static volatile CacheFile index;
	private static volatile int first;
	private static volatile int end;

	private static ModelHeader[] owner; // table we were built for
	private static boolean[] absent;

	/**
	 * Access order: iteration starts at the least recently touched ID, which trim evicts first.
	 */
	private static final LinkedHashMap<Integer, Integer> held = new LinkedHashMap<>(256, 0.75f, true);
	private static long heldBytes;
	private static long budget = DEFAULT_BUDGET;

	private static long loads;
	private static long drops;
	private static final Object LOCK = new Object();

	private PaliModels()
	{
	}

	static void open(CacheFile models, int modelLimit)
	{
		int files = models.NumberOfFiles;
		synchronized (LOCK)
		{
			// IDs up to modelLimit belong to the base range; modelLimit 100 makes 101 the first
			// covered ID.
			first = modelLimit + 1;
			end = files;
			owner = Model.modelHeaders;
			absent = new boolean[Math.max(files, 0)];
			held.clear();
			heldBytes = 0;
			loads = 0;
			drops = 0;
			// The volatile index is written last, so covers() cannot see a non-null index before
			// the range is set.
			PaliModels.index = models;
		}
	}

	public static boolean covers(int id)
	{
		CacheFile f = index;
		return f != null && id >= first && id < end;
	}

	static ModelHeader header(int id)
	{
		synchronized (LOCK)
		{
			return headerLocked(id);
		}
	}

	/**
	 * A fresh instance per call, or null when the ID has no header.
	 */
	static Model model(int id)
	{
		synchronized (LOCK)
		{
			return headerLocked(id) == null ? null : new Model(id);
		}
	}

	private static ModelHeader headerLocked(int id)
	{
		ModelHeader[] table = Model.modelHeaders;
		if (table == null || !covers(id) || id >= table.length) return null;
		if (table != owner)
		{
			// The model set changed underneath us: our IDs are stale.
			owner = table;
			held.clear();
			heldBytes = 0;
		}
		ModelHeader h = table[id];
		if (h != null)
		{
			// Only moves the ID to the most recent end; IDs not held are left unchanged.
			held.get(id); // touch
			return h;
		}
		if (absent[id]) return null;
		return load(table, id);
	}

	private static ModelHeader load(ModelHeader[] table, int id)
	{
		byte[] data;
		try
		{
			ByteStream file = index.GetFile(id);
			if (file == null)
			{
				absent[id] = true;
				return null;
			}
			data = Unpack.unpack(file);
			Model.prepare(data, id);
		}
		catch (RuntimeException e)
		{
			// Treat any read failure as an absent model.
			absent[id] = true;
			table[id] = null;
			System.out.println("[models] extra model " + id + " could not be read: " + e);
			return null;
		}
		ModelHeader h = table[id];
		loads++;
		// Only IDs with both bytes and a header count toward heldBytes.
		if (data != null && h != null)
		{
			Integer old = held.put(id, data.length);
			heldBytes += data.length - (old == null ? 0 : old.intValue());
			trim(id);
		}
		return h;
	}

	private static void trim(int keep)
	{
		Iterator<Map.Entry<Integer, Integer>> it = held.entrySet().iterator();
		while (heldBytes > budget && it.hasNext())
		{
			Map.Entry<Integer, Integer> e = it.next();
			int id = e.getKey().intValue();
			// The model just loaded is never evicted, so heldBytes can stay above budget.
			if (id == keep) continue;
			heldBytes -= e.getValue().intValue();
			it.remove();
			Model.release(id);
			drops++;
		}
	}

	public static void setBudget(long bytes)
	{
		if (bytes < 0) throw new IllegalArgumentException("budget " + bytes);
		synchronized (LOCK)
		{
			budget = bytes;
			// Trims only while the held IDs still match the current table; -1 spares no ID.
			if (Model.modelHeaders == owner) trim(-1);
		}
	}

	public static long budget()
	{
		synchronized (LOCK)
		{
			return budget;
		}
	}

	public static long heldBytes()
	{
		synchronized (LOCK)
		{
			return heldBytes;
		}
	}

	public static int heldModels()
	{
		synchronized (LOCK)
		{
			return held.size();
		}
	}

	public static long loads()
	{
		synchronized (LOCK)
		{
			return loads;
		}
	}

	public static long drops()
	{
		synchronized (LOCK)
		{
			return drops;
		}
	}
}
