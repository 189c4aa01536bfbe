/*
 * Runs a logged-in desktop client against a Peer, feeding packets through parsePacket and input
 * through mouse calls followed by a tick. It then checks client fields, the frames sent to the
 * peer, and pixels of the drawn areas. newGame, enter, click and holds are static so other test
 * classes can share them. Glyphs are solid blocks and rank icons are solid ICON squares, so drawn
 * text and icons can be found by colour.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.platform.GameSurface;
import com.alnenex.client.platform.Platform;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The game on the desktop, through the client's own input, packets and drawing, logged in to a
 * server peer made in the test.
 */
class ClientGameTest
{
	/**
	 * Fills every rank icon so that holds can find it in a drawn area.
	 */
	static final int ICON = 0x00ff7f;

	ClientLoginTest.Peer peer;
	client game;

	/**
	 * A font whose every glyph is a 4 by 10 block.
	 */
	static TextDrawingArea blockFont() throws Exception
	{
		// Two header bytes come first, then, for each of 256 glyphs, a 4 and 40 set bytes, one per
		// pixel of the 4 by 10 block.
		ByteBuffer b = ByteBuffer.allocate(2 + 256 * 41);
		b.put((byte)10).put((byte)8);
		for (int c = 0; c < 256; c++)
		{
			b.put((byte)4);
			for (int i = 0; i < 40; i++)
				b.put((byte)1);
		}
		return new TextDrawingArea(b.array());
	}

	/**
	 * A client on a test platform, drawing on surface with block fonts.
	 */
	static client newGame(GameSurface surface) throws Exception
	{
		Platform.install(new ClientLoginTest.TestPlatform());
		client.prepareForLaunch();
		client game = new client();
		game.graphics = surface;
		game.smallTextDrawingArea = game.regularTextDrawingArea = game.chatTextDrawingArea
			= game.plainTextDrawingArea = blockFont();
		game.loadTitleScreen();
		// Set after loadTitleScreen, so every test starts from an empty table of 20000 interfaces
		// that it fills itself.
		RSInterface.interfaceCache = new RSInterface[20000];
		return game;
	}

	@BeforeEach
	void setUp() throws Exception
	{
		game = newGame(new ClientLoginTest.TestSurface());
		Sprite icon = new Sprite(8, 8);
		Arrays.fill(icon.myPixels, ICON);
		game.modIcons = new Sprite[] { icon, icon, icon, icon };
		peer = new ClientLoginTest.Peer();
		enter(game, peer, 2);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		peer.close();
	}

	/**
	 * Logs game in as alice with the given rights over peer, standing on 3222,3222 in the region
	 * at 3200,3200.
	 */
	static void enter(client game, ClientLoginTest.Peer peer, int rights) throws Exception
	{
		peer.answer(2, bytes(rights, 0, 1));
		game.login("alice", "pw");
		// 0x0c80 is 3200 and 0x0c96 is 3222, the region base and the standing tile.
		game.parsePacket(73, new Stream(bytes(0x0c, 0x80, 0x0c, 0x80, 0)));
		game.parsePacket(81, new Stream(bytes(0x0c, 0x96, 0x0c, 0x96)));
	}

	/**
	 * A click at x, y, then a tick.
	 */
	static void click(client game, int x, int y, boolean right)
	{
		game.mouseMoved(x, y);
		game.mousePressed(x, y, right);
		game.mouseReleased(x, y);
		game.tick();
	}

	void click(int x, int y, boolean right)
	{
		click(game, x, y, right);
	}

	static boolean holds(int[] pixels, int rgb)
	{
		for (int p : pixels)
			if (p == rgb)
				return true;
		return false;
	}

	@Test
	void anotherPlayersChatIsShownWithTheRankIcon() throws Exception
	{
		game.parsePacket(196, new Stream(bytes("Bob", 2, "hello")));
		assertEquals("hello", game.chatMessages[0]);
		// The sender's rights of 2 become the @cr2@ prefix, which draws the icon before the name.
		assertEquals("@cr2@Bob", game.chatNames[0]);
		game.processDrawing();
		int[] chat = game.chatAreaProducer.pixels;
		assertTrue(holds(chat, ICON));
		assertTrue(holds(chat, 0x0000ff));
	}

