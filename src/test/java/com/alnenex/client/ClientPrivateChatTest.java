/*
 * Exercises private chat on the desktop layout from end to end. setUp logs alice in with rights 2,
 * gives four rank icon sprites in the solid ICON colour, and parses packet 90 to place bob before
 * drawing once. Menus open through real clicks and rows are picked by computed y, typed text
 * passes through keyPressed and a tick, and results are read from the frames the Peer receives,
 * from the chat fields, and from pixels of the chat box or of the full frame caught by the
 * overridden drawPixels.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientGameTest.ICON;
import static com.alnenex.client.ClientGameTest.holds;
import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Private messages, trade and duel requests and split private chat on the desktop, through the
 * client's menus, keys, packets and drawing; alice (rights 2) is logged in, bob stands a tile east.
 */
class ClientPrivateChatTest
{
	/**
	 * Colour sought in the chat pixels as private message text.
	 */
	static final int PRIVATE = 0x800000;

	ClientLoginTest.Peer peer;
	client game;
	int[] frame;

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(new ClientLoginTest.TestSurface()
		{
			public void drawPixels(int[] pixels, int width, int height, int x, int y)
			{
				// Keeps the last full frame given to the surface, 765 pixels a row, so a test can
				// look outside the chat area.
				frame = pixels;
			}
		});
		Sprite icon = new Sprite(8, 8);
		Arrays.fill(icon.myPixels, ICON);
		game.modIcons = new Sprite[] { icon, icon, icon, icon };
		peer = new ClientLoginTest.Peer();
		ClientGameTest.enter(game, peer, 2);
		game.parsePacket(90, new Stream(bytes(0, 2, 0x0c, 0x97, 0x0c, 0x96, 0, 0, "bob")));
		game.processDrawing();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Ranks learned from packets are forgotten here so they do not carry into the next test.
		RankIcons.forgetAll();
		peer.close();
	}

	void click(int x, int y, boolean right)
	{
		ClientGameTest.click(game, x, y, right);
	}

	/**
	 * Right-clicks bob and picks the menu row that many rows under the top (Walk here).
	 */
	void bobMenu(int row)
	{
		click(260 + WorldController.TILE, 171, true);
		// Menu rows start 19 pixels below menuOffsetY and are 15 pixels tall; the added 7 aims at
		// a row's middle, so row 1 is clicked 41 pixels down.
		click(game.menuOffsetX + 5, game.menuOffsetY + 19 + row * 15 + 7, false);
	}

	int[] chatBox()
	{
		game.processDrawing();
		return game.chatAreaProducer.pixels;
	}

	@Test
	void aMessageGoesThroughThePromptAndPrivateOffHidesAllButStaff() throws Exception
	{
		bobMenu(1);
		assertTrue(game.messagePromptRaised);
		for (char c : "hi\n".toCharArray())
			game.keyPressed(c == '\n' ? 10 : Character.toUpperCase(c), c);
		game.tick();
		assertFalse(game.messagePromptRaised);
		assertArrayEquals(bytes("bob", "hi"), peer.frame(150));

		game.parsePacket(153, new Stream(bytes("bob", 4, "hey")));
		// Bob's message with the value 4 becomes chat type 3 and his name gains the @don@ prefix,
		// so both the rank icon and the private colour are drawn.
		assertEquals(3, game.chatTypes[0]);
		assertEquals("@don@Bob", game.chatNames[0]);
		int[] chat = chatBox();
		assertTrue(holds(chat, ICON) && holds(chat, PRIVATE));

		// Two clicks on the private button at x 138 in the chat button row step privateChatMode to
		// 2; bob's line then disappears, while a line from mod with the value 1 becomes type 7 and
		// stays visible.
		click(5 + 123 + 10, 470, false);
		click(5 + 123 + 10, 470, false);
		assertEquals(2, game.privateChatMode);
		assertFalse(holds(chatBox(), PRIVATE));
		game.parsePacket(153, new Stream(bytes("mod", 1, "hello")));
		assertEquals(7, game.chatTypes[0]);
		assertTrue(holds(chatBox(), PRIVATE));
	}

	@Test
	void aTradeRequestIsSentAndItsLineTakesALaterRank() throws Exception
	{
		bobMenu(2);
		assertArrayEquals(bytes("bob"), peer.frame(151));
		// Packet 156 adds the request as a type 4 line; the later 253 message of the form
		// name:1:rank: rewrites that existing line's name with the @cr1@ prefix.
		game.parsePacket(156, new Stream(bytes("bob")));
		assertEquals(4, game.chatTypes[0]);
		assertEquals("Bob", game.chatNames[0]);
		assertEquals("wishes to trade with you.", game.chatMessages[0]);
		game.parsePacket(253, new Stream(bytes("bob:1:rank:")));
		assertEquals("@cr1@Bob", game.chatNames[0]);
	}

	@Test
	void splitPrivateChatMovesTheLinesAboveTheChatBox() throws Exception
	{
		RSInterface tab = RSInterface.interfaceCache[904] = new RSInterface();
		tab.width = 190;
		tab.height = 261;
		tab.children = new int[] { 931 };
		tab.childX = new int[] { 65 };
		tab.childY = new int[] { 220 };
		RSInterface toggle = RSInterface.interfaceCache[931] = new RSInterface();
		toggle.id = 931;
		toggle.type = 3;
		toggle.atActionType = 4;
		toggle.width = 60;
		toggle.height = 30;
		toggle.valueIndexArray = new int[][] { { 5, 287, 0 } };
		game.tabInterfaceIDs[11] = 904;
		game.tabID = 11;
		// Tab offset 80, 230 falls inside toggle 931 at 65, 220 sized 60 by 30, which turns
		// splitPrivateChat on.
		click(553 + 80, 205 + 230, false);
		assertEquals(1, game.splitPrivateChat);

		game.parsePacket(153, new Stream(bytes("bob", 0, "hey")));
		assertFalse(holds(chatBox(), PRIVATE));
		boolean above = false;
		// Rows 300 to 337 over x 4 to 299 of the full frame lie above the chat box; one pixel of
		// 0x00ffff there shows the line was drawn outside the box.
		for (int y = 300; y < 338; y++)
			for (int x = 4; x < 300; x++)
				above |= frame[y * 765 + x] == 0x00ffff;
		assertTrue(above);
	}

	@Test
	void theChatMenuNamesTheShownLineInFriendsMode() throws Exception
	{
		game.friendsListAsLongs[0] = TextClass.longForName("carol");
		game.friendsCount = 1;
		game.parsePacket(196, new Stream(bytes("carol", 0, "hi")));
		game.parsePacket(196, new Stream(bytes("bob", 0, "yo")));
		// The click at 10, 470 sets publicChatMode to 1; only carol is a friend, so the
		// right-click on the chat lines must give just two rows, with row 1 naming carol and not
		// bob.
		click(10, 470, false);
		assertEquals(1, game.publicChatMode);
		click(100, 357 + 65, true);
		assertTrue(game.menuOpen);
		assertEquals(2, game.menuActionRow);
		assertEquals("Message @whi@carol", game.menuActionName[1]);
	}
}
