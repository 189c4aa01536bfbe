/*
 * Tests GameAudio against a Recorder backend that logs each start, stop, sound, pause and release
 * it is asked for. Work is queued and carried out by runQueued, whose argument is a clock in
 * milliseconds that drives the fades, so tests read volumes at chosen times. Helpers build inputs
 * on disk or in memory: a fake MIDI header, a zipped theme, a cache store split into 520-byte
 * sectors, and a WAV with an extra chunk. Per-test state is reset through resetForTest, and the
 * cache dir and the signlink volumes are restored afterwards.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.*;

import com.alnenex.client.GameAudio.Kind;
import com.alnenex.client.platform.AudioPlayer;
import com.alnenex.client.sign.signlink;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameAudioTest {

	/** Records what the engine asks of the backend; music plays until stopped. */
	static final class Recorder implements AudioPlayer {
		/**
		 * Entries read "start format", "sound length rate volume", "paused flag", "stop" or
		 * "release", so tests can compare whole call sequences.
		 */
		final List<String> log = new ArrayList<>();
		boolean playing;
		boolean loop;
		byte[] music;
		/**
		 * Starts at -1 so a test can tell that no volume was ever set.
		 */
		float volume = -1;

		public boolean startMusic(byte[] data, int format, boolean looping, float volume) {
			log.add("start " + format);
			music = data;
			loop = looping;
			this.volume = volume;
			playing = true;
			return true;
		}

		public void setMusicVolume(float volume) {
			this.volume = volume;
		}

		public void stopMusic() {
			log.add("stop");
			playing = false;
		}

		public boolean isMusicPlaying() {
			return playing;
		}

		public void playSound(byte[] pcm, int offset, int length, int sampleRate, float volume) {
			log.add("sound " + length + " " + sampleRate + " " + volume);
		}

		public void setPaused(boolean paused) {
			log.add("paused " + paused);
		}

		public void release() {
			log.add("release");
		}
	}

	@TempDir
	File dir;
	Recorder p = new Recorder();
	client c = new client();

	/**
	 * SONG and JINGLE differ only in their last byte, so a played array can be matched to its
	 * source.
	 */
	static final byte[] SONG = midi(1);
	static final byte[] JINGLE = midi(2);

	@BeforeEach
	void reset() {
		ClientConfig.musicEnabled = true;
		GameAudio.resetForTest(p);
	}

	@AfterEach
	void restore() {
		GameAudio.useCacheDir(null);
		signlink.midivol = 0;
		signlink.wavevol = 0;
	}

	static byte[] midi(int tag) {
		// 20 bytes that begin with the MIDI header tag MThd and carry the tag in byte 19.
		byte[] m = new byte[20];
		System.arraycopy("MThd".getBytes(StandardCharsets.US_ASCII), 0, m, 0, 4);
		m[19] = (byte) tag;
		return m;
	}

	static File theme(File dir, byte[] mp3) throws IOException {
		File f = new File(dir, "music.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("Music.data"));
			// Music.data holds an entry count, the name as modified UTF-8, the length as a long,
			// then the bytes.
			DataOutputStream out = new DataOutputStream(zip);
			out.writeInt(1);
			out.writeUTF("Theme");
			out.writeLong(mp3.length);
			out.write(mp3);
			out.flush();
		}
		return f;
	}

	@Test
	void themeCrossfadesIntoASongThenStops() throws IOException {
		byte[] mp3 = {1, 2, 3};
		GameAudio.startTheme(theme(dir, mp3));
		assertEquals(Kind.THEME, GameAudio.requested());
		GameAudio.runQueued(0);
		// The theme is logged as format 2, after a stop of whatever was playing.
		assertEquals(List.of("stop", "start 2"), p.log);
		assertArrayEquals(mp3, p.music);
		assertTrue(p.loop);
		assertEquals(Kind.THEME, GameAudio.playing());
		// The first step counts 20 ms of the 2000 ms fade-in.
		assertEquals(0.01f, p.volume, 1e-6);
		GameAudio.runQueued(2000);
		assertEquals(1f, p.volume);

		GameAudio.midi(SONG, SONG.length, true);
		GameAudio.runQueued(2000);
		// The song is named at once, but the theme fades out over 1500 ms first.
		assertEquals(Kind.SONG, GameAudio.playing());
		assertEquals(2, p.log.size());
		// At 2750, 750 of the 1500 ms fade-out have passed, so the volume is 0.5; at 3500 the
		// theme stops and the song starts at 0, reaching 1 by 3800.
		GameAudio.runQueued(2750);
		assertEquals(0.5f, p.volume, 1e-5);
		GameAudio.runQueued(3500);
		assertEquals(List.of("stop", "start 2", "stop", "start 1"), p.log);
		assertArrayEquals(SONG, p.music);
		assertEquals(0f, p.volume);
		GameAudio.runQueued(3800);
		assertEquals(1f, p.volume);

		// songPacket with -1 requests silence; the fade-out from 3800 gives 0.5 at 4000 and stops
		// playback by 4200.
		GameAudio.songPacket(c, -1);
		assertEquals(Kind.NONE, GameAudio.requested());
		GameAudio.runQueued(3800);
		assertEquals(Kind.NONE, GameAudio.playing());
		assertTrue(p.playing); // still fading out
		GameAudio.runQueued(4000);
		assertEquals(0.5f, p.volume, 1e-5);
		GameAudio.runQueued(4200);
		assertFalse(p.playing);
		assertTrue(GameAudio.idle());
	}

	@Test
	void musicSliderAtZeroCutsTheMusicAndRaisingItResumes() throws IOException {
		// With a music master of 0, the tick drops the theme request instead of starting it.
		GameAudio.setMasterVolumes(0f, 1f);
		GameAudio.startTheme(theme(dir, new byte[] {1}));
		GameAudio.tick(c);
		assertEquals(Kind.NONE, GameAudio.requested());
		GameAudio.setMasterVolumes(1f, 1f);
		GameAudio.tick(c);
		GameAudio.tick(c);
		GameAudio.runQueued(0);
		assertEquals(Kind.THEME, GameAudio.playing());
		assertEquals(1, p.log.stream().filter(s -> s.startsWith("start")).count());

		GameAudio.setMasterVolumes(0f, 1f);
		GameAudio.tick(c);
		GameAudio.runQueued(20);
		// No fade: the backend stops in the same run.
		assertFalse(p.playing);
		assertEquals(Kind.NONE, GameAudio.playing());
	}

	@Test
	void volumesReachMusicAndEffects() {
		signlink.midivol = -2000;
		// setMasterVolumes clamps 2 down to 1 and turns NaN into 0.
		GameAudio.setMasterVolumes(2f, Float.NaN);
		assertEquals(1f, GameAudio.masterMusic());
		assertEquals(0f, GameAudio.masterSound());
		GameAudio.midi(JINGLE, JINGLE.length, false);
		byte[] wav = wav(1, 1, 8, 4, 4);
		GameAudio.wave(wav, wav.length); // silent: the effects master is 0
		GameAudio.runQueued(0);
		// A jingle starts at once, unlooped, at the midi volume.
		assertEquals(List.of("stop", "start 1"), p.log);
		assertFalse(p.loop);
		// 0.1 is mbToGain(-2000) under a music master of 1.
		assertEquals(0.1f, p.volume, 1e-6);

		GameAudio.setMasterVolumes(0.5f, 0.8f);
		GameAudio.wave(wav, wav.length);
		GameAudio.runQueued(20);
		// The master of 0.5 halves the jingle to 0.05; the effect logs its 4 samples at the WAV's
		// 11025 rate and a volume of 0.4 under an effects master of 0.8.
		assertEquals(0.05f, p.volume, 1e-6);
		assertEquals("sound 4 11025 0.4", p.log.get(2));

		GameAudio.setPaused(true);
		// A wave given while paused is not played; waveReplay after unpausing plays it once.
		GameAudio.wave(wav, wav.length);
		GameAudio.runQueued(40);
		GameAudio.setPaused(false);
		GameAudio.waveReplay();
		GameAudio.runQueued(60);
		assertEquals(List.of("paused true", "paused false", "sound 4 11025 0.4"),
			p.log.subList(3, p.log.size()));

		// mbToGain gives 10 to the power mb / 2000, capped at 1: -2000 gives 0.1, -1000 about
		// 0.3162, -4000 gives 0.01, and 0 or any positive value gives 1.
		assertEquals(1f, GameAudio.mbToGain(0));
		assertEquals(1f, GameAudio.mbToGain(300));
		assertEquals(0.1f, GameAudio.mbToGain(-2000), 1e-6);
		assertEquals(0.3162f, GameAudio.mbToGain(-1000), 1e-4);
		assertEquals(0.01f, GameAudio.mbToGain(-4000), 1e-6);
	}

	@Test
	void jingleCountdownRequestsTheAreaSongOnce() throws IOException {
		// File 7 is the gzipped SONG, 8 is absent and 9 is SONG without gzip.
		cache(dir, new byte[][] {null, null, null, null, null, null, null, gzip(SONG), null, SONG});
		c.currentSong = 7;
		c.prevSong = 30;
		// Each call lowers prevSong by 20 and stops at 0: 30, then 10, then 0; only reaching 0
		// sets nextSong to currentSong, sets songChanging and requests the song.
		GameAudio.processJingleCountdown(c);
		assertEquals(10, c.prevSong);
		assertEquals(Kind.NONE, GameAudio.requested());
		GameAudio.processJingleCountdown(c);
		assertEquals(0, c.prevSong);
		assertEquals(7, c.nextSong);
		assertTrue(c.songChanging);
		assertEquals(Kind.SONG, GameAudio.requested());
		GameAudio.processJingleCountdown(c);
		GameAudio.runQueued(0);
		assertEquals(List.of("stop", "start 1"), p.log);
		assertArrayEquals(SONG, p.music);
		assertTrue(p.loop);

		// A song missing from the cache, or not gzipped, is not requested and stays known absent.
		GameAudio.songPacket(c, -1);
		for (int song : new int[] {8, 9}) {
			c.currentSong = song;
			c.prevSong = 20;
			GameAudio.processJingleCountdown(c);
			assertEquals(Kind.NONE, GameAudio.requested());
			assertFalse(GameAudio.songInCache(c, song));
		}
		assertTrue(GameAudio.songInCache(c, 7));
		// Music off in the client: the countdown ends without a request.
		c.musicEnabled = false;
		c.currentSong = 7;
		c.nextSong = -1;
		c.prevSong = 20;
		GameAudio.processJingleCountdown(c);
		assertEquals(0, c.prevSong);
		assertEquals(-1, c.nextSong);
		assertEquals(Kind.NONE, GameAudio.requested());
	}

	/** Store 3 of a cache in dir: one sector a file, the last one cut short. */
	static void cache(File dir, byte[][] files) throws IOException {
		try (RandomAccessFile dat = new RandomAccessFile(new File(dir, "main_file_cache.dat"), "rw");
			RandomAccessFile idx = new RandomAccessFile(new File(dir, "main_file_cache.idx3"), "rw")) {
			// Sector 0 is left unused; sector n starts at byte n * 520.
			int sector = 1;
			for (int id = 0; id < files.length; id++) {
				byte[] f = files[id];
				int n = f == null ? 0 : f.length;
				// A six-byte index entry holds a 3-byte length and a 3-byte first sector; only the
				// low bytes are filled, so a file is at most 65535 bytes and its sector at most
				// 255.
				idx.write(new byte[] {0, (byte) (n >> 8), (byte) n, 0, 0, (byte) (n == 0 ? 0 : sector)});
				if (n > 0) {
					dat.seek(sector++ * 520L);
					// The 8-byte sector header holds a 2-byte file id, a 2-byte part, a 3-byte
					// next sector and the store byte; 4 marks index 3, just as sector() marks
					// store 0 with 1.
					dat.write(new byte[] {0, (byte) id, 0, 0, 0, 0, 0, 4});
					dat.write(f);
				}
			}
		}
		GameAudio.useCacheDir(dir);
	}

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(b);
		}
		return out.toByteArray();
	}

	@Test
	void cacheReaderFollowsSectorChains() throws IOException {
		byte[] file = new byte[600];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 7);
		// Sectors 1 to 3 plus sector 3's header and its 88 data bytes, so the file's last part
		// ends the dat file.
		byte[] dat = new byte[3 * 520 + 8 + 88]; // the last sector is cut short
		// Sector 1 holds the first 512 bytes of file 2 and chains to sector 3, which holds part 1
		// with the last 88.
		sector(dat, 1, 2, 0, 3, 4, Arrays.copyOfRange(file, 0, 512));
		sector(dat, 2, 3, 0, 0, 1, new byte[10]); // store 0's marker
		sector(dat, 3, 2, 1, 0, 4, Arrays.copyOfRange(file, 512, 600));
		byte[] idx = {
			0, 0, 0, 0, 0, 0,       // 0: empty
			0, 0, 10, 0, 0, 4,      // 1: points past the end
			0, 2, 88, 0, 0, 1,      // 2: 600 bytes from sector 1
			0, 0, 10, 0, 0, 2,      // 3: a sector of another store
			0, 0, 10, 0, 0, 3,      // 4: a sector of file 2
			0, 0, 10, 0, 0, 0};     // 5: sector 0
		Files.write(new File(dir, "main_file_cache.dat").toPath(), dat);
		Files.write(new File(dir, "main_file_cache.idx3").toPath(), idx);

		GameAudio.CacheReader r = new GameAudio.CacheReader(dir);
		// Index 3 file 2 follows the chain from sector 1 to 3 and rebuilds all 600 bytes.
		assertArrayEquals(file, r.read(3, 2));
		for (int id : new int[] {0, 1, 3, 4, 5, 6, -1})
			assertNull(r.read(3, id), "id " + id);
		assertNull(r.read(5, 0));
		assertNull(r.read(2, 0)); // no idx2: that call fails, the reader does not
		// A good read after the failed ones still returns the file, so failures leave the reader
		// usable.
		assertArrayEquals(file, r.read(3, 2));
		r.close();
		GameAudio.useCacheDir(dir);
		assertArrayEquals(file, GameAudio.cacheFile(3, 2));

		// Without its .dat the reader gives up for good.
		File empty = new File(dir, "empty");
		empty.mkdir();
		r = new GameAudio.CacheReader(empty);
		assertNull(r.read(3, 2));
		Files.write(new File(empty, "main_file_cache.dat").toPath(), dat);
		Files.write(new File(empty, "main_file_cache.idx3").toPath(), idx);
		// Even with both files now present, the reader that found no dat at first still returns
		// null.
		assertNull(r.read(3, 2));
	}

	private static void sector(byte[] dat, int at, int id, int part, int next, int store, byte[] data) {
		byte[] h = {0, (byte) id, 0, (byte) part, 0, 0, (byte) next, (byte) store};
		System.arraycopy(h, 0, dat, at * 520, 8);
		System.arraycopy(data, 0, dat, at * 520 + 8, data.length);
	}

	/** A WAV of four samples with a 7-byte chunk (and its pad byte) before the data. */
	static byte[] wav(int format, int channels, int bits, int dataSize, int samples) {
		// 12 bytes of RIFF header, 24 of fmt chunk, 16 for the LIST header with 7 bytes padded to
		// 8, and an 8-byte data header come before the samples; the RIFF size is left 0.
		ByteBuffer b = ByteBuffer.allocate(12 + 24 + 16 + 8 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(0).put(ascii("WAVE"));
		b.put(ascii("fmt ")).putInt(16).putShort((short) format).putShort((short) channels)
			.putInt(11025).putInt(11025 * channels * bits / 8)
			.putShort((short) (channels * bits / 8)).putShort((short) bits);
		b.put(ascii("LIST")).putInt(7).put(new byte[8]);
		b.put(ascii("data")).putInt(dataSize);
		for (int i = 0; i < samples; i++)
			b.put((byte) (130 + i));
		return b.array();
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void wavParsing() {
		byte[] ok = wav(1, 1, 8, 4, 4);
		GameAudio.Wav w = GameAudio.Wav.parse(ok, ok.length);
		assertEquals(11025, w.rate);
		assertArrayEquals(new byte[] {(byte) 130, (byte) 131, (byte) 132, (byte) 133}, w.pcm);
		// Only the first length bytes count, and a data size past them is clipped.
		assertEquals(2, GameAudio.Wav.parse(ok, ok.length - 2).pcm.length);
		assertEquals(4, GameAudio.Wav.parse(wav(1, 1, 8, 100, 4), ok.length).pcm.length);
		assertEquals(4, GameAudio.Wav.parse(wav(1, 1, 8, -1, 4), ok.length).pcm.length);
		assertEquals(4, GameAudio.Wav.parse(wav(1, 1, 8, Integer.MAX_VALUE, 4), ok.length).pcm.length);

		assertNull(GameAudio.Wav.parse(wav(1, 2, 8, 4, 4), ok.length));
		assertNull(GameAudio.Wav.parse(wav(1, 1, 16, 4, 4), ok.length));
		assertNull(GameAudio.Wav.parse(wav(3, 1, 8, 4, 4), ok.length));
		assertNull(GameAudio.Wav.parse(wav(1, 1, 8, 0, 4), ok.length));
		assertNull(GameAudio.Wav.parse(ok, ok.length + 1));
		// 43 bytes end inside the LIST chunk, before the data header at byte 52.
		assertNull(GameAudio.Wav.parse(ok, 43));
		byte[] noFmt = ok.clone();
		noFmt[12] = 'x'; // the fmt chunk is skipped, so the data comes without a format
		assertNull(GameAudio.Wav.parse(noFmt, noFmt.length));
		ok[3] = 'X';
		assertNull(GameAudio.Wav.parse(ok, ok.length));
	}

	@Test
	void soundMessagesAreParsedQueuedAndPlayed() {
		// The form is id:loops:delay:playsound:, with loops 1 and delay 0 when left out or empty,
		// and spaces around fields trimmed.
		assertArrayEquals(new int[] {12, 3, 40}, GameAudio.parseSoundMessage("12:3:40:playsound:"));
		assertArrayEquals(new int[] {12, 1, 0}, GameAudio.parseSoundMessage("12:playsound:"));
		assertArrayEquals(new int[] {12, 1, 0}, GameAudio.parseSoundMessage("12::playsound:"));
		assertArrayEquals(new int[] {7, 2, 0}, GameAudio.parseSoundMessage(" 7 : 2 :playsound:"));
		// Rejected: a missing or non-numeric id, no playsound: suffix, id 5000, loops of 256 or
		// below 0, and delay 65536.
		for (String bad : new String[] {null, ":playsound:", "::playsound:", "x:playsound:", "12:3:40", "-1:playsound:",
			"5000:playsound:", "1:256:playsound:", "1:-1:playsound:", "1:1:65536:playsound:"})
			assertNull(GameAudio.parseSoundMessage(bad), bad);

		int old = Sounds.delays[12];
		Sounds.delays[12] = 3;
		try {
			// delays[12] is set to 3 so the queued delay becomes 3 + 40 = 43; finally puts the old
			// value back.
			GameAudio.queueSoundMessage(c, "12:3:40:playsound:");
		} finally {
			Sounds.delays[12] = old;
		}
		assertEquals(1, c.soundCount);
		assertEquals(12, c.soundIds[0]);
		assertEquals(3, c.soundLoops[0]);
		assertEquals(43, c.soundDelays[0]);
		// Id 5000 and any sound while soundEnabled is false are ignored; the queue stops at 50, so
		// after the entry with id 12 at slot 0, slot i holds id i and slot 49 holds 49.
		GameAudio.queueSound(c, 5000, 0, 0);
		c.soundEnabled = false;
		GameAudio.queueSound(c, 1, 0, 0);
		c.soundEnabled = true;
		for (int i = 1; i < 60; i++)
			GameAudio.queueSound(c, i, 0, 0);
		assertEquals(50, c.soundCount);
		assertEquals(49, c.soundIds[49]);

		// Due and not the last effect: dropped while the effects are unloaded. Delay 2: waits.
		// The last effect (id 0, type 0) is replayed and leaves the queue.
		c.soundCount = 0;
		GameAudio.queueSound(c, 5, 1, 0);
		GameAudio.queueSound(c, 6, 1, 2);
		GameAudio.queueSound(c, 0, 0, 0);
		c.lastSoundId = 0;
		c.lastSoundLoops = 0;
		GameAudio.processSounds(c);
		assertEquals(1, c.soundCount);
		assertEquals(6, c.soundIds[0]);
		assertEquals(1, c.soundDelays[0]);
		GameAudio.processSounds(c);
		GameAudio.processSounds(c);
		assertEquals(0, c.soundCount);
	}
}
