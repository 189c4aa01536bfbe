/*
 * Drives the client in its mobile layout through real input, packet parsing, ticks and drawing,
 * while a TestLayers surface records what each frame presents. setUp enables MobileUi on a 1280 by
 * 576 screen, logs in through a Peer and draws once, so every test starts from a laid-out frame.
 * tap feeds a move, a drawn frame, a press, a release and a tick, in that order. Tests take
 * coordinates from MobileUi.layout() rather than fixed pixels, then check the frames the Peer
 * receives or the sizes and colours the surface saw. MobileUi keeps its state in static fields, so
 * tearDown clears it.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.platform.LayeredSurface;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mobile layout driven by the client, on a layered surface made in the test.
 */
class ClientMobileTest
{
	/**
	 * Keeps the lengths of the two arrays handed to presentLayers, and the overlay array itself,
	 * so tests can check buffer sizes and read overlay pixels after processDrawing; volatile makes
	 * the writes visible to whichever thread reads them.
	 */
	static final class TestLayers extends ClientLoginTest.TestSurface implements LayeredSurface
	{
		volatile boolean layered;
		volatile int worldLength;
		volatile int overlayLength;
		volatile int[] overlay;

		public void setLayered(boolean layered)
		{
			this.layered = layered;
		}

		public void presentLayers(int[] background, int backgroundOffset, int backgroundLength,
			int[] overlay, int overlayOffset, int overlayLength)
		{
			// The whole array lengths are stored, not the passed length arguments, so the test
			// compares them with worldW * worldH and uiW * uiH.
			worldLength = background.length;
			this.overlayLength = overlay.length;
			this.overlay = overlay;
		}
	}

