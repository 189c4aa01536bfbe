/*
 * A stand-in: writes a small game cache in the formats the client reads, because no real one can
 * be had. Its art is a plain placeholder (flat colours, simple shapes), its songs are a few notes,
 * its sound effects are plain tones and its theme is a short tone. README.md ("Stand-in game
 * cache") lists the formats.
 *
 *   java -jar target/cachebuilder.jar DIR
 */
package com.alnenex.stub.cache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public final class CacheBuilder
{
	/** Changed whenever the cache this writes changes, so installed copies are refreshed. */
	private static final String STAMP = "alnenex stand-in cache 6";

	/** Models in store 1; the extra models in pali_cache come after them. */
	private static final int BASE_MODELS = 2;
	private static final int SONGS = 3;
	/** Songs and jingles in store 3: the songs, then one jingle (id 3). */
	private static final int TUNES = SONGS + 1;
	private static final int INTERFACE_TABLE = 20000;

	private CacheBuilder()
	{
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: java -jar cachebuilder.jar DIR");
			System.exit(2);
		}
		File dir = new File(args[0]);
		File anim = new File(dir, "anim");
		if (!anim.isDirectory() && !anim.mkdirs())
			throw new IOException("cannot create " + anim);

		byte[][] frameFiles = { frameFile(0), frameFile(4) };
		for (int i = 0; i < frameFiles.length; i++)
			Files.write(new File(anim, i + ".dat").toPath(), frameFiles[i]);
		writeMainCache(dir, frameFiles[0]);
		writePali(dir);
		writeImages(new File(dir, "Images.dat"));
		writeMusic(new File(dir, "Music.dat"));
		png(new File(dir, "titlebox.png"), panel(360, 200, 0x3e3529, 0x7a6243));
		png(new File(dir, "MiscGraphics_2.png"), panel(32, 32, 0x5a4d3a, 0xcaa56b));
		png(new File(dir, "MiscGraphics_3.png"), panel(32, 32, 0x4a3d2a, 0xf3c96b));
		png(new File(dir, "SteelBorder2_0.png"), panel(32, 32, 0x6a6a70, 0x9a9aa0));
		png(new File(dir, "SteelBorder2_1.png"), panel(32, 32, 0x5a5a60, 0x8a8a90));
		Files.write(new File(dir, "cache.stamp").toPath(), (STAMP + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("[cachebuilder] stand-in cache written to " + dir.getAbsolutePath());
	}

	// ---------------------------------------------------------------- main_file_cache

	/**
	 * main_file_cache.dat holds 520-byte sectors (sector 0 unused): an 8-byte header (file id
	 * 2 bytes, part number 2 bytes, next sector 3 bytes, store + 1 1 byte), then up to 512 bytes
	 * of the file. main_file_cache.idxN holds 6 bytes per file of store N: its size and its first
	 * sector, 3 bytes each.
	 */
	private static void writeMainCache(File dir, byte[] frameFile) throws Exception
	{
		byte[][][] stores = new byte[5][][];
		stores[0] = new byte[9][];
		stores[0][1] = archive(fonts());
		stores[0][3] = archive(Map.of("data", interfaces()));
		stores[0][5] = archive(Map.of("versions", versions()));
		stores[0][8] = archive(Map.of("sounds.dat", sounds()));
		stores[1] = new byte[BASE_MODELS][];
		for (int i = 0; i < BASE_MODELS; i++)
			stores[1][i] = gzip(cube(64 + 32 * i));
		stores[2] = new byte[][] { gzip(frameFile) };
		stores[3] = new byte[TUNES][];
		for (int i = 0; i < TUNES; i++)
			stores[3][i] = gzip(song(i));
		// A flat map region: 64 by 64 tiles of height 0.
		stores[4] = new byte[][] { gzip(new byte[64 * 64]) };

		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		dat.write(new byte[520]);
		for (int store = 0; store < stores.length; store++)
		{
			ByteArrayOutputStream idx = new ByteArrayOutputStream();
			for (int id = 0; id < stores[store].length; id++)
			{
				byte[] file = stores[store][id];
				int size = file == null ? 0 : file.length;
				int sector = file == null ? 0 : dat.size() / 520;
				idx.write(new byte[] { (byte)(size >> 16), (byte)(size >> 8), (byte)size,
					(byte)(sector >> 16), (byte)(sector >> 8), (byte)sector });
				for (int part = 0, done = 0; done < size; part++)
				{
					int chunk = Math.min(512, size - done);
					int next = done + chunk < size ? sector + 1 : 0;
					dat.write(new byte[] { (byte)(id >> 8), (byte)id, (byte)(part >> 8), (byte)part,
						(byte)(next >> 16), (byte)(next >> 8), (byte)next, (byte)(store + 1) });
					dat.write(file, done, chunk);
					dat.write(new byte[512 - chunk]);
					done += chunk;
					sector++;
				}
			}
			Files.write(new File(dir, "main_file_cache.idx" + store).toPath(), idx.toByteArray());
		}
		Files.write(new File(dir, "main_file_cache.dat").toPath(), dat.toByteArray());
	}

	/**
	 * An archive: a 2-byte file count, then per file its name ended by byte 10, a 4-byte length
	 * and its bytes, packed whole and put in the 9-byte header (format 1, packed size, size).
	 */
	private static byte[] archive(Map<String, byte[]> files) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(files.size());
		for (Map.Entry<String, byte[]> e : files.entrySet())
		{
			out.write(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
			out.write(10);
			out.writeInt(e.getValue().length);
			out.write(e.getValue());
		}
		byte[] plain = body.toByteArray();
		byte[] packed = pack(plain);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(whole);
		w.writeByte(1);
		w.writeInt(packed.length);
		w.writeInt(plain.length);
		w.write(packed);
		return whole.toByteArray();
	}

	/**
	 * Runs: a control byte n, then n + 1 bytes as they are (n 0..127), or one byte repeated 1 - n
	 * times (n -127..-1).
	 */
	static byte[] pack(byte[] in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < in.length)
		{
			int run = 1;
			while (i + run < in.length && run < 128 && in[i + run] == in[i])
				run++;
			if (run >= 3)
			{
				out.write(1 - run);
				out.write(in[i]);
				i += run;
				continue;
			}
			int start = i;
			while (i < in.length && i - start < 128
				&& !(i + 2 < in.length && in[i] == in[i + 1] && in[i] == in[i + 2]))
				i++;
			out.write(i - start - 1);
			out.write(in, start, i - start);
		}
		return out.toByteArray();
	}

	/** For stores 1 to 4: a 2-byte file count, then version 1 for each file. */
	private static byte[] versions() throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int count : new int[] { BASE_MODELS, 1, TUNES, 1 })
		{
			out.writeShort(count);
			for (int i = 0; i < count; i++)
				out.writeShort(1);
		}
		return b.toByteArray();
	}

	/** Per effect: delay, wave, start Hz, end Hz, milliseconds (2, 1, 2, 2, 2 bytes), volume. */
	private static byte[] sounds() throws IOException
	{
		int[][] effects = {
			{ 0, 1, 800, 800, 60, 160 },   // click
			{ 0, 0, 440, 880, 300, 200 },  // rising tone
			{ 0, 3, 0, 0, 200, 140 },      // hiss
			{ 0, 2, 220, 110, 400, 180 },  // falling buzz
			{ 0, 0, 660, 660, 150, 200 },  // beep
			{ 0, 1, 300, 150, 250, 150 } };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(effects.length);
		for (int[] e : effects)
		{
			out.writeShort(e[0]);
			out.writeByte(e[1]);
			out.writeShort(e[2]);
			out.writeShort(e[3]);
			out.writeShort(e[4]);
			out.writeByte(e[5]);
		}
		return b.toByteArray();
	}

	/** A few seconds of a plain tune (the last one a short jingle), as a MIDI file. */
	private static byte[] song(int n) throws Exception
	{
		int[][] tunes = {
			{ 60, 64, 67, 72, 67, 64, 60, 64, 67, 72, 76, 72, 67, 64, 62, 60 },
			{ 57, 60, 64, 69, 64, 60, 57, 59, 60, 62, 64, 65, 64, 62, 60, 57 },
			{ 67, 67, 69, 67, 72, 71, 67, 67, 69, 67, 74, 72, 67, 64, 65, 67 },
			{ 72, 76, 79, 84 } };
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track t = seq.createTrack();
		MetaMessage tempo = new MetaMessage();
		tempo.setMessage(0x51, new byte[] { 0x07, (byte)0xa1, 0x20 }, 3); // 500000 us a beat
		t.add(new MidiEvent(tempo, 0));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, n == 1 ? 46 : 0, 0), 0));
		long tick = 0;
		for (int i = 0; i < tunes[n].length; i++)
		{
			int len = i == tunes[n].length - 1 ? 960 : 240;
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, tunes[n][i], 96), tick));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, tunes[n][i], 0), tick + len - 20));
			tick += len;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- pali_cache, models, frames

	/**
	 * pali_cache.idx holds 8 bytes per model id (offset and length in pali_cache.dat, 4 bytes
	 * each; length 0 for none); each model is Unpack's 9-byte header (format 2, gzip size, size)
	 * around the gzipped model.
	 */
	private static void writePali(File dir) throws IOException
	{
		int count = BASE_MODELS + 3;
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(idx);
		for (int id = 0; id < count; id++)
		{
			if (id <= BASE_MODELS)
			{
				index.writeLong(0);
				continue;
			}
			byte[] model = cube(48 + 16 * id);
			byte[] gz = gzip(model);
			index.writeInt(dat.size());
			index.writeInt(9 + gz.length);
			DataOutputStream out = new DataOutputStream(dat);
			out.writeByte(2);
			out.writeInt(gz.length);
			out.writeInt(model.length);
			out.write(gz);
		}
		Files.write(new File(dir, "pali_cache.dat").toPath(), dat.toByteArray());
		Files.write(new File(dir, "pali_cache.idx").toPath(), idx.toByteArray());
	}

	/**
	 * A cube of the given size: vertex count and face count (2 bytes each), x, y, z per vertex and
	 * three vertex numbers per face (2 bytes each). The client's renderer is a stand-in and does
	 * not read it.
	 */
	private static byte[] cube(int size) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(8);
		out.writeShort(12);
		for (int v = 0; v < 8; v++)
		{
			out.writeShort((v & 1) == 0 ? -size : size);
			out.writeShort((v & 2) == 0 ? 0 : -2 * size);
			out.writeShort((v & 4) == 0 ? -size : size);
		}
		int[] faces = { 0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6, 0, 2, 6,
			0, 6, 4, 1, 5, 7, 1, 7, 3 };
		for (int f : faces)
			out.writeShort(f);
		return b.toByteArray();
	}

	/**
	 * Four frames from first on: a frame count, per frame its id (2 bytes) and skeleton (1 byte);
	 * the skeletons (a count, per skeleton its groups: type, label count, labels); then per frame
	 * its transforms (a count, per transform its group and x, y, z as signed 2-byte values).
	 */
	private static byte[] frameFile(int first) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(4);
		for (int i = 0; i < 4; i++)
		{
			out.writeShort(first + i);
			out.writeByte(0);
		}
		out.writeByte(1);
		out.writeByte(2);
		out.writeByte(0);  // group 0: an origin over vertices 0-3
		out.writeByte(4);
		out.write(new byte[] { 0, 1, 2, 3 });
		out.writeByte(1);  // group 1: a move of vertices 4-7
		out.writeByte(4);
		out.write(new byte[] { 4, 5, 6, 7 });
		for (int i = 0; i < 4; i++)
		{
			out.writeByte(2);
			out.writeByte(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(1);
			out.writeShort(0);
			out.writeShort(-8 * i);
			out.writeShort(0);
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- fonts

	/**
	 * A font file: line height and ascent (1 byte each), then for each of the 256 character codes
	 * its width (1 byte, 0 for none) and width * height pixel bytes, row by row, 1 where drawn.
	 */
	private static Map<String, byte[]> fonts() throws IOException
	{
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("small", font(new Font(Font.SANS_SERIF, Font.PLAIN, 10)));
		files.put("regular", font(new Font(Font.SANS_SERIF, Font.PLAIN, 12)));
		files.put("bold", font(new Font(Font.SANS_SERIF, Font.BOLD, 12)));
		files.put("plain", font(new Font(Font.SANS_SERIF, Font.PLAIN, 11)));
		return files;
	}

	private static byte[] font(Font f) throws IOException
	{
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics fm = pg.getFontMetrics(f);
		pg.dispose();
		int ascent = fm.getAscent();
		int height = ascent + fm.getDescent();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(height);
		b.write(ascent);
		for (int c = 0; c < 256; c++)
		{
			boolean drawn = c >= 32 && c < 127 || c >= 160;
			int w = drawn ? Math.min(255, fm.charWidth((char)c)) : 0;
			b.write(w);
			if (w == 0)
				continue;
			BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setFont(f);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char)c), 0, ascent);
			g.dispose();
			for (int y = 0; y < height; y++)
				for (int x = 0; x < w; x++)
					b.write((img.getRGB(x, y) & 0xff) >= 128 ? 1 : 0);
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- interfaces

	/** One interface component, written in the order RSInterface.unpack reads. */
	private static final class Iface
	{
		int id, parent, type, action, content, w, h, hover = -1, opacity, flags, font = 255;
		int color, enabledColor, hoverColor, enabledHoverColor, scrollMax;
		String message = "", enabledMessage = "", tooltip = "", disabledSprite = "", enabledSprite = "";
		final List<int[]> children = new ArrayList<>();
		final List<int[]> scripts = new ArrayList<>();

		Iface(int id, int parent, int type, int w, int h)
		{
			this.id = id;
			this.parent = parent;
			this.type = type;
			this.w = w;
			this.h = h;
		}
	}

	private static final int CENTRE = 2, SHADOW = 4, FILLED = 8;
	private static final int SMALL = 0, REGULAR = 1, BOLD = 2, PLAIN = 3;
	private static final int ORANGE = 0xff981f, YELLOW = 0xffff00, DARK = 0x3e3529, EDGE = 0x5a4d3a;

	private static final Map<Integer, Iface> IFACES = new LinkedHashMap<>();

	private static Iface add(Iface parent, Iface child, int x, int y)
	{
		IFACES.put(child.id, child);
		if (parent != null)
			parent.children.add(new int[] { child.id, x, y });
		return child;
	}

	private static Iface window(int id, int w, int h)
	{
		return add(null, new Iface(id, id, 0, w, h), 0, 0);
	}

	private static Iface text(Iface parent, int id, int x, int y, int w, int font, int color, String s,
		boolean centre)
	{
		Iface t = new Iface(id, parent.parent, 4, w, 14);
		t.font = font;
		t.color = color;
		t.message = s;
		t.flags = SHADOW | (centre ? CENTRE : 0);
		return add(parent, t, x, y);
	}

	private static Iface title(Iface tab, int id, String s)
	{
		return text(tab, id, 0, 4, tab.w, BOLD, ORANGE, s, true);
	}

	private static Iface box(Iface parent, int id, int x, int y, int w, int h, int color, boolean filled)
	{
		Iface b = new Iface(id, parent.parent, 3, w, h);
		b.color = color;
		b.flags = filled ? FILLED : 0;
		return add(parent, b, x, y);
	}

	private static Iface sprite(Iface parent, int id, int x, int y, int w, int h, String sprite)
	{
		Iface s = new Iface(id, parent.parent, 5, w, h);
		s.disabledSprite = sprite;
		return add(parent, s, x, y);
	}

	private static Iface button(Iface i, int action, String tooltip)
	{
		i.action = action;
		i.tooltip = tooltip;
		return i;
	}

	private static byte[] interfaces() throws IOException
	{
		IFACES.clear();
		int w = 190, h = 261;

		Iface combat = window(2423, w, h);
		title(combat, 2424, "Combat style");
		String[] styles = { "Accurate", "Aggressive", "Defensive", "Controlled" };
		for (int i = 0; i < 4; i++)
		{
			int x = 20 + i % 2 * 80, y = 40 + i / 2 * 50;
			button(sprite(combat, 2425 + i, x, y, 72, 36, "combatboxes,0"), 1, styles[i]);
			text(combat, 2429 + i, x, y + 12, 72, SMALL, YELLOW, styles[i], true);
		}
		// The special attack bar: ObjectRotation.loadSpecBar builds 7574, 7562 and 7564; the
		// archive holds the other children 7574 places.
		combat.children.add(new int[] { 7574, 16, 200 });
		// MobileUi.specialPercent counts a piece moved off the bar as 10% energy, so the green
		// layer shows where the dark pieces have been moved away. loadSpecBar places the pieces 14
		// or 15 px apart, so they are 15 wide to meet.
		Iface spec = new Iface(7574, 7574, 0, 158, 26);
		box(spec, 7575, 3, 9, 140, 12, 0x38a038, true);
		for (int i = 0; i < 10; i++)
			box(spec, 7576 + i, i == 0 ? 0 : 15 + (i - 1) * 14, 9, 15, 12, 0x1a1410, true);
		text(spec, 7586, 17, 8, 120, SMALL, 0, "Special Attack", true).flags = CENTRE;

		Iface skills = window(3917, w, h);
		title(skills, 3918, "Skills");
		String[] skillNames = { "Attack", "Strength", "Defence", "Ranged", "Magic", "Hitpoints" };
		for (int i = 0; i < 6; i++)
		{
			int x = 6 + i % 2 * 92, y = 30 + i / 2 * 36;
			box(skills, 3919 + i, x, y, 86, 30, DARK, true);
			text(skills, 3925 + i, x, y + 9, 86, SMALL, YELLOW, skillNames[i], true);
		}

		Iface quests = window(638, w, h);
		title(quests, 639, "Quest list");
		text(quests, 640, 10, 30, 170, REGULAR, 0xff0000, "A first errand", false);
		text(quests, 641, 10, 48, 170, REGULAR, YELLOW, "Lost in the woods", false);
		text(quests, 642, 10, 66, 170, REGULAR, 0x00ff00, "The old mill", false);
		box(quests, 643, 10, 24, 170, 1, EDGE, true);

		Iface inventory = window(3213, w, h);
		for (int i = 0; i < 28; i++)
			box(inventory, 3214 + i, 16 + i % 4 * 42, 8 + i / 4 * 36, 36, 32, EDGE, false);

		Iface equipment = window(1644, w, h);
		title(equipment, 1645, "Worn equipment");
		int[][] slots = { { 77, 24 }, { 36, 64 }, { 77, 64 }, { 118, 64 }, { 21, 104 }, { 77, 104 },
			{ 133, 104 }, { 77, 144 }, { 21, 184 }, { 77, 184 }, { 133, 184 } };
		for (int i = 0; i < slots.length; i++)
			box(equipment, 1646 + i, slots[i][0], slots[i][1], 36, 36, DARK, true);

		// PrayerInterfaceData.loadPrayerInterface builds the Chivalry (18840-18845) and Piety
		// (18846-18850) entries with parent 5608; the tab places them.
		Iface prayer = window(5608, w, h);
		title(prayer, 5609, "Prayer");
		int[][] prayerKids = { { 18840, 20, 40 }, { 18843, 22, 42 }, { 18846, 60, 40 }, { 18850, 62, 42 },
			{ 18841, 4, 170 }, { 18848, 4, 170 } };
		for (int[] k : prayerKids)
			prayer.children.add(k);

		Iface magic = window(1151, w, h);
		title(magic, 1152, "Magic");
		int[] spellColours = { 0x4a6ad0, 0xd04a2a, 0x3aa04a, 0xc8b040 };
		String[] spells = { "Wind", "Fire", "Earth", "Home" };
		for (int i = 0; i < 4; i++)
		{
			box(magic, 1153 + i, 18 + i * 42, 40, 36, 36, spellColours[i], true);
			text(magic, 1157 + i, 12 + i * 42, 80, 48, SMALL, YELLOW, spells[i], true);
		}

		// Unpack.buildClanInterface builds the clan tab 18852 and places 1744 in it.
		Iface clanList = window(1744, 184, 100);
		clanList.parent = 18852;

		Iface friends = window(5065, w, h);
		title(friends, 5066, "Friends List");
		box(friends, 5067, 10, 24, 170, 200, EDGE, false);
		text(friends, 5068, 10, 232, 80, REGULAR, YELLOW, "Add Friend", true);
		text(friends, 5069, 100, 232, 80, REGULAR, YELLOW, "Delete Friend", true);

		Iface ignore = window(5715, w, h);
		title(ignore, 5716, "Ignore List");
		box(ignore, 5717, 10, 24, 170, 200, EDGE, false);
		text(ignore, 5718, 10, 232, 80, REGULAR, YELLOW, "Add Name", true);
		text(ignore, 5719, 100, 232, 80, REGULAR, YELLOW, "Delete Name", true);

		Iface logout = window(2449, w, h);
		text(logout, 2450, 0, 40, w, REGULAR, YELLOW, "When you have finished playing", true);
		text(logout, 2451, 0, 56, w, REGULAR, YELLOW, "use the button below to log out.", true);
		button(box(logout, 2458, 23, 110, 144, 36, 0x5a1a12, true), 1, "Logout");
		text(logout, 2459, 23, 121, 144, BOLD, 0xffffff, "Click here to logout", true);

		Iface settings = window(904, w, h);
		title(settings, 905, "Settings");
		text(settings, 906, 0, 36, w, REGULAR, YELLOW, "Move speed", true);
		String[] moves = { "Walk", "Run" };
		for (int i = 0; i < 2; i++)
		{
			Iface b = button(box(settings, 152 + i, 30 + i * 70, 60, 60, 30, DARK, true), 5, moves[i]);
			b.enabledColor = 0x8a6a20;
			b.scripts.add(new int[] { 1, i, 5, 173, 0 });
			text(settings, 907 + i, 30 + i * 70, 68, 60, REGULAR, 0xffffff, moves[i], true);
		}
		// Split private chat: a toggle on setting 287, its label reading On while the setting is 1.
		text(settings, 930, 0, 200, w, REGULAR, YELLOW, "Split private chat", true);
		Iface split = button(box(settings, 931, 65, 220, 60, 30, DARK, true), 4, "Toggle split private chat");
		split.enabledColor = 0x8a6a20;
		split.scripts.add(new int[] { 1, 1, 5, 287, 0 });
		Iface splitText = text(settings, 932, 65, 228, 60, REGULAR, 0xffffff, "Off", true);
		splitText.enabledMessage = "On";
		splitText.enabledColor = 0xffffff;
		splitText.scripts.add(new int[] { 1, 1, 5, 287, 0 });
		// Music (setting 168) and effects (169) volume rows: off, then four levels. The five
		// labels are placed in both rows.
		String[] rows = { "Music", "Effects" };
		String[] levels = { "Off", "1", "2", "3", "4" };
		for (int r = 0; r < 2; r++)
		{
			int y = 100 + r * 48;
			text(settings, 909 + r * 6, 0, y, w, REGULAR, YELLOW, rows[r] + " volume", true);
			for (int i = 0; i < 5; i++)
			{
				int x = 12 + i * 34;
				Iface b = button(box(settings, 910 + r * 6 + i, x, y + 18, 30, 22, DARK, true), 5,
					rows[r] + (i == 0 ? " off" : " level " + i));
				b.enabledColor = 0x8a6a20;
				b.scripts.add(new int[] { 1, i, 5, 168 + r, 0 });
				if (r == 0)
					text(settings, 921 + i, x, y + 22, 30, REGULAR, 0xffffff, levels[i], true);
				else
					settings.children.add(new int[] { 921 + i, x, y + 22 });
			}
		}

		Iface emotes = window(147, w, h);
		title(emotes, 148, "Emotes");
		String[] emoteNames = { "Yes", "No", "Wave" };
		for (int i = 0; i < 3; i++)
		{
			Iface e = button(text(emotes, 149 + i, 10 + i * 60, 40, 50, REGULAR, YELLOW, emoteNames[i], true),
				1, emoteNames[i]);
			e.hoverColor = 0xffffff;
		}

		Iface music = window(962, w, h);
		title(music, 963, "Music Player");
		text(music, 964, 10, 24, 60, SMALL, ORANGE, "Playing:", false);
		text(music, 965, 70, 24, 110, SMALL, 0x00ff00, "Song 0", false);
		box(music, 966, 10, 44, 170, 150, EDGE, false);
		for (int i = 0; i < SONGS; i++)
			button(text(music, 967 + i, 20, 50 + i * 16, 150, REGULAR, 0xff0000, "Song " + i, false), 1, "Play");

		// The report-abuse window: the name field (content 600), thirteen rules (601-613), the mute
		// toggle (620) and the close button.
		Iface report = window(3550, 512, 334);
		box(report, 3568, 0, 0, 512, 334, DARK, true);
		text(report, 3567, 0, 8, 512, BOLD, ORANGE, "Report abuse", true);
		Iface name = text(report, 3551, 0, 30, 512, BOLD, 0xffffff, "", true);
		name.content = 600;
		String[] rules = { "Offensive language", "Scamming", "Cheating with bugs", "Pretending to be staff",
			"Sharing accounts", "Using bots", "Spamming", "Advertising", "Trading for real money",
			"Harassment", "Asking for passwords", "Offensive name", "Threats" };
		for (int i = 0; i < rules.length; i++)
		{
			Iface r = button(text(report, 3552 + i, i < 7 ? 30 : 270, 60 + i % 7 * 24, 220, REGULAR, YELLOW,
				(i + 1) + ": " + rules[i], false), 1, "Report for this");
			r.content = 601 + i;
			r.hoverColor = 0xffffff;
		}
		Iface mute = button(text(report, 3565, 0, 290, 512, REGULAR, YELLOW,
			"Moderator option: Mute player for 48 hours: <OFF>", true), 1, "Toggle mute");
		mute.content = 620;
		button(text(report, 3566, 440, 8, 60, REGULAR, 0xffffff, "Close", true), 3, "Close");

		// What the server opens: a chat-box dialog (op 240), a main interface with its side
		// interface (op 241) and a small walkable interface over the game view (op 242).
		Iface dialog = window(15000, 479, 96);
		text(dialog, 15001, 0, 8, 479, BOLD, 0x800000, "Guide", true).flags = CENTRE;
		text(dialog, 15002, 0, 32, 479, REGULAR, 0, "Welcome to the stand-in server.", true).flags = CENTRE;
		button(text(dialog, 15003, 140, 64, 200, REGULAR, 0x0000ff, "Click here to continue", true), 6,
			"Continue").flags = CENTRE;

		Iface chest = window(15010, 512, 334);
		box(chest, 15011, 56, 30, 400, 240, DARK, true);
		box(chest, 15012, 56, 30, 400, 240, EDGE, false);
		text(chest, 15013, 56, 38, 400, BOLD, ORANGE, "Storage chest", true);
		for (int i = 0; i < 8; i++)
			box(chest, 15014 + i, 86 + i % 4 * 90, 80 + i / 4 * 80, 70, 60, EDGE, false);
		button(text(chest, 15022, 396, 38, 50, REGULAR, 0xffffff, "Close", true), 3, "Close");
		Iface side = window(15030, w, h);
		title(side, 15031, "Your items");
		for (int i = 0; i < 12; i++)
			box(side, 15032 + i, 16 + i % 4 * 42, 30 + i / 4 * 40, 36, 32, 0x6a5a30, true);

		Iface walkable = window(15050, 512, 334);
		box(walkable, 15051, 392, 282, 112, 34, 0x1a1410, true);
		text(walkable, 15052, 392, 292, 112, REGULAR, YELLOW, "Stand-in area", true);

		// The clan tab's mates list: Unpack.buildClanInterface places the slots 18865-19064 in
		// 18856; the server fills them (op 126).
		Iface mates = new Iface(18856, 18852, 0, 160, 100);
		for (int i = 0; i < 200; i++)
			text(mates, 18865 + i, 0, 0, 90, SMALL, 0xffffff, "", false);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(INTERFACE_TABLE);
		out.writeShort(IFACES.size());
		for (Iface i : IFACES.values())
		{
			out.writeShort(i.id);
			out.writeShort(i.parent);
			out.writeByte(i.type);
			out.writeByte(i.action);
			out.writeShort(i.content);
			out.writeShort(i.w);
			out.writeShort(i.h);
			out.writeShort(i.hover & 0xffff);
			out.writeByte(i.opacity);
			out.writeByte(i.flags);
			out.writeByte(i.font);
			out.writeInt(i.color);
			out.writeInt(i.enabledColor);
			out.writeInt(i.hoverColor);
			out.writeInt(i.enabledHoverColor);
			for (String s : new String[] { i.message, i.enabledMessage, i.tooltip, i.disabledSprite, i.enabledSprite })
			{
				out.write(s.getBytes(StandardCharsets.ISO_8859_1));
				out.write(10);
			}
			out.writeShort(i.scrollMax);
			out.writeShort(i.children.size());
			for (int[] c : i.children)
			{
				out.writeShort(c[0]);
				out.writeShort(c[1]);
				out.writeShort(c[2]);
			}
			out.writeByte(i.scripts.size());
			for (int[] s : i.scripts)
			{
				out.writeByte(s[0]);
				out.writeShort(s[1]);
				out.writeByte(s.length - 2);
				for (int k = 2; k < s.length; k++)
					out.writeShort(s[k]);
			}
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- Images.dat and pictures

	/**
	 * A zip with one entry "Images.data": a version and a count (4 bytes each), per picture its
	 * name (UTF) and length (8 bytes), then the PNG bytes of each in turn. A picture is named
	 * "name_index".
	 */
	private static void writeImages(File file) throws IOException
	{
		Map<String, BufferedImage> pics = new LinkedHashMap<>();
		pics.put("combatboxes_0", panel(72, 36, 0x5a4d3a, 0x8a7050));
		BufferedImage sep = image(36, 6);
		fill(sep, 0, 2, 36, 2, 0x8a7050);
		pics.put("miscgraphics_3", sep);
		pics.put("specbar_0", panel(150, 26, 0x2a231a, 0x8a7050));
		pics.put("prayerglow_0", disc(34, 0xe8d070));
		pics.put("prayeroff_18", letterDisc(30, 0x4a4030, 0x9a9080, "C"));
		pics.put("prayeroff_19", letterDisc(30, 0x4a4030, 0x9a9080, "P"));
		pics.put("prayeron_18", letterDisc(30, 0x3070d0, 0xffffff, "C"));
		pics.put("prayeron_19", letterDisc(30, 0x3070d0, 0xffffff, "P"));
		pics.put("modicons_0", letterDisc(13, 0xb0b0b8, 0x202020, "M"));
		pics.put("modicons_1", letterDisc(13, 0xf0c020, 0x202020, "A"));
		BufferedImage donator = image(13, 11);
		fill(donator, 1, 0, 11, 11, 0x30b040);
		pics.put("modicons_2", donator);
		pics.put("tabstrip_0", tabStrip(249, 45, 0, new int[][] { { 10, 43 }, { 45, 76 }, { 79, 108 },
			{ 111, 141 }, { 145, 174 }, { 178, 207 }, { 211, 243 } }, 6, 40));
		pics.put("tabstrip_1", tabStrip(269, 37, 7, new int[][] { { 30, 63 }, { 65, 96 }, { 99, 128 },
			{ 131, 161 }, { 165, 194 }, { 198, 227 }, { 231, 263 } }, 0, 32));
		// A frame with a clear middle: the stone is drawn over the strip's icon.
		BufferedImage stone = image(38, 36);
		fill(stone, 2, 0, 34, 36, 0x7a1a12);
		fill(stone, 0, 2, 38, 32, 0x7a1a12);
		for (int y = 4; y < 32; y++)
			for (int x = 4; x < 34; x++)
				stone.setRGB(x, y, 0);
		pics.put("redstone_0", stone);
		pics.put("compass_0", compass());
		pics.put("mapedge_0", panel(16, 16, 0x2f251a, 0x8a7050));
		int[] dots = { 0xff0000, 0xffff00, 0xffffff, 0x00ff00, 0x3060ff };
		for (int i = 0; i < dots.length; i++)
		{
			BufferedImage d = image(4, 4);
			fill(d, 0, 0, 4, 4, dots[i]);
			pics.put("mapdots_" + i, d);
		}
		BufferedImage flag = image(15, 15);
		fill(flag, 2, 0, 2, 15, 0x603010);
		fill(flag, 4, 1, 9, 6, 0xff2020);
		pics.put("mapmarker_0", flag);
		BufferedImage arrow = image(15, 15);
		for (int y = 0; y < 8; y++)
			fill(arrow, y, y, 15 - 2 * y, 1, 0xffff00);
		pics.put("mapmarker_1", arrow);
		pics.put("scrollbar_0", letterDisc(16, 0x5a4d3a, 0xcaa56b, "^"));
		pics.put("scrollbar_1", letterDisc(16, 0x5a4d3a, 0xcaa56b, "v"));
		pics.put("overlay_0", letterDisc(19, 0x8a2a20, 0xffffff, "X"));
		pics.put("overlay_1", letterDisc(19, 0x2a508a, 0xffffff, "D"));
		pics.put("minimap_0", minimap());
		for (int i = 0; i < 8; i++)
		{
			BufferedImage c = image(16, 16);
			Graphics2D g = c.createGraphics();
			g.setColor(new Color(i < 4 ? 0xffff00 : 0xff2020));
			g.setStroke(new BasicStroke(2));
			int m = 2 + i % 4;
			g.drawLine(m, m, 15 - m, 15 - m);
			g.drawLine(m, 15 - m, 15 - m, m);
			g.dispose();
			pics.put("cross_" + i, c);
		}
		for (int i = 0; i < 8; i++)
			pics.put("headicons_" + i, letterDisc(25, Color.HSBtoRGB(i / 8f, 0.6f, 0.8f), 0xffffff,
				String.valueOf((char)('A' + i))));
		int[] hits = { 0xc02020, 0x2040c0, 0x20a040, 0xc0a020 };
		for (int i = 0; i < hits.length; i++)
			pics.put("hitmarks_" + i, disc(19, hits[i]));
		for (int i = 0; i < 4; i++)
			pics.put("mapfunction_" + i, letterDisc(15, Color.HSBtoRGB(i / 4f, 0.7f, 0.7f), 0xffffff,
				String.valueOf((char)('1' + i))));

		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		h.writeInt(1);
		h.writeInt(pics.size());
		List<byte[]> bodies = new ArrayList<>();
		for (Map.Entry<String, BufferedImage> e : pics.entrySet())
		{
			byte[] b = pngBytes(e.getValue());
			bodies.add(b);
			h.writeUTF(e.getKey());
			h.writeLong(b.length);
		}
		for (byte[] b : bodies)
			h.write(b);
		zip(file, "Images.data", head.toByteArray());
	}

	/**
	 * A zip with one entry "Music.data": a version (4 bytes), the title (UTF), the MP3's length
	 * (8 bytes) and the MP3.
	 */
	private static void writeMusic(File file) throws IOException
	{
		byte[] mp3;
		try (InputStream in = CacheBuilder.class.getResourceAsStream("/tone.mp3"))
		{
			if (in == null)
				throw new IOException("tone.mp3 is not in the builder's jar");
			mp3 = in.readAllBytes();
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(1);
		out.writeUTF("Stand-in theme");
		out.writeLong(mp3.length);
		out.write(mp3);
		zip(file, "Music.data", b.toByteArray());
	}

	private static BufferedImage tabStrip(int w, int h, int firstTab, int[][] cells, int top, int bottom)
	{
		BufferedImage img = panel(w, h, 0x3e3529, 0x2a231a);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		String[] labels = { "A", "S", "Q", "I", "E", "P", "M", "C", "F", "X", "L", "O", "Em", "Mu" };
		for (int i = 0; i < cells.length; i++)
		{
			int x0 = cells[i][0], x1 = Math.min(w - 1, cells[i][1]);
			int cx = (x0 + x1) / 2, cy = (top + bottom) / 2;
			g.setColor(new Color(Color.HSBtoRGB((firstTab + i) / 14f, 0.55f, 0.75f)));
			g.fillOval(cx - 11, cy - 11, 22, 22);
			g.setColor(Color.WHITE);
			String s = labels[firstTab + i];
			FontMetrics fm = g.getFontMetrics();
			g.drawString(s, cx - fm.stringWidth(s) / 2, cy + fm.getAscent() / 2 - 1);
		}
		g.dispose();
		return img;
	}

	private static BufferedImage compass()
	{
		BufferedImage img = image(50, 50);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x5a4d3a));
		g.fillOval(9, 9, 32, 32);
		g.setColor(new Color(0xe02020));
		g.fillPolygon(new int[] { 25, 21, 29 }, new int[] { 11, 25, 25 }, 3);
		g.setColor(new Color(0xe0e0e0));
		g.fillPolygon(new int[] { 25, 21, 29 }, new int[] { 39, 25, 25 }, 3);
		g.dispose();
		return img;
	}

	/** Grass with a grid of paths every 64 pixels and a pond. */
	private static BufferedImage minimap()
	{
		BufferedImage img = image(512, 512);
		fill(img, 0, 0, 512, 512, 0x3a7a2a);
		for (int i = 0; i < 512; i += 64)
		{
			fill(img, i, 0, 3, 512, 0x9a8060);
			fill(img, 0, i, 512, 3, 0x9a8060);
		}
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x3060c0));
		g.fillOval(300, 140, 80, 60);
		g.dispose();
		return img;
	}

	private static BufferedImage image(int w, int h)
	{
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	private static void fill(BufferedImage img, int x, int y, int w, int h, int rgb)
	{
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				img.setRGB(i, j, 0xff000000 | rgb);
	}

	/** A box of one colour with a one-pixel edge of another. */
	private static BufferedImage panel(int w, int h, int rgb, int edge)
	{
		BufferedImage img = image(w, h);
		fill(img, 0, 0, w, h, edge);
		fill(img, 1, 1, w - 2, h - 2, rgb);
		return img;
	}

	private static BufferedImage disc(int size, int rgb)
	{
		BufferedImage img = image(size, size);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillOval(0, 0, size - 1, size - 1);
		g.dispose();
		return img;
	}

	private static BufferedImage letterDisc(int size, int rgb, int ink, String letter)
	{
		BufferedImage img = disc(size, rgb);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size * 2 / 3)));
		g.setColor(new Color(ink));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(letter, (size - fm.stringWidth(letter)) / 2, (size + fm.getAscent() - fm.getDescent()) / 2);
		g.dispose();
		return img;
	}

	// ---------------------------------------------------------------- files

	private static byte[] pngBytes(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	private static void png(File f, BufferedImage img) throws IOException
	{
		Files.write(f.toPath(), pngBytes(img));
	}

	private static void zip(File f, String entry, byte[] data) throws IOException
	{
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath())))
		{
			z.putNextEntry(new ZipEntry(entry));
			z.write(data);
			z.closeEntry();
		}
	}

	private static byte[] gzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(b))
		{
			gz.write(data);
		}
		return b.toByteArray();
	}
}
