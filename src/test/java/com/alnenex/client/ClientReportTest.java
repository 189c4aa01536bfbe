package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;


import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Report abuse through the client: the window opened from the chat button, the name typed, a
 * rule clicked, and the server's answer.
 */
class ClientReportTest
{
	ClientLoginTest.Peer peer;
	client game;

	/**
	 * Registers a type 4 component of 150 by 14 in the cache; only content type 601 gets a rule
	 * label, the rest have empty text.
	 */
	static RSInterface component(int id, int contentType, int x, int y)
	{
		RSInterface c = RSInterface.interfaceCache[id] = new RSInterface();
		c.id = id;
		c.type = 4;
		c.contentType = contentType;
		c.width = 150;
		c.height = 14;
		c.message = contentType == 601 ? "1: Offensive language" : "";
		return c;
	}

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(new ClientLoginTest.TestSurface());
		RSInterface window = RSInterface.interfaceCache[3550] = new RSInterface();
		window.id = 3550;
		window.width = 512;
		window.height = 334;
		window.children = new int[] { 3551, 3552, 3565 };
		window.childX = new int[] { 200, 30, 100 };
		window.childY = new int[] { 30, 60, 290 };
		// parentID links the name field to the window.
		component(3551, ReportAbuse.NAME, 0, 0).parentID = 3550;
		component(3552, 601, 0, 0);
		component(3565, ReportAbuse.MUTE, 0, 0);
		peer = new ClientLoginTest.Peer();
		// Queues the Peer's answer to the login so that login completes within setUp.
		peer.answer(2, bytes(1, 0, 1));
		game.login("alice", "pw");
	}

	@AfterEach
	void tearDown() throws Exception
	{
		MobileUi.active = false;
		peer.close();
	}

	void click(int x, int y)
	{
		ClientGameTest.click(game, x, y, false);
	}

	@Test
	void aReportCarriesTheNameTheRuleAndTheMuteFlag() throws Exception
	{
		// The click at 433, 478 opens window 3550.
		click(433, 478);
		for (char c : "bob".toCharArray())
			game.keyPressed(Character.toUpperCase(c), c);
		game.tick();
		assertEquals("bob", game.reportAbuseInput);
		// The mute toggle at 100, 290 is clicked before the rule line at 30, 60, so the mute flag
		// is already set when the rule click sends.
		click(4 + 100 + 5, 4 + 290 + 5);
		click(4 + 30 + 5, 4 + 60 + 5);
		// The report frame is 10 bytes: the name as an 8-byte long from longForName, rule byte 0
		// for the first rule line, then mute flag 1.
		byte[] expected = ByteBuffer.allocate(10).putLong(TextClass.longForName("bob")).put((byte)0)
			.put((byte)1).array();
		// Frame 130 comes before the report and is read off first, so frame(218) reaches the
		// report itself.
		peer.frame(130);
		assertArrayEquals(expected, peer.frame(218));
		assertEquals(-1, game.openInterfaceID);
	}

	@Test
	void aRuleClickedWithNoNameAsksForOneAndSendsNothing() throws Exception
	{
		click(433, 478);
		click(4 + 30 + 5, 4 + 60 + 5);
		// With no name typed, the rule click only posts ENTER_NAME to chat and leaves 3550 open;
		// once bob is typed the same click sends.
		assertEquals(ReportAbuse.ENTER_NAME, game.chatMessages[0]);
		assertEquals(3550, game.openInterfaceID);
		for (char c : "bob".toCharArray())
			game.keyPressed(Character.toUpperCase(c), c);
		game.tick();
		click(4 + 30 + 5, 4 + 60 + 5);
		peer.frame(130);
		assertEquals(TextClass.longForName("bob"), ByteBuffer.wrap(peer.frame(218)).getLong());
	}

	@Test
	void theServersAnswerReachesTheMobileBanner()
	{
		// Mobile mode is enabled first so the server's reply lands in MobileReport's banner, read
		// after a tick.
		MobileUi.enable();
		ReportAbuse.open(game, "bob");
		ReportAbuse.send(game, 0);
		game.parsePacket(253, new Stream(bytes("Thank you, your report has been received.")));
		game.tick();
		assertEquals("Thank you, your report has been received.", MobileReport.banner());
	}
}
