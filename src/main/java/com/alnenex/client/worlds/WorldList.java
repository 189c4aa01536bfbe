package com.alnenex.client.worlds;

import java.io.IOException;
import java.util.Map;

/**
 * The list of game servers the website publishes at {@code GET /api/v1/worlds},
 * parsed with no platform API in it.
 */
public final class WorldList
{
	/**
	 * Used when the website sends no usable refresh_seconds, and for a one-world list.
	 */
	public static final int DEFAULT_REFRESH_SECONDS = 60;

	/**
	 * The bounds on the refresh interval the website may ask for.
	 */
	public static final int MIN_REFRESH_SECONDS = 15;
	public static final int MAX_REFRESH_SECONDS = 3600;

	/**
	 * The most worlds read from one list.
	 */
	public static final int MAX_WORLDS = 999;

	/**
	 * The longest label kept, in characters.
	 */
	static final int MAX_LABEL = 60;

	public final java.util.List<World> worlds;

	/**
	 * The world number the website marked default, or 0 when it marked none.
	 */
	public final int defaultWorld;

	/**
	 * How long a fetched list may be shown before it should be fetched again.
	 */
	public final int refreshSeconds;

	/**
	 * The server's own clock when it wrote the list, as it wrote it.
	 */
	public final String serverTime;

	public WorldList(java.util.List<World> worlds, int defaultWorld, int refreshSeconds,
		String serverTime)
	{
		// The caller's list is copied, so later changes to it do not show here, and the copy
		// cannot be modified.
		this.worlds = java.util.Collections.unmodifiableList(
			new java.util.ArrayList<World>(worlds));

		this.defaultWorld = defaultWorld;
		// Clamped to 15..3600: 5 becomes 15 and 7200 becomes 3600.
		this.refreshSeconds = Math.max(MIN_REFRESH_SECONDS,
			Math.min(MAX_REFRESH_SECONDS, refreshSeconds));
		this.serverTime = serverTime != null ? serverTime : "";
	}

	/**
	 * A list holding just one world, which is also its default.
	 */
	public static WorldList of(World only)
	{
		// only must not be null, since its number is read here.
		return new WorldList(java.util.Collections.singletonList(only), only.number,
			DEFAULT_REFRESH_SECONDS, "");
	}

	/**
	 * Returns the first match, or null; parse keeps numbers unique.
	 */
	public World find(int number)
	{
		for (World w : worlds)
			if (w.number == number)
				return w;

		return null;
	}

	/**
	 * The website's own default, then the first world marked default, then the
	 * first world in the list.
	 */
	public World defaultWorld()
	{
		World w = find(defaultWorld);
		if (w != null)
			return w;

		for (World x : worlds)
			if (x.isDefault)
				return x;

		// Null only for an empty list, which parse never builds but the constructor allows.
		return worlds.isEmpty() ? null : worlds.get(0);
	}

	/**
	 * The preferred world when it is on the list; the default otherwise.
	 */
	public World choose(int preferred)
	{
		// Zero or negative means no preference and goes straight to the default.
		World w = preferred > 0 ? find(preferred) : null;
		return w != null ? w : defaultWorld();
	}

	/**
	 * A copy of the worlds, sorted by number.
	 */
	public java.util.List<World> sortedByNumber()
	{
		java.util.List<World> l = new java.util.ArrayList<World>(worlds);
		java.util.Collections.sort(l, new java.util.Comparator<World>()
		{
			public int compare(World a, World b)
			{
				// Compares instead of subtracting, which could overflow for far-apart numbers. The
				// sort is stable, so equal numbers keep list order.
				return a.number < b.number ? -1
					: a.number == b.number ? 0 : 1;
			}
		});

		return l;
	}

	/**
	 * The players across the list, counting only worlds that reported a count.
	 */
	public int totalPlayers()
	{
		int n = 0;
		for (World w : worlds)
			if (w.players > 0)
				n += w.players;

		return n;
	}

