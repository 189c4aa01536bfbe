package com.alnenex.client.desktop;

import com.alnenex.client.platform.AudioPlayer;
import com.alnenex.client.platform.SoundMixer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The desktop {@link AudioPlayer}: MP3 music and sound effects are mixed
 * through {@link SoundMixer} into one 44.1 kHz stereo output line, while MIDI
 * songs play through the Java sequencer and synthesizer.
 *
 * <p>Opening the synthesizer can take a noticeable time, so it is opened on a
 * background thread when MP3 music starts, and a later MIDI song finds it ready.
 */
final class DesktopAudioPlayer implements AudioPlayer {

    static final int RATE = 44100;
    /** Frames mixed and written per output chunk. */
    static final int CHUNK = 512; // ~11.6 ms at 44.1k
    static final int LINE_FRAMES = 2048;

    /** The hardware the player opens, swappable through the constructor. */
    interface Devices {
        SourceDataLine openLine(AudioFormat format, int bufferBytes) throws Exception;
        Synthesizer openSynthesizer() throws Exception;
    }

    /**
     * Opens the default line and synthesizer of the running Java sound system.
     */
    static final Devices SYSTEM = new Devices() {
        public SourceDataLine openLine(AudioFormat format, int bufferBytes) throws Exception {
            SourceDataLine l = AudioSystem.getSourceDataLine(format);
            l.open(format, bufferBytes);
            return l;
        }
        public Synthesizer openSynthesizer() throws Exception {
            Synthesizer s = MidiSystem.getSynthesizer();
            s.open();
            return s;
        }
    };

    private final Devices devices;

    private final Object midiLock = new Object();
    /** The synthesizer plus the sequencer that plays the songs, opened
        together on first use. Every synth call is made under midiLock. */
    private Synthesizer synth;
    private Sequencer sequencer;
    private Receiver synthIn;
    private boolean midiFailed, midiWarming;

    private final Output output;

    private int format;           // 0 idle, 1 midi, 2 mp3
    private boolean midiLoop, paused;
    private float volume = 1f;

    DesktopAudioPlayer() { this(SYSTEM); }

    DesktopAudioPlayer(Devices devices) {
        this.devices = devices;
        this.output = new Output(devices);
    }

    // --------------------------------------------------------------- music ---

