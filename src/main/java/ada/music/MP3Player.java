/*
 * Plays one MP3 file on its own low-priority thread, which the constructor starts, by handing a
 * file stream to JavaLayer's AdvancedPlayer. Failures are sent back to the owning MusicPlayer as
 * events. The playback callbacks set playing and started, and done is set when play() returns or
 * close() runs. MusicPlayer polls started and done while it waits for start-up, and polls
 * isRunning to see that the song has ended.
 */
package ada.music;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * MP3Player
 * A class that handles MP3 playback via <a href="http://www.javazoom.net/javalayer/javalayer.html">JavaLayer</a>.
 * Normally a <code>MusicPlayer</code> object is used to player an mp3.
 */
final class MP3Player extends javazoom.jl.player.advanced.PlaybackListener implements Runnable, MusicPlayerConstants
{

    private File file;
    private MusicPlayer controller = null;
    private AdvancedPlayer mp3Player;
    private InputStream in;
    public volatile boolean playing;
    /** Set once playback has started, and when the decoding thread has ended, played or not. */
    volatile boolean started, done;

    public MP3Player( File musicFile, MusicPlayer mc )
    {

        // Both fields are assigned before the thread starts, because run reads them on that
        // thread.
        file = musicFile;
        controller = mc;

        Thread thread = new Thread( this );
        thread.setName( "MP3Player Thread" );
        thread.setPriority( Thread.MIN_PRIORITY );
        thread.start();
    }

    public void run()
    {
        try
        {
            in = getInputStream( file );
            mp3Player = new AdvancedPlayer( in );
            mp3Player.setPlayBackListener( this );
            // Blocks this thread until the stream ends or close() stops the player.
            mp3Player.play();
            done = true;
        }
        catch( BitstreamException e )
        {
            // Caught before JavaLayerException because it is a subclass of it.
            controller.fireMusicPlayerEvent( new MusicPlayerEvent( controller, controller.musicFile,
                                                                   controller.musicFileFormat, MusicPlayerConstants.INVALID_FILE_ERROR ) );
            // Setting done here ends MusicPlayer's start-up wait with started still false, so no
            // PLAYING event follows the error.
            close();
        }
        catch( JavaLayerException e )
        {
            controller.fireMusicPlayerEvent( new MusicPlayerEvent( controller, controller.musicFile,
                                                                   controller.musicFileFormat, MusicPlayerConstants.PLAYBACK_ERROR ) );
            close();
        }
        catch( Throwable e )
        {
            controller.fireMusicPlayerEvent( new MusicPlayerEvent( controller, controller.musicFile,
                                                                   controller.musicFileFormat, MusicPlayerConstants.PLAYBACK_ERROR ) );
            close();
        }
    }

    public void playbackStarted( javazoom.jl.player.advanced.PlaybackEvent e )
    {
        // MusicPlayer's start-up wait loop spins until started turns true.
        playing = true;
        started = true;
    }

    public void playbackFinished( javazoom.jl.player.advanced.PlaybackEvent e )
    {
        // The monitor thread sees this through isRunning and reports the end of the song.
        playing = false;
    }

    public boolean isRunning()
    {
        return playing;
    }

    public void close()
    {
        if( mp3Player != null )
            mp3Player.close();
        // A player that could not be made leaves the file to close here.
        else if( in != null )
            try
            {
                in.close();
            }
            catch( java.io.IOException e ){}
        playing = false;
        done = true;
        // Clearing the player means a second close() does nothing to it.
        mp3Player = null;
    }

    private InputStream getInputStream( File mp3File )
    {
        try
        {
            return new FileInputStream( mp3File );
        }
        catch( Exception e )
        {
            return null;
        }
    }
}
