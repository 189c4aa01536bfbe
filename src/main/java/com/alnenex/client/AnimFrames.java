package com.alnenex.client;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps animation frame files encoded and decodes them only when one of their
 * frames is asked for. Decoded frames are charged to a byte budget; when it is
 * exceeded the oldest decoded files give their frames up again, except the
 * file just decoded and files used since they were last looked at.
 */
public final class AnimFrames {
	/** The byte budget when nothing else has been set. */
	public static final long DEFAULT_BUDGET = 3L << 20;

	/** Guards every field below. */
	private static final Object LOCK = new Object();

	/** The table all the bookkeeping below is indexed against. */
	private static AnimFrame[] owner;

	/** anim id to (file id + 1), 0 where no registered file holds the frame. */
	private static int[] fileOf;

	/** Encoded animation files, indexed by file id. */
	private static byte[][] files = new byte[0][];

	/** anim id of each frame, per file - what a decode is asked to fill. */
	private static int[][] framesOf = new int[0][];

	/** anim ids filled by the last decode of each file. */
	private static int[][] filledBy = new int[0][];

	/** The frame written for each entry of filledBy, so eviction only clears what it owns. */
	private static AnimFrame[][] filledWith = new AnimFrame[0][];

	/** Files whose frames could not be decoded. */
	private static boolean[] broken = new boolean[0];

	/** Set outside the lock by used, cleared by decode and trim. */
	private static volatile boolean[] usedFlags = new boolean[0];

	private static int fileCount;

	/** File id to the bytes its frames cost, in least to most recently decoded order. */
	private static final LinkedHashMap<Integer, Long> decoded = new LinkedHashMap<Integer, Long>(16, 0.75f, false);

	/** Bytes the frames of decoded files are estimated to cost between them. */
	private static long heldBytes;

	/** Bytes of animation file data retained. */
	private static long keptBytes;

	private static long budget = DEFAULT_BUDGET;
	private static long decodes;
	private static long drops;

	private AnimFrames() {
	}

	/**
	 * Registers one animation file without decoding it. A file whose frame ids
	 * cannot be read, or that arrives before the frame table exists, is
	 * decoded at once instead.
	 */
	public static void add(byte[] data) {
		AnimFrame[] frames = AnimFrame.all;
		int[] ids = frames == null ? null : frameIds(data, frames.length);
		if (ids == null) {
			AnimFrame.decodeFile(data);
			return;
		}
		synchronized (LOCK) {
			adopt(frames);
			if (fileCount == files.length) {
				// Capacity doubles, starting at 64; fileCount, not the array length, marks the
				// end.
				int n = Math.max(64, fileCount * 2);
				files = Arrays.copyOf(files, n);
				framesOf = Arrays.copyOf(framesOf, n);
				filledBy = Arrays.copyOf(filledBy, n);
				filledWith = Arrays.copyOf(filledWith, n);
				broken = Arrays.copyOf(broken, n);
				usedFlags = Arrays.copyOf(usedFlags, n);
			}
			int file = fileCount++;
			files[file] = data;
			framesOf[file] = ids;
			keptBytes += data.length;
			// A later file that lists the same id takes it over. Nulling the slot makes the frame
			// decode lazily.
			for (int id : ids) {
				fileOf[id] = file + 1;
				frames[id] = null;
			}
		}
	}

	/**
	 * The frame for an anim id, decoding its file first if the frame is not
	 * in the table.
	 */
	static AnimFrame frame(int id) {
		synchronized (LOCK) {
			AnimFrame[] frames = AnimFrame.all;
			// After the table is replaced, or for an id outside the bookkeeping, this is a plain
			// lookup with no lazy decode.
			if (frames == null || frames != owner || id < 0 || id >= fileOf.length) {
				return frames != null && id >= 0 && id < frames.length ? frames[id] : null;
			}
			AnimFrame f = frames[id];
			if (f != null) {
				return f;
			}
			int file = fileOf[id] - 1;
			if (file < 0 || broken[file]) {
				return null;
			}
			decode(frames, file);
			return frames[id];
		}
	}

	/** Records a use outside the lock; the next trim keeps that file. */
	static void used(int id) {
		// Both arrays are read once; add or adopt may swap them at any time. A flag written into
		// an array that has since been replaced is lost, and the only effect is that the file can
		// be evicted sooner.
		int[] map = fileOf;
		boolean[] flags = usedFlags;
		if (map != null && id >= 0 && id < map.length) {
			int file = map[id] - 1;
			// fileOf and usedFlags are read separately and can come from different generations, so
			// the index is checked against this array.
			if (file >= 0 && file < flags.length) {
				flags[file] = true;
			}
		}
	}

