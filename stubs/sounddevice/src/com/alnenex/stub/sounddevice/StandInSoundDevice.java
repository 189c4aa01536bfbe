/*
 * A plain stand-in for a sound card, for machines without one. It is a javax.sound.sampled mixer
 * provider whose SourceDataLine and Clip take 16-bit PCM at the pace of real time, as a real line
 * does, and mix it by wall-clock position into one 44100 Hz 16-bit stereo WAV file named by the
 * system property alnenex.sounddevice.wav. With that property unset it offers no mixer, so there
 * is no sound device. README.md, "Stand-in sound device", tells how to use it.
 */
package com.alnenex.stub.sounddevice;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInSoundDevice extends MixerProvider {

    static final String PROPERTY = "alnenex.sounddevice.wav";
    static final int RATE = 44100;

    static final Mixer.Info INFO = new Mixer.Info("AlneNex stand-in sound device", "AlneNex",
            "mixes what it plays into the WAV file named by " + PROPERTY, "1.0") {};
    static final Device DEVICE = new Device();

    // AudioSystem loads its providers anew on every call, so the property is read each time.
    public Mixer.Info[] getMixerInfo() {
        return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (System.getProperty(PROPERTY) != null && (info == null || info == INFO)) return DEVICE;
        throw new IllegalArgumentException("no such mixer: " + info);
    }

    /** The mixer: it makes the lines; it has no controls or state of its own. */
    static final class Device implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { new Line.Info(SourceDataLine.class), new Line.Info(Clip.class) };
        }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] { new Line.Info(info.getLineClass()) } : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class || info.getLineClass() == Clip.class;
        }
        public Line getLine(Line.Info info) {
            if (info.getLineClass() == SourceDataLine.class) return new OutLine();
            if (info.getLineClass() == Clip.class) return new ClipLine();
            throw new IllegalArgumentException("not a line of the stand-in: " + info);
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no sync"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /**
     * What a source line and a clip share: a line takes 16-bit signed PCM, mono or stereo, at any
     * rate, mixes it into the track where it will be heard, and blocks while more than its buffer
     * is waiting to be heard.
     */
    static class PacedLine implements DataLine {
        private final Class<?> type;
        AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
        private int bufferBytes;
        private Track track;
        volatile boolean open, started;
        /** Where the next frame goes, in track frames: ahead of now by what is queued. */
        private double at;
        /** Frames taken since the line opened, less those flushed. */
        private long taken;

        PacedLine(Class<?> type) { this.type = type; }

        void openAs(AudioFormat f, int bufferBytes) throws LineUnavailableException {
            if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || f.getSampleSizeInBits() != 16
                    || f.getChannels() < 1 || f.getChannels() > 2 || !(f.getSampleRate() > 0))
                throw new IllegalArgumentException("the stand-in plays 16-bit signed PCM, mono or stereo, not " + f);
            String path = System.getProperty(PROPERTY);
            if (path == null) throw new LineUnavailableException("no sound device: " + PROPERTY + " is not set");
            track = Track.named(path);
            format = f;
            // By default half a second, as most real lines have.
            this.bufferBytes = bufferBytes > 0 ? bufferBytes : (int) f.getSampleRate() / 2 * frameBytes();
            synchronized (this) { at = 0; taken = 0; }
            open = true;
        }

        int frameBytes() { return format.getChannels() * 2; }

        /** Track frames per frame of this line. */
        double step() { return RATE / format.getSampleRate(); }

        /** Mixes whole frames of b into the track, then waits until no more than a buffer is queued. */
        int take(byte[] b, int off, int len) {
            if (!open) return 0;
            int fb = frameBytes(), n = len / fb;
            boolean big = format.isBigEndian(), mono = format.getChannels() == 1;
            double step = step(), until;
            synchronized (this) {
                double now = track.now();
                if (at < now) at = now; // nothing queued: these frames are heard from now on
                long first = (long) Math.ceil(at), end = (long) Math.ceil(at + n * step);
                int[] lr = new int[(int) (end - first) * 2];
                for (long o = first; o < end; o++) {
                    int p = off + (int) ((o - at) / step) * fb;
                    int l = sample(b, p, big), r = mono ? l : sample(b, p + 2, big);
                    lr[(int) (o - first) * 2] = l;
                    lr[(int) (o - first) * 2 + 1] = r;
                }
                track.mix(first, lr);
                at += n * step;
                taken += n;
                until = at - bufferBytes / fb * step;
            }
            waitFor(until);
            return n * fb;
        }

        static int sample(byte[] b, int p, boolean big) {
            return big ? (short) (b[p] << 8 | b[p + 1] & 0xFF) : (short) (b[p + 1] << 8 | b[p] & 0xFF);
        }

        /** Sleeps until the track's clock reaches a frame, or the line closes. */
        void waitFor(double frame) {
            double left;
            while (open && (left = frame - track.now()) > 0) {
                try {
                    Thread.sleep(Math.max(1, (long) (left * 1000 / RATE)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /** Frames of this line taken but not yet heard. */
        synchronized double queued() { return track == null ? 0 : Math.max(0, (at - track.now()) / step()); }

        public void drain() {
            double end;
            synchronized (this) { end = at; }
            waitFor(end);
        }
        // What was taken is already in the file; a flush only makes the line's clock forget it.
        public synchronized void flush() {
            taken -= (long) queued();
            if (track != null) at = Math.min(at, track.now());
        }
        public void start() { started = true; }
        public void stop() { started = false; }
        public boolean isRunning() { return started && queued() > 0; }
        public boolean isActive() { return started; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferBytes; }
        public synchronized int available() { return Math.max(0, bufferBytes - (int) queued() * frameBytes()); }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { return taken - (long) queued(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(type, format); }
        public void open() throws LineUnavailableException { openAs(format, 0); }
        public void close() { open = false; started = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    static final class OutLine extends PacedLine implements SourceDataLine {
        OutLine() { super(SourceDataLine.class); }
        public void open(AudioFormat f, int bufferSize) throws LineUnavailableException { openAs(f, bufferSize); }
        public void open(AudioFormat f) throws LineUnavailableException { openAs(f, 0); }
        public int write(byte[] b, int off, int len) { return take(b, off, len); }
    }

    /** A clip: once started, a thread of its own feeds its frames to the line in twentieths of a second. */
    static final class ClipLine extends PacedLine implements Clip {
        private byte[] data = new byte[0];
        private volatile int next;

        ClipLine() { super(Clip.class); }

        public void open(AudioFormat f, byte[] d, int off, int len) throws LineUnavailableException {
            openAs(f, (int) f.getSampleRate() / 10 * f.getChannels() * 2);
            data = Arrays.copyOfRange(d, off, off + len);
            next = 0;
        }
        public void open(AudioInputStream s) throws LineUnavailableException, IOException {
            byte[] d = s.readAllBytes();
            open(s.getFormat(), d, 0, d.length);
        }
        public synchronized void start() {
            if (started || !open) return;
            started = true;
            Thread t = new Thread(() -> {
                int fb = frameBytes(), chunk = (int) format.getSampleRate() / 20;
                while (started && next < getFrameLength()) {
                    int n = Math.min(chunk, getFrameLength() - next);
                    take(data, next * fb, n * fb);
                    next += n;
                }
                drain();
                started = false; // a clip stops by itself at its end
            }, "stand-in clip");
            t.setDaemon(true);
            t.start();
        }
        public int getFrameLength() { return data.length / frameBytes(); }
        public long getMicrosecondLength() { return (long) (getFrameLength() * 1e6 / format.getSampleRate()); }
        public void setFramePosition(int frames) { next = frames; }
        public void setMicrosecondPosition(long us) { next = (int) (us * format.getSampleRate() / 1e6); }
        public void setLoopPoints(int start, int end) { throw new UnsupportedOperationException("the stand-in clip does not loop"); }
        public void loop(int count) { throw new UnsupportedOperationException("the stand-in clip does not loop"); }
    }

    /** The WAV file: 44100 Hz 16-bit stereo, its frame 0 at the moment the file was started. */
    static final class Track {
        private static Track current;

        final String path;
        private final RandomAccessFile file;
        private final long t0 = System.nanoTime();
        private long frames;

        /** The track of a path; a new path starts a new file. Lines already open keep theirs. */
        static synchronized Track named(String path) throws LineUnavailableException {
            if (current == null || !current.path.equals(path)) {
                try {
                    current = new Track(path);
                } catch (IOException e) {
                    throw (LineUnavailableException) new LineUnavailableException("cannot write " + path).initCause(e);
                }
            }
            return current;
        }

        private Track(String path) throws IOException {
            this.path = path;
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            writeHeader();
        }

        double now() { return (System.nanoTime() - t0) * (RATE / 1e9); }

        /** Adds interleaved stereo samples to the track from a frame on, clipping at 16 bits. */
        synchronized void mix(long from, int[] lr) {
            try {
                byte[] b = new byte[lr.length * 2];
                file.seek(44 + from * 4);
                for (int got = 0, r; got < b.length && (r = file.read(b, got, b.length - got)) > 0; got += r) {}
                ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < lr.length; i++) {
                    int s = buf.getShort(i * 2) + lr[i];
                    buf.putShort(i * 2, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s)));
                }
                file.seek(44 + from * 4);
                file.write(b);
                if (from + lr.length / 2 > frames) {
                    frames = from + lr.length / 2;
                    writeHeader();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void writeHeader() throws IOException {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            int data = (int) (frames * 4);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4)
                    .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(data);
            file.seek(0);
            file.write(h.array());
        }
    }
}