	@Test
	void clickingASettingsButtonSendsItAndSelectsIt() throws Exception
	{
		RSInterface tab = RSInterface.interfaceCache[904] = new RSInterface();
		tab.id = 904;
		tab.width = 190;
		tab.height = 261;
		tab.children = new int[] { 153 };
		tab.childX = new int[] { 10 };
		tab.childY = new int[] { 10 };
		RSInterface run = RSInterface.interfaceCache[153] = new RSInterface();
		run.id = 153;
		run.type = 5;
		run.atActionType = 5;
		run.width = 40;
		run.height = 20;
		run.tooltip = "Run";
		run.valueIndexArray = new int[][] { { 5, 173, 0 } };
		run.valueCompareType = new int[] { 1 };
		run.requiredValues = new int[] { 1 };
		game.tabInterfaceIDs[11] = 904;
		game.tabID = 11;
		// The tab area starts at 553,205 and the button sits at 10,10 with a size of 40 by 20, so
		// this point is 10,5 inside it.
		click(553 + 20, 205 + 15, false);
		// The button id 153 comes back as two bytes, and the setting at index 173 becomes 1.
		assertArrayEquals(new byte[] { 0, (byte)153 }, peer.frame(185));
		assertEquals(1, game.variousSettings[173]);
	}

	@Test
	void clickingTheWorldWalksThere() throws Exception
	{
		game.processDrawing();
		click(260 + 2 * WorldController.TILE, 171, false);
		// Two steps, to 3223,3222 and then to 3224,3222, so destX is 24 tiles into the region at
		// 3200.
		assertArrayEquals(bytes(2, 0x0c, 0x97, 0x0c, 0x96, 0x0c, 0x98, 0x0c, 0x96), peer.frame(164));
		assertEquals(24, game.destX);
		assertEquals(1, game.crossType);
	}

	@Test
	void clickingATabIconSelectsTheTabAndEndsItsFlash() throws Exception
	{
		game.tabInterfaceIDs[5] = 5608;
		// Packet 24 with 5 makes tab 5 flash before it is clicked.
		game.parsePacket(24, new Stream(bytes(5)));
		click(516 + MobileUi.TAB_X[5][0] + 2, 175, false);
		assertEquals(5, game.tabID);
		assertEquals(-1, game.flashingTabID);
		assertArrayEquals(new byte[] { 5 }, peer.frame(120));
	}

	@Test
	void theChatHistoryKeepsTheNewestHundredLines()
	{
		for (int i = 0; i <= 100; i++)
			game.pushMessage("line " + i, 0, "");
		assertEquals("line 100", game.chatMessages[0]);
		assertEquals("line 1", game.chatMessages[99]);
		assertEquals(100, game.chatMessages.length);
	}

	@Test
	void theMenuListsTheTopOptionFirstAndCancelLast() throws Exception
	{
		game.processDrawing();
		click(260 + WorldController.TILE, 171, true);
		assertTrue(game.menuOpen);
		assertEquals(2, game.menuActionRow);
		assertEquals("Walk here", game.menuActionName[1]);
		// Rows start 19 below the menu top and are 15 apart, so adding 7 lands on the second row,
		// Cancel.
		int cancelRow = game.menuOffsetY + 19 + 15 + 7;
		click(game.menuOffsetX + 5, cancelRow, false);
		assertFalse(game.menuOpen);
		assertEquals(0, game.destX);
		click(260 + WorldController.TILE, 171, true);
		click(game.menuOffsetX + 5, game.menuOffsetY + 19 + 7, false);
		assertArrayEquals(bytes(1, 0x0c, 0x97, 0x0c, 0x96), peer.frame(164));
	}

