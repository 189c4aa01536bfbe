package com.alnenex.client.sign;

import com.alnenex.client.GameAudio;
import com.alnenex.client.platform.Platform;

import java.io.File;

/**
 * The game core's link to its host: the cache directory, error reports, and the music and
 * sound requests the core parks here for GameAudio.
 */
public final class signlink
{
	private signlink()
	{
	}

	/**
	 * The Platform's cache directory, ending in a separator.
	 */
	public static String cachedir()
	{
		return Platform.get().cacheDirectory().getPath() + File.separator;
	}

	public static void reporterror(String s)
	{
		System.out.println("Error: " + s);
	}

	/**
	 * Hands a song to GameAudio; a song parked with midifade 1 crossfades in.
	 */
	public static void midisave(byte[] data, int len)
	{
		GameAudio.midi(data, len, midifade == 1);
	}

	/**
	 * Hands a sound effect to GameAudio.
	 */
	public static boolean wavesave(byte[] data, int len)
	{
		GameAudio.wave(data, len);
		return true;
	}

	/**
	 * Plays the last effect again.
	 */
	public static boolean wavereplay()
	{
		GameAudio.waveReplay();
		return true;
	}

	/**
	 * A parked music command, "stop" or "voladjust", taken by GameAudio.tick.
	 */
	public static volatile String midi;
	public static int midifade;

	/**
	 * Music and effect volumes in millibels; 0 is full.
	 */
	public static int midivol;
	public static int wavevol;
}
