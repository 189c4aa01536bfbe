/*
 * Holds process-wide client settings in volatile static fields that start at built-in defaults.
 * apply overwrites them key by key from a Properties object, and keeps any field whose value is
 * absent, blank or rejected. Ports must parse to 1 through 65535 and volumes to 0 through 100;
 * rejected values are reported on standard error. musicMaster, soundMaster and describe only read
 * the fields.
 */
package com.alnenex.client;

import java.util.Properties;

/**
 * Resolved client configuration.
 */
public final class ClientConfig
{

	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 43676;
	public static final int DEFAULT_ONDEMAND_PORT = 43594;

	/**
	 * Volatile so that writes made by apply are visible to other threads; apply writes each field
	 * separately, so a reader running at the same time may see some old and some new values.
	 */
	public static volatile String serverHost = DEFAULT_HOST;
	public static volatile int serverPort = DEFAULT_PORT;
	public static volatile int onDemandPort = DEFAULT_ONDEMAND_PORT;

	public static volatile boolean musicEnabled = true;
	public static volatile boolean soundEnabled = true;
	public static volatile int musicVolume = 100;
	public static volatile int soundVolume = 100;

	/**
	 * Credentials for automatic login; null when none are supplied.
	 */
	public static volatile String devAutoLoginUser;
	public static volatile String devAutoLoginPassword;

	private ClientConfig()
	{

	}

	/**
	 * Resolve the given properties into the fields. Blank or invalid values
	 * are ignored and leave the field unchanged.
	 */
	public static void apply(final java.util.Properties props)
	{
		final String host = trimmed(props.getProperty("server.host"));

		if (host != null)
		{
			serverHost = host;
		}

		final Integer gamePort = port(props, "server.port");

		if (gamePort != null)
		{
			serverPort = gamePort;
		}

		final Integer cachePort = port(props, "ondemand.port");

		if (cachePort != null)
		{
			onDemandPort = cachePort;
		}

		final String music = trimmed(props.getProperty("music.enabled"));

		if (music != null)
		{
			// Any non-blank text other than "true", in any letter case, sets the flag to false
			// instead of being ignored; "yes" or "1", for example, both disable music.
			musicEnabled = Boolean.parseBoolean(music);
		}

		final String sound = trimmed(props.getProperty("sound.enabled"));

		if (sound != null)
		{
			soundEnabled = Boolean.parseBoolean(sound);
		}

		final Integer musicPercent = percent(props, "music.volume");

		if (musicPercent != null)
		{
			musicVolume = musicPercent;
		}

		final Integer soundPercent = percent(props, "sound.volume");

		if (soundPercent != null)
		{
			soundVolume = soundPercent;
		}
	}

	/**
	 * Volume factor between 0 and 1; zero when the channel is disabled.
	 */
	public static float musicMaster()
	{
		// Example: musicVolume 75 gives 0.75F.
		return musicEnabled ? musicVolume / 100.0F : 0.0F;
	}

	public static float soundMaster()
	{
		return soundEnabled ? soundVolume / 100.0F : 0.0F;
	}

	private static Integer percent(final java.util.Properties props, final String key)
	{
		final String raw = trimmed(props.getProperty(key));

		if (raw == null)
		{
			return null;
		}

		try
		{
			final int value = Integer.parseInt(raw);

			// Out-of-range numbers such as 150 or -1 fall through to the same warning as text that
			// does not parse.
			if (value >= 0 && value <= 100)
			{
				return value;
			}
		}
		catch (final NumberFormatException ignored)
		{
		}

		System.err.println("[config] ignoring invalid " + key + "=" + raw + " (0 to 100)");

		return null;
	}

	private static Integer port(final java.util.Properties props, final String key)
	{
		final String raw = trimmed(props.getProperty(key));

		if (raw == null)
		{
			return null;
		}

		try
		{
			final int value = Integer.parseInt(raw);

			// Zero and anything from 65536 upward are rejected; "70000", for example, parses but
			// is logged and ignored.
			if (value > 0 && value < 65536)
			{
				return value;
			}
		}
		catch (final NumberFormatException ignored)
		{
		}

		System.err.println("[config] ignoring invalid " + key + "=" + raw);

		return null;
	}

	private static String trimmed(final String raw)
	{
		if (raw == null)
		{
			return null;
		}

		final String trimmed = raw.trim();

		// Whitespace-only values become null, so every caller treats them the same as a missing
		// key.
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * The resolved configuration in one line.
	 */
	public static String describe()
	{
		return "server=" + serverHost + ":" + serverPort
				+ " ondemand=" + onDemandPort
				+ " music=" + (musicEnabled ? musicVolume + "%" : "off")
				+ " sound=" + (soundEnabled ? soundVolume + "%" : "off");
	}
}