	/**
	 * Parses the body of a 200 response.
	 *
	 * Strict about the envelope and the list, lenient about each row: a bad row
	 * is skipped.
	 *
	 * @throws IOException the answer is not a JSON object, says ok=false, or has no usable world
	 */
	public static WorldList parse(String json) throws IOException
	{
		// Drop a leading byte order mark.
		if (json != null && json.startsWith("\ufeff"))
			json = json.substring(1);

		Object root = Json.parse(json);
		if (!(root instanceof Map))
			throw new IOException("worlds: the answer is not a JSON object");

		Map<?, ?> top = (Map<?, ?>)root;
		// Only a JSON true passes; a missing ok or a string "true" fails.
		if (!Boolean.TRUE.equals(top.get("ok")))
		{
			Object err = top.get("error");
			throw new IOException("worlds: the website answered ok=false"
				+ (err != null ? " (" + describe(err) + ")" : ""));
		}

		Object dataObj = top.get("data");
		if (!(dataObj instanceof Map))
			throw new IOException("worlds: no data object");

		Map<?, ?> data = (Map<?, ?>)dataObj;
		Object arr = data.get("worlds");
		if (!(arr instanceof java.util.List))
			throw new IOException("worlds: no worlds array");

		java.util.List<World> worlds = new java.util.ArrayList<World>();
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();

		for (Object o : (java.util.List<?>)arr)
		{
			// Counts kept worlds, so skipped rows and duplicates do not use up the limit.
			if (worlds.size() >= MAX_WORLDS)
				break;

			World w = world(o);
			if (w == null)
				continue;

			// The first row with a given number wins.
			if (seen.add(w.number))
				worlds.add(w);
		}

		// An all-bad list is an error, so a parsed list always gives defaultWorld() a world to
		// return.
		if (worlds.isEmpty())
			throw new IOException("worlds: the list has no usable world");

		// An absent or invalid default_world becomes 0; one naming no listed world is kept, and
		// defaultWorld() falls back.
		int def = intOr(data.get("default_world"), 0);
		// Zero or negative falls back to 60; the constructor clamps the rest.
		int refresh = intOr(data.get("refresh_seconds"), DEFAULT_REFRESH_SECONDS);
		Object time = data.get("server_time");

		return new WorldList(worlds,
			World.isValidNumber(def) ? def : 0,
			refresh > 0 ? refresh : DEFAULT_REFRESH_SECONDS,
			(time instanceof String) ? clip((String)time, 40) : "");
	}

	/**
	 * One row, or null when its number, port or host is not usable.
	 */
	static World world(Object o)
	{
		if (!(o instanceof Map))
			return null;

		Map<?, ?> m = (Map<?, ?>)o;

		int number = intOr(m.get("number"), -1);
		// A missing or fractional port becomes -1 and fails the range check.
		int port = intOr(m.get("port"), -1);

		Object hostObj = m.get("host");
		if (!World.isValidNumber(number) || port < 1 || port > 65535 || !(hostObj instanceof String))
			return null;

		// The bare host, with the brackets around an IPv6 address removed.
		String host = ((String)hostObj).trim();
		// length > 2 leaves "[]" unchanged; "[::1]" becomes "::1".
		if (host.length() > 2 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']')
			host = host.substring(1, host.length() - 1);

		// Checked after unbracketing, so the stored host is the bare one.
		if (!World.isValidHost(host))
			return null;

		// The label is either an object with "en" and "ar", or a plain string.
		String en = "";
		String ar = "";
		Object label = m.get("label");
		if (label instanceof Map)
		{
			en = text(((Map<?, ?>)label).get("en"));
			ar = text(((Map<?, ?>)label).get("ar"));
		}
		else if (label instanceof String)
			en = text(label);

		Object country = m.get("country");

		// Anything but an explicit true counts as offline.
		boolean online = Boolean.TRUE.equals(m.get("online"));

		// Missing, fractional or negative counts all end up stored as -1.
		int players = intOr(m.get("players"), -1);

		return new World(number,
			(country instanceof String) ? (String)country : "",
			host, port,
			en, ar,
			online,
			players >= 0 ? players : -1,
			Boolean.TRUE.equals(m.get("is_default")));
	}

	/**
	 * A JSON number as an int, or the fallback when it is not a whole number in
	 * int range.
	 */
	static int intOr(Object o, int fallback)
	{
		// Only a Double counts, so a number of any other type gives the fallback.
		if (!(o instanceof Double))
			return fallback;

		double d = (Double)o;
		// rint rejects fractions and NaN, since NaN != NaN; infinities fail the range test. E.g.
		// 3.0 gives 3, and 3.5 the fallback.
		if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE)
			return fallback;

		return (int)d;
	}

	private static String text(Object o)
	{
		return (o instanceof String) ? clip(((String)o).trim(), MAX_LABEL) : "";
	}

	private static String clip(String s, int max)
	{
		// Capacity fits the result, which holds at most max chars.
		StringBuilder b = new StringBuilder(Math.min(s.length(), max));
		for (int i = 0; i < s.length() && b.length() < max; i++)
		{
			char c = s.charAt(i);
			// Control characters become spaces, one for one, so a label stays on one line.
			b.append(c < 0x20 || c == 0x7f ? ' ' : c);
		}

		return b.toString();
	}

	/**
	 * The error's message, or its code when it has no message.
	 */
	private static String describe(Object err)
	{
		if (err instanceof Map)
		{
			Object msg = ((Map<?, ?>)err).get("message");
			Object code = ((Map<?, ?>)err).get("code");

			// Message first, then code; with neither, String.valueOf gives "null".
			return clip(String.valueOf(msg != null ? msg : code), 80);
		}

		return clip(String.valueOf(err), 80);
	}
}