	@Test
	void theClanListsDownArrowBringsTheThirteenthNameIntoTheBox() throws Exception
	{
		Unpack.buildClanInterface(null, new TextDrawingArea[] { game.plainTextDrawingArea, game.plainTextDrawingArea });
		for (int i = 0; i < 14; i++)
		{
			RSInterface slot = RSInterface.interfaceCache[18865 + i] = new RSInterface();
			slot.type = 4;
			slot.width = 90;
			slot.height = 15;
			// Only slot 12, the thirteenth name, is green, so its colour shows whether it is in
			// view.
			slot.textColor = i == 12 ? 0x00ff00 : 0xffff00;
			game.parsePacket(126, new Stream(bytes(0x49, 0xb1 + i, "mate " + i)));
		}
		game.tabInterfaceIDs[7] = 18852;
		game.tabID = 7;
		game.processDrawing();
		int[] tab = game.tabAreaProducer.pixels;
		assertFalse(holds(tab, 0x00ff00));
		int bar = 553 + 3 + 160 + 8, top = 205 + 140;
		click(bar, top + 100 - 8, false);
		// One arrow click moves 14 pixels, which is enough to bring the thirteenth name into the
		// box.
		assertEquals(14, RSInterface.interfaceCache[18856].scrollPosition);
		game.processDrawing();
		assertTrue(holds(tab, 0x00ff00));
		click(bar, top + 80, false);
		// A click low in the track moves the list to 1420, written as 1520 - 100.
		assertEquals(1520 - 100, RSInterface.interfaceCache[18856].scrollPosition);
	}

	@Test
	void theChatBoxsArrowsScrollItsHistoryForTheMenu() throws Exception
	{
		for (int i = 0; i < 7; i++)
			game.parsePacket(196, new Stream(bytes("p" + i, 0, "hi")));
		// This point is the chat box's up arrow, and one click scrolls 14.
		click(17 + 470, 357 + 8, false);
		assertEquals(14, game.chatScrollPosition);
		click(17 + 100, 357 + 7, true);
		assertEquals("Message @whi@p1", game.menuActionName[1]);
		click(game.menuOffsetX + 5, game.menuOffsetY + 19 + 7 + 2 * 15, false);
		click(17 + 470, 357 + 8, false);
		click(17 + 470, 357 + 8, false);
		// Two more up clicks leave the position at 28, not 42.
		assertEquals(28, game.chatScrollPosition);
		click(17 + 470, 357 + 70, false);
		click(17 + 470, 357 + 70, false);
		click(17 + 470, 357 + 70, false);
		assertEquals(0, game.chatScrollPosition);
	}

	@Test
	void aPathGoesAroundBlockedTiles()
	{
		for (int y = 20; y <= 24; y++)
			game.clipMap[24][y] = true;
		assertTrue(game.doWalkTo(2, 0, 0, 0, 22, 0, 0, 22, 22, false, 26));
		// Reads back the packet the path was written into: the opcode, a word the test skips, a
		// step count, then each step as absolute coordinates.
		Stream s = new Stream(Arrays.copyOf(game.stream.buffer, game.stream.currentOffset));
		assertEquals(164, s.readUnsignedByte());
		s.readUnsignedWord();
		int x = 22, y = 22;
		for (int n = s.readUnsignedByte(); n > 0; n--)
		{
			int nx = s.readUnsignedWord() - 3200, ny = s.readUnsignedWord() - 3200;
			assertTrue(Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1);
			// Each step moves at most one tile on each axis and never cuts a blocked corner, since
			// the target and both tiles beside the diagonal must be open.
			assertFalse(game.clipMap[nx][ny] || game.clipMap[nx][y] || game.clipMap[x][ny]);
			x = nx;
			y = ny;
		}
		assertEquals(26, x);
		assertEquals(22, y);

		for (int i = 0; i < 104; i++)
			game.clipMap[i][30] = game.clipMap[30][i] = true;
		assertFalse(game.doWalkTo(2, 0, 0, 0, 22, 0, 0, 40, 22, false, 40));
		// With the last flag set, a target past the wall still returns true, and the destination
		// becomes 29,29.
		assertTrue(game.doWalkTo(1, 0, 0, 0, 22, 0, 0, 35, 22, true, 35));
		assertEquals(29, game.destX);
		assertEquals(29, game.destY);
	}
}
