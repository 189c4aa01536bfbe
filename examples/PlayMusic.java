import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import ada.music.MusicPlayer;
import ada.music.MusicPlayerEvent;

/**
 * Plays the MIDI, WAV and MP3 files named on the command line, one after another, with
 * ada.music.MusicPlayer, and prints each event it receives. README.md, "ada.music", runs it.
 */
public class PlayMusic {
    public static void main(String[] args) throws Exception {
        LinkedBlockingQueue<MusicPlayerEvent> events = new LinkedBlockingQueue<>();
        MusicPlayer player = new MusicPlayer();
        player.addMusicPlayerListener(e -> { System.out.println(e); events.add(e); });
        for (String name : args) {
            player.setFile(new File(name));
            player.play();
            // PLAYING and LOOPING go on; the other events end the file.
            for (int a; (a = events.take().getAction()) == MusicPlayer.PLAYING || a == MusicPlayer.LOOPING; ) {}
        }
        // The MIDI sequencer's thread would keep the program running.
        System.exit(0);
    }
}
