package com.alnenex.client.worlds;

/**
 * One game server from the website's world list.
 */
public final class World
{
	/**
	 * The highest world number a list may use; WorldList reads at most this many worlds.
	 */
	public static final int MAX_NUMBER = WorldList.MAX_WORLDS;

	public final int number;
	public final String country;
	public final String host;
	public final int port;
	public final String labelEn;
	public final String labelAr;
	public final boolean online;

	/**
	 * Players online, or -1 when the list does not say.
	 */
	public final int players;

	public final boolean isDefault;

	public World(int number, String country, String host, int port, String labelEn,
		String labelAr, boolean online, int players, boolean isDefault)
	{
		this.number = number;
		this.country = country;
		this.host = host;
		this.port = port;
		this.labelEn = labelEn;
		this.labelAr = labelAr;
		this.online = online;
		this.players = players;
		this.isDefault = isDefault;
	}

	/**
	 * World numbers run from 1; 0 means "no preference" and is not a world.
	 */
	public static boolean isValidNumber(int number)
	{
		return number >= 1 && number <= MAX_NUMBER;
	}

	/**
	 * A host name or an address: letters, digits, dots, hyphens, and colons for IPv6.
	 */
	public static boolean isValidHost(String host)
	{
		if (host == null || host.isEmpty() || host.length() > 253)
			return false;

		for (int i = 0; i < host.length(); i++)
		{
			char c = host.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
				|| c == '.' || c == '-' || c == ':'))
				return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		String label = labelEn.isEmpty() ? "" : " " + labelEn;
		return "world " + number + label + " (" + host + ":" + port + ")";
	}
}
