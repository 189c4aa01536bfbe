package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.ImageDecoder;
import com.alnenex.client.platform.Platform;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Music and sound effects through the client's own title screen, game loop and packets, into a
 * recording player.
 */
class ClientAudioTest
{
	@TempDir
	File dir;
	GameAudioTest.Recorder player = new GameAudioTest.Recorder();
	client game;
	ClientLoginTest.Peer peer;

	@BeforeEach
	void setUp()
	{
		Platform.install(new Platform()
			{
				public File cacheDirectory()
				{
					return dir;
				}

				public ImageDecoder imageDecoder()
				{
					return bytes -> (DecodedImage)null;
				}
			});
		client.prepareForLaunch();
		ClientConfig.musicEnabled = ClientConfig.soundEnabled = true;
		GameAudio.resetForTest(player);
		game = new client();
		game.graphics = new ClientLoginTest.TestSurface();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		GameAudio.useCacheDir(null);
		if (peer != null)
			peer.close();
		ClientConfig.serverHost = ClientConfig.DEFAULT_HOST;
		ClientConfig.serverPort = ClientConfig.DEFAULT_PORT;
	}

	void logIn() throws Exception
	{
		peer = new ClientLoginTest.Peer();
		peer.answer(2, bytes(0, 0, 1));
		game.login("alice", "pw");
		assertTrue(game.loggedIn);
	}

	/**
	 * Runs the game loop until the condition holds; fails after a hundred ticks.
	 */
	void tickUntil(BooleanSupplier done) throws Exception
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue(i < 100, "not reached");
			Thread.sleep(10);
			game.tick();
		}
	}

	@Test
	void theThemeStartsOnTheTitleScreen() throws Exception
	{
		byte[] mp3 = { 1, 2, 3 };
		assertTrue(GameAudioTest.theme(dir, mp3).renameTo(new File(dir, "Music.dat")));
		game.loadTitleScreen();
		GameAudio.runQueued(0);
		assertEquals(List.of("stop", "start 2"), player.log);
		assertArrayEquals(mp3, player.music);
		assertTrue(player.loop);
	}

	@Test
	void songAndJinglePacketsPlayAsMidi() throws Exception
	{
		byte[] song = GameAudioTest.gzip(GameAudioTest.SONG), jingle = GameAudioTest.gzip(GameAudioTest.JINGLE);
		GameAudioTest.cache(dir, new byte[][] { null, song, jingle });
		logIn();
		peer.send(74, bytes(0, 1));
		tickUntil(() -> game.currentSong == 1);
		GameAudio.runQueued(0);
		assertEquals(List.of("stop", "start 1"), player.log);
		assertArrayEquals(GameAudioTest.SONG, player.music);
		assertTrue(player.loop);

		// A 40 ms jingle plays once at once; two ticks later the area song comes back.
		peer.send(121, bytes(0, 2, 0, 40));
		tickUntil(() -> game.nextSong == 2);
		GameAudio.runQueued(0);
		assertArrayEquals(GameAudioTest.JINGLE, player.music);
		assertFalse(player.loop);
		game.tick();
		GameAudio.runQueued(GameAudio.FADE_OUT_MS);
		assertArrayEquals(GameAudioTest.SONG, player.music);
		assertEquals(6, player.log.size());

		peer.send(74, bytes(0xff, 0xff));
		tickUntil(() -> game.currentSong == -1);
		assertEquals(GameAudio.Kind.NONE, GameAudio.requested());
	}

	@Test
	void soundPacketsPlayAsPcmAfterTheirDelay() throws Exception
	{
		// effect 0: 100 ms at 22050 Hz, with a delay of 7 of its own
		Sounds.unpack(new Stream(SoundsTest.SOUNDS));
		logIn();
		peer.send(174, bytes(0, 0, 0, 0, 2));
		tickUntil(() -> game.soundCount == 1);
		// 2 + 7: the tick that brought it counted one down, eight more reach 0, the next plays it
		for (int i = 0; i < 8; i++)
			game.tick();
		GameAudio.runQueued(0);
		assertFalse(player.log.contains("sound 2205 22050 0.5"));
		game.tick();
		assertEquals(0, game.soundCount);
		GameAudio.runQueued(20);
		assertTrue(player.log.contains("sound 2205 22050 0.5"));

		// The same effect again, as a server message that is not shown, is replayed.
		peer.send(253, bytes("0:0:0:playsound:"));
		tickUntil(() -> game.soundCount == 1);
		assertNull(game.chatMessages[0]);
		tickUntil(() -> game.soundCount == 0);
		GameAudio.runQueued(40);
		assertEquals(2, player.log.stream().filter(s -> s.startsWith("sound")).count());
	}
}