	ClientLoginTest.Peer peer;
	client game;
	TestLayers surface = new TestLayers();

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(surface);
		game.compass = new Sprite(50, 50);
		game.crosses = new Sprite[8];
		// All eight slots hold the same Sprite instance.
		java.util.Arrays.fill(game.crosses, new Sprite(16, 16));
		// Interface 2423 is registered at 190 by 261; tests that need content add children to this
		// same instance.
		RSInterface tab = RSInterface.interfaceCache[2423] = new RSInterface();
		tab.width = 190;
		tab.height = 261;
		MobileUi.enable();
		MobileUi.setScreen(1280, 576, 1.4f, 0, 0, 0, 0);
		peer = new ClientLoginTest.Peer();
		ClientGameTest.enter(game, peer, 0);
		game.parsePacket(71, new Stream(bytes(0, 0x09, 0x77)));
		game.tick();
		game.processDrawing();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// active and panelOpen are static, so they are reset here; otherwise the next test would
		// start in mobile mode with a panel open.
		MobileUi.active = false;
		MobileUi.panelOpen = false;
		peer.close();
	}

	/**
	 * A finger held on x, y for a frame, then lifted: the menu under it is built, then the tick
	 * takes the tap.
	 */
	void tap(int x, int y)
	{
		// The drawing pass between the move and the press builds the menu under the finger, so the
		// press and release act on it in the following tick.
		game.mouseMoved(x, y);
		game.processDrawing();
		game.mousePressed(x, y, false);
		game.mouseReleased(x, y);
		game.tick();
		game.processDrawing();
	}

	@Test
	void aTabTapOpensThePanel()
	{
		MobileLayout l = MobileUi.layout();
		// The centre of the first tab cell selects tab 0 and opens the side panel.
		tap(l.tabX + l.tabCell / 2, l.tabY + l.tabCell / 2);
		assertTrue(MobileUi.panelOpen());
		assertEquals(0, game.tabID);
	}

	@Test
	void aDragEndingOnATabRunsNoTapAndTheNextPanelTapRunsItsButton() throws Exception
	{
		RSInterface tab = RSInterface.interfaceCache[2423], button = RSInterface.interfaceCache[149] = new RSInterface();
		tab.children = new int[] { 149 };
		// childX and childY share one zeroed one-element array, so button 149 sits at the panel's
		// top left and, at 190 by 261, covers the whole tab.
		tab.childX = tab.childY = new int[1];
		button.id = 149;
		button.type = 4;
		button.atActionType = 1;
		button.width = 190;
		button.height = 261;
		button.tooltip = "Select";
		MobileLayout l = MobileUi.layout();
		int x = l.tabX + l.tabCell / 2, y = l.tabY + l.tabCell / 2;
		tap(x, y);
		// After beginDrag the same press and release count as the end of a drag, and the panel
		// must still be open afterwards.
		MobileUi.beginDrag();
		tap(x, y);
		assertTrue(MobileUi.panelOpen());
		tap(l.panelX + 20, l.panelY + 20);
		// The tap 20 pixels into the panel hits button 149, and frame 185 must carry that id.
		assertArrayEquals(bytes(0, 149), peer.frame(185));
	}

	@Test
	void aWorldTapSendsAWalk() throws Exception
	{
		MobileLayout l = MobileUi.layout();
		// The player is taken at the centre of the world view, converted to overlay pixels by uiW
		// / worldW and uiH / worldH; for example, a 640-wide world view on a 1280-wide overlay
		// maps world x 320 to overlay x 640.
		int playerX = l.uiW * (l.worldW / 2) / l.worldW, playerY = l.uiH * (l.worldH / 2) / l.worldH;
		// Two tiles east: 2 * TILE scaled by baseFocal / 512 gives world-view pixels, and uiW /
		// worldW turns them into overlay pixels; the walk frame 164 is then compared byte for
		// byte.
		tap(playerX + 2 * WorldController.TILE * l.baseFocal / 512 * l.uiW / l.worldW, playerY);
		assertArrayEquals(bytes(2, 0x0c, 0x97, 0x0c, 0x96, 0x0c, 0x98, 0x0c, 0x96), peer.frame(164));
	}

	@Test
	void aChatModeTapSendsItsModes() throws Exception
	{
		MobileLayout l = MobileUi.layout();
		tap(l.chatX + 10, l.chatButtonsY + 4);
		assertArrayEquals(new byte[] { 1, 0, 0 }, peer.frame(95));
	}

	@Test
	void fiveQuietMinutesLogOutWithTheIdleMessage() throws Exception
	{
		// IDLE_TICKS + 1 ticks with no input pass the idle limit; frame 21 must then have been
		// sent, and it is read before the server's reply goes out.
		for (int i = 0; i <= MobileUi.IDLE_TICKS; i++)
			game.tick();
		peer.frame(21);
		// The reply on opcode 109 has an empty payload; the loop then ticks every 20 ms for up to
		// 250 rounds, about five seconds, until loggedIn drops.
		peer.send(109, new byte[0]);
		for (int i = 0; i < 250 && game.loggedIn; i++)
		{
			Thread.sleep(20);
			game.tick();
		}
		game.processDrawing();
		assertEquals("You were logged out because", game.loginMessage1);
	}

	@Test
	void theServersYellowTextArmsTheSpecialOrb()
	{
		RSInterface tab = RSInterface.interfaceCache[2423], bar = RSInterface.interfaceCache[7574] = new RSInterface();
		tab.children = new int[] { 7574 };
		tab.childX = tab.childY = new int[1];
		bar.children = new int[] { 7562, 7586 };
		bar.childX = bar.childY = new int[2];
		RSInterface.interfaceCache[7562] = new RSInterface();
		RSInterface text = RSInterface.interfaceCache[7586] = new RSInterface();
		text.type = 4;
		text.message = "Special Attack";
		MobileLayout l = MobileUi.layout();
		// Overlay index, row-major at uiW pixels a row, of the pixel one past orb 3's radius on
		// the orb's centre row.
		int ring = l.orbY[3] * l.uiW + l.orbX[3] + l.orbR + 1;
		game.processDrawing();
		// The mask drops the top byte so only RGB is compared; the pixel shows the dark colour
		// until packet 126 rewrites component 7586's text with the @yel@ prefix, then the bright
		// one.
		assertEquals(0x7a6243, surface.overlay[ring] & 0xffffff);
		game.parsePacket(126, new Stream(bytes(0x1d, 0xa2, "@yel@Special Attack")));
		game.processDrawing();
		assertEquals("@yel@Special Attack", text.message);
		assertEquals(0xf3c96b, surface.overlay[ring] & 0xffffff);
	}

	@Test
	void aFramePresentsBothLayers()
	{
		MobileLayout l = MobileUi.layout();
		assertTrue(surface.layered);
		// The background buffer has the world view's size and the overlay has the full UI size, so
		// one frame presents two buffers of different resolution.
		assertEquals(l.worldW * l.worldH, surface.worldLength);
		assertEquals(l.uiW * l.uiH, surface.overlayLength);
	}
}
