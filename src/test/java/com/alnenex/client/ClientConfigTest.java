/*
 * Checks that ClientConfig.apply takes each setting at the edge of its range and trims the host.
 * It also checks that apply leaves earlier values in place when a property is blank, out of range
 * or not a whole number.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientConfigTest
{

	/**
	 * Each field copies a static setting when the test instance is made, so restore can put it
	 * back and later tests start from the same values.
	 */
	private final String host = ClientConfig.serverHost;
	private final int port = ClientConfig.serverPort;
	private final int onDemandPort = ClientConfig.onDemandPort;
	private final boolean music = ClientConfig.musicEnabled;
	private final boolean sound = ClientConfig.soundEnabled;
	private final int musicVolume = ClientConfig.musicVolume;
	private final int soundVolume = ClientConfig.soundVolume;

	@AfterEach
	void restore()
	{
		ClientConfig.serverHost = host;
		ClientConfig.serverPort = port;
		ClientConfig.onDemandPort = onDemandPort;
		ClientConfig.musicEnabled = music;
		ClientConfig.soundEnabled = sound;
		ClientConfig.musicVolume = musicVolume;
		ClientConfig.soundVolume = soundVolume;
	}

	@Test
	void applyTakesValuesAtTheBoundsAndIgnoresInvalidOnes()
	{
		final Properties good = new Properties();
		good.setProperty("server.host", " game.test ");
		good.setProperty("server.port", "65535");
		good.setProperty("ondemand.port", "1");
		good.setProperty("music.enabled", "yes");
		good.setProperty("music.volume", "0");
		good.setProperty("sound.enabled", "TRUE");
		good.setProperty("sound.volume", "100");
		ClientConfig.apply(good);
		// Music is enabled but at volume 0, so describe reports it as off and its master is 0.
		final String expected = "server=game.test:65535 ondemand=1 music=off sound=100%";
		assertEquals(expected, ClientConfig.describe());
		assertEquals(0.0F, ClientConfig.musicMaster());
		assertEquals(1.0F, ClientConfig.soundMaster());

		final Properties bad = new Properties();
		bad.setProperty("server.host", "   ");
		bad.setProperty("server.port", "0");
		bad.setProperty("ondemand.port", "65536");
		bad.setProperty("music.enabled", " ");
		bad.setProperty("music.volume", "101");
		bad.setProperty("sound.volume", "-1");
		// Every bad value is refused. A second pass with non-numeric text for the port and the
		// volume is refused too, so the description still matches the good settings.
		ClientConfig.apply(bad);
		bad.setProperty("server.port", "80x");
		bad.setProperty("sound.volume", "5.5");
		ClientConfig.apply(bad);
		assertEquals(expected, ClientConfig.describe());
		assertEquals(0, ClientConfig.musicVolume);

		good.clear();
		good.setProperty("music.enabled", "true");
		good.setProperty("music.volume", "40");
		ClientConfig.apply(good);
		// Volume 40 maps to a music master of 0.4, within float rounding.
		assertEquals(0.4F, ClientConfig.musicMaster(), 1e-6F);
	}
}
