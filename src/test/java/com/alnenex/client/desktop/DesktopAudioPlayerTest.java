/*
 * Drives DesktopAudioPlayer through its Devices interface using proxy fakes. The fake output line
 * appends every written byte range to written, and the fake synthesizer's receiver records the raw
 * bytes of each MIDI message in received. Tests start music, poll with await until playback ends
 * by itself, then inspect what was recorded: volume SysEx and note messages for MIDI, and stereo
 * PCM for MP3. Playback writes from other threads, so written is only touched under its own lock,
 * and received is a copy-on-write list.
 */
package com.alnenex.client.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.platform.AudioPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;

/**
 * The desktop player through its Devices seam: a line that keeps what is written to it and a
 * synthesizer that keeps the MIDI messages it receives.
 */
class DesktopAudioPlayerTest {

    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Copy-on-write lets got stream the list on the test thread while the receiver adds to it from
     * the player's thread.
     */
    final List<byte[]> received = new CopyOnWriteArrayList<>();
    AudioFormat lineFormat;

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, InvocationHandler h) {
        // A proxy of one interface whose every call goes to h; a fake returns null for any method
        // it does not handle.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h);
    }

    final DesktopAudioPlayer player = new DesktopAudioPlayer(new DesktopAudioPlayer.Devices() {
        public SourceDataLine openLine(AudioFormat format, int bufferBytes) {
            lineFormat = format;
            // Only write is handled. It returns the length argument, so every write appears fully
            // accepted.
            return fake(SourceDataLine.class, (p, m, a) -> {
                if (!m.getName().equals("write")) return null;
                Thread.sleep(1); // a real line blocks until it has room
                synchronized (written) { written.write((byte[]) a[0], (int) a[1], (int) a[2]); }
                return a[2];
            });
        }

        public Synthesizer openSynthesizer() {
            Receiver in = fake(Receiver.class, (p, m, a) -> {
                if (m.getName().equals("send")) received.add(((MidiMessage) a[0]).getMessage());
                return null;
            });
            // An anonymous subclass, because MidiDevice.Info's constructor is protected.
            MidiDevice.Info info = new MidiDevice.Info("test synthesizer", "", "", "") {};
            // The fake synthesizer answers only getReceiver and getDeviceInfo; every other call
            // yields null.
            return fake(Synthesizer.class, (p, m, a) -> m.getName().equals("getReceiver") ? in
                    : m.getName().equals("getDeviceInfo") ? info : null);
        }
    });

    /**
     * Polls every 10 ms, at most 500 times (about five seconds), then fails with "not reached".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500, "not reached");
            Thread.sleep(10);
        }
    }

    boolean got(int... message) {
        // Narrows each int to a byte, so 0xF0 and the other values above 127 compare equal to the
        // signed bytes that getMessage returns.
        byte[] b = new byte[message.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) message[i];
        return received.stream().anyMatch(r -> java.util.Arrays.equals(r, b));
    }

    @Test
    void midiPlaysThroughTheSynthesizerAtTheMasterVolume() throws Exception {
        // 24 ticks per quarter note, with a note on at tick 0 and the matching note off at tick
        // 12. It is written as a type 0 MIDI file.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 12));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, midi);

        // Three arbitrary bytes are not a MIDI file, so startMusic refuses them and returns false.
        assertFalse(player.startMusic(new byte[] {1, 2, 3}, AudioPlayer.MIDI, false, 1f));
        assertTrue(player.startMusic(midi.toByteArray(), AudioPlayer.MIDI, false, 0.25f));
        assertTrue(player.isMusicPlaying());
        // sqrt(0.25) of 16383 is 8192: low 7 bits, then high 7 bits
        assertTrue(got(0xF0, 0x7F, 0x7F, 0x04, 0x01, 0x00, 0x40, 0xF7));
        await(() -> got(0x90, 60, 100));
        // played once, it ends by itself
        await(() -> !player.isMusicPlaying());
        player.setMusicVolume(1f);
        // At full volume the value is 16383, sent as 0x7F then 0x7F.
        assertTrue(got(0xF0, 0x7F, 0x7F, 0x04, 0x01, 0x7F, 0x7F, 0xF7));
        player.stopMusic();
        // Status 0xBF is control change on channel 16, and controller 120 is All Sound Off in the
        // MIDI standard.
        assertTrue(got(0xBF, 120, 0));
        player.release();
    }

    @Test
    void mp3PlaysOnTheOutputLineResampledTo44100Stereo() throws Exception {
        // the stand-in cache's theme: a 2.5 s tone at 22050 Hz
        byte[] mp3 = Files.readAllBytes(Path.of("stubs/cachebuilder/tone.mp3"));
        // A hundred zero bytes do not decode as MP3, so startMusic refuses them even with looping
        // on.
        assertFalse(player.startMusic(new byte[100], AudioPlayer.MP3, true, 1f));
        assertTrue(player.startMusic(mp3, AudioPlayer.MP3, false, 1f));
        // The line must be opened at 44100 Hz, 16-bit, two channels, signed, little-endian.
        assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), lineFormat.toString());
        assertTrue(player.isMusicPlaying());
        await(() -> !player.isMusicPlaying());
        player.release();

        byte[] out;
        synchronized (written) { out = written.toByteArray(); }
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        int last = 0, peak = 0;
        // Each frame is four bytes: a little-endian left short, then a right short. last ends as
        // the final frame that holds sound.
        for (int frame = 0; frame < out.length / 4; frame++) {
            int left = b.getShort(frame * 4), right = b.getShort(frame * 4 + 2);
            assertEquals(left, right); // mono on both channels
            if (left != 0) last = frame;
            peak = Math.max(peak, Math.abs(left));
        }
        assertTrue(peak > 1000, "peak " + peak);
        // 2.5 s at 44100 frames per second is 110250 frames; the final sounding frame must fall
        // within 0.1 s of that.
        assertEquals(2.5, last / 44100.0, 0.1);
    }
}