    public boolean startMusic(byte[] data, int format, boolean loop, float volume) {
        // Any song already playing is stopped first, whatever its format.
        stopMusic();
        this.volume = volume;
        if (format == MP3) {
            Mp3Stream s = Mp3Stream.open(data, loop);
            if (s == null) return false;
            output.setMusic(s, volume);
            // If no output line can be opened, the stream is dropped again so nothing keeps mixing
            // it.
            if (!output.ensureOpen()) { output.setMusic(null, 0); return false; }
            this.format = MP3;
            warmUpMidi(); // open the synthesizer early so a later MIDI song starts without delay
            return true;
        }
        if (format != MIDI) return false;

        Sequence seq;
        try {
            seq = MidiSystem.getSequence(new ByteArrayInputStream(data));
        } catch (Exception e) {
            System.out.println("[audio] not a MIDI file: " + e);
            return false;
        }
        synchronized (midiLock) {
            // ensureMidi runs under midiLock. If a warm-up thread is still opening the
            // synthesizer, this waits for it rather than opening a second one.
            if (!ensureMidi()) return false;
            try {
                sequencer.setSequence(seq);
                sequencer.setTickPosition(0);
                sequencer.setLoopStartPoint(0);
                // An end point of -1 loops back at the end of the sequence.
                sequencer.setLoopEndPoint(-1);
                sequencer.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 0);
                sendMasterVolume(volume);
                // While paused the song is only loaded; setPaused(false) starts it.
                if (!paused) sequencer.start();
            } catch (Exception e) {
                System.out.println("[audio] MIDI cannot play: " + e);
                return false;
            }
        }
        this.format = MIDI;
        midiLoop = loop;
        System.out.println("[audio] MIDI " + describe(seq) + (loop ? ", looping" : ", once"));
        return true;
    }

    public void setMusicVolume(float volume) {
        this.volume = volume;
        if (format == MP3) output.setMusicVolume(volume);
        else if (format == MIDI) synchronized (midiLock) { sendMasterVolume(volume); }
    }

    public void stopMusic() {
        if (format == MP3) output.setMusic(null, 0);
        else if (format == MIDI) synchronized (midiLock) {
            if (sequencer != null) {
                try { sequencer.stop(); } catch (Exception ignored) {}
                allNotesOff();
            }
        }
        format = 0;
    }

    public boolean isMusicPlaying() {
        if (format == MP3) return output.musicPlaying();
        if (format == MIDI) synchronized (midiLock) {
            // A paused MIDI song still counts as playing until its position has reached the end.
            return sequencer != null
                    && (sequencer.isRunning() || (paused && sequencer.getTickPosition() < sequencer.getTickLength()));
        }
        return false;
    }

    // ------------------------------------------------------------- effects ---

    public void playSound(byte[] pcm, int offset, int length, int sampleRate, float volume) {
        // Effects requested while paused are dropped, not queued for later.
        if (paused || !output.ensureOpen()) return;
        output.mixer.add(pcm, offset, length, sampleRate, volume);
    }

    // ------------------------------------------------------------ pause/off ---

    public void setPaused(boolean paused) {
        // Setting the state it already has does nothing.
        if (paused == this.paused) return;
        this.paused = paused;
        output.setPaused(paused);
        if (format == MIDI) synchronized (midiLock) {
            if (sequencer != null) {
                // On resume a one-shot song already at its end is not started again; a looping one
                // always is.
                if (paused) { sequencer.stop(); allNotesOff(); }
                else if (midiLoop || sequencer.getTickPosition() < sequencer.getTickLength()) sequencer.start();
            }
        }
    }

    public void release() {
        stopMusic();
        output.close();
        synchronized (midiLock) {
            if (sequencer != null) sequencer.close();
            if (synth != null) synth.close();
            sequencer = null;
            synth = null;
            synthIn = null;
            midiWarming = false; // a warm-up that has not begun yet opens nothing
        }
    }

    // ----------------------------------------------------------------- MIDI ---

    /** Opens the synthesizer and sequencer on a background thread, once, unless
        they are already open, opening has failed, or another warm-up runs. */
    private void warmUpMidi() {
        synchronized (midiLock) {
            // midiWarming is set under the lock, so concurrent calls start at most one thread.
            if (synth != null || midiFailed || midiWarming) return;
            midiWarming = true;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Holding midiLock for the whole open makes MIDI calls from other threads wait
                // until it finishes.
                synchronized (midiLock) { if (midiWarming) ensureMidi(); midiWarming = false; }
            }
        }, "AlneNex-midi-open");
        t.setDaemon(true);
        t.start();
    }

    private boolean ensureMidi() {
        if (synth != null) return true;
        if (midiFailed) return false;
        Synthesizer s = null;
        Sequencer q = null;
        try {
            long t0 = System.nanoTime();
            s = devices.openSynthesizer();
            // With false, the sequencer is not tied to the default synthesizer; it is wired to the
            // one just opened.
            q = MidiSystem.getSequencer(false);
            q.open();
            q.getTransmitter().setReceiver(s.getReceiver());
            this.synth = s;
            this.sequencer = q;
            this.synthIn = s.getReceiver();
            System.out.println("[audio] MIDI synthesizer ready in "
                    + ((System.nanoTime() - t0) / 1_000_000) + " ms ("
                    + s.getDeviceInfo().getName() + ", sound bank "
                    + (s.getDefaultSoundbank() == null ? "none" : s.getDefaultSoundbank().getName()) + ")");
            return true;
        } catch (Throwable e) {
            if (q != null) q.close();
            if (s != null) s.close();
            midiFailed = true; // a missing synth is not searched for again
            System.out.println("[audio] no MIDI output (" + e + "): songs and jingles stay silent");
            return false;
        }
    }

    /** GM System Exclusive Master Volume, scaled by the square root of the
        clamped volume. */
    private void sendMasterVolume(float volume) {
        if (synthIn == null) return;
        // Volume is clamped to 0..1, square-rooted and scaled to 14 bits: 0.25 gives sqrt 0.5,
        // 8192 after rounding; 1.0 gives 16383.
        int v = Math.round((float) Math.sqrt(Math.max(0f, Math.min(1f, volume))) * 16383f);
        try {
            // The 14-bit value goes low 7 bits first, then high 7 bits; 16383 becomes 0x7F, 0x7F.
            byte[] msg = { (byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (v & 0x7F), (byte) ((v >> 7) & 0x7F), (byte) 0xF7 };
            synthIn.send(new SysexMessage(msg, msg.length), -1);
        } catch (Exception ignored) {
        }
    }

    /** Silences everything a song or jingle left playing: CC120 (all sound
        off) and CC121 (reset controllers) on every channel. */
    private void allNotesOff() {
        if (synthIn == null) return;
        try {
            for (int ch = 0; ch < 16; ch++) {
                synthIn.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 120, 0), -1);
                synthIn.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 121, 0), -1);
            }
        } catch (Exception ignored) {
        }
    }

    static String describe(Sequence seq) {
        String name = null;
        int events = 0;
        for (Track t : seq.getTracks()) {
            events += t.size();
            for (int i = 0; i < t.size() && name == null; i++) {
                MidiMessage m = t.get(i).getMessage();
                // Meta type 0x03 is the track name; only the first one found across the tracks is
                // kept.
                if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 0x03) {
                    try { name = new String(((MetaMessage) m).getData(), "ISO-8859-1").trim(); } catch (Exception ignored) {}
                }
            }
        }
        // Microseconds to tenths, then seconds with one decimal: 12,345,678 microseconds gives
        // 123, then 12.3 s.
        return (seq.getMicrosecondLength() / 100_000) / 10.0 + " s, " + seq.getTracks().length
                + " tracks, " + events + " events" + (name == null || name.isEmpty() ? "" : ", '" + name + "'");
    }

    // --------------------------------------------------------------- output ---

    /** The single output line: a daemon thread mixes the MP3 music and the
        sound effects chunk by chunk and writes them, paced by the blocking
        write. */
    static final class Output implements Runnable {

        final SoundMixer mixer = new SoundMixer(RATE, 2);

        private final Devices devices;
        private final Object lock = new Object();
        private SourceDataLine line;
        private Thread thread;
        private boolean failed;
        private volatile boolean closed;
        private boolean paused;
        private Mp3Stream music;
        private float musicVolume, appliedVolume;
        /** Chunks written to the line so far. */
        volatile long chunks;

        Output(Devices devices) { this.devices = devices; }

        boolean ensureOpen() {
            synchronized (lock) {
                if (line != null) return true;
                // A failed open is not retried, and nothing reopens after close.
                if (failed || closed) return false;
                try {
                    AudioFormat fmt = new AudioFormat(RATE, 16, 2, true, /*big endian*/ false);
                    // 8192 bytes is LINE_FRAMES, 2048 frames at 4 bytes per 16-bit stereo frame,
                    // about 46 ms at 44.1 kHz.
                    SourceDataLine l = devices.openLine(fmt, LINE_FRAMES * 4);
                    l.start();
                    this.line = l;
                } catch (Throwable e) {
                    failed = true;
                    System.out.println("[audio] no sound output (" + e
                            + "): the theme and sound effects stay silent");
                    return false;
                }
                Thread t = new Thread(this, "AlneNex-audio-out");
                t.setDaemon(true);
                // NORM_PRIORITY + 2, capped at MAX_PRIORITY, so mixing is less likely to fall
                // behind the line.
                t.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 2));
                this.thread = t;
                t.start();
                return true;
            }
        }

        void setMusic(Mp3Stream s, float volume) {
            synchronized (lock) {
                this.music = s;
                this.musicVolume = volume;
                // Both volumes are set equal so a new track starts at its volume without a ramp.
                this.appliedVolume = volume;
            }
        }

        void setMusicVolume(float volume) {
            synchronized (lock) { this.musicVolume = volume; }
        }

        boolean musicPlaying() {
            synchronized (lock) { return music != null && !music.ended; }
        }

        void setPaused(boolean p) {
            synchronized (lock) {
                this.paused = p;
                // Queued effects are discarded on pause so they do not play on resume.
                if (p) mixer.clear();
            }
        }

        void close() {
            closed = true;
            Thread t;
            synchronized (lock) { t = thread; }
            // Let the writer thread finish (up to a second) before the line
            // it writes to is closed.
            if (t != null) {
                // An interrupt ends the wait early, and the interrupt status is restored for the
                // caller.
                try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            synchronized (lock) {
                if (line != null) {
                    line.stop();
                    line.close();
                    line = null;
                }
            }
        }

        public void run() {
            // acc holds CHUNK interleaved stereo frames as ints, so music plus effects may exceed
            // 16 bits before conversion; out is 4 bytes per frame, 2048 bytes for 512 frames.
            int[] acc = new int[CHUNK * 2];
            byte[] out = new byte[CHUNK * 4];
            SourceDataLine l;
            synchronized (lock) { l = line; }
            try {
                while (!closed) {
                    Arrays.fill(acc, 0);
                    Mp3Stream m; float g0, g1; boolean p;
                    synchronized (lock) {
                        // The ramp runs from the last applied volume to the current one, and that
                        // target starts the next chunk, so a volume change spreads over one chunk,
                        // about 11.6 ms.
                        m = music; g0 = appliedVolume; g1 = musicVolume;
                        appliedVolume = g1; p = paused;
                    }
                    // While paused, silence is still written, so the loop stays paced by the line.
                    if (!p) {
                        if (m != null && !m.ended) m.mix(acc, CHUNK, g0, g1);
                        // sound effects are summed onto the music
                        mixer.mix(acc, CHUNK);
                    }
                    SoundMixer.toPcm16le(acc, CHUNK * 2, out);
                    // The only write; it blocks until the line has room,
                    // which paces the loop.
                    l.write(out, 0, out.length);
                    chunks++;
                }
            } catch (Throwable e) {
                System.out.println("[audio] sound output stopped: " + e);
            }
        }
    }

    // ----------------------------------------------------------------- MP3 ---

    /**
     * A resampling MP3 decoder producing 44.1 kHz stereo for the mixer. The
     * track's own rate may differ: the read position walks through the source
     * by a fixed 16.16 fractional step with linear interpolation.
     */
    static final class Mp3Stream {

        private final byte[] data;
        private final boolean loop;
        private Bitstream bitstream;
        private Decoder decoder;
        /** Decoded source frames, interleaved stereo. */
        private short[] buf = new short[8192];
        private int bufFrames;
        /** Fractional source frame consumed so far, 16.16. */
        private long pos;
        private long step = -1; // -1 until the source rate is known
        private int rate;
        volatile boolean ended;
        /** MP3 frames decoded so far, across loops. */
        volatile long framesDecoded;
        private int errors;

        private Mp3Stream(byte[] data, boolean loop) {
            this.data = data;
            this.loop = loop;
        }

        static Mp3Stream open(byte[] data, boolean loop) {
            Mp3Stream s = new Mp3Stream(data, loop);
            s.restart();
            if (!s.decodeMore() || s.rate <= 0) {
                System.out.println("[audio] the theme is not a playable MP3");
                return null;
            }
            System.out.println("[audio] MP3 " + s.rate + " Hz, " + (loop ? "looping" : "once"));
            return s;
        }

        private void restart() {
            bitstream = new Bitstream(new ByteArrayInputStream(data));
            decoder = new Decoder();
        }

        /** Decodes one MP3 frame into the resampling buffer. False at the end or after too many errors. */
        private boolean decodeMore() {
            // Two attempts let a rewind at end of stream be followed by reading the first frame
            // again; an error does not use up an attempt.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    Header h = bitstream.readFrame();
                    if (h == null) {
                        // Rewind only when frames were decoded before, so a
                        // stream without any frames is not looped endlessly
                        if (loop && framesDecoded != 0) { restart(); continue; }
                        return false;
                    }
                    SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                    bitstream.closeFrame();
                    int ch = sb.getChannelCount();
                    // n is frames: the buffer holds interleaved samples of ch channels.
                    int n = sb.getBufferLength() / ch;
                    if (rate == 0) {
                        rate = sb.getSampleFrequency();
                        // The 16.16 step is source frames per output frame: 22050 Hz gives (22050
                        // << 16) / 44100 = 32768, half a frame; 48000 Hz gives 71331, about 1.088.
                        step = ((long) rate << 16) / RATE;
                    }
                    if ((bufFrames + n) * 2 > buf.length) {
                        // The buffer at least doubles, so repeated appends copy little overall.
                        short[] b = new short[Math.max(buf.length * 2, (bufFrames + n) * 2)];
                        System.arraycopy(buf, 0, b, 0, bufFrames * 2);
                        buf = b;
                    }
                    short[] src = sb.getBuffer();
                    int o = bufFrames * 2;
                    for (int i = 0; i < n; i++) {
                        short left = src[i * ch];
                        buf[o++] = left;
                        // Mono is duplicated into both channels, so buf is always interleaved
                        // stereo.
                        buf[o++] = ch > 1 ? src[i * ch + 1] : left;
                    }
                    bufFrames += n;
                    framesDecoded++;
                    return true;
                } catch (Exception e) {
                    // The error count spans the stream's whole life, not one call; past 50,
                    // decoding stops.
                    if (++errors > 50) return false;
                    attempt--;
                    try {
                        bitstream.closeFrame();
                    } catch (Exception ignored) {
                        // resynchronise on the next frame
                    }
                }
            }
            return false;
        }

        /**
         * Resamples {@code frames} output frames and adds them to {@code acc},
         * ramping the gain linearly from {@code g0} to {@code g1} across the
         * chunk. Sets {@link #ended} when no more frames can be decoded.
         */
        void mix(int[] acc, int frames, float g0, float g1) {
            int used = (int) (pos >> 16);
            // Once more than 4096 source frames are consumed, the unread tail moves to the front
            // and pos moves back by the same whole frames, keeping its fraction.
            if (used > 4096) { // keep the sliding buffer small
                int keep = bufFrames - used;
                System.arraycopy(buf, used * 2, buf, 0, keep * 2);
                bufFrames = keep;
                pos -= ((long) used) << 16;
            }
            for (int i = 0; i < frames; i++) {
                int idx = (int) (pos >> 16);
                // Interpolation also reads frame idx + 1, so that frame must be decoded before
                // mixing.
                while (idx + 1 >= bufFrames) {
                    if (!decodeMore()) { ended = true; return; }
                }
                int frac = (int) (pos & 0xFFFF);
                // Gain ramps linearly per output frame from g0 toward g1.
                float g = g0 + (g1 - g0) * i / frames;
                int gain = (int) (g * 256f); // 8.8 fixed-point gain keeps the inner loop integer-only
                int a = idx * 2;
                // Linear interpolation with a 16-bit fraction: frac 32768 lands halfway between
                // the two samples.
                int l = buf[a] + (((buf[a + 2] - buf[a]) * frac) >> 16);
                int r = buf[a + 1] + (((buf[a + 3] - buf[a + 1]) * frac) >> 16);
                // Gain 256 is unity: 0.5 becomes 128, which halves each sample.
                acc[i * 2] += (l * gain) >> 8;
                acc[i * 2 + 1] += (r * gain) >> 8;
                pos += step;
            }
        }
    }
}
