package ada.music;

/**
 * These constants are used by ada.music.MusicPlayer.
 * A seperate class is used to store them so that there is a legal way to share variables between MusicPlayer and MusicPlayerEvent.
 */
public interface MusicPlayerConstants
{
    /** The music player is not currently playing a file. */
    public static final int NO_FILE = 0;

    /** MusicPlayer is currently playing a MIDI file. */
    public static final int MIDI_FILE = 1;

    /** MusicPlayer is currently playing an MP3 file. */
    public static final int MP3_FILE = 2;

    /** MusicPlayer is currently playing a WAV file. */
    public static final int WAV_FILE = 3;

    /** MusicPlayerListener was informed that playing has started. */
    public static final int PLAYING = 4;

    /** A file was manually stopped. */
    public static final int STOPPED = 5;

    /** MusicPlayerListener was informed that looping has started. */
    public static final int LOOPING = 6;

    /** The file finished playing. */
    public static final int FINISHED = 7;

    /** MusicPlayer cannot access the audio system because there no audio hardware available on the host machine */
    public static final int NO_AUDIO_ERROR = 8;

    /** The file to play could not be found. */
    public static final int FILE_NOT_FOUND_ERROR = 9;

    /** The file to be played, formatted inproperly. */
    public static final int INVALID_FILE_ERROR = 10;

    /** MusicPlayer encountered an error related to playing an audio file. */
    public static final int PLAYBACK_ERROR = 11;
}
