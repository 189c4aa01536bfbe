/*
 * Exercises MusicPlayer end to end: each test sets a file, calls play(), and reads the actions the
 * listener pushes into a blocking queue, in order, through next(). Output goes to a WAV file named
 * by the DEVICE system property, which device() sets per test and quiet() clears, so a test that
 * never calls device() runs with no sound device. The inputs are generated into the temporary
 * directory: a sine WAV, a one-note MIDI file and a silent MP3. peak() reads the captured WAV back
 * to show sound really came out.
 */
package ada.music;

import static ada.music.MusicPlayerConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// play() waits for sound to start on the calling thread, so a fault could hang it there.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MusicPlayerTest {

    /** Names the WAV file of the stand-in sound device (stubs/sounddevice, on the tests' class
        path); while it is unset there is no sound device. */
    static final String DEVICE = "alnenex.sounddevice.wav";

    /**
     * JUnit gives each test a fresh directory for the generated inputs and the captured output.
     */
    @TempDir Path dir;
    private final MusicPlayer player = new MusicPlayer();
    /**
     * Holds each event's action code; with JUnit's default instance per test, every test starts
     * with an empty queue.
     */
    private final LinkedBlockingQueue<Integer> actions = new LinkedBlockingQueue<>();

    @BeforeEach
    void listen() {
        player.setMusicCheckingFrequency(20);
        player.addMusicPlayerListener(e -> actions.add(e.getAction()));
    }

    @AfterEach
    void quiet() {
        // Stopping ends any loop a failed assertion left running, and clearing the property means
        // the next test has no device unless it calls device().
        player.stop();
        System.clearProperty(DEVICE);
    }

    @Test
    void setFilePicksTheFormatFromTheNameAndRefusesAnUnknownOne() {
        // Matching ignores case and accepts both the short and long extensions, as MID and midi or
        // Wav and wave show.
        player.setFile(new File("song.MID"));
        assertEquals(MIDI_FILE, player.musicFileFormat);
        player.setFile(new File("song.midi"));
        assertEquals(MIDI_FILE, player.musicFileFormat);
        player.setFile(new File("sound.Wav"));
        assertEquals(WAV_FILE, player.musicFileFormat);
        player.setFile(new File("sound.wave"));
        assertEquals(WAV_FILE, player.musicFileFormat);
        player.setFile(new File("theme.mp3"));
        assertEquals(MP3_FILE, player.musicFileFormat);
        assertThrows(IllegalArgumentException.class, () -> player.setFile(new File("theme.ogg")));
    }

    @Test
    void playFiresPlayingThenFinishedWhenTheFileEnds() throws Exception {
        File[] files = { wav("tone.wav", 1), midi("note.mid"), mp3("silence.mp3") };
        for (File f : files) {
            // Each file gets its own output WAV so its peak is measured alone.
            File heard = device(f.getName() + ".out.wav");
            long t0 = System.nanoTime();
            player.setFile(f);
            player.play();
            assertEquals(PLAYING, next(), f.getName());
            assertEquals(FINISHED, next(), f.getName());
            // each file lasts about a second
            assertTrue(System.nanoTime() - t0 > 800_000_000L, f.getName() + " finished early");
            // files[2] is the MP3 whose samples are all zero, so only the WAV (amplitude 8000) and
            // the MIDI note are checked for a peak above 1000.
            if (f != files[2]) assertTrue(peak(heard) > 1000, f.getName() + " was not heard");
        }
    }

    @Test
    void aClipShorterThanAPollPlaysAndFinishes() throws Exception {
        device("out.wav");
        // a player of its own, as one whose play() never returns keeps its lock
        MusicPlayer brief = new MusicPlayer();
        brief.setMusicCheckingFrequency(20);
        brief.addMusicPlayerListener(e -> actions.add(e.getAction()));
        brief.setFile(wav("click.wav", 0.002));
        // The 0.002 s clip is only 16 frames; play() runs on another thread and the test fails
        // after 20 s instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(20), brief::play);
        assertEquals(PLAYING, next());
        assertEquals(FINISHED, next());
    }

    @Test
    void aFinishedFileIsClosedWhenItIsPlayedAgain() throws Exception {
        device("out.wav");
        player.setFile(wav("short.wav", 0.2));
        player.play();
        assertEquals(PLAYING, next());
        assertEquals(FINISHED, next());
        // The private Clip is read before the second play so the test can check that the finished
        // one was closed once the new one started.
        Field clip = MusicPlayer.class.getDeclaredField("wav");
        clip.setAccessible(true);
        Clip finished = (Clip) clip.get(player);
        player.play();
        assertEquals(PLAYING, next());
        assertFalse(finished.isOpen());
    }

    @Test
    void loopStartsTheFileAgainUntilStopFiresStopped() throws Exception {
        device("out.wav");
        player.setFile(wav("short.wav", 0.5));
        player.setLoop(true);
        player.play();
        assertEquals(PLAYING, next());
        // LOOPING arrives when the 0.5 s file ends and starts over.
        assertEquals(LOOPING, next());
        player.stop();
        assertEquals(STOPPED, next());
        assertFalse(player.isRunning());
        // Waiting 300 ms proves no late LOOPING or FINISHED follows STOPPED.
        assertNull(actions.poll(300, TimeUnit.MILLISECONDS), "an event after stop");
    }

    @Test
    void aMissingOrBrokenFileFiresItsError() throws Exception {
        device("out.wav");
        // Nothing writes this name into the directory, so the file does not exist.
        player.setFile(dir.resolve("missing.wav").toFile());
        player.play();
        assertEquals(FILE_NOT_FOUND_ERROR, next());
        for (String name : new String[] { "broken.mid", "broken.wav" }) {
            // Plain text under sound-file names, so the files exist but cannot be parsed.
            Path p = Files.write(dir.resolve(name), "not a sound file at all".getBytes());
            player.setFile(p.toFile());
            player.play();
            assertEquals(INVALID_FILE_ERROR, next(), name);
        }
    }

    @Test
    void withoutASoundDeviceMidiAndWavGiveNoAudioError() throws Exception {
        // No device() call here, so the DEVICE property is unset.
        for (File f : new File[] { midi("note.mid"), wav("tone.wav", 1) }) {
            player.setFile(f);
            player.play();
            assertEquals(NO_AUDIO_ERROR, next(), f.getName());
        }
        // An MP3 fails to play, and play() still returns.
        player.setFile(mp3("silence.mp3"));
        player.play();
        assertEquals(PLAYBACK_ERROR, next());
    }

    private File device(String name) {
        File out = dir.resolve(name).toFile();
        System.setProperty(DEVICE, out.getPath());
        return out;
    }

    private int next() throws InterruptedException {
        // Waits up to 20 s; a null from the timeout becomes an assertion failure rather than an
        // unboxing error.
        Integer a = actions.poll(20, TimeUnit.SECONDS);
        assertNotNull(a, "no event");
        return a;
    }

    /** A 440 Hz tone, 8 kHz 16-bit mono. */
    private File wav(String name, double seconds) throws Exception {
        // Eight thousand frames a second, two bytes each: 1 s gives 8000 frames and 16000 bytes.
        int frames = (int) (8000 * seconds);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // Sample i sits at phase 2π·440·i/8000, scaled to 8000 of the 32767 a short allows.
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            // Low byte first, matching the little-endian format (bigEndian false) given to
            // AudioFormat below.
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        File f = dir.resolve(name).toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), frames),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** One middle C held for a second (48 ticks at 24 a beat and the default 120 beats a minute). */
    private File midi(String name) throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, 24);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 48));
        File f = dir.resolve(name).toFile();
        // Type 0 keeps the whole sequence in its single track.
        MidiSystem.write(s, 0, f);
        return f;
    }

    /** About a second of silence: 28 MPEG-1 Layer III frames (32 kbps, 32 kHz, mono) whose
        side information and main data are all zeros, 144 bytes and 1152 samples each. */
    private File mp3(String name) throws Exception {
        // 28 frames of 1152 samples at 32 kHz are 32256 samples, about 1.008 s, enough to pass the
        // 0.8 s check.
        byte[] b = new byte[144 * 28];
        // Each frame starts at a multiple of 144 and only its first four bytes are set; the rest
        // stay zero.
        for (int i = 0; i < b.length; i += 144) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = 0x18;
            b[i + 3] = (byte) 0xC0;
        }
        return Files.write(dir.resolve(name), b).toFile();
    }

    /** The largest sample in a 16-bit WAV file. */
    private static int peak(File wav) throws Exception {
        byte[] b;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // The stream skips the file header, so b holds only PCM bytes.
            b = in.readAllBytes();
        }
        int peak = 0;
        // The i + 1 < b.length bound drops a trailing odd byte.
        for (int i = 0; i + 1 < b.length; i += 2)
            peak = Math.max(peak, Math.abs((short) (b[i + 1] << 8 | b[i] & 0xFF)));
        return peak;
    }
}
