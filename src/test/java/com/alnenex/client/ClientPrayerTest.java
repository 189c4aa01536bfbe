/*
 * Checks the prayer tab on the desktop layout. setUp loads the prayer interface, gives component
 * 18843 a solid red disabled sprite and a solid green enabled sprite, and adds a Yes button 149
 * with a white hover colour. Tab 5 is made to show interface 5608, which holds these two and
 * 18841. Each check moves the mouse, ticks, draws, then searches the tab area's pixels for a
 * colour, so results rest only on what the client actually drew.
 */
package com.alnenex.client;

import static com.alnenex.client.ClientGameTest.holds;
import static com.alnenex.client.ClientLoginTest.bytes;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The prayer tab's level script, its description boxes and hover colours on the desktop, through
 * the client's own input, packets and drawing.
 */
class ClientPrayerTest
{
	/**
	 * Solid marker colours: OFF and ON fill the two sprites, TITLE is sought as the description
	 * box's title colour, and HOVER is the button's hover colour.
	 */
	static final int OFF = 0xff0000, ON = 0x00ff00, TITLE = 0xffff00, HOVER = 0xffffff;

	ClientLoginTest.Peer peer;
	client game;

	/**
	 * A 30 by 30 sprite in one colour, so any pixel of that colour in the tab shows the sprite was
	 * drawn.
	 */
	static Sprite sprite(int rgb)
	{
		Sprite s = new Sprite(30, 30);
		Arrays.fill(s.myPixels, rgb);
		return s;
	}

	@BeforeEach
	void setUp() throws Exception
	{
		game = ClientGameTest.newGame(new ClientLoginTest.TestSurface());
		peer = new ClientLoginTest.Peer();
		ClientGameTest.enter(game, peer, 2);
		TextDrawingArea font = ClientGameTest.blockFont();
		PrayerInterfaceData.loadPrayerInterface(null, new TextDrawingArea[] { font, font });
		RSInterface.interfaceCache[18843].disabledSprite = sprite(OFF);
		RSInterface.interfaceCache[18843].enabledSprite = sprite(ON);
		RSInterface yes = RSInterface.interfaceCache[149] = new RSInterface();
		yes.id = 149;
		yes.type = 4;
		yes.atActionType = 1;
		yes.width = 50;
		yes.height = 14;
		yes.hoverType = -1;
		yes.message = "Yes";
		yes.tooltip = "Yes";
		yes.textColor = 0x808000;
		yes.hoverColor = HOVER;
		RSInterface tab = RSInterface.interfaceCache[5608] = new RSInterface();
		tab.id = 5608;
		tab.width = 190;
		tab.height = 261;
		tab.children = new int[] { 18843, 149, 18841 };
		tab.childX = new int[] { 22, 100, 4 };
		tab.childY = new int[] { 42, 120, 170 };
		game.tabInterfaceIDs[5] = 5608;
		game.tabID = 5;
	}

	@AfterEach
	void tearDown() throws Exception
	{
		peer.close();
	}

	/**
	 * The tab area's pixels after the mouse has moved to x, y and a tick has passed.
	 */
	int[] tabAfterPointing(int x, int y)
	{
		game.mouseMoved(x, y);
		// The tick between the move and the draw lets hover state follow the pointer before the
		// frame is drawn.
		game.tick();
		game.processDrawing();
		return game.tabAreaProducer.pixels;
	}

	@Test
	void chivalryIsOffAtPrayer59AndOnAt60()
	{
		// Packet 134 with the values 59 leaves 18843 on its disabled sprite and 60 switches it to
		// the enabled one; pointing at 10, 10 lies outside the tab area, so no hover affects the
		// pixels.
		game.parsePacket(134, new Stream(bytes(5, 59, 59)));
		int[] tab = tabAfterPointing(10, 10);
		assertTrue(holds(tab, OFF));
		assertFalse(holds(tab, ON));
		game.parsePacket(134, new Stream(bytes(5, 60, 60)));
		tab = tabAfterPointing(10, 10);
		assertTrue(holds(tab, ON));
		assertFalse(holds(tab, OFF));
	}

	@Test
	void pointingAtChivalryShowsItsBoxUntilThePointerLeaves()
	{
		// Tab-area coordinates are offset by the origin 553, 205; the point 30, 50 falls on the 30
		// by 30 sprite placed at 22, 42, while 10, 10 misses it.
		assertFalse(holds(tabAfterPointing(553 + 10, 205 + 10), TITLE));
		assertTrue(holds(tabAfterPointing(553 + 30, 205 + 50), TITLE));
		assertFalse(holds(tabAfterPointing(553 + 10, 205 + 10), TITLE));
	}

	@Test
	void aHoverColourGoesOnceTheMouseLeaves()
	{
		// 110, 125 lies inside the Yes button at 100, 120 sized 50 by 14; 640, 80 is above the tab
		// area, so the hover colour must go.
		assertTrue(holds(tabAfterPointing(553 + 110, 205 + 125), HOVER));
		assertFalse(holds(tabAfterPointing(640, 80), HOVER));
	}
}
