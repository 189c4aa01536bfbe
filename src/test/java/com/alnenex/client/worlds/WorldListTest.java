/*
 * Checks WorldList.parse on the website's envelope of the form {"ok":true,"data":{...}}. It keeps
 * usable world rows in order and normalises their fields. The test also covers the defaultWorld
 * and choose lookups built on the parsed list, and the refusals that throw IOException.
 */
package com.alnenex.client.worlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class WorldListTest
{
	static String list(String worlds, String more)
	{
		// Wraps the given rows in a worlds array, followed by any extra data members passed in
		// more.
		return "{\"ok\":true,\"data\":{\"worlds\":[" + worlds + "]" + more + "}}";
	}

	@Test
	void parseKeepsUsableRowsAndChooseFallsBackToTheDefault() throws IOException
	{
		// A leading byte-order mark is accepted. The first row's host is trimmed and unbracketed,
		// its tab becomes a space, the string "true" does not count as online, and negative
		// players become -1. Rows that are dropped: a repeated number 2 (the first is kept),
		// number 0, a host with a space, port 65536, a fractional port, a missing host and a
		// non-object row.
		WorldList l = WorldList.parse("\ufeff" + list(
			"{\"number\":2,\"host\":\" [::1] \",\"port\":43677,\"label\":\"Two\\tA\",\"online\":\"true\","
			+ "\"players\":-4,\"country\":\"EG\"},"
			+ "{\"number\":2,\"host\":\"dup.test\",\"port\":1},"
			+ "{\"number\":0,\"host\":\"zero.test\",\"port\":1},"
			+ "{\"number\":3,\"host\":\"bad host\",\"port\":1},"
			+ "{\"number\":4,\"host\":\"h.test\",\"port\":65536},"
			+ "{\"number\":5,\"host\":\"h.test\",\"port\":1.5},"
			+ "{\"number\":6,\"port\":1},"
			+ "\"row\","
			+ "{\"number\":7,\"host\":\"h7.test\",\"port\":7,\"label\":{\"en\":\"Seven\",\"ar\":\"\u0633\u0628\u0639\u0629\"},"
			+ "\"online\":true,\"players\":9,\"is_default\":true}",
			",\"default_world\":99,\"refresh_seconds\":5,\"server_time\":\"now\""));

		assertEquals(2, l.worlds.size());
		World two = l.worlds.get(0);
		assertEquals(2, two.number);
		assertEquals("::1", two.host);
		assertEquals("Two A", two.labelEn);
		assertFalse(two.online);
		assertEquals(-1, two.players);
		assertEquals("EG", two.country);
		World seven = l.worlds.get(1);
		assertEquals("\u0633\u0628\u0639\u0629", seven.labelAr);
		assertEquals(9, seven.players);
		assertEquals(15, l.refreshSeconds);
		assertEquals("now", l.serverTime);

		// default_world 99 is not listed, so the row marked default stands in.
		assertEquals(99, l.defaultWorld);
		assertEquals(seven, l.defaultWorld());
		assertEquals(two, l.choose(2));
		assertEquals(seven, l.choose(5));
		// Unlisted 5 and 0 both fall back to the default world.
		assertEquals(seven, l.choose(0));
	}

	@Test
	void defaultWorldPrefersTheWebsitesChoiceThenTheMarkedRowThenTheFirst() throws IOException
	{
		String rows = "{\"number\":1,\"host\":\"a.test\",\"port\":1},"
			+ "{\"number\":2,\"host\":\"b.test\",\"port\":2,\"is_default\":true},"
			+ "{\"number\":3,\"host\":\"c.test\",\"port\":3}";
		WorldList l = WorldList.parse(list(rows, ",\"default_world\":3,\"refresh_seconds\":7200"));
		assertEquals(3, l.defaultWorld().number);
		assertEquals(3600, l.refreshSeconds);

		// A quoted "3" is not taken as a number, so defaultWorld is 0 and the marked row 2 wins. A
		// refresh_seconds of 0 gives the default value.
		l = WorldList.parse(list(rows, ",\"default_world\":\"3\",\"refresh_seconds\":0"));
		assertEquals(0, l.defaultWorld);
		assertEquals(2, l.defaultWorld().number);
		assertEquals(WorldList.DEFAULT_REFRESH_SECONDS, l.refreshSeconds);

		// With no marked row and no default_world, the first row is the default.
		l = WorldList.parse(list(rows.replace("true", "false"), ""));
		assertEquals(1, l.defaultWorld().number);
	}

	@Test
	void parseRefusesABadEnvelopeOrAListWithNoUsableWorld()
	{
		// Empty text, unterminated JSON, an array, null, ok as a string, ok false, a missing data
		// object, worlds as an object, and a list whose only row (number 1000) is dropped.
		String[] bad = {
			"", "{", "[]", "null",
			"{\"ok\":\"true\",\"data\":{\"worlds\":[{\"number\":1,\"host\":\"a\",\"port\":1}]}}",
			"{\"ok\":false,\"error\":{\"code\":\"E1\"}}",
			"{\"ok\":true}",
			"{\"ok\":true,\"data\":{\"worlds\":{}}}",
			list("{\"number\":1000,\"host\":\"a\",\"port\":1}", ""),
		};
		for (String json : bad)
			assertThrows(IOException.class, () -> WorldList.parse(json), json);

		IOException e = assertThrows(IOException.class, () -> WorldList.parse(bad[5]));
		// An ok=false answer puts the error code into the message.
		assertEquals("worlds: the website answered ok=false (E1)", e.getMessage());
	}
}
