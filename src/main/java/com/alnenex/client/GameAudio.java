package com.alnenex.client;

import com.alnenex.client.platform.AudioPlayer;
import com.alnenex.client.platform.Platform;
import com.alnenex.client.sign.signlink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * AlneNex's music and sound effects: one facade over {@link AudioPlayer}
 * that owns the crossfades, the effect queue, the jingle countdown, the
 * volume handling and the title theme read from its zip.
 * <p>
 * The host needs only a few call sites:
 * <ul>
 * <li>the game loop: one call to {@link #tick}</li>
 * <li>login/logout: nothing - {@link #tick} observes the session</li>
 * <li>exit: {@link #shutdown()}</li>
 * </ul>
 * The settings tab passes its two volumes in through
 * {@link #setMasterVolumes}.
 * <p>
 * Work for the engine is queued and run on one background daemon thread,
 * which also steps the fades every 20 ms; tests pump the queue themselves
 * instead. Songs and the sound-effect archive are read straight from the
 * on-disk game cache.
 */
public final class GameAudio {

	private GameAudio() {
	}

	public enum Kind {NONE, THEME, SONG, JINGLE}

	// === tunables ============================================================

	static final int FADE_OUT_MS = 1500;      // a track leaving the speakers
	static final int SONG_FADE_IN_MS = 300;   // an area song appears
	static final int THEME_FADE_IN_MS = 2000; // the title theme appears
	static final int STOP_FADE_MS = 400;      // a stop request silences
	static final int STEP_MS = 20;            // fade interpolation resolution
	static final float EFFECTS_MIX = 0.5F;    // effects under the music

	// === the shared state ====================================================

	private static final Object LOCK = new Object();
	private static final LinkedBlockingQueue<Runnable> QUEUE =
		new LinkedBlockingQueue<>();

	private static Engine engine;
	private static boolean engineBound; // last bind saw a real host
	private static Thread thread;       // the background thread, if any
	private static boolean manual;      // tests pump the queue themselves
	private static Kind requested = Kind.NONE;
	private static int musicSeq;        // latest caller request
	// the stored master volumes: they pre-date the engine, so a setting the
	// player drags before anything plays is waiting when it is born
	private static volatile float masterMusic = 1F;
	private static volatile float masterSound = 1F;
	private static volatile boolean pausedWanted;
	// game state, touched from the game loop
	private static boolean musicMuted;
	private static boolean serverStopped;
	private static boolean soundsRequested;
	private static File themeFile;

	// the cache reader's state
	private static byte[] songState;      // 0 probe, 1 present, 2 absent
	private static int missingReported;   // how many absent songs reported
	private static File cacheDir;         // tests only: a dir instead of cachedir()
	private static CacheReader cacheReader;

	private static int reported; // how many failures reported, all at once

	// === the facade ==========================================================

	/**
	 * Sets the two master volumes the settings tab slides in (0-1). Stored
	 * at once, applied by the engine as soon as it is up.
	 */
	public static void setMasterVolumes(float music, float sound) {
		final float m = clamp01(music);
		final float s = clamp01(sound);
		// The fields are written before posting, so an engine created by this very run, or any
		// later one, starts from them.
		masterMusic = m;
		masterSound = s;
		post(new Runnable() {
			public void run() {
				engine().setMaster(m, s);
			}
		});
	}

	/** The music volume the settings slider sets, 0-1. */
	public static float masterMusic() {
		return masterMusic;
	}

	/** The sound-effects volume the settings slider sets, 0-1. */
	public static float masterSound() {
		return masterSound;
	}

	/** Mutes or resumes every sound. */
	public static void setPaused(boolean paused) {
		pausedWanted = paused;
		post(new Runnable() {
			public void run() {
				engine().setPaused(paused);
			}
		});
	}

	/**
	 * Closes the sound system. The release runs on the audio thread; the
	 * caller waits for it at most two seconds. With a manual engine (tests)
	 * it only queues the release and returns.
	 */
	public static void shutdown() {
		final Object done = new Object();
		final boolean[] finished = {false};
		post(new Runnable() {
			public void run() {
				engine().release();
				synchronized (done) {
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		if (manual) {
			return; // the caller works the queue
		}
		// The wait is bounded. After two seconds, or on an interrupt, the caller goes on while the
		// release may still be queued or running.
		long end = System.currentTimeMillis() + 2000;
		synchronized (done) {
			while (!finished[0]) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					done.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/** What the speakers play right now. */
	public static Kind playing() {
		Engine e;
		synchronized (LOCK) {
			e = engine;
		}
		return e == null ? Kind.NONE : e.publicKind;
	}

	// === the managers ========================================================

	/** Remembers the title theme's file and starts it if music is allowed. */
	public static void startTheme(File musicDat) {
		themeFile = musicDat;
		if (musicAllowed()) {
			requestTheme();
		}
	}

	/**
	 * The music and sound-effect manager, called once per game loop. Per
	 * tick:
	 * <ul>
	 * <li>the requests parked in {@link signlink#midi} are drained,</li>
	 * <li>music being switched off stops the music at once; music being
	 * switched back on restarts the current area song,</li>
	 * <li>while logged in, the sound effects are loaded once in the
	 * background, the queued effects are played and the jingle countdown
	 * is advanced,</li>
	 * <li>the title theme starts when logged out, or when logged in with
	 * nothing playing and no area song in the cache.</li>
	 * </ul>
	 */
	public static void tick(client c) {
		// an explicit command beats every decision below
		drainCommands();

		boolean allowed = musicAllowed();
		// musicMuted remembers the last allowed state, so the stop and the resume each run once
		// per change, not every tick. A music master of 0 counts as off in musicAllowed, so
		// dragging the slider to 0 cuts the music at once and raising it resumes the area song.
		if (allowed && musicMuted) {
			// music is back: resume the current area song
			musicMuted = false;
			if (c.loggedIn && c.musicEnabled && !client.lowMem
				&& c.currentSong >= 0) {
				c.nextSong = c.currentSong;
				c.songChanging = true;
				requestSong(c, c.nextSong);
			}
		} else if (!allowed && !musicMuted) {
			// music was switched off: stop without a fade
			musicMuted = true;
			stopMusic(0);
		}

		if (c.loggedIn) {
			if (!soundsRequested) {
				soundsRequested = true;
				loadSoundsInBackground();
			}
			processSounds(c);
			processJingleCountdown(c);
		}
		if (!c.loggedIn) {
			serverStopped = false;
		}
		// The requested != THEME check keeps the theme from being posted again every tick once it
		// is asked for.
		if (allowed && c.musicEnabled && !client.lowMem
			&& themeFile != null && requested != Kind.THEME) {
			// When logged in, the theme is a fallback. It plays only with no music request
			// outstanding, no jingle countdown running, no server stop, and no current area song
			// readable from the cache.
			if (!c.loggedIn) {
				requestTheme();
			} else if (idle() && c.prevSong == 0 && !serverStopped
				&& (c.currentSong < 0 || !songInCache(c, c.currentSong))) {
				requestTheme();
			}
		}
	}

	/**
	 * Requests a midi - an area song or a jingle - from the game cache.
	 * {@code c.songChanging} picks a fading area song or a jingle; the
	 * request is traced and handed to signlink.
	 */
	public static void requestSong(client c, int id) {
		if (!musicAllowed()) {
			return; // music off: nothing would play the request
		}
		byte[] midi = readSong(c, id);
		if (midi == null) {
			return;
		}
		System.out.println("[audio] "
			+ (c.songChanging ? "song " : "jingle ") + id);
		signlink.midifade = c.songChanging ? 1 : 0;
		signlink.midisave(midi, midi.length);
	}

	/**
	 * The server's song packet: a negative id stops the music, any other
	 * id clears that stop.
	 */
	public static void songPacket(client c, int id) {
		if (id < 0) {
			// A repeated stop packet does not restart the fade.
			if (!serverStopped) {
				serverStopped = true;
				stopMusic(STOP_FADE_MS);
			}
		} else {
			serverStopped = false;
		}
	}

	/**
	 * The server's sound packet: id, loop type and delay, queued for
	 * {@link #processSounds}.
	 */
	public static void soundPacket(client c, int id, int loops, int delay) {
		queueSound(c, id, loops, delay);
	}

	/**
	 * The ":playsound:" chat message.
	 */
	public static void queueSoundMessage(client c, String message) {
		int[] v = parseSoundMessage(message);
		if (v == null) {
			return;
		}
		soundPacket(c, v[0], v[1], v[2]);
	}

	// === the packet adapter ==================================================

	/**
	 * Appends one effect to the client's queue of at most 50, with its
	 * delay extended by the effect's own length. Ignored while sound is
	 * off, in low memory mode, or for an id outside 0-4999.
	 */
	static void queueSound(client c, int id, int loops, int delay) {
		// At 50 queued effects, new ones are dropped rather than overwriting old ones.
		if (!c.soundEnabled || client.lowMem
			|| c.soundCount >= 50 || id < 0 || id >= 5000) {
			return;
		}
		c.soundIds[c.soundCount] = id;
		c.soundLoops[c.soundCount] = loops;
		// The stored delay is the requested one plus the per-id value from Sounds: a delay of 10
		// and a table value of 3 give 13 calls before the effect is due.
		c.soundDelays[c.soundCount]
			= delay + Sounds.delays[id];
		c.soundCount++;
	}

	/**
	 * Recognizes the ":playsound:" chat message (ids 0-4999, loops
	 * 0-255, delay 0-65535) and returns id, loops and delay, or null for
	 * anything else.
	 */
	static int[] parseSoundMessage(String message) {
		if (message == null
			|| !message.endsWith(":playsound:")) {
			return null;
		}
		// Everything before the suffix is split on ':'. "12:3:40:playsound:" gives id 12, loops 3,
		// delay 40, and "12:playsound:" gives 12, 1, 0. split drops trailing empty parts, so
		// "12::playsound:" also defaults loops to 1. An empty id, or none when only colons stand
		// before the suffix, fails to parse and gives null.
		String[] parts = message
			.substring(0, message.length() - ":playsound:".length())
			.split(":");
		try {
			int id = Integer.parseInt(parts.length > 0 ? parts[0].trim() : "");
			int loops = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
			int delay = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
			if (id < 0 || id >= 5000 || loops < 0 || loops > 255
				|| delay < 0 || delay > 65535) {
				return null;
			}
			return new int[] {id, loops, delay};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// === playback requests ===================================================

	/**
	 * Plays a midi parked by signlink. A fading request crossfades into
	 * the old track as a song; otherwise it starts at once as a jingle.
	 */
	public static void midi(final byte[] data, final int length,
													final boolean fade) {
		final byte[] midi = midiBody(data, length);
		if (midi == null || !musicAllowed()) {
			return;
		}
		final float level = mbToGain(signlink.midivol);
		final Kind kind = fade ? Kind.SONG : Kind.JINGLE;
		// requested changes on the calling thread at once; the engine follows when the run is
		// taken from the queue.
		requested = kind;
		final int seq = ++musicSeq;
		post(new Runnable() {
			public void run() {
				Engine e = engine();
				e.setLevel(level);
				if (kind == Kind.SONG) {
					e.play(Kind.SONG, midi, 1, true,
						FADE_OUT_MS, SONG_FADE_IN_MS);
				} else {
					// the area song comes back through the client's jingle
					// countdown, not from here
					e.play(Kind.JINGLE, midi, 1, false, 0, 0);
				}
				// doneSeq is set after play() returns, so idle() holds off until this request has
				// reached the engine.
				e.doneSeq = seq;
			}
		});
	}

	/**
	 * Plays a sound effect parked by signlink. The samples are copied out
	 * before the call returns. Effects play over the music at EFFECTS_MIX.
	 */
	public static void wave(byte[] data, int length) {
		final Wav w = Wav.parse(data, length);
		if (w == null) {
			return;
		}
		final float level = mbToGain(signlink.wavevol);
		post(new Runnable() {
			public void run() {
				engine().sound(w, level);
			}
		});
	}

	/**
	 * Replays the last heard effect through the same path.
	 */
	public static void waveReplay() {
		final float level = mbToGain(signlink.wavevol);
		post(new Runnable() {
			public void run() {
				engine().replay(level);
			}
		});
	}

	// === the effect bookkeeping ==============================================

	/**
	 * Ticks the queued effects and plays whoever is due. An effect equal
	 * to the last one played is replayed; otherwise it is synthesized and
	 * saved as the new last one. A failed one is tried once more on the
	 * next tick, then dropped.
	 */
	static void processSounds(client c) {
		for (int j = 0; j < c.soundCount; j++) {
			// Delays count down by one per call, and an effect is due at 0 or below.
			if (c.soundDelays[j] <= 0) {
				boolean failed = false;
				try {
					if (c.soundIds[j] == c.lastSoundId
						&& c.soundLoops[j] == c.lastSoundLoops) {
						System.out.println("[audio] sound "
							+ c.soundIds[j]);
						if (!c.replayWave()) {
							failed = true;
						}
					} else if (Sounds.loaded()) {
						Stream s = Sounds.synthesizeWav(c.soundLoops[j],
							c.soundIds[j]);
						// Only a stream longer than 44 bytes is handed on; Wav.parse also rejects
						// anything shorter than 44.
						if (s != null && s.currentOffset > 44) {
							c.lastWaveLength = s.currentOffset;
							c.lastSoundTime = System.currentTimeMillis();
							System.out.println("[audio] sound "
								+ c.soundIds[j]);
							if (signlink.wavesave(s.buffer,
								s.currentOffset)) {
								c.lastSoundId = c.soundIds[j];
								c.lastSoundLoops = c.soundLoops[j];
							} else {
								failed = true;
							}
						}
					}
				} catch (Exception e) {
					reportOnce("sound " + c.soundIds[j] + ": " + e);
				}
				// -5 marks an effect that already failed once. The first failure keeps it due for
				// a retry on the next call; a second failure removes it. Effects that threw, found
				// the archive not loaded yet, or synthesized no more than 44 bytes are removed at
				// once without a retry.
				if (failed && c.soundDelays[j] != -5) {
					c.soundDelays[j] = -5;
				} else {
					// Removal shifts the later entries left and steps j back, so the entry moved
					// into slot j is looked at in this same pass.
					c.soundCount--;
					for (int k = j; k < c.soundCount; k++) {
						c.soundIds[k] = c.soundIds[k + 1];
						c.soundLoops[k] = c.soundLoops[k + 1];
						c.soundDelays[k] = c.soundDelays[k + 1];
					}
					j--;
				}
			} else {
				c.soundDelays[j]--;
			}
		}
	}

	/**
	 * The jingle countdown: when it ends, the interrupted area song is
	 * requested again.
	 */
	static void processJingleCountdown(client c) {
		if (c.prevSong > 0) {
			// prevSong counts down by STEP_MS per call, so a value of 3000 reaches 0 after 150
			// calls.
			c.prevSong -= STEP_MS;
			if (c.prevSong < 0) {
				c.prevSong = 0;
			}
			// Clamping to exactly 0 makes the request below fire on one call only, since prevSong
			// > 0 is false afterwards.
			if (c.prevSong == 0
				&& c.musicEnabled && !client.lowMem) {
				c.nextSong = c.currentSong;
				c.songChanging = true;
				requestSong(c, c.nextSong);
			}
		}
	}

	// === the title theme =====================================================

	private static boolean musicAllowed() {
		// music off, or the music master at zero, means no track at all
		return ClientConfig.musicEnabled && masterMusic > 0;
	}

	private static void requestTheme() {
		final File f = themeFile;
		if (f == null) {
			return;
		}
		requested = Kind.THEME;
		final float level = mbToGain(signlink.midivol);
		final int seq = ++musicSeq;
		post(new Runnable() {
			public void run() {
				Engine e = engine();
				e.setLevel(level);
				byte[] mp3 = e.theme(f);
				if (mp3 != null) {
					e.play(Kind.THEME, mp3, 2, true,
						FADE_OUT_MS, THEME_FADE_IN_MS);
				}
				e.doneSeq = seq;
			}
		});
	}

	private static void stopMusic(final int fadeMs) {
		requested = Kind.NONE;
		final int seq = ++musicSeq;
		post(new Runnable() {
			public void run() {
				Engine e = engine();
				e.stop(fadeMs);
				e.doneSeq = seq;
			}
		});
	}

	/** True while nothing is loading, playing or waiting to start. */
	static boolean idle() {
		// musicSeq is raised on the calling thread when a request is made, and doneSeq is written
		// by the audio thread after that request's run. They match only once every posted music
		// request has finished. With no engine yet, it is idle only if no music was ever
		// requested.
		Engine e;
		synchronized (LOCK) {
			e = engine;
		}
		// doneSeq catches the in-flight request too (theme() takes the I/O);
		// publicKind catches what is still sounding
		return e == null ? musicSeq == 0
			: e.doneSeq == musicSeq && e.publicKind == Kind.NONE;
	}

	/** The commands parked in signlink.midi: "stop" and "voladjust". */
	private static void drainCommands() {
		String cmd = signlink.midi;
		if (cmd == null) {
			return;
		}
		// The command is cleared before acting, so each parked command runs once; unknown commands
		// are dropped.
		signlink.midi = null;
		if ("stop".equals(cmd)) {
			stopMusic(STOP_FADE_MS);
		} else if ("voladjust".equals(cmd)) {
			final float level = mbToGain(signlink.midivol);
			post(new Runnable() {
				public void run() {
					engine().setLevel(level);
				}
			});
		}
	}

	/** Millibels to a 0-1 gain: 0 mb is 1, -2000 mb is 0.1. */
	static float mbToGain(int millibels) {
		if (millibels >= 0) {
			return 1F;
		}
		// The gain is 10^(mb/2000): -1000 mb gives about 0.316 and -4000 mb gives 0.01. Positive
		// values are held at 1.
		return (float) Math.pow(10, millibels / 2000D);
	}

	static float clamp01(float v) {
		// NaN fails v > 0 and becomes 0.
		return v > 0 ? (v < 1 ? v : 1F) : 0F;
	}

	// === songs from the game cache ===========================================

	/**
	 * The song with the given id from the game cache's store 3, or null
	 * when it is absent or not a midi/wave. Each song's presence is
	 * remembered, so an absent one is probed only once.
	 */
	static byte[] readSong(client c, int id) {
		if (id < 0) {
			return null;
		}
		// the song count from the fetcher's version table, else 65536
		OnDemandFetcher f = c.onDemandFetcher;
		int count = f != null && f.versions[2] != null
			? f.versions[2].length : 65536;
		if (id >= count) {
			return null;
		}
		// A cache with a different song count replaces the memory, forgetting every presence and
		// absence learned so far.
		if (songState == null || songState.length != count) {
			songState = new byte[count];
		}
		if (songState[id] == 2) {
			return null; // already known absent for this cache
		}
		// A song known to be present is read from disk again on each request; only absence is
		// remembered.
		byte[] midi = unpackSong(cacheFile(3, id));
		if (midi == null) {
			songState[id] = 2;
			// Only the first 20 absent songs are logged. Each id counts once, since it is marked
			// absent right above.
			if (missingReported++ < 20) {
				System.out.println("[audio] song " + id
					+ " is not in this game cache: the music stays as it is");
			}
			return null;
		}
		songState[id] = 1;
		return midi;
	}

	/**
	 * Whether the cache holds the song, from the remembered presence when
	 * known, else by reading it.
	 */
	static boolean songInCache(client c, int id) {
		if (songState != null && id >= 0 && id < songState.length
			&& songState[id] != 0) {
			return songState[id] == 1;
		}
		// An unknown state costs a full read and unpack of the song.
		return readSong(c, id) != null;
	}

	/**
	 * One file of the game cache, opened on first use from the test
	 * directory or signlink's cache directory; null when no Platform is
	 * installed and no test directory is set.
	 */
	static byte[] cacheFile(int store, int id) {
		CacheReader r;
		synchronized (LOCK) {
			if (cacheReader == null) {
				File dir = cacheDir;
				if (dir == null) {
					if (!Platform.isInstalled()) {
						// This return leaves cacheReader null, so a Platform installed later still
						// gets a reader.
						return null; // the headless tests: no Platform
					}
					dir = new File(signlink.cachedir());
				}
				// Once built, the reader keeps its directory until useCacheDir drops it.
				cacheReader = new CacheReader(dir);
			}
			r = cacheReader;
		}
		return r.read(store, id);
	}

	/**
	 * A cached song file, gunzipped: accepted when it starts with "MThd"
	 * or "RIFF", null for anything else.
	 */
	static byte[] unpackSong(byte[] file) {
		if (file == null) {
			return null;
		}
		byte[] midi = gunzip(file);
		if (midi != null && (startsWith(midi, 0, "MThd")
			|| startsWith(midi, 0, "RIFF"))) {
			return midi;
		}
		return null;
	}

	/** Reads one gzip frame to its end; null for anything not gzip. */
	static byte[] gunzip(byte[] gz) {
		try {
			GZIPInputStream in =
				new GZIPInputStream(new ByteArrayInputStream(gz));
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out =
			new ByteArrayOutputStream(64 * 1024);
		byte[] buf = new byte[16 * 1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The midi inside a parked request: a plain midi, or a RIFF/RMID one
	 * whose midi starts at the first "MThd". Only the first {@code length}
	 * bytes are used.
	 */
	static byte[] midiBody(byte[] data, int length) {
		// 14 bytes is the smallest midi header chunk: "MThd", a 4-byte length and 6 bytes of
		// fields.
		if (data == null || length < 14 || length > data.length) {
			return null;
		}
		int start = -1;
		if (startsWith(data, 0, "MThd")) {
			start = 0;
		} else if (startsWith(data, 0, "RIFF")
			&& startsWith(data, 8, "RMID")) {
			// In an RMID the search starts after the 12-byte RIFF/RMID header and stays within the
			// first length bytes.
			for (int i = 12; i + 4 <= length; i++) {
				if (startsWith(data, i, "MThd")) {
					start = i;
					break;
				}
			}
		}
		if (start < 0) {
			return null;
		}
		byte[] out = new byte[length - start];
		System.arraycopy(data, start, out, 0, out.length);
		return out;
	}

	private static boolean startsWith(byte[] b, int at, String tag) {
		if (at + tag.length() > b.length) {
			return false;
		}
		for (int i = 0; i < tag.length(); i++) {
			if (b[at + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The title theme from its zip's "Music.data" entry: an int, the title
	 * through {@link DataInputStream#readUTF()}, a 64-bit byte count, then
	 * that many MP3 bytes, returned whole.
	 */
	static byte[] readTheme(File musicDat) throws IOException {
		ZipFile zip = new ZipFile(musicDat);
		try {
			ZipEntry entry = zip.getEntry("Music.data");
			if (entry == null) {
				throw new IOException("Music.data missing");
			}
			DataInputStream in =
				new DataInputStream(zip.getInputStream(entry));
			try {
				in.readInt();
				String title = in.readUTF();
				// a length outside 1 byte - 64 MB means a corrupt stream
				long length = in.readLong();
				// The bound is checked before allocating, and it keeps the int cast below exact.
				if (length <= 0 || length > 64 * 1024 * 1024) {
					throw new IOException("bad track length " + length);
				}
				byte[] mp3 = new byte[(int) length];
				in.readFully(mp3);
				System.out.println("[audio] theme '" + title
					+ "' (" + mp3.length / 1024 + " KB MP3)");
				return mp3;
			} finally {
				in.close();
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Reads the sound effects from the cache's archive once, on its own
	 * daemon thread (or through the queue in tests), and reports the
	 * result.
	 */
	private static void loadSoundsInBackground() {
		Runnable load = new Runnable() {
			public void run() {
				// This is checked inside the run, so a load that already finished is not repeated.
				if (Sounds.loaded()) {
					return;
				}
				try {
					long t0 = System.nanoTime();
					byte[] archive = cacheFile(0, 8);
					if (archive == null) {
						reportOnce("the sound effects archive is missing");
						return;
					}
					byte[] dat = new StreamLoader(archive)
						.getDataForName("sounds.dat");
					int n = Sounds.unpack(new Stream(dat));
					System.out.println("[audio] " + n
						+ " sound effects read in "
						+ (System.nanoTime() - t0) / 1000000 + " ms");
				} catch (Exception e) {
					reportOnce("sound effects not readable: " + e);
				}
			}
		};
		if (manual) {
			post(load); // tests run it at the pumping moment
		} else {
			Thread t = new Thread(load, "AlneNex-sounds-load");
			t.setDaemon(true);
			t.start();
		}
	}

	private static void reportOnce(String what) {
		if (reported++ < 10) {
			System.out.println("[audio] " + what);
		}
	}

	// === the audio thread ====================================================

	/** Queues work for the audio thread, starting it on first use. */
	private static void post(Runnable r) {
		// The thread is created under LOCK, so concurrent first posts start only one; manual mode
		// never starts it.
		synchronized (LOCK) {
			if (!manual && thread == null) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						loop();
					}
				}, "AlneNex-audio");
				t.setDaemon(true); // never holds the process open
				thread = t;
				t.start();
			}
		}
		QUEUE.add(r);
	}

	private static Engine engine() {
		synchronized (LOCK) {
			// bind the host as soon as one exists, so settings dragged before
			// it was installed reach the real backend; a manual engine is
			// never replaced
			if (engine == null
				|| (!engineBound && !manual && Platform.isInstalled())) {
				// Replacing the silent engine discards its state, such as kind, fade and last
				// wave. Only the stored masters and the pause carry over.
				engineBound = Platform.isInstalled();
				AudioPlayer p = engineBound ? Platform.get().audio() : null;
				engine = new Engine(p == null ? AudioPlayer.SILENT : p);
				engine.setMaster(masterMusic, masterSound);
				engine.setPaused(pausedWanted);
			}
			return engine;
		}
	}

	private static void loop() {
		long next = System.nanoTime();
		while (true) {
			try {
				long wait = Math.max(0, next - System.nanoTime());
				// Queued work goes first. A fade step runs only when the poll times out, that is,
				// when the queue stayed empty until the deadline. A steady stream of work delays
				// steps, and step() then covers the longer gap in one go.
				Runnable r = QUEUE.poll(wait, TimeUnit.NANOSECONDS);
				if (r != null) {
					r.run();
				} else {
					engine().step(System.nanoTime() / 1000000);
					next = System.nanoTime() + STEP_MS * 1000000L;
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				// a broken sound can cost one track - never the thread
				reportOnce("audio thread: " + t);
			}
		}
	}

	// === tests ===============================================================

	/**
	 * Rebuilds everything over the given backend and hands the queue to
	 * the caller, who pumps it through {@link #runQueued}.
	 */
	static void resetForTest(AudioPlayer player) {
		synchronized (LOCK) {
			manual = true;
			QUEUE.clear();
			engine = new Engine(player);
			requested = Kind.NONE;
			musicSeq = 0;
			masterMusic = 1F;
			masterSound = 1F;
			pausedWanted = false;
			musicMuted = false;
			serverStopped = false;
			soundsRequested = false;
			themeFile = null;
			songState = null;
		}
	}

	/** Runs all queued work and one fade step, as the thread would. */
	static void runQueued(long nowMs) {
		Runnable r;
		while ((r = QUEUE.poll()) != null) {
			r.run();
		}
		// One fade step runs per call, however many runs were queued.
		engine().step(nowMs);
	}

	/**
	 * The most recent request - what was asked for, not what already
	 * reached the engine.
	 */
	static Kind requested() {
		return requested;
	}

	/**
	 * Points the cache reader at a test cache directory instead of
	 * signlink's, and drops its file handles.
	 */
	static void useCacheDir(File dir) {
		synchronized (LOCK) {
			cacheDir = dir;
			if (cacheReader != null) {
				cacheReader.close();
				cacheReader = null;
			}
		}
	}

	// === the cache reader ====================================================

	/**
	 * A read-only reader for the game cache: main_file_cache.dat with the
	 * index files main_file_cache.idx0-4; store 3 holds the songs. Its
	 * methods are synchronized, as the audio and the sound-loading threads
	 * both use it.
	 */
	static final class CacheReader {
		private static final int SECTOR = 520;

		private final File dir;
		private RandomAccessFile dat;
		private final RandomAccessFile[] idx =
			new RandomAccessFile[5];
		private final byte[] sector = new byte[SECTOR];
		private boolean failed; // the cache itself is gone or broken

		CacheReader(File dir) {
			this.dir = dir;
		}

		/** One file by (store, id), or null when the cache cannot read it. */
		synchronized byte[] read(int store, int id) {
			if (store < 0 || store >= idx.length
				|| id < 0 || id > 65535 || failed) {
				return null;
			}
			try {
				if (dat == null) {
					dat = new RandomAccessFile(
						new File(dir, "main_file_cache.dat"), "r");
				}
				if (idx[store] == null) {
					idx[store] = new RandomAccessFile(
						new File(dir, "main_file_cache.idx" + store), "r");
				}
				RandomAccessFile index = idx[store];
				// The index holds 6 bytes per file: a 3-byte size, then a 3-byte first sector. So
				// id 10 sits at bytes 60-65.
				if (id * 6L + 6 > index.length()) {
					return null; // store without that file: an empty slot
				}
				index.seek(id * 6L);
				index.readFully(sector, 0, 6);
				int size = (sector[0] & 0xff) << 16
					| (sector[1] & 0xff) << 8 | sector[2] & 0xff;
				int next = (sector[3] & 0xff) << 16
					| (sector[4] & 0xff) << 8 | sector[5] & 0xff;
				// Sector 0 and sectors past the end of the .dat are refused as chain links.
				long sectors = dat.length() / SECTOR;
				if (size <= 0 || next <= 0 || next > sectors) {
					return null; // empty slot or wrecked pointer
				}
				byte[] out = new byte[size];
				int done = 0;
				int part = 0;
				while (done < size) {
					if (next <= 0 || next > sectors) {
						return null; // a chain ran into the void
					}
					// Each 520-byte sector is an 8-byte header plus up to 512 data bytes. A
					// 1200-byte file spans three sectors carrying 512, 512 and 176 bytes. Only the
					// header and the needed bytes are read from the last one.
					int chunk = Math.min(512, size - done);
					dat.seek(next * (long) SECTOR);
					dat.readFully(sector, 0, chunk + 8);
					int file = (sector[0] & 0xff) << 8 | sector[1] & 0xff;
					int partNo = (sector[2] & 0xff) << 8 | sector[3] & 0xff;
					int following = (sector[4] & 0xff) << 16
						| (sector[5] & 0xff) << 8 | sector[6] & 0xff;
					// Every sector must name this file id, the expected part number, and store +
					// 1. The file field is 16 bits, which is why ids above 65535 are refused.
					if (file != id || partNo != part
						|| (sector[7] & 0xff) != store + 1) {
						return null; // the chain lies
					}
					System.arraycopy(sector, 8, out, done, chunk);
					done += chunk;
					next = following;
					part++;
				}
				return out;
			} catch (IOException e) {
				// Only a .dat that never opened marks the whole reader failed. A missing index
				// file or a later read error returns null for that call, and the next call tries
				// again.
				if (dat == null) {
					failed = true; // cache.dat is unreadable: stop asking
				}
				reportOnce("cache " + dir + ": " + e);
				return null;
			}
		}

		synchronized void close() {
			try {
				if (dat != null) {
					dat.close();
				}
				for (RandomAccessFile f : idx) {
					if (f != null) {
						f.close();
					}
				}
			} catch (IOException ignored) {
			}
			// Handles are dropped either way, and the next read reopens them.
			dat = null;
			Arrays.fill(idx, null);
		}
	}

	// === the wave support ===================================================

	/**
	 * A sound effect as the client sends it: mono 8-bit PCM samples and
	 * their rate.
	 */
	static final class Wav {
		final byte[] pcm;
		final int rate;

		Wav(byte[] pcm, int rate) {
			this.pcm = pcm;
			this.rate = rate;
		}

		/**
		 * Reads the "data" chunk, and only when the file is plain PCM,
		 * 8-bit and mono; anything else gives null.
		 */
		static Wav parse(byte[] b, int length) {
			if (b == null || length < 44 || length > b.length
				|| !startsWith(b, 0, "RIFF")
				|| !startsWith(b, 8, "WAVE")) {
				return null;
			}
			int rate = 0;
			int bits = 0;
			int channels = 0;
			int pos = 12;
			// Chunks are walked from byte 12. "fmt " must come before "data", or bits and channels
			// are still 0 and the result is null.
			while (pos + 8 <= length) {
				int size = le32(b, pos + 4);
				int body = pos + 8;
				// le32 turns sizes of 2^31 and up negative, so those are clipped to the bytes left
				// as well.
				if (size < 0 || size > length - body) {
					size = length - body; // a clipped tail: take what is there
				}
				if (startsWith(b, pos, "fmt ") && size >= 16) {
					int format = le16(b, body);
					channels = le16(b, body + 2);
					rate = le32(b, body + 4);
					bits = le16(b, body + 14);
					if (format != 1) {
						return null; // not plain PCM
					}
				} else if (startsWith(b, pos, "data")) {
					if (bits != 8 || channels != 1
						|| rate <= 0 || size <= 0) {
						return null;
					}
					byte[] pcm = new byte[size];
					System.arraycopy(b, body, pcm, 0, size);
					return new Wav(pcm, rate);
				}
				// An odd size skips one pad byte: a 7-byte chunk at 12 puts the next header at 28.
				pos = body + size + (size & 1); // chunks are word aligned
			}
			return null;
		}

		private static int le16(byte[] b, int at) {
			return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
		}

		private static int le32(byte[] b, int at) {
			return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8
				| (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
		}
	}

	// === the engine ==========================================================

	/**
	 * The whole manager, free of Platform and of threads: everything it
	 * does happens inside run() calls, one at a time, on whichever thread
	 * owns the engine.
	 */
	static final class Engine {
		final AudioPlayer player;

		// the public view, readable from anywhere
		volatile Kind publicKind = Kind.NONE;

		// internal truth
		Kind kind = Kind.NONE;
		Kind pendingKind;
		byte[] pendingData;
		int pendingFormat;
		boolean pendingLoop;
		int pendingFadeIn;
		boolean stopping;
		float fade = 1F;
		float fadeTarget = 1F;
		float fadeRate;      // per millisecond
		float level = 1F;    // the midi volume, as a linear 0-1 gain
		float master = 1F;   // the music-slider master volume, 0-1
		float soundMaster = 1F; // the sound-effects master volume, 0-1
		boolean paused;
		long now = -1;
		Wav lastWave;
		byte[] themeData;
		File themeSource;
		boolean themeFailed;
		// counters: music starts attempted, and effects played
		int started;
		int sounds;

		// set by the audio thread after the last run it finished
		volatile int doneSeq;

		Engine(AudioPlayer player) {
			this.player = player;
		}

		/** The theme's MP3 bytes: read once per file, then reused. */
		byte[] theme(File f) {
			// A failed read is not retried for the same file; a different file is always read
			// afresh.
			if ((themeData == null && !themeFailed)
				|| !f.equals(themeSource)) {
				themeSource = f;
				try {
					themeData = readTheme(f);
					themeFailed = false;
				} catch (IOException e) {
					themeFailed = true;
					themeData = null;
					reportOnce("no theme music: " + f + ": " + e.getMessage());
				}
			}
			return themeData;
		}

		float volume() {
			// For example, fade 0.5, level 0.316 (-1000 mb) and master 1 give about 0.158.
			return fade * level * master;
		}

		void play(Kind k, byte[] data, int format, boolean loop,
												int fadeOutMs, int fadeInMs) {
			stopping = false;
			// Crossfade only over a track that is audible now. With nothing playing, a fade
			// already at 0, a backend that stopped, or the player paused, the new track starts at
			// once.
			if (kind != Kind.NONE && fadeOutMs > 0
				&& fade > 0 && player.isMusicPlaying() && !paused) {
				// crossfade: the old track leaves, the new enters after it
				pendingKind = k;
				pendingData = data;
				pendingFormat = format;
				pendingLoop = loop;
				pendingFadeIn = fadeInMs;
				fadeTo(0, fadeOutMs);
				// publicKind runs ahead of kind here: it names the new track while the old one is
				// still fading out.
				publicKind = k; // the last music requested
				return;
			}
			start(k, data, format, loop, fadeInMs);
		}

		private void start(Kind k, byte[] data, int format, boolean loop,
											 int fadeInMs) {
			pendingKind = null;
			pendingData = null;
			player.stopMusic(); // stop-before-start, like a sequencer
			// With a fade-in the track starts at volume 0, since volume() multiplies by fade.
			fade = fadeInMs > 0 ? 0F : 1F;
			boolean ok = player.startMusic(data, format, loop, volume());
			started++;
			// A refusal from the backend leaves nothing playing, but started still counts the
			// attempt.
			kind = ok ? k : Kind.NONE;
			publicKind = kind;
			fadeTo(1F, fadeInMs);
		}

		void stop(int fadeMs) {
			pendingKind = null;
			pendingData = null;
			if (kind == Kind.NONE) {
				player.stopMusic();
				publicKind = Kind.NONE;
			} else if (fadeMs > 0 && fade > 0 && !paused) {
				stopping = true;
				fadeTo(0, fadeMs);
			} else {
				player.stopMusic();
				kind = Kind.NONE;
				stopping = false;
			}
			// publicKind drops to NONE at once, even while the fade-out is still running.
			publicKind = Kind.NONE;
		}

		void setLevel(float l) {
			if (l != level) {
				level = l;
				if (kind != Kind.NONE) {
					player.setMusicVolume(volume());
				}
			}
		}

		/** Applies both master volumes - also before any music exists. */
		void setMaster(float music, float sound) {
			// The effects master needs no player call: it applies from the next effect on.
			soundMaster = sound;
			if (music != master) {
				master = music;
				if (kind != Kind.NONE) {
					player.setMusicVolume(volume());
				}
			}
		}

		void setPaused(boolean p) {
			if (p != paused) {
				paused = p;
				player.setPaused(p);
			}
		}

		void sound(Wav w, float level) {
			// lastWave is kept even when nothing is heard, so a replay after unpausing still has
			// it. With level 1 and a sound master of 0.8, an effect plays at 0.4.
			lastWave = w;
			float volume = level * soundMaster * EFFECTS_MIX;
			if (!paused && volume > 0) {
				player.playSound(w.pcm, 0, w.pcm.length, w.rate, volume);
				sounds++;
			}
		}

		void replay(float level) {
			if (lastWave != null) {
				sound(lastWave, level);
			}
		}

		void release() {
			player.stopMusic();
			player.release();
			kind = Kind.NONE;
			publicKind = Kind.NONE;
		}

		private void fadeTo(float target, int ms) {
			fadeTarget = target;
			if (ms <= 0) {
				fade = target;
				fadeRate = 0;
				if (kind != Kind.NONE) {
					player.setMusicVolume(volume());
				}
			} else {
				// 1500 ms gives a rate of 1/1500 per ms, which step() applies.
				fadeRate = 1F / ms;
			}
		}

		/**
		 * One tick: fade, then a fade-out that reached zero starts the
		 * pending track or finishes the stop, and a track the backend
		 * stopped on its own is marked as ended.
		 */
		void step(long nowMs) {
			// The first step has no earlier time, so it counts as one STEP_MS; a clock that runs
			// backwards gives 0. Fades follow elapsed time, not the number of steps. A 1500 ms
			// fade-out moves fade by 1/1500 per ms, which is 0.0133 per 20 ms step, so it ends
			// after about 75 steps, or sooner when steps come late.
			long dt = now < 0 ? STEP_MS : Math.max(0, nowMs - now);
			now = nowMs;
			if (fade != fadeTarget) {
				float d = fadeRate * dt;
				if (fade < fadeTarget) {
					fade = Math.min(fadeTarget, fade + d);
				} else {
					fade = Math.max(fadeTarget, fade - d);
				}
				if (kind != Kind.NONE) {
					player.setMusicVolume(volume());
				}
			}
			// Only a finished fade toward zero lands here. A pending track starts now, so a
			// crossfade is sequential: the old track reaches silence first, then the new one
			// starts at fade 0 and climbs.
			if (fade <= 0 && fadeTarget <= 0) {
				if (pendingKind != null) {
					start(pendingKind, pendingData, pendingFormat,
						pendingLoop, pendingFadeIn);
				} else if (stopping) {
					player.stopMusic();
					kind = Kind.NONE;
					stopping = false;
				}
			}
			// a track that ended or died in the backend: a pending
			// transition still waits for the fade, otherwise it is over
			if (kind != Kind.NONE && pendingKind == null && !stopping
				&& !paused && !player.isMusicPlaying()) {
				// This is skipped while paused, so a paused track keeps its kind whatever the
				// backend reports.
				kind = Kind.NONE;
				publicKind = Kind.NONE;
			}
		}
	}
}
