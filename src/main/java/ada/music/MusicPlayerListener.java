package ada.music;

/**
 * MusicPlayerListener
 * A simple listener interface for <code>ada.music.MusicPlayer</code> events.
 */

public interface MusicPlayerListener extends java.util.EventListener
{
    /**
     * Called on the thread that fired the event, possibly a playback thread.
     */
    public void musicPlayerEvent( MusicPlayerEvent event );
}