	/**
	 * Decodes a file and keeps the frames it filled, charges those frames'
	 * cost to the budget, and sheds other decoded files until the total fits.
	 */
	private static void decode(AnimFrame[] frames, int file) {
		// Removing the old entry first keeps its cost from being counted twice, and the put below
		// re-adds the file at the most recently decoded end, because the map keeps insertion
		// order, not access order.
		Long old = decoded.remove(file);
		if (old != null) {
			heldBytes -= old;
		}
		int[] ids = framesOf[file];
		// The decoder writes every anim id in the file, so the table is copied first and anything
		// that was already there can be put back.
		AnimFrame[] before = new AnimFrame[ids.length];
		for (int i = 0; i < ids.length; i++) {
			before[i] = frames[ids[i]];
		}
		try {
			AnimFrame.decodeFile(files[file]);
		} catch (RuntimeException e) {
			// Restore what was in the table and never try this file again.
			broken[file] = true;
			for (int i = 0; i < ids.length; i++) {
				frames[ids[i]] = before[i];
			}
			System.out.println("[anims] frame file " + file + " could not be decoded: " + e);
			return;
		}
		int[] filled = new int[ids.length];
		AnimFrame[] with = new AnimFrame[ids.length];
		int n = 0;
		long bytes = 0;
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			// A non-null value before the decode, or an id that a later-registered file has taken
			// over, does not belong to this file.
			if (before[i] == null && fileOf[id] == file + 1) {
				// Only what the decoder just filled belongs to this file;
				// anything else under its anim ids is put back as it was.
				AnimFrame f = frames[id];
				filled[n] = id;
				with[n++] = f;
				// Estimated cost of the frame, plus its skeleton for the first one.
				bytes += 40 + 4L * (16 + 4L * f.size);
				if (n == 1 && f.skeleton != null) {
					bytes += 32 + 4L * f.skeleton.types.length;
					for (int[] row : f.skeleton.groups) {
						bytes += 16 + 4L * row.length;
					}
				}
			} else {
				frames[id] = before[i];
			}
		}
		filledBy[file] = Arrays.copyOf(filled, n);
		filledWith[file] = Arrays.copyOf(with, n);
		decoded.put(file, bytes);
		heldBytes += bytes;
		usedFlags[file] = false;
		decodes++;
		// Passing this file as the one to keep means the frames just decoded are not evicted
		// before frame returns them.
		trim(frames, file);
	}

	/**
	 * Evicts the least recently decoded files until the held bytes fit the
	 * budget. The file to keep and files used since they were last looked at
	 * are sent to the back instead, and the number of visits is bounded so a
	 * set of such files cannot keep the loop going.
	 */
	private static void trim(AnimFrame[] frames, int keep) {
		// With 4 decoded files this allows 15 visits, so files that are used again and again
		// cannot keep the loop going.
		int steps = 3 * decoded.size() + 3;
		// When a file is kept, the last remaining entry is left alone; with -1, every file can go.
		while (heldBytes > budget && decoded.size() > (keep >= 0 ? 1 : 0) && steps-- > 0) {
			Iterator<Map.Entry<Integer, Long>> it = decoded.entrySet().iterator();
			Map.Entry<Integer, Long> e = it.next();
			int file = e.getKey();
			long bytes = e.getValue();
			it.remove();
			// The flag is cleared when the file is sent back, so it is evicted on a later visit
			// unless it is used again.
			if (file == keep || usedFlags[file]) {
				usedFlags[file] = false;
				decoded.put(file, bytes);
				continue;
			}
			// Compared by identity, so a frame replaced since the decode stays.
			int[] ids = filledBy[file];
			AnimFrame[] with = filledWith[file];
			for (int i = 0; i < ids.length; i++) {
				if (frames[ids[i]] == with[i]) {
					frames[ids[i]] = null;
				}
			}
			filledBy[file] = null;
			filledWith[file] = null;
			heldBytes -= bytes;
			drops++;
		}
	}

	/**
	 * Reads the frame ids listed at the start of a file, or null if the list
	 * does not fit the data or an id is outside the table.
	 */
	static int[] frameIds(byte[] data, int tableSize) {
		if (data == null || data.length < 2) {
			return null;
		}
		// The count is big-endian, and each entry takes 3 bytes, so a count of 2 needs at least 8
		// bytes.
		int count = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
		if (2 + 3 * count > data.length) {
			return null;
		}
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			int at = 2 + 3 * i;
			ids[i] = ((data[at] & 0xff) << 8) + (data[at + 1] & 0xff);
			// The ids are unsigned 16-bit values, so only the upper bound can fail.
			if (ids[i] >= tableSize) {
				return null;
			}
		}
		return ids;
	}

	/** Resets all bookkeeping when the frame table has been replaced. */
	private static void adopt(AnimFrame[] frames) {
		if (frames == owner) {
			return;
		}
		owner = frames;
		// Every registration made against the old table is dropped.
		fileOf = new int[frames.length];
		files = new byte[0][];
		framesOf = new int[0][];
		filledBy = new int[0][];
		filledWith = new AnimFrame[0][];
		broken = new boolean[0];
		usedFlags = new boolean[0];
		fileCount = 0;
		decoded.clear();
		heldBytes = 0;
		keptBytes = 0;
		decodes = 0;
		drops = 0;
	}

	public static void setBudget(long bytes) {
		if (bytes < 0) {
			throw new IllegalArgumentException("budget " + bytes);
		}
		synchronized (LOCK) {
			budget = bytes;
			// Passing -1 protects only files that have been used, so a budget of 0 can empty the
			// cache.
			if (owner != null && owner == AnimFrame.all) {
				trim(owner, -1);
			}
		}
	}

	public static long budget() {
		synchronized (LOCK) {
			return budget;
		}
	}

	public static long heldBytes() {
		synchronized (LOCK) {
			return heldBytes;
		}
	}

	public static long keptBytes() {
		synchronized (LOCK) {
			return keptBytes;
		}
	}

	public static int files() {
		synchronized (LOCK) {
			return fileCount;
		}
	}

	public static int decodedFiles() {
		synchronized (LOCK) {
			return decoded.size();
		}
	}

	public static long decodes() {
		synchronized (LOCK) {
			return decodes;
		}
	}

	public static long drops() {
		synchronized (LOCK) {
			return drops;
		}
	}
}
