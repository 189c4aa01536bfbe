/*
 * Drives interfaces the server opens by calling parsePacket directly, then clicking, typing and
 * drawing through the client. The window and box helpers place small interfaces in
 * RSInterface.interfaceCache before the packet that names them. Each test starts logged in with
 * rights 2 through ClientGameTest, and the frames the client answers with are read back from the
 * Peer.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.ImageDecoder;
import com.alnenex.client.platform.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the server opens through the client: the chat-box dialog, the main interface with its side
 * interface, the walkable interface, and the amount and name prompts.
 */
class ClientDialogTest
{
	ClientLoginTest.Peer peer;
	client game;

	/**
	 * A w by h interface id holding one child at x, y.
	 */
	static RSInterface window(int id, int w, int h, int child, int x, int y)
	{
		// Registers the interface in the shared cache under its id, replacing whatever was there.
		RSInterface i = RSInterface.interfaceCache[id] = new RSInterface();
		i.id = id;
		i.width = w;
		i.height = h;
		i.children = new int[] { child };
		i.childX = new int[] { x };
		i.childY = new int[] { y };
		return i;
	}

	/**
	 * A filled box id of the given size and colour.
	 */
	static RSInterface box(int id, int w, int h, int colour)
	{
		RSInterface b = RSInterface.interfaceCache[id] = new RSInterface();
		b.id = id;
		// Type 3 with filled set draws a solid block in textColor, which the drawing test then
		// finds by pixel value.
		b.type = 3;
		b.filled = true;
		b.width = w;
		b.height = h;
		b.textColor = colour;
		return b;
	}

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(new ClientLoginTest.TestSurface());
		peer = new ClientLoginTest.Peer();
		ClientGameTest.enter(game, peer, 2);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// MobileUi.active is static, so it is cleared here, or the mobile layout would carry into
		// later tests.
		MobileUi.active = false;
		peer.close();
	}

	void click(int x, int y)
	{
		ClientGameTest.click(game, x, y, false);
	}

	void type(String keys)
	{
		for (char c : keys.toCharArray())
			game.keyPressed(c == '\n' ? 10 : Character.toUpperCase(c), c);
		game.tick();
	}

	@Test
	void clickingADialogsContinueLineSendsPacket40() throws Exception
	{
		window(15000, 479, 96, 15003, 140, 64);
		RSInterface line = box(15003, 200, 14, 0x0000ff);
		line.atActionType = 6;
		game.parsePacket(240, new Stream(bytes(0x3a, 0x98)));
		assertEquals(15000, game.backDialogID);
		// Taking the chat area as starting at 17,357, this point is 60 in and 6 down inside the
		// 200 by 14 line placed at 140,64.
		click(17 + 200, 357 + 70);
		assertArrayEquals(new byte[] { 0x3a, (byte)0x9b }, peer.frame(40));
		game.parsePacket(240, new Stream(bytes(0xff, 0xff)));
		assertEquals(-1, game.backDialogID);
	}

	@Test
	void anAmountTypedInThePromptIsSentBack() throws Exception
	{
		game.parsePacket(243, new Stream(bytes(1)));
		// The x is dropped, leaving only digits in the amount.
		type("2x5");
		assertEquals("25", game.amountOrNameInput);
		game.processDrawing();
		assertTrue(ClientGameTest.holds(game.chatAreaProducer.pixels, 0x000080));
		type("\n");
		// The amount goes out as a four-byte big-endian int.
		assertArrayEquals(new byte[] { 0, 0, 0, 25 }, peer.frame(244));
		assertEquals(0, game.inputDialogState);
		assertEquals("", game.inputString);
	}

	@Test
	void theOverlayStandsInTheTabAreaAndTheWalkableOverTheGameView()
	{
		window(15010, 512, 334, 15011, 100, 100);
		box(15011, 50, 50, 0x112233);
		window(15030, 190, 261, 15031, 20, 30);
		box(15031, 40, 40, 0x445566);
		window(15050, 512, 334, 15051, 392, 244);
		box(15051, 112, 34, 0x778899);
		game.tabInterfaceIDs[3] = 3213;
		// 0x3aa2 and 0x3ab6 open 15010 and 15030, and 0x3aca opens 15050 as the walkable
		// interface.
		game.parsePacket(241, new Stream(bytes(0x3a, 0xa2, 0x3a, 0xb6)));
		game.parsePacket(242, new Stream(bytes(0x3a, 0xca)));
		game.processDrawing();
		int[] frame = DrawingArea.pixels;
		// The frame is 765 wide, with the view at 4,4 and the tab area at 553,205. Each index
		// therefore lands inside one box: 120,120 in the view, 30,40 in the tab window, and
		// 440,260 in the walkable box at 392,244.
		assertEquals(0x112233, frame[(4 + 120) * 765 + 4 + 120]);
		assertEquals(0x445566, frame[(205 + 40) * 765 + 553 + 30]);
		assertEquals(0x778899, frame[(4 + 260) * 765 + 4 + 440]);
		game.parsePacket(242, new Stream(bytes(0xff, 0xff)));
		assertEquals(-1, game.walkableInterfaceID);
	}

	@Test
	void theMobileLayoutRaisesItsKeyboardForAPrompt()
	{
		boolean[] keyboard = new boolean[1];
		Platform.install(new Platform()
		{
			public File cacheDirectory()
			{
				return new File(System.getProperty("java.io.tmpdir"));
			}

			public ImageDecoder imageDecoder()
			{
				return bytes -> (DecodedImage)null;
			}

			public void setSoftKeyboard(boolean visible, boolean toggle)
			{
				keyboard[0] = visible;
			}
		});
		MobileUi.enable();
		MobileUi.setScreen(1280, 576, 1.4f, 0, 0, 0, 0);
		game.tick();
		game.parsePacket(243, new Stream(bytes(2)));
		game.tick();
		assertTrue(keyboard[0]);
		type("\n");
		game.tick();
		assertFalse(keyboard[0]);
	}
}
