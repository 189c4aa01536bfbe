package ada.music;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;

/**
 * MusicPlayer supports MIDI, WAV and MP3 playback.
 * It handles each separately, and in its own thread, so mixing file types is ok.
 * MusicPlayer can also play the same song multiple times.
 * <p>
 * <b>MP3 Playback note:</b> a few different thread types are necessary to play MP3 files. One thread runs the MP3 player, and you probably
 * want to play the file in a separate thread, so that it doesn't disturb any other processing occuring in main thread your app.
 */
public class MusicPlayer implements MusicPlayerConstants
{

    /**
     * This is never reassigned here, so it stays NO_FILE. The monitor's last branch therefore ends
     * the thread whenever musicFileFormat matches none of the three formats.
     */
    private int currentPlayer = NO_FILE;

    private boolean loop = false;

    File musicFile;
    int musicFileFormat;

    private long musicCheckFrequency = 500; //the frequency the monitor thread checks the state of the current player

    private MusicPlayerEvent lastMusicPlayerEvent;

    private MusicPlayerListener[] mpListeners = new MusicPlayerListener[0];

    private Sequencer midiSequencer;
    private Clip wav;
    private MP3Player mp3;
    private MonitorThread musicThread;

    private void midiPlayer( File musicFile, boolean looping )
    {
        // Releases the previous player without an event (method 1), so switching songs reports no
        // STOPPED. A player that has finished is released too.
        stop( 1 );

        try
        {
            midiSequencer = MidiSystem.getSequencer();
            midiSequencer.setSequence( MidiSystem.getSequence( musicFile ) );
            midiSequencer.open();
            midiSequencer.start();
            // Blocks the calling thread, polling until the sequencer reports it is running, or has
            // already reached the end. PLAYING or LOOPING therefore fires only after sound has started.
            while( midiSequencer.isRunning() == false && midiSequencer.getTickPosition() < midiSequencer.getTickLength() )
                try
                {
                    Thread.sleep( musicCheckFrequency );
                }
                catch( InterruptedException e ){}

            if( looping )
            {
                fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, LOOPING ) );
            }
            else
            {
                fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, PLAYING ) );
            }

            // The monitor starts last, replacing any earlier one, and calls musicFinished once
            // this sequencer stops.
            initializeThread();
        }
        catch( javax.sound.midi.MidiUnavailableException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, NO_AUDIO_ERROR ) );
            stop();
        }
        catch( javax.sound.midi.InvalidMidiDataException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, INVALID_FILE_ERROR ) );
            stop();
        }
        catch( IOException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, PLAYBACK_ERROR ) );
            stop();
        }
    }

    private void wavPlayer( File musicFile, boolean looping )
    {
        stop( 1 );

        try
        {
            // getClip throws IllegalArgumentException when no usable clip exists, so that case
            // maps to NO_AUDIO_ERROR below.
            wav = AudioSystem.getClip();
            // The clip reads the whole stream as it opens, so the file is closed at once.
            try( AudioInputStream in = AudioSystem.getAudioInputStream( musicFile ) )
            {
                wav.open( in );
            }
            wav.start();
            // A clip shorter than a poll may already be at its end.
            while( wav.isRunning() == false && wav.getFramePosition() < wav.getFrameLength() )
                try
                {
                    Thread.sleep( musicCheckFrequency );
                }
                catch( InterruptedException e ){}

            if( looping )
            {
                fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, LOOPING ) );
            }
            else
            {
                fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, PLAYING ) );
            }

            initializeThread();
        }
        catch( IllegalArgumentException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, NO_AUDIO_ERROR ) );
            stop();
        }
        catch( LineUnavailableException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, NO_AUDIO_ERROR ) );
            stop();
        }
        catch( javax.sound.sampled.UnsupportedAudioFileException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, INVALID_FILE_ERROR ) );
            stop();
        }
        catch( IOException e )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, PLAYBACK_ERROR ) );
            stop();
        }
    }

    private void mp3Player( File musicFile, boolean looping )
    {
        stop( 1 );

        try
        {
            // MP3Player starts its own decoding thread. A missing JavaLayer library surfaces here
            // as NoClassDefFoundError and is rethrown with a clearer message.
            mp3 = new MP3Player( musicFile, this );
        }
        catch( NoClassDefFoundError e )
        {
            throw new NoClassDefFoundError( "The javazoom packages must be in the classpath!" );
        }

        // Waits for the MP3 thread's playbackStarted callback, or for the thread to end without
        // playing (an error was reported).
        while( !mp3.started && !mp3.done )
            try
            {
                Thread.sleep( musicCheckFrequency );
            }
            catch( InterruptedException e ){}
        if( !mp3.started )
            return;

        if( looping )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, LOOPING ) );
        }
        else
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, PLAYING ) );
        }

        initializeThread();
    }

    public void setFile( File musicFile )
    {
        // Any current playback ends first, firing STOPPED if it was running. A null file clears
        // the file but keeps the previous format.
        stop();

        if( musicFile != null )
        {
            String musicFileName = musicFile.getName();

            // The extension match ignores case, so SONG.MP3 maps to MP3_FILE.
            if( musicFileName.toLowerCase().endsWith( ".mid" ) || musicFileName.toLowerCase().endsWith( ".midi" ) )
            {
                musicFileFormat = MIDI_FILE;
            }
            else if( musicFileName.toLowerCase().endsWith( ".wav" ) || musicFileName.toLowerCase().endsWith( ".wave" ) )
            {
                musicFileFormat = WAV_FILE;
            }
            else if( musicFileName.toLowerCase().endsWith( ".mp3" ) )
            {
                musicFileFormat = MP3_FILE;
            }
            else
            {
                throw new IllegalArgumentException( "File must have a compatible extention, or the format must be supplied." );
            }


            this.musicFile = musicFile;
        }
        else
        {
            this.musicFile = null;
        }
    }

    public void setFile( File musicFile, int musicFileFormat )
    {
        stop();

        if( musicFile != null )
        {
            // Relies on MIDI_FILE (1), MP3_FILE (2) and WAV_FILE (3) being contiguous, so this
            // accepts exactly those three.
            if( musicFileFormat < MIDI_FILE || musicFileFormat > WAV_FILE )
            {
                throw new IllegalArgumentException( "musicFileFormat can only be one of: MusicPlayer.MIDI_FILE, MusicPlayer.WAV_FILE or MusicPlayer.MP3_FILE" );
            }

            this.musicFileFormat = musicFileFormat;
            this.musicFile = musicFile;
        }
        else
        {
            this.musicFile = null;
        }
    }

    public File getFile()
    {
        return musicFile;
    }

    public void play()
    {
        play( false );
    }

    /**
     * Requires a file set by setFile. isFile() is false for a missing path or a directory, which
     * gives FILE_NOT_FOUND_ERROR. The loop flag is not read here; only musicFinished passes true.
     */
    private synchronized void play( boolean looping )
    {
        if( musicFile.isFile() )
        {
            switch( musicFileFormat )
            {
                case MIDI_FILE:
                    midiPlayer( musicFile, looping );
                    break;

                case MP3_FILE:
                    mp3Player( musicFile, looping );
                    break;

                case WAV_FILE:
                    wavPlayer( musicFile, looping );
                    break;
            }
        }
        else
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, FILE_NOT_FOUND_ERROR ) );
        }
    }

    public void stop()
    {
        stop( 0 );
    }

    public boolean isRunning()
    {
        // Counts as running only while a monitor exists and some player is active, so this returns
        // false once stop() clears musicThread.
        if( musicThread != null && ( ( midiSequencer != null && midiSequencer.isRunning() ) || ( mp3 != null && mp3.isRunning() ) || ( wav != null && wav.isRunning() ) ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public MusicPlayerEvent getLastMusicPlayerEvent()
    {
        return lastMusicPlayerEvent;
    }

    /**
     * @param method 0 means defaults, 1 means stopped without MusicPlayerEvent, and 2 means finished song
     */
    private synchronized void stop( int method )
    {
        // FINISHED is fired without releasing players, since the one that ended has already
        // stopped. Methods 0 and 1 release every open player; STOPPED fires only while
        // isRunning() is true, so stopping an idle player fires nothing.
        if( method == 2 )
        {
            fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, FINISHED ) );
        }
        else
        {
            if( method == 0 && isRunning() )
            {
                fireMusicPlayerEvent( new MusicPlayerEvent( this, musicFile, musicFileFormat, STOPPED ) );
            }

            if( musicThread != null )
            {
                // destruct only sets a flag, so the old monitor exits after its current sleep.
                musicThread.destruct();
            }
            if( midiSequencer != null && midiSequencer.isOpen() )
            {
                midiSequencer.stop();
                midiSequencer.close();
            }

            if( mp3 != null && mp3.isRunning() )
            {
                mp3.close();
            }

            if( wav != null && wav.isOpen() )
            {
                wav.stop();
                wav.close();
            }

            musicThread = null;
        }
    }

    //sets thread or restarts thread to checking the playback status
    private void initializeThread()
    {
        if( musicThread != null )
            musicThread.destruct();
        musicThread = new MonitorThread();
    }

    protected void fireMusicPlayerEvent( MusicPlayerEvent mpe )
    {
        // Stored before dispatch, so getLastMusicPlayerEvent already returns it inside callbacks.
        // Listeners run on the firing thread, which may be the monitor or the MP3 thread. An
        // exception from one listener skips the rest.
        lastMusicPlayerEvent = mpe;

        for( int i = 0; i < mpListeners.length; i++ )
            mpListeners[i].musicPlayerEvent( mpe );
    }

    public void setLoop( boolean loop )
    {
        this.loop = loop;
    }

    public boolean isLooping()
    {
        return loop;
    }

    public void addMusicPlayerListener( MusicPlayerListener mpl )
    {
        try
        {
            // A new array is built each time, so a dispatch loop iterating the old array is
            // unaffected. The same listener may be added twice.
            MusicPlayerListener[] newMpListeners = new MusicPlayerListener[mpListeners.length + 1];

            for( int i = 0; i < mpListeners.length; i++ )
                newMpListeners[i] = mpListeners[i];

            newMpListeners[newMpListeners.length - 1] = mpl;

            mpListeners = newMpListeners;
        }
        catch( NullPointerException npe )
        {
            mpListeners = new MusicPlayerListener[1];
            mpListeners[0] = mpl;
        }
    }

    public void removeMusicPlayerListener( MusicPlayerListener mpl )
    {
        try
        {
            // Removes every entry equal to mpl, then compacts the array to drop the gaps.
            for( int i = 0; i < mpListeners.length; i++ )
            {
                if( mpListeners[i].equals( mpl ) )
                    mpListeners[i] = null;
            }

            //remove null objects from listeners
            int j = 0;
            for( int i = 0; i < mpListeners.length; i++ )
            {
                if( mpListeners[i] != null )
                    j++;
            }
            MusicPlayerListener[] newMpListeners = new MusicPlayerListener[j];
            j = 0;
            for( int i = 0; i < mpListeners.length; i++ )
            {
                if( mpListeners[i] != null )
                {
                    newMpListeners[j] = mpListeners[i];
                    j++;
                }
            }
            mpListeners = newMpListeners;
        }
        catch( NullPointerException e ){}
    }

    /**
     * Set the time between checks to see if the music is done playing. Default is 500 milliseconds.
     */
    public void setMusicCheckingFrequency( long i )
    {
        // Read before every sleep, so a change applies from the next poll. Zero turns each wait
        // into a spin. A negative value makes Thread.sleep throw IllegalArgumentException.
        musicCheckFrequency = i;
    }

    public long getMusicCheckingFrequency()
    {
        return musicCheckFrequency;
    }

    public MusicPlayerListener[] getMusicPlayerListeners()
    {
        // Returns the array used for dispatch, not a copy.
        return mpListeners;
    }

    synchronized void musicFinished()
    {
        // Runs on the monitor thread. With loop set the file restarts and fires LOOPING; otherwise
        // FINISHED fires. A monitor that a stop or a new play has replaced while it checked does
        // nothing.
        if( musicThread != Thread.currentThread() )
            return;
        if( loop )
            play( true );
        else
            stop( 2 );
    }

    private class MonitorThread extends Thread
    {
        private volatile boolean endThread = false;
        private boolean running;

        public MonitorThread()
        {
            setPriority( MIN_PRIORITY );
            setName( "MusicPlayer Monitor Thread" );
            start();
        }

        public void run()
        {
            running = true;

            // A null or stopped player of the current format counts as finished. endThread is set
            // before musicFinished, so this monitor reports only once.
            while( endThread == false )
            {
                if( musicFileFormat == MIDI_FILE && endThread == false )
                {
                    if( midiSequencer == null || midiSequencer.isRunning() == false )
                    {
                        endThread = true;
                        musicFinished();
                    }
                }
                else if( musicFileFormat == WAV_FILE && endThread == false )
                {
                    if( wav == null || wav.isRunning() == false )
                    {
                        endThread = true;
                        musicFinished();
                    }
                }
                else if( musicFileFormat == MP3_FILE && endThread == false )
                {
                    if( mp3 == null || mp3.isRunning() == false )
                    {
                        endThread = true;
                        musicFinished();
                    }
                }
                else if( currentPlayer == NO_FILE )
                {
                    endThread = true;
                }

                try
                {
                    sleep( musicCheckFrequency );
                }
                catch( InterruptedException e ){}
            }

            running = false;
        }

        public void destruct()
        {
            endThread = true;
        }

    }

}
