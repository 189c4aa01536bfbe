/*
 * Checks that music and effects levels reach GameAudio whether they come from a settings-tab click
 * or a packet. setUp turns music and sound on at volume 60, swaps in a Recorder, writes a cache
 * whose file 1 is the gzipped SONG, logs in, and makes tab 11 show interface 904 with two level
 * buttons for setting 168, worth 0 and 2. Tests call GameAudio.runQueued with a growing time in
 * milliseconds to carry out the audio work the client queued.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings tab's music and effects volume settings, set by a click or a packet, into a recording
 * player.
 */
class ClientVolumeTest
{
	@TempDir
	File dir;
	GameAudioTest.Recorder player = new GameAudioTest.Recorder();
	ClientLoginTest.Peer peer;
	client game;

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(new ClientLoginTest.TestSurface());
		ClientConfig.musicEnabled = ClientConfig.soundEnabled = true;
		ClientConfig.musicVolume = 60;
		GameAudio.resetForTest(player);
		GameAudio.useCacheDir(dir);
		GameAudioTest.cache(dir, new byte[][] { null, GameAudioTest.gzip(GameAudioTest.SONG) });
		peer = new ClientLoginTest.Peer();
		peer.answer(2, bytes(2, 0, 1));
		game.login("alice", "pw");
		RSInterface tab = RSInterface.interfaceCache[904] = new RSInterface();
		tab.width = 190;
		tab.height = 261;
		tab.children = new int[] { 910, 912 };
		tab.childX = new int[] { 10, 50 };
		tab.childY = new int[] { 118, 118 };
		button(910, 168, 0);
		button(912, 168, 2);
		game.tabInterfaceIDs[11] = 904;
		game.tabID = 11;
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Static audio and config state are put back so later tests start from the defaults.
		GameAudio.useCacheDir(null);
		ClientConfig.musicVolume = 100;
		peer.close();
	}

	static void button(int id, int setting, int value)
	{
		RSInterface b = RSInterface.interfaceCache[id] = new RSInterface();
		b.id = id;
		b.type = 3;
		b.atActionType = 5;
		b.width = 30;
		b.height = 22;
		b.valueIndexArray = new int[][] { { 5, setting, 0 } };
		b.valueCompareType = new int[] { 1 };
		b.requiredValues = new int[] { value };
	}

	/**
	 * A left click at x, y in the tab, then a tick.
	 */
	void click(int x, int y)
	{
		// Tab-area coordinates are offset by the origin 553, 205.
		ClientGameTest.click(game, 553 + x, 205 + y, false);
	}

	@Test
	void musicOffInTheTabStopsTheSongAndALevelBringsItBack() throws Exception
	{
		assertEquals(2, game.variousSettings[168]); // 60 % at the nearest button
		assertEquals(4, game.variousSettings[169]);
		// Packet 74 starts the cached song, and the recorder reports it playing once the queue
		// runs.
		game.parsePacket(74, new Stream(bytes(0, 1)));
		game.tick();
		GameAudio.runQueued(0);
		assertTrue(player.playing);

		// 15, 125 falls on button 910 at 10, 118 sized 30 by 22, setting 168 to 0 and stopping the
		// music; 55, 125 hits 912, and level 2 brings the song back at a music master of 0.5.
		click(15, 125);
		assertEquals(0, game.variousSettings[168]);
		GameAudio.runQueued(20);
		assertFalse(player.playing);

		click(55, 125);
		game.tick();
		GameAudio.runQueued(40);
		assertTrue(player.playing);
		assertEquals("start 1", player.log.get(player.log.size() - 1));
		assertEquals(0.5F, GameAudio.masterMusic());
	}

	@Test
	void aNewLoginAfterMusicOffPlaysTheSongAtTheRowsLevel() throws Exception
	{
		// Music is switched off at master 0 before logging out; after the new login the same song
		// is played at level 2's master of 0.5.
		click(15, 125);
		GameAudio.runQueued(0);
		assertEquals(0F, GameAudio.masterMusic());
		game.logout("", "");
		peer.answer(2, bytes(2, 0, 1));
		game.login("alice", "pw");
		game.parsePacket(74, new Stream(bytes(0, 1)));
		game.tick();
		GameAudio.runQueued(20);
		assertTrue(player.playing);
		assertEquals(0.5F, GameAudio.masterMusic());
	}

	@Test
	void anEffectsLevelFromTheServerReachesTheEffectsVolume() throws Exception
	{
		Sounds.unpack(new Stream(SoundsTest.SOUNDS));
		game.parsePacket(36, new Stream(bytes(0, 169, 0, 0, 0, 2)));
		game.parsePacket(174, new Stream(bytes(0, 0, 0, 0, 0)));
		for (int i = 0; i < 10; i++)
			game.tick();
		GameAudio.runQueued(0);
		// level 2 of 4 under the effects mix of 0.5
		assertTrue(player.log.contains("sound 2205 22050 0.25"), player.log.toString());
	}
}
