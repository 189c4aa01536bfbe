package ada.music;

import java.io.File;

/**
 * MusicPlayerEvent
 * An event class that <code>ada.music.MusicPlayer</code> uses to inform <code>ada.music.MusicPlayerListener</code> objects about playback events.
 */
public class MusicPlayerEvent extends java.util.EventObject implements MusicPlayerConstants
{
    private File    file;
    private int      fileType;
    private int      action;

    /**
     * @param source The object that caused the MusicPlayerEvent (usually: <code>this</code>)
     * @param musicFile The file that caused the event
     * @param fileType The type of file (one of: <b>NO_FILE</b>, <b>MIDI_FILE</b>, <b>MP3_FILE</b> or <b>WAV_FILE</b>)
     * @param action The type of action taken (one of: <b>PLAYING</b>, <b>STOPPED</b>, <b>LOOPING</b>, <b>FINISHED</b> or one of the error values)
     */
    public MusicPlayerEvent(
        Object source, File musicFile, int fileType, int action )
    {
        super( source );

        // Both checks rely on contiguous constants: file types 0 to 3 (NO_FILE to WAV_FILE) and
        // actions 4 to 11 (PLAYING to PLAYBACK_ERROR). A value outside either range throws
        // IllegalArgumentException.
        if( fileType < NO_FILE || fileType > WAV_FILE )
        {
            throw new IllegalArgumentException( "fileType can only be one of: MusicPlayerEvent.NO_FILE, MusicPlayerEvent.MIDI_FILE, MusicPlayerEvent.WAV_FILE or MusicPlayerEvent.MP3_FILE" );
        }

        this.fileType = fileType;
        this.file     = musicFile;

        if( action < PLAYING || action > PLAYBACK_ERROR )
           throw new IllegalArgumentException( "action can only be one of: MusicPlayerEvent.PLAYING, MusicPlayerEvent.STOPPED, MusicPlayerEvent.FINISHED or or one of the error values" );

        this.action   = action;
    }

    /** Return a String representation of this MusicPlayerEvent.
     * @return     a String representation of this MusicPlayerEvent.
     */
    public String paramString()
    {
        // source is the field inherited from EventObject, holding the object passed to the
        // constructor.
        String params = this.getClass().getName() + "[source=" + source + "]";

        if( file != null )
            params += "[filename=" + file.getAbsolutePath() + "]";
        else
            params += "[filename=<none>]";

        // The validated ranges guarantee that exactly one branch matches for each field below.
        if( fileType == NO_FILE )
            params += "[filetype=NO_FILE]";
        else if( fileType == MIDI_FILE )
            params += "[filetype=MIDI_FILE]";
        else if( fileType == MP3_FILE )
            params += "[filetype=MP3_FILE]";
        else if( fileType == WAV_FILE )
            params += "[filetype=WAV_FILE]";

        if( action == PLAYING )
            params += "[action=PLAYING]";
        else if( action == STOPPED )
            params += "[action=STOPPED]";
        else if( action == LOOPING )
            params += "[action=LOOPING]";
        else if( action == FINISHED )
            params += "[action=FINISHED]";
        else if( action == NO_AUDIO_ERROR )
            params += "[action=NO_AUDIO_ERROR]";
        else if( action == FILE_NOT_FOUND_ERROR )
            params += "[action=FILE_NOT_FOUND_ERROR]";
        else if( action == INVALID_FILE_ERROR )
            params += "[action=INVALID_FILE_ERROR]";
        else if( action == PLAYBACK_ERROR )
            params += "[action=PLAYBACK_ERROR]";

        return params;
    }

    /**
     * Returns the target file of the action taken.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Returns the type of file of the action taken.
     */
    public int getFiletype()
    {
        // This is always one of NO_FILE, MIDI_FILE, MP3_FILE or WAV_FILE, because the constructor
        // enforces it.
        return fileType;
    }

    /**
     * Returns the type of action taken. action can be one of:
     * <ul>
     *  <li>MusicPlayerEvent.PLAYING</li>
     *  <li>MusicPlayerEvent.STOPPED</li>
     *  <li>MusicPlayerEvent.LOOPING</li>
     *  <li>MusicPlayerEvent.FINISHED</li>
     *  <li>MusicPlayerEvent.NO_AUDIO_ERROR</li>
     *  <li>MusicPlayerEvent.FILE_NOT_FOUND_ERROR</li>
     *  <li>MusicPlayerEvent.INVALID_FILE_ERROR</li>
     *  <li>MusicPlayerEvent.PLAYBACK_ERROR</li>
     * </ul>
     */
    public int getAction()
    {
        return action;
    }

    public String toString()
    {
        // Delegates so that printing an event shows the full parameter string.
        return paramString();
    }
}
